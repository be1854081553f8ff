/*
 * Answers package questions through the PackageManager: the running app's own version code,
 * whether a package name is installed, and launching an installed app named by a DownloadInfo. The
 * last two obtain their context from a static getContext() call rather than taking one as a
 * parameter.
 */
package app.install.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.content.pm.PackageInfoCompat
import app.download.model.DownloadInfo
import com.belvonor.installer.GetInstaInstaller

/**
 * 应用工具类
 */
object AppUtils {

    /**
     * 获取应用版本号
     */
    @JvmStatic
    fun getVersionCode(context: Context): Long {
        // getLongVersionCode combines versionCode and versionCodeMajor into one long on every API
        // level.
        return PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
    }
    
    /**
     * 检查指定包名的应用是否已安装
     */
    @JvmStatic
    fun isPackageInstalled(packageName: String): Boolean {
        // An empty name returns false without querying the system.
        if (packageName.isEmpty()) {
            return false
        }
        
        val packageManager = GetInstaInstaller.getContext().packageManager
        // The name is matched by a linear scan of the whole installed list on every call.
        val packages = packageManager.getInstalledPackages(0)
        
        return if (packages.isEmpty()) {
            false
        } else {
            packages.any { pkg ->
                pkg.packageName == packageName
            }
        }
    }
    
    /**
     * 启动指定包名的应用
     */
    @JvmStatic
    fun launchApp(downloadInfo: DownloadInfo): Boolean {
        val packageManager = GetInstaInstaller.getContext().packageManager
        val intent = packageManager.getLaunchIntentForPackage(downloadInfo.pkgName)
        val componentName = intent?.component?.className
        
        // When there is no launch intent or no component class, the app cannot be started, so
        // false is returned and nothing is launched.
        return if (componentName.isNullOrEmpty()) {
            false
        } else {
            val launchIntent = Intent(Intent.CATEGORY_LAUNCHER).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                component = ComponentName(downloadInfo.pkgName, componentName)
            }
            GetInstaInstaller.getContext().startActivity(intent)
            true
        }
    }
}
