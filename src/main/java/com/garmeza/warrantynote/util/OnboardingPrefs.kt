/*
 * Keeps one MMKV boolean. It is false until markCompleted sets it, and nothing here clears it.
 */
package com.garmeza.warrantynote.util

import com.tencent.mmkv.MMKV

/** Whether the onboarding screen has been completed. */
object OnboardingPrefs {

    private const val KEY_COMPLETED = "onboarding_completed"

    fun isCompleted(): Boolean = MMKV.defaultMMKV().decodeBool(KEY_COMPLETED, false)

    fun markCompleted() {
        MMKV.defaultMMKV().encode(KEY_COMPLETED, true)
    }
}
