/*
 * Shows the update prompt and fetches images as data URLs. AppUpdate keeps the pending
 * Updater.Info in Compose state. ask sets it, and Host turns it into UpdateDialog, which clears it
 * on dismiss. Confirming starts a coroutine that asks DownloadManager for the APK, polls its
 * status, then either installs the saved file or opens the URL in a browser. The image helper
 * reads a content URI, shrinks the picture to JPEG with shrinkJpeg, and Base64-encodes it into a
 * data URL.
 */
package cc.teldatro.stocklibs

import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 全局更新状态：任意页都可触发更新弹窗 */
object AppUpdate {
    /**
     * Snapshot state, so assigning it from ask recomposes whichever Host reads it; null means no
     * dialog is shown.
     */
    private var pending by mutableStateOf<Updater.Info?>(null)
    fun ask(ctx: Context, nav: Nav, lang: String, info: Updater.Info) { pending = info }
    @Composable fun Host(lang: String) = UpdateDialog(pending, lang) { pending = null }
}

/**
 * Диалог скачивания/установки обновления.
 */
@Composable
fun UpdateDialog(info: Updater.Info?, lang: String, onDismiss: () -> Unit) {
    // Without update info nothing is composed, so the dialog disappears as soon as the caller
    // clears its state.
    if (info == null) return
    val ctx = androidLocalContext()
    val scope = rememberCoroutineScope()
    // While busy, both buttons are disabled and outside-tap dismissal is ignored, so the download
    // coroutine cannot be abandoned halfway from the UI.
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy,
                onClick = {
                    busy = true
                    val fn = "stocklibs-${info.versionName}.apk"
                    scope.launch {
                        // Suspends for up to about three minutes. The file is found again by the
                        // same name fn, so the install call depends on download using that name.
                        val ok = downloadAndWait(ctx, info.url, fn)
                        busy = false
                        if (ok) {
                            Updater.install(ctx, fn)
                        } else {
                            Updater.openInBrowser(ctx, info.url)
                        }
                        onDismiss()
                    }
                }
            ) { Text(if (busy) L.get("updating", lang) else L.get("update", lang)) }
        },
        dismissButton = {
            TextButton(enabled = !busy, onClick = onDismiss) {
                Text(L.get("later", lang))
            }
        },
        title = { Text("${L.get("newVersion", lang)} · ${info.versionName}") },
        text = {
            val body = info.notes.ifEmpty { L.get("installHint", lang) }
            Text(
                "$body\n\n${L.get("version", lang)}: ${Api.APP_VERSION} → ${info.versionName}\n" +
                    L.get("updateJump", lang),
                fontSize = 14.sp
            )
        }
    )
}

/** DownloadManager без блокировки IO; ждём до 3 минут. */
private suspend fun downloadAndWait(ctx: Context, url: String, fileName: String): Boolean {
    // The enqueue runs off the main thread; an id of zero or below is treated as a failed enqueue.
    val id = withContext(Dispatchers.IO) { Updater.download(ctx, url, fileName) }
    if (id <= 0L) return false
    val dm = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    // 180 polls with a 1000 ms delay gives roughly three minutes. The returns inside the inline
    // lambdas leave downloadAndWait itself. Any status other than success or failure keeps
    // polling, and running out of polls yields false.
    repeat(180) {
        delay(1000)
        // The cursor may be null; use closes it on every poll, including the early returns.
        dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
            if (c.moveToFirst()) {
                val st = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                if (st == DownloadManager.STATUS_SUCCESSFUL) return true
                if (st == DownloadManager.STATUS_FAILED) return false
            }
        }
    }
    return false
}

@Composable
private fun androidLocalContext(): Context = LocalContext.current

/** URI фото → data:image/jpeg;base64,… */
fun readImageAsDataUrl(ctx: Context, uri: Uri): String? {
    return try {
        // A URI with no reported type is assumed to be JPEG, and any non-image type yields null
        // before the stream is opened.
        val mime = ctx.contentResolver.getType(uri) ?: "image/jpeg"
        if (!mime.startsWith("image/")) return null
        // If the stream cannot be opened, the whole result is null. If shrinking fails, the raw
        // bytes are encoded unchanged.
        ctx.contentResolver.openInputStream(uri)?.use { stream ->
            val bytes = (stream.readBytes()).let { raw ->
                shrinkJpeg(raw) ?: raw
            }
            // NO_WRAP keeps the Base64 on one line, since line breaks would split the data URL.
            val b64 = android.util.Base64.encodeToString(
                bytes,
                android.util.Base64.NO_WRAP
            )
            "data:image/jpeg;base64,$b64"
        }
    } catch (_: Exception) {
        // Any read or encode error, such as a permission or IO failure, becomes null.
        null
    }
}

/**
 * Scales so the longer side is at most maxSide, using integer math. For example, 4000×3000 gives
 * 4000·1080/4000 = 1080 by 3000·1080/4000 = 810, while a 900×600 image keeps its size and is only
 * re-encoded at the given quality. Returns null when the bytes do not decode.
 */
private fun shrinkJpeg(raw: ByteArray, maxSide: Int = 1080, quality: Int = 85): ByteArray? {
    return try {
        val src = BitmapFactory.decodeByteArray(raw, 0, raw.size) ?: return null
        val w = src.width
        val h = src.height
        val longSide = maxOf(w, h)
        val scaled = if (longSide <= maxSide) src else {
            Bitmap.createScaledBitmap(
                src,
                (w * maxSide / longSide).coerceAtLeast(1),
                (h * maxSide / longSide).coerceAtLeast(1),
                true
            )
        }
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        // The reference check avoids recycling the same bitmap twice when scaling returned the
        // source itself.
        if (scaled != src) scaled.recycle()
        src.recycle()
        out.toByteArray()
    } catch (_: Throwable) {
        null
    }
}
