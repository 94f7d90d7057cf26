package com.ixlelor.live.data.update

import kotlinx.serialization.Serializable

/**
 * 与服务器 version.json 一一对应。
 *
 * 示例：
 * ```json
 * {"versionCode": 2, "versionName": "0.2.0", "notes": "修复若干问题",
 *  "apk": "/apk/belgi-v0.2.0.apk", "size": 18230000, "sha256": "…"}
 * ```
 */
@Serializable
data class AppUpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val notes: String = "",
    /** 站点根相对路径（以 / 开头）或 https:// 绝对地址；用于拼下载链接。 */
    val apk: String = "",
    val size: Long = 0L,
    /** APK 文件的 sha256（64 位十六进制）。安装前校验完整性。 */
    val sha256: String = "",
)
