/*
 * Keeps the download list in preferences under "download_config_info" and turns it into
 * DownloadInfo objects. saveConfigInfo stores the raw JSON string. loadDownloadInfos reads it
 * back, uses the built-in default when nothing is stored, and for each entry looks in the cache
 * directory for an already downloaded file whose MD5 matches. isRefreshDue reports whether more
 * than twelve hours have passed since the stored timestamp. One shared instance is created lazily
 * through the companion object.
 */
package app.download.config

import app.download.model.DownloadInfo
import app.framework.log.Logger
import app.framework.prefs.BasePreferences
import app.framework.prefs.PreferenceEvent
import app.file.digest.FileHashUtils
import app.file.digest.StorageUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.ArrayList

/**
 * 下载配置类，使用延迟初始化单例模式
 */
class DownloadConfig : BasePreferences("download_config") {
    
    /**
     * 下载缓存目录
     */
    val cacheDir: String = File(
        StorageUtils.getStorageDir(),
        "download"
    ).absolutePath
    
    /**
     * 默认配置JSON
     */
    val defaultConfigJson = "{\"list\":[{\"app_name\":\"GetInsta\",\"app_version\":\"2.6.0\",\"app_version_code\":20600,\"app_pkg_name\":\"com.insfollow.getinsta\",\"app_md5\":\"6b554054e21d280d3c2c91a4bc4412bd\",\"app_icon_url\":\"https:\\/\\/cdn.example\\/static\\/img\\/icons\\/ic_launcher.png\",\"app_desc\":\"\",\"app_download_url\":\"https:\\/\\/downloads.example\\/download\\/installer\\/get-insta.apk\"}]}"
    
    /**
     * 获取下载信息列表
     */
    fun loadDownloadInfos(): ArrayList<DownloadInfo> {
        // The null fallback covers a missing or null stored value, so the next step only has to
        // test for emptiness.
        val infoJson: String = sharedPreferences.getString(
            "download_config_info", 
            ""
        ) ?: ""
        
        val infos = ArrayList<DownloadInfo>()
        val configJson = infoJson.takeIf { it.isNotEmpty() } ?: defaultConfigJson
        
        Logger.log("DownloadConfig", configJson)
        
        // Any parse error, missing key or wrong type ends the loop. Entries added before it stay
        // in the list and are returned, so a bad later entry gives a partial list and a bad root
        // gives an empty one.
        try {
            val jsonObject = JSONObject(configJson)
            val jsonArray = jsonObject.getJSONArray("list")
            
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.get(i)
                // A non-object entry raises an exception instead of being skipped, which stops
                // parsing at that index.
                if (item !is JSONObject) {
                    throw JSONException("JSONArray[$i] is not a JSONObject.")
                }
                
                val downloadInfo = DownloadInfo().apply {
                    appName = item.getString("app_name")
                    appVersion = item.getString("app_version")
                    appVersionCode = item.getInt("app_version_code")
                    pkgName = item.getString("app_pkg_name")
                    md5 = item.getString("app_md5")
                    iconUrl = item.getString("app_icon_url")
                    description = item.getString("app_desc")
                    downloadUrl = item.getString("app_download_url")
                    
                    // 检查本地缓存
                    val cacheDirFile = File(cacheDir, md5)
                    // Cached files sit at cacheDir/<md5>/ under a fixed file name. localPath is
                    // set only when that file exists, is non-empty and hashes to the expected MD5;
                    // otherwise it stays empty.
                    if (cacheDirFile.exists()) {
                        val localFile = File(cacheDirFile.absolutePath, "get_insta.apk")
                        if (localFile.exists() && localFile.length() != 0L) {
                            // The whole file is hashed again every time the list is loaded.
                            val md5Value = FileHashUtils.md5File(localFile)
                            if (md5Value == md5) {
                                localPath = localFile.absolutePath
                            }
                        }
                    }
                }
                
                infos.add(downloadInfo)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return infos
    }
    
    /**
     * 检查是否需要刷新下载信息
     */
    fun isRefreshDue(): Boolean {
        // -1 means no time was ever stored, and that case always counts as due.
        val lastTime = sharedPreferences.getLong("last_download_time", -1L)
        // abs makes a clock set backwards also count as elapsed. 1000*60*60*12 = 43,200,000 ms, so
        // exactly twelve hours is not yet due.
        return lastTime == -1L || 
               Math.abs(System.currentTimeMillis() - lastTime) > 1000L * 60 * 60 * 12
    }
    
    /**
     * 保存配置信息
     */
    fun saveConfigInfo(infoJson: String) {
        // The string is stored without validation, so malformed JSON only shows up later as an
        // empty or partial list from loadDownloadInfos.
        put(PreferenceEvent("download_config_info", infoJson))
    }
    
    companion object {
        /**
         * 全局唯一实例对象
         */
        val lazyInstance: Lazy<DownloadConfig> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            // SYNCHRONIZED mode makes concurrent first calls build a single instance.
            DownloadConfig()
        }
        
        /**
         * 获取全局唯一实例
         */
        @JvmStatic
        fun getInstance(): DownloadConfig = lazyInstance.value

        /**
         * This is the same instance as getInstance(), exposed as a property. The JvmName keeps the
         * Java getter named instance().
         */
        val instance: DownloadConfig
            @JvmName("instance") get() = lazyInstance.value
    }
}
