/*
 * Runs BaseHttpRequest against a MockWebServer reached through routeTo. Each run sets a listener
 * that queues the success value or the error, then waits up to 10 s for that one result. The tests
 * cover a GET body and its failures, POST with an empty body, methods that are refused, a second
 * execute while the first is pending, and the cache that holds one OkHttp client for each set of
 * timeouts.
 */
package app.net.request

import app.framework.task.TaskError
import app.framework.task.impl.ThrowableError
import app.framework.task.listener.RequestListener
import app.util.bodyText
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testsupport.routeTo

@RunWith(RobolectricTestRunner::class)
class BaseHttpRequestTest {
    private val server = MockWebServer()
    /**
     * Listener results arrive on other threads; this queue hands them to the test thread in order.
     */
    private val results = LinkedBlockingQueue<Any>()
    private val recorder = object : RequestListener<Any?> {
        override fun onSuccess(result: Any?) { results.add(result!!) }
        override fun onError(error: TaskError) { results.add(error) }
    }

    /** A request of any method whose result is the response code. */
    private class Request(method: String) : BaseHttpRequest<RequestListener<Any?>, Any?>("http://h.example/", method) {
        /**
         * parseResponse passes the status code to notifySuccess, so a successful run of this
         * Request yields the code as an Int, for example 200.
         */
        override fun parseResponse(response: Response, isRetry: Boolean) =
            TaskError(response.code, null).also { notifySuccess(it.code) }
    }

    /**
     * Sets the recorder as listener, executes, and blocks for the next queued result. The !! turns
     * a 10 s wait with no result into a test failure.
     */
    private fun BaseHttpRequest<RequestListener<Any?>, Any?>.run(): Any {
        listener = recorder
        execute()
        return results.poll(10, TimeUnit.SECONDS)!!
    }

    @Before
    fun setUp() = routeTo(server)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun getReportsBodyOrError() {
        server.enqueue(MockResponse().setBody("hi"))
        server.enqueue(MockResponse().setResponseCode(500))
        val get = HttpGetRequest("https://h.example/c")
        // A GET success is delivered as a TaskError whose body text is the reply.
        assertEquals("hi", (get.run() as TaskError).bodyText())
        // A 500 reply and, after shutdown, a refused connection are both reported as
        // ThrowableError.
        assertTrue(get.run() is ThrowableError)
        server.shutdown()
        assertTrue(get.run() is ThrowableError)
    }

    @Test
    fun postSendsEmptyBodyAndOtherMethodsReportErrors() {
        server.enqueue(MockResponse())
        assertEquals(200, Request("POST").run())
        val sent = server.takeRequest()
        // POST with no body still sends a body, of 0 bytes.
        assertEquals("POST" to 0L, sent.method to sent.bodySize)
        // Neither an unknown method nor PUT reaches the server: both are reported as errors.
        assertTrue(Request("UPLOAD").run() is ThrowableError)
        assertTrue(Request("PUT").run() is ThrowableError)
    }

    @Test
    fun secondExecuteWhilePendingReportsError() {
        // The 1 s header delay keeps the first execute pending while the second one is made.
        server.enqueue(MockResponse().setHeadersDelay(1, TimeUnit.SECONDS))
        val request = Request("GET").apply { listener = recorder; execute() }
        // The second execute fails at once with IllegalStateException, and the delayed 200 from
        // the first execute follows it.
        assertTrue((request.run() as ThrowableError).throwable is IllegalStateException)
        assertEquals(200, results.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun oneClientPerTimeoutTriple() {
        // Requests with the default timeouts share one client from the cache.
        val default = Request("GET").obtainClient()
        assertSame(default, Request("GET").obtainClient())
        // Changing any single timeout to 5 gives a new client, so there are four distinct clients
        // in all.
        val others = listOf<Request.() -> Unit>({ connectTimeout = 5 }, { readTimeout = 5 }, { writeTimeout = 5 })
            .map { Request("GET").apply(it).obtainClient() }
        assertEquals(4, (others + default).toSet().size)
        // A later request with the same read timeout gets the cached client back. That client's
        // read timeout is 5 ms, which shows the values are in milliseconds.
        assertSame(others[1], Request("GET").apply { readTimeout = 5 }.obtainClient())
        assertEquals(5, others[1].readTimeoutMillis)
    }
}
