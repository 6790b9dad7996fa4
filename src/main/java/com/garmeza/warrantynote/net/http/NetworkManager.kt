package com.garmeza.warrantynote.net.http

import android.content.Context

/** Holds the application context and debug flag; the app itself makes no network call. */
object NetworkManager {

    lateinit var context: Context
        private set
    var debug: Boolean = false
        private set

    fun init(context: Context, debug: Boolean) {
        this.context = context.applicationContext
        this.debug = debug
    }
}
