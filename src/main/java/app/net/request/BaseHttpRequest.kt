/*
 * Base for one-shot asynchronous OkHttp requests whose subclasses turn a response into a result.
 * execute goes through createCall, which refuses to start while call is set, takes a shared client
 * matching this request's timeouts and builds the request from url and method, then enqueues it.
 * Responses go to parseResponse and transport failures to notifyError. Only notifyError and
 * notifySuccess clear call, so another execute fails until one of them runs.
 */
package app.net.request

import android.os.Handler
import android.os.Looper
import app.framework.task.Task
import app.framework.task.TaskError
import app.framework.task.listener.RequestListener
import app.framework.task.impl.ThrowableError
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.EMPTY_REQUEST

abstract class BaseHttpRequest<Listener : RequestListener<Result>, Result>(
  val url: String,
  val method: String
) : Task<Listener, Result> {

  /**
   * Optional; when null, success and error notifications are dropped.
   */
  var listener: Listener? = null
  /**
   * Non-null while a call is in flight; createCall and the notify methods access it under this
   * object's monitor.
   */
  var call: Call? = null
  /**
   * Milliseconds; the 20,000 defaults equal the seeded cache entry, so obtainClient reuses that
   * client unless a timeout changes before execute.
   */
  var connectTimeout: Long = 20 * 1000
  var readTimeout: Long = 20 * 1000
  var writeTimeout: Long = 20 * 1000
  val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Failures while creating the call (empty URL, unsupported method, call already pending) reach
   * the listener's onError instead of being thrown. onResponse and onFailure run on
   * OkHttp's threads, not the main thread.
   */
  override fun execute(): Task<Listener, Result> {
    try {
      val call = this.createCall()
      call.enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
          parseResponse(response, false)
        }

        override fun onFailure(call: Call, e: IOException) {
          // Network failures clear call and reach the listener as a ThrowableError.
          notifyError(ThrowableError(e))
        }
      })
    } catch (ex: Throwable) {
      // Reported without clearing call, so a call already pending keeps this request busy.
      this.listener?.onError(ThrowableError(ex))
    }
    // Returns at once; the outcome arrives later through the listener.
    return this
  }

  /**
   * DOWNLOAD and GET both build a plain GET, POST sends an empty body, and other methods throw;
   * execute turns these exceptions into onError.
   */
  fun buildRequest(): Request.Builder {
    require(url.isNotEmpty()) { "URL cannot be empty" }

    val requestBuilder = Request.Builder().url(url)
    return when (method) {
      "DOWNLOAD" -> requestBuilder.get()
      "GET" -> requestBuilder.get()
      "POST" -> requestBuilder.post(EMPTY_REQUEST)
      // no upload body is available, so an upload request always fails
      "UPLOAD" -> with(MultipartBody.Builder()) {
        setType(MultipartBody.FORM)
        throw NullPointerException()
      }
      else -> throw IllegalStateException("unsupported request method: $method")
    }
  }

  fun obtainClient(): OkHttpClient {
    synchronized(clientCache) {
      // find the created client.
      val clientKey = clientCache.find {
        return@find it.mConnectTimeout == connectTimeout && it.mReadTimeout == readTimeout
          && it.mWriteTimeout == writeTimeout && it.socketFactory == null
          && it.sslSocketFactory == null && it.trustManager == null
          && it.hostnameVerifier == null
      } ?: run {
        // not found. create new.
        val client = clientCache[0].client.newBuilder()
          .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
          .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
          .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
          .build()
        val clientKey = ClientKey(
          connectTimeout, readTimeout, writeTimeout, null, null, null, null, client
        )
        clientCache.add(clientKey)
        clientKey
      }
      return clientKey.client
    }
  }

  /**
   * Shares this object's monitor with notifyError and notifySuccess, so checking and setting call
   * cannot interleave with clearing it.
   */
  @Synchronized
  fun createCall(): Call {
    val call = this.call
    if (call != null) {
      throw IllegalStateException("The call has already been executed.")
    }

    // If buildRequest throws here, call stays null and the request can be executed again.
    val client = this.obtainClient()
    val requestBuilder = this.buildRequest()
    this.call = client.newCall(requestBuilder.build())
    return this.call!!
  }

  fun notifyError(taskError: TaskError) {
    // Cleared before notifying, and the listener runs outside the lock, so a listener may call
    // execute again from its callback.
    synchronized(this) {
      this.call = null
    }
    this.listener?.onError(taskError)
  }

  fun notifySuccess(successResult: Result) {
    synchronized(this) {
      this.call = null
    }
    this.listener?.onSuccess(successResult)

  }

  /**
   * Called on OkHttp's callback thread with the live response; execute passes isRetry as false and
   * does not use the returned TaskError.
   */
  abstract fun parseResponse(response: Response, isRetry: Boolean): TaskError

  /**
   * Pairs a client with the settings it was built with; obtainClient compares the setting fields
   * directly, while equals and hashCode also include the client.
   */
  class ClientKey(
    val mConnectTimeout: Long,
    val mReadTimeout: Long,
    val mWriteTimeout: Long,
    val socketFactory: SocketFactory?,
    val sslSocketFactory: SSLSocketFactory?,
    val trustManager: X509TrustManager?,
    val hostnameVerifier: HostnameVerifier?,
    val client: OkHttpClient
  ) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is ClientKey) return false

      if (mConnectTimeout != other.mConnectTimeout) return false
      if (mReadTimeout != other.mReadTimeout) return false
      if (mWriteTimeout != other.mWriteTimeout) return false
      if (socketFactory != other.socketFactory) return false
      if (sslSocketFactory != other.sslSocketFactory) return false
      if (trustManager != other.trustManager) return false
      if (hostnameVerifier != other.hostnameVerifier) return false
      if (client != other.client) return false

      return true
    }

    override fun hashCode(): Int {
      var result = mConnectTimeout.hashCode()
      result = 31 * result + mReadTimeout.hashCode()
      result = 31 * result + mWriteTimeout.hashCode()
      result = 31 * result + (socketFactory?.hashCode() ?: 0)
      result = 31 * result + (sslSocketFactory?.hashCode() ?: 0)
      result = 31 * result + (trustManager?.hashCode() ?: 0)
      result = 31 * result + (hostnameVerifier?.hashCode() ?: 0)
      result = 31 * result + client.hashCode()
      return result
    }

    override fun toString(): String {
      return "Client(" +
        "mConnectTimeout=$mConnectTimeout, " +
        "mReadTimeout=$mReadTimeout, " +
        "mWriteTimeout=$mWriteTimeout, " +
        "socketFactory=$socketFactory, " +
        "sslSocketFactory=$sslSocketFactory, " +
        "trustManager=$trustManager, " +
        "hostnameVerifier=$hostnameVerifier, " +
        "mClient=$client" +
        ")"
    }
  }

  companion object {
    /**
     * Shared by every instance and subclass; obtainClient synchronizes on the list itself.
     */
    val clientCache = ArrayList<ClientKey>()

    /**
     * Seeds index 0 with a 20-second client, which obtainClient uses as the base for each new
     * client.
     */
    init {
      clientCache.add(
        ClientKey(
          20 * 1000, 20 * 1000, 20 * 1000, null, null,
          null, null,
          OkHttpClient.Builder()
            .connectTimeout(20 * 1000, TimeUnit.MILLISECONDS)
            .readTimeout(20 * 1000, TimeUnit.MILLISECONDS)
            .writeTimeout(20 * 1000, TimeUnit.MILLISECONDS)
            .build()
        )
      )
    }
  }
}
