/*
 * Runs the JDK's HTTP server on a free loopback port and fetches from it with the URI helpers,
 * checking bodies, the error thrown for a non-200 reply and the User-Agent sent. The server
 * answers 200 only for /ok and 404 for any other path, echoing the path in the body.
 */
package hydraulic.utils.grabbag

import com.sun.net.httpserver.HttpServer
import hydraulic.kotlin.utils.assertThrowsWithMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.net.InetSocketAddress
import java.net.URI

class HTTPTest {
    @Test
    fun `GET returns the body or throws HTTPException`() {
        val agents = mutableListOf<String>()
        // Port 0 lets the system pick a free port, read back later from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            agents += exchange.requestHeaders.getFirst("User-Agent")
            val path = exchange.requestURI.path
            val body = "$path body".toByteArray()
            exchange.sendResponseHeaders(if (path == "/ok") 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertEquals("/ok body", URI("$base/ok").requestAsString())
            // The message holds the status, the quoted URL and the response body.
            val e = assertThrowsWithMessage<HTTPException>("HTTP error 404 fetching \"$base/missing\": /missing body") {
                URI("$base/missing").requestAsBytes()
            }
            assertEquals(404, e.statusCode)
            assertEquals(URI("$base/missing"), e.uri)
            // Both requests, the failing one included, carried the default User-Agent.
            assertEquals(listOf(defaultUserAgent, defaultUserAgent), agents)
        } finally {
            server.stop(0)
        }
    }
}
