/*
 * Holds one downloadable app entry and lets it pass between Android components as a Parcelable.
 * writeToParcel writes the nine fields in declaration order, and DownloadInfoCreator reads them
 * back in that same order, so the two must change together.
 */
package app.download.model

import android.os.Parcel
import android.os.Parcelable

/**
 * 应用下载信息类
 */
class DownloadInfo(
    var appName: String = "",
    var appVersion: String = "",
    var appVersionCode: Int = -1,
    var pkgName: String = "",
    var md5: String = "",
    var iconUrl: String = "",
    var description: String = "",
    var downloadUrl: String = "",
    var localPath: String = ""
) : Parcelable {
    
    companion object {
        @JvmField
        val CREATOR = DownloadInfoCreator()
    }
    
    /**
     * 写入到Parcel
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order here must match the read order in createFromParcel exactly. A mismatch
        // shifts every later value.
        parcel.writeString(appName)
        parcel.writeString(appVersion)
        parcel.writeInt(appVersionCode)
        parcel.writeString(pkgName)
        parcel.writeString(md5)
        parcel.writeString(iconUrl)
        parcel.writeString(description)
        parcel.writeString(downloadUrl)
        parcel.writeString(localPath)
    }
    
    override fun describeContents(): Int = 0
}

/**
 * 下载信息Parceler
 */
class DownloadInfoCreator : Parcelable.Creator<DownloadInfo> {
    override fun createFromParcel(parcel: Parcel): DownloadInfo {
        // Null strings from the parcel become "", so the non-null properties always hold a value.
        return DownloadInfo(
            appName = parcel.readString() ?: "",
            appVersion = parcel.readString() ?: "",
            appVersionCode = parcel.readInt(),
            pkgName = parcel.readString() ?: "",
            md5 = parcel.readString() ?: "",
            iconUrl = parcel.readString() ?: "",
            description = parcel.readString() ?: "",
            downloadUrl = parcel.readString() ?: "",
            localPath = parcel.readString() ?: ""
        )
    }

    override fun newArray(size: Int): Array<DownloadInfo?> {
        return arrayOfNulls(size)
    }
}
