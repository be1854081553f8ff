/*
 * Stand-in for the outside config server (/api/v2/main/getinstallerconfig?channel=...) and download
 * server: a local MockWebServer that lists and serves the APK files of a folder. Beside each x.apk
 * lie its descriptor x.apk.json (app_name, app_version, app_version_code, app_pkg_name, app_desc)
 * and its icon x.png.
 */
package stubs

import java.io.File
import java.security.MessageDigest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class InstallerServer(private val folder: File) : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val file = File(folder, url.pathSegments.last())
        val response = when {
            url.encodedPath == "/api/v2/main/getinstallerconfig" && url.queryParameter("channel") != null ->
                MockResponse().setBody(JSONObject().put("status", "ok")
                    .put("config", JSONObject().put("list", list())).toString())
            url.pathSegments[0] == "files" && file.isFile -> MockResponse().setBody(Buffer().write(file.readBytes()))
            else -> MockResponse().setResponseCode(404)
        }
        println("server: ${request.path} -> ${response.status.substringAfter(' ')}, ${response.getBody()?.size ?: 0} bytes")
        return response
    }

    private fun list() = JSONArray(folder.listFiles { f -> f.name.endsWith(".apk") }!!.sorted().map { apk ->
        JSONObject(File(folder, apk.name + ".json").readText())
            .put("app_md5", MessageDigest.getInstance("MD5").digest(apk.readBytes()).joinToString("") { "%02x".format(it) })
            .put("app_download_url", server.url("/files/${apk.name}").toString())
            .put("app_icon_url", server.url("/files/${apk.nameWithoutExtension}.png").toString())
    })
}
