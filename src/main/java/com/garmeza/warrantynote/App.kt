package com.garmeza.warrantynote

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import com.garmeza.warrantynote.data.repo.CareLogRepository
import com.garmeza.warrantynote.data.repo.DeviceRepository
import com.garmeza.warrantynote.data.repo.RepairRepository
import com.garmeza.warrantynote.data.repo.TagRepository
import com.garmeza.warrantynote.net.http.NetworkManager
import com.tencent.mmkv.MMKV

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        val context: Context = this
        // Runs first so MMKV is ready before any repository init below.
        MMKV.initialize(context)
        DeviceRepository.init(context)
        RepairRepository.init(context)
        CareLogRepository.init(context)
        TagRepository.init(context)
        // Debug mode is on only in debuggable builds.
        NetworkManager.init(context, debug = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    }
}
