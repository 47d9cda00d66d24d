/*
 * Resolves a content URI to a file under the app's external files directory and hands back a
 * read-only descriptor. The other ContentProvider operations return null or 0, so only opening
 * files does anything.
 */
package app.auto

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/**
 * Serves the car's artwork: the URI's one path segment is the file's path (AutoImageProvider
 * encodes it); only files inside externalFiles/android-auto are opened, read-only.
 */
class AutoArtworkProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val context = context ?: throw FileNotFoundException(uri.toString())
        val folder = File(context.getExternalFilesDir(null), "android-auto").canonicalFile
        // Canonical paths resolve ".." and symbolic links before the check, so a segment
        // containing ".." is compared as the file it finally names.
        val file = File(uri.pathSegments.firstOrNull() ?: throw FileNotFoundException(uri.toString())).canonicalFile
        // The file must sit directly in android-auto, not in a subfolder, and must exist as a
        // regular file; otherwise the call fails as if nothing were there.
        if (file.parentFile != folder || !file.isFile) throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String =
        if (uri.lastPathSegment?.endsWith(".png") == true) "image/png" else "image/jpeg"

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
