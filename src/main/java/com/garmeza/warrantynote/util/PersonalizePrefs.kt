package com.garmeza.warrantynote.util

import com.tencent.mmkv.MMKV

/** The profile shown on the settings tab. */
object PersonalizePrefs {

    private const val KEY_NICKNAME = "personal_nickname"
    private const val KEY_FIRST_LAUNCH = "personal_first_launch"
    private const val DAY_MILLIS = 24L * 60 * 60 * 1000

    /** Empty until the user sets one; the nickname view shows the default as its hint. */
    var nickname: String
        get() = MMKV.defaultMMKV().decodeString(KEY_NICKNAME, "") ?: ""
        set(value) {
            MMKV.defaultMMKV().encode(KEY_NICKNAME, value)
        }

    val house: String = "我的家"

    /** Days since the first launch, counted from the first time this is read; 1 on that day. */
    val daysOnline: Long
        get() {
            val kv = MMKV.defaultMMKV()
            val now = System.currentTimeMillis()
            val first = kv.decodeLong(KEY_FIRST_LAUNCH, 0L)
            if (first == 0L) kv.encode(KEY_FIRST_LAUNCH, now)
            return (now - (if (first == 0L) now else first)) / DAY_MILLIS + 1
        }
}
