/*
 * Checks a remote version manifest through Api and compares its versionCode with Api.APP_BUILD. It
 * then hands the APK to the system DownloadManager and later launches the package installer on the
 * saved file. Callers use hasUpdate, then download with a file name, then install with the same
 * name, because install rebuilds the path from that name. Failures come back as null, -1 or a
 * browser fallback.
 */
package cc.teldatro.stocklibs

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 自动更新：检查版本；下载走系统 [DownloadManager]，安装时用 FileProvider 弹系统安装器。
 */
object Updater {

    /** 版本清单地址：版本号 / 下载地址 / 更新说明。 */
    const val VERSION_URL = "https://updates.example/dl/app/android/version.json"

    data class Info(val versionCode: Int, val versionName: String, val url: String, val notes: String, val latestUrl: String)

    /** 查询最新版本；无有效版本（网络失败 / ok:false / 字段缺失）返回 null，调用方静默忽略。 */
    suspend fun check(): Info? = withContext(Dispatchers.IO) {
        val j = Api.get("/dl/app/android/version.json").json ?: return@withContext null
        /**
         * ok defaults to true, so only an explicit false rejects the manifest.
         */
        if (j.optBoolean("ok", true).not()) return@withContext null
        val vc = j.optInt("versionCode")
        val url = j.optString("url")
        /**
         * Missing keys read as 0 and an empty string, so a manifest without versionCode or url
         * yields null.
         */
        if (vc <= 0 || url.isEmpty()) return@withContext null
        val latestUrl = j.optString("latestUrl").ifEmpty { "https://updates.example/dl/app/android/app-native-latest.apk" }
        // notes_json 按语言给多国文；当前语言没配时回退到单语 notes
        val locales = j.optJSONObject("notes_json")
        /**
         * With Api.lang "en" and notes_json {"en":"Fixes"}, notes is "Fixes"; a missing or empty
         * entry falls back to the plain notes field.
         */
        val notes = (locales?.optString(Api.lang) ?: "").ifEmpty { j.optString("notes") }
        Info(vc, j.optString("versionName"), url, notes, latestUrl)
    }

    /** 远端版本号比当前安装包大才返回 Info（否则 null）。 */
    suspend fun hasUpdate(): Info? {
        val info = check() ?: return null
        // The check is strictly greater, so a remote 42 against an installed 42 reports no update.
        return if (info.versionCode > Api.APP_BUILD) info else null
    }

    /**
     * 把 APK 交给系统 DownloadManager 在后台下载（保存到公共"下载"目录）。返回 downloadId；
     * 系统通知栏自带进度 + 完成通知。失败返回 -1。
     */
    fun download(ctx: Context, url: String, fileName: String): Long = try {
        val req = DownloadManager.Request(Uri.parse(url)).apply {
            setTitle(fileName)
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            setMimeType("application/vnd.android.package-archive")
        }
        val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // enqueue returns the download id; any exception while building or enqueueing becomes -1.
        dm.enqueue(req)
    } catch (e: Exception) { -1L }

    /** 下载完成后调：用 FileProvider 弹系统安装器；文件不存在或弹不出时改为在浏览器打开最新 APK。 */
    fun install(ctx: Context, fileName: String): Boolean { return try {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
        if (!file.exists()) return openInBrowser(ctx, "https://updates.example/dl/app/android/app-native-latest.apk")
        // getUriForFile throws if no provider is configured for this authority, which leads to the
        // browser fallback below.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK allows starting from a non-Activity context; the read grant lets the
            // installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(i); true
    } catch (e: Exception) {
        // 弹不出安装器 → 兜底到浏览器
        openInBrowser(ctx, "https://updates.example/dl/app/android/app-native-latest.apk")
    } }

    /** 兜底：在外部浏览器打开链接。 */
    fun openInBrowser(ctx: Context, url: String): Boolean = try {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        // This returns false when no app can handle the URL.
        true
    } catch (e: Exception) { false }
}
