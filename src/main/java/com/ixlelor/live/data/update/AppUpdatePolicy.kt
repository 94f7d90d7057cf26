/*
 * Decides whether a fetched AppUpdateInfo should be offered, builds its download URL, and checks
 * downloaded bytes against its sha256; isNewer gates shouldPrompt, and matchesSha256 hashes then
 * defers to matchesDigest; no mutable state is held.
 */
package com.ixlelor.live.data.update

import java.net.URI
import java.security.MessageDigest

object AppUpdatePolicy {

    /**
     * Anchors require exactly 64 hex characters, nothing more.
     */
    private val sha256Pattern = Regex("^[0-9a-fA-F]{64}$")

    /**
     * 将已算出的 sha256 摘要与 version.json 里的期望值比对（忽略大小写）。
     *
     * [expected] 须是 64 位十六进制；非法格式一律判不通过。
     */
    fun matchesDigest(
        digest: ByteArray,
        expected: String,
    ): Boolean {
        if (!sha256Pattern.matches(expected)) return false
        // Each byte becomes two lowercase hex digits, so -1 gives "ff".
        val hex = digest.joinToString("") { "%02x".format(it) }
        return hex.equals(expected, ignoreCase = true)
    }

    /** 便捷方法：对字节现算 sha256 再比对。 */
    fun matchesSha256(
        bytes: ByteArray,
        expected: String,
    ): Boolean {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return matchesDigest(digest, expected)
    }

    /** 远端版本比本机新才算可更新；同时要求有可下载包且带合法 sha256。 */
    fun isNewer(
        info: AppUpdateInfo,
        currentCode: Int,
    ): Boolean = info.versionCode > currentCode && info.apk.isNotBlank() && sha256Pattern.matches(info.sha256)

    /**
     * 是否应提示更新：更新可用且该版本码不是用户已忽略的版本码。
     * 只挡同版本；远端版本更高仍会提示。
     */
    fun shouldPrompt(
        info: AppUpdateInfo,
        currentCode: Int,
        dismissedCode: Int,
    ): Boolean = isNewer(info, currentCode) && info.versionCode != dismissedCode

    /**
     * 拼 APK 下载地址：站点根相对路径直接接在 [baseUrl] 后；
     * https:// 绝对地址须与 [baseUrl] 同主机，否则返回 null。
     */
    fun apkUrl(
        baseUrl: String,
        apkPath: String,
    ): String? {
        val path = apkPath.trim()
        // Excluding "//" keeps protocol-relative paths such as "//x/a.apk" from being joined as
        // root-relative.
        if (path.startsWith("/") && !path.startsWith("//")) {
            return baseUrl.trimEnd('/') + path
        }
        if (!path.startsWith("https://", ignoreCase = true)) return null

        // A malformed URI or one without a host yields null.
        val baseHost = runCatching { URI(baseUrl).host }.getOrNull() ?: return null
        val apkHost = runCatching { URI(path).host }.getOrNull() ?: return null
        // Only hosts are compared, ignoring case; port and path are not checked.
        return path.takeIf { apkHost.equals(baseHost, ignoreCase = true) }
    }
}
