/*
 * Sets up app-wide services once per process: MMKV storage first, then the device, repair, care
 * log and tag repositories, then the network layer, whose debug mode follows the build's
 * debuggable flag.
 */
package com.garmeza.warrantynote

import android.app.Application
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
        // MMKV is initialized before any repository, so it is already set up when their init calls
        // run.
        MMKV.initialize(this)
        DeviceRepository.init(this)
        RepairRepository.init(this)
        CareLogRepository.init(this)
        TagRepository.init(this)
        // Debug mode is on only in debuggable builds.
        NetworkManager.init(this, debug = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
    }
}
