/*
 * Thrown by requestAsBytes for any non-200 status, keeping the status code, URI and response body.
 */
package hydraulic.utils.grabbag

import java.net.URI

class HTTPException(val statusCode: Int, val uri: URI, val body: String) :
        Exception("HTTP error $statusCode fetching \"$uri\": $body")
