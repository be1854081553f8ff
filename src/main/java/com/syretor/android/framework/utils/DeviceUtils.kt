/*
 * Device and app facts for reports: a multi-line device summary, and the MD5 of the app's signing
 * certificate.
 */
package com.syretor.android.framework.utils

import android.content.pm.PackageManager
import android.os.Build
import app.file.digest.FileHashUtils
import app.install.util.AppUtils
import com.syretor.android.framework.SyretorApplication

object DeviceUtils {
    fun getDeviceInfo(): String {
        val context = SyretorApplication.context
        val versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        // Four lines, each ended by CRLF: brand, model, Android release with SDK level, and
        // version name with version code. A null version name prints as null.
        return "Brand: ${Build.BRAND}\r\n" +
                "Model: ${Build.MODEL}\r\n" +
                "Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\r\n" +
                "App version: $versionName (${AppUtils.getVersionCode(context)})\r\n"
    }

    /**
     * Hex MD5 of the signing certificate, "" when there is none.
     */
    @Suppress("DEPRECATION")
    fun getAppSignature(): String {
        val context = SyretorApplication.context
        val signatures = context.packageManager
            .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        // Only the first signature is hashed.
        val certificate = signatures?.firstOrNull() ?: return ""
        return with(FileHashUtils) { md5(certificate.toByteArray()).toHexString() }
    }
}
