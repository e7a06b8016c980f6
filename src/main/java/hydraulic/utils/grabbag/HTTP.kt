@file:JvmName("HTTP")

package hydraulic.utils.grabbag

import java.net.HttpURLConnection
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

import org.tinylog.kotlin.Logger

// Common HTTP utilities.

var defaultUserAgent: String = "Hydraulic Utilities"

/**
 * Created lazily so that loading these helpers builds no client; redirects are followed except
 * HTTPS to HTTP.
 */
private val client by lazy {
    HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
}

/** Our standard [java.net.http.HttpRequest.Builder], with a user agent header, timeout, etc */
fun httpRequest(uri: URI): HttpRequest.Builder = HttpRequest.newBuilder(uri)
        .header("User-Agent", defaultUserAgent)
        .header("Accept", "*/*")
        .timeout(Duration.ofSeconds(30))

/** Make a neutral HTTP GET request expecting a string body. */
fun URI.requestAsString(): String = String(requestAsBytes())

/** Make a neutral HTTP GET request expecting a binary body. */
fun URI.requestAsBytes(): ByteArray {
    // Any status other than 200 fails, including other 2xx codes and redirects the client did not
    // follow.
    val req = httpRequest(this).build()
    Logger.debug { "Fetching $this" }
    val resp = client.send(req, HttpResponse.BodyHandlers.ofByteArray())
    val statusCode = resp.statusCode()
    if (statusCode != HttpURLConnection.HTTP_OK)
        // The body is decoded with the platform default charset, the same as in requestAsString.
        throw HTTPException(statusCode, this, String(resp.body()))
    return resp.body()
}
