/*
 * Gathers compile-time settings in one place: filing number, contact email, the pages opened for
 * policy, agreement, about, cooperation and store download, and the splash countdown in seconds.
 */
package com.garmeza.warrantynote.config

/**
 * Holds only const values, which are inlined where used, so reading them needs no setup or
 * instance state.
 */
object AppConfig {

    /** 工信部备案号，如 "京ICP备12345678号" */
    const val ICP_NUMBER = ""

    /** 联系邮箱 */
    const val CONTACT_EMAIL = ""

    /** 隐私政策链接，如 "https://mp.weixin.qq.com/s/xxxxx" */
    const val PRIVACY_POLICY_URL = "https://api.notes-service.example/agreement/APP_ID/privacy"

    /** 用户协议链接，如 "https://mp.weixin.qq.com/s/xxxxx" */
    const val USER_AGREEMENT_URL = "https://api.notes-service.example/agreement/APP_ID/user"

    /** 关于我们链接，如 "https://mp.weixin.qq.com/s/xxxxx" */
    const val ABOUT_US_URL = "https://api.notes-service.example/about"

    /** 商业合作链接，如 "https://mp.weixin.qq.com/s/xxxxx" */
    const val BUSINESS_COOPERATION_URL = "https://api.notes-service.example/business"

    /** App 应用商店下载链接，如 "https://wj.qq.com/s2/xxxxx" */
    const val APP_STORE_URL = "https://api.notes-service.example/app"

    /** 启动页倒计时时间（秒） */
    const val SPLASH_COUNTDOWN_SECONDS = 3
}
