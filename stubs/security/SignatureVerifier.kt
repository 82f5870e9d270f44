// Stand-in for the KYC server's response-signature verifier: checks an API response's
// "x-hv-signature" against the request and response it signs. The server's signature scheme and key
// are not in the code, so no signature can be shown valid: verify() accepts none, and a step that
// asks for a verified signature ends as tampered (112).
package security

class SignatureVerifier private constructor() {
    fun verify(signature: String?): Boolean = false

    class Builder {
        fun requestPath(path: String) = this
        fun requestBody(body: String?) = this
        fun requestHeaders(headers: org.json.JSONObject) = this
        fun responseBody(body: org.json.JSONObject?) = this
        fun responseHeaders(headers: org.json.JSONObject?) = this
        fun requestId(id: String?) = this
        fun build() = SignatureVerifier()
    }

    companion object {
        fun builder() = Builder()
    }
}
