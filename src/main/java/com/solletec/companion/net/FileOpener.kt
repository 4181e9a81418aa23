package com.solletec.companion.net

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import androidx.core.content.FileProvider

import java.io.File

/**
 * Saves file bytes to the app's downloads dir and opens them in an
 * external viewer via a FileProvider.
 */
object FileOpener {
    /** The "downloads" dir under external files, falling back to internal files. */
    private fun downloadDir(context: Context): File {
        // getExternalFilesDir returns null when external storage is unavailable, so internal files
        // is used instead.
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "downloads")
        dir.mkdirs()
        return dir
    }

    /** Saves [bytes] as [filename] in the downloads dir. */
    fun save(context: Context, filename: String, bytes: ByteArray): File {
        val file = File(downloadDir(context), filename)
        file.writeBytes(bytes)
        return file
    }

    /**
     * Opens [file] in another app via ACTION_VIEW with a FileProvider
     * content:// URI. Throws [ApiException] if no app can handle [mimeType].
     */
    @Throws(ApiException::class)
    fun open(context: Context, file: File, mimeType: String) {
        // The authority must match a manifest FileProvider whose paths cover the downloads dir, or
        // this throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.updates",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            // Grants the viewer read access to this content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Needed when context is not an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            throw ApiException(0, "The file was saved, but there's no app on this device to open it.")
        }
    }
}
