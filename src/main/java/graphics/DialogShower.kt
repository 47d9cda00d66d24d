package graphics

import android.graphics.Typeface
import android.text.style.TypefaceSpan
import db.PublicationEntity
import de.tordevo.android.app.spon.application.MainApplication
import java.io.File

/**
 * Makes the framework objects that the app's text and graphics helpers use, and keeps the files
 * of the offline publications: <external files>/offline_publications/<id>/publication.html.
 */
object DialogShower {
    @JvmStatic
    fun createTypefaceSpan(typeface: Typeface): TypefaceSpan = TypefaceSpan(typeface)

    private fun publicationDir(id: String): File? = if (id.isEmpty()) null else
        MainApplication.instance.getExternalFilesDir(null)?.let { File(File(it, "offline_publications"), id) }

    /** The file a publication is stored in, its folder made; null when there is no storage. */
    fun getStorageFile(id: String): File? {
        val dir = publicationDir(id) ?: return null
        if (!dir.isDirectory && !dir.mkdirs()) return null
        return File(dir, "publication.html")
    }

    /** The stored file's size in kilobytes, or -1 when it does not exist. */
    fun getFileSize(id: String): Int {
        val file = publicationDir(id)?.let { File(it, "publication.html") }
        return if (file != null && file.isFile) (file.length() / 1024).toInt() else -1
    }

    fun deleteFile(id: String) {
        publicationDir(id)?.deleteRecursively()
    }

    fun deleteFiles(publications: List<PublicationEntity>) {
        publications.forEach { deleteFile(it.id) }
    }
}
