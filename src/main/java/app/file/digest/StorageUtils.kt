package app.file.digest

import android.os.Environment
import com.syretor.android.framework.SyretorApplication
import java.io.File

object StorageUtils {
    /**
     * Get the app's files directory, on external storage when it is mounted and usable,
     * otherwise the internal one. The directory is created if missing.
     *
     * @param onlyUseInternalFiles Always use the internal files directory
     * @return The storage dir
     */
    fun getStorageDir(onlyUseInternalFiles: Boolean = false): File {
        val context = SyretorApplication.context
        val internalDir = context.filesDir
        var cacheDir: File? = null
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            // Called for its side effect only; the result is not used
            context.externalCacheDir
            // When the platform returns null, a fixed path under /sdcard is used instead.
            val externalCacheDir = context.getExternalFilesDir(null)
                ?: File(
                    "/sdcard/Android/data/"
                            + context.packageName + "/files"
                )

            // The external directory is chosen only if it exists or can be created; otherwise the
            // internal files directory is used.
            if (externalCacheDir.exists() || externalCacheDir.mkdirs()) {
                cacheDir = externalCacheDir
            }
        }

        if (cacheDir == null) {
            cacheDir = context.filesDir

        }
        // Overrides any external choice, but the external directory has already been probed and
        // may have been created.
        if (onlyUseInternalFiles)
            cacheDir = internalDir
        // The result of mkdirs is ignored; the directory is returned either way.
        cacheDir.mkdirs()
        return cacheDir
    }
}
