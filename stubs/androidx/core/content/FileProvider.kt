// Stand-in for androidx.core.content.FileProvider (androidx.core is Android-only, not served on
// Maven Central): a ContentProvider that gives content:// URIs for files under the roots named in
// its android.support.FILE_PROVIDER_PATHS meta-data XML (cache-path, files-path) and opens those
// files for whoever is handed the URI (here: the carrier's MMS service, played by the host).
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import org.xmlpull.v1.XmlPullParser

open class FileProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileForUri(requireNotNull(context), uri), ParcelFileDescriptor.parseMode(mode))

    /**
     * Every file is typed application/octet-stream here; androidx FileProvider takes the type from
     * the file's extension and uses octet-stream only as a fallback.
     */
    override fun getType(uri: Uri): String = "application/octet-stream"

    /**
     * This gives null here, whereas androidx FileProvider returns a cursor with the file's display
     * name and size.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (fileForUri(requireNotNull(context), uri).delete()) 1 else 0

    companion object {
        private const val META_DATA_FILE_PROVIDER_PATHS = "android.support.FILE_PROVIDER_PATHS"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = roots(context, authority).entries
                .filter { path == it.value.path || path.startsWith(it.value.path + File.separator) }
                .maxByOrNull { it.value.path.length }
                ?.toPair()
                ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(name) + "/" + Uri.encode(path.removePrefix(root.path).trimStart('/'), "/"))
                .build()
        }

        private fun fileForUri(context: Context, uri: Uri): File {
            val root = roots(context, requireNotNull(uri.authority))[uri.pathSegments.first()]
                ?: throw IllegalArgumentException("Unable to find configured root for $uri")
            val file = File(root, uri.pathSegments.drop(1).joinToString("/")).canonicalFile
            // This throws IllegalArgumentException here, where androidx FileProvider throws
            // SecurityException.
            require(file.path.startsWith(root.path + File.separator)) { "Resolved path jumped beyond configured root" }
            return file
        }

        /** The roots named in the provider's paths XML, by name; cache-path and files-path. */
        private fun roots(context: Context, authority: String): Map<String, File> {
            val info = context.packageManager.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val parser = context.resources.getXml(info.metaData.getInt(META_DATA_FILE_PROVIDER_PATHS))
            val roots = LinkedHashMap<String, File>()
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                // Only cache-path and files-path are read here. The root-path and external-* tags
                // that androidx FileProvider accepts are skipped.
                val base = when (parser.name) {
                    "cache-path" -> context.cacheDir
                    "files-path" -> context.filesDir
                    else -> continue
                }
                val name = parser.getAttributeValue(null, "name") ?: continue
                roots[name] = File(base, parser.getAttributeValue(null, "path").orEmpty()).canonicalFile
            }
            return roots
        }
    }
}
