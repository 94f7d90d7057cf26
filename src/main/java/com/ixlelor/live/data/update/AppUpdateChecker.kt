package com.ixlelor.live.data.update

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.ixlelor.live.data.remote.ServerDefaults
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the server's version.json, downloads the APK it names and builds the install intent.
 * Every failure is thrown; the caller decides what to show.
 */
class AppUpdateChecker(
    private val baseUrl: String = ServerDefaults.URL,
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    suspend fun check(): AppUpdateInfo {
        val body = fetch(baseUrl.trimEnd('/') + "/version.json")
        return json.decodeFromString(AppUpdateInfo.serializer(), String(body))
    }

    /**
     * Saves the APK under the cache's updates/ folder (the FileProvider path in xml/file_paths)
     * only when its sha256 matches [AppUpdateInfo.sha256].
     */
    suspend fun download(context: Context, info: AppUpdateInfo): File {
        val url = AppUpdatePolicy.apkUrl(baseUrl, info.apk) ?: throw IOException("APK link refused: ${info.apk}")
        val bytes = fetch(url)
        if (!AppUpdatePolicy.matchesSha256(bytes, info.sha256)) throw IOException("APK sha256 mismatch")
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        return File(dir, "update-${info.versionCode}.apk").apply { writeBytes(bytes) }
    }

    fun installIntent(context: Context, file: File): Intent =
        Intent(Intent.ACTION_VIEW)
            .setDataAndType(
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file),
                "application/vnd.android.package-archive",
            )
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    private suspend fun fetch(url: String): ByteArray = withContext(Dispatchers.IO) {
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} for $url")
            response.body!!.bytes()
        }
    }
}
