package com.garmeza.warrantynote.util

import com.tencent.mmkv.MMKV

/** Whether the user has agreed to the privacy terms on the first launch. */
object PrivacyPrefs {

    private const val KEY_AGREED = "privacy_agreed"

    fun isAgreed(): Boolean = MMKV.defaultMMKV().decodeBool(KEY_AGREED, false)

    fun markAgreed() {
        MMKV.defaultMMKV().encode(KEY_AGREED, true)
    }
}
