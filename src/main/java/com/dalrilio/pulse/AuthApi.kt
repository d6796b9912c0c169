/*
 * Sends JSON requests to a base URL over HTTPS and returns the parsed response object, turning
 * failures into AuthFailure. A request with a body is sent as POST, and an access token adds a
 * Bearer header. A non-2xx response throws with the code and action read from its error body.
 */
package com.dalrilio.pulse

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import org.json.JSONObject

class AuthApi(private val base: String) {
  internal val origin: String
    get() = base.trimEnd('/')

  fun request(path: String, body: JSONObject? = null, access: String? = null): JSONObject =
    if (!base.startsWith("https://")) throw AuthFailure("not_configured") else {
      val connection = URL("$base$path").openConnection() as HttpsURLConnection
      try {
        connection.connectTimeout = 10_000
        connection.readTimeout = 60_000
        // Redirects are not followed, so a 3xx status is handled as an error response.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("X-Pulse-Version-Code", BuildConfig.VERSION_CODE.toString())
        if (access != null) connection.setRequestProperty("Authorization", "Bearer $access")
        if (body != null) {
          connection.requestMethod = "POST"
          connection.doOutput = true
          connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
          connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val status = connection.responseCode
        // A 2xx status reads inputStream and other statuses read errorStream. A null stream
        // becomes "{}".
        val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
          ?.bufferedReader()
          ?.use {
            buildString {
              val buffer = CharArray(2048)
              while (true) {
                val read = it.read(buffer)
                if (read == -1) break
                // Responses larger than 64 KiB are rejected
                if (length + read > 65_536) throw AuthFailure("invalid_response")
                append(buffer, 0, read)
              }
            }
          }
          ?: "{}"
        // Text that is not valid JSON throws here and is caught below as invalid_response.
        val obj = JSONObject(text)
        if (status !in 200..299) throw AuthFailure(
          code = obj.optString("code", "unavailable"),
          action = obj.optString("action", "none")
        )
        obj
      } catch (exception: AuthFailure) {
        // Rethrown unchanged so the general Exception handler does not turn it into
        // invalid_response.
        throw exception
      } catch (exception: SSLException) {
        throw AuthFailure(tlsFailureCode(exception))
      } catch (_: IOException) {
        throw AuthFailure("connection_unavailable")
      } catch (_: Exception) {
        throw AuthFailure("invalid_response")
      } finally {
        connection.disconnect()
      }
    }
}
