package com.evsalio.app.core

import com.evsalio.app.data.PaymentEntity
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The HTTP client for the server the phone pairs with (blocking: call it off the main thread). */
object ServerApi {
    class Pairing(val token: String, val tenant: String)

    /** Trades a pairing code for this device's token; throws with the server's reason on refusal. */
    fun pair(server: String, code: String, deviceName: String, deviceUid: String): Pairing {
        val body = JSONObject().put("code", code).put("device_name", deviceName).put("device_uid", deviceUid)
        val r = call(server, "/api/pair", null, body)
        return Pairing(r.getString("token"), r.optString("tenant"))
    }

    /** Returns the tenant's name when the server accepts [token]; throws otherwise. */
    fun ping(server: String, token: String): String = call(server, "/api/ping", token, null).optString("tenant")

    /** Sends one batch of full rows; returns the ids the server accepted. */
    fun upload(server: String, token: String, deviceUid: String, rows: List<PaymentEntity>): Set<Long> {
        val arr = JSONArray()
        rows.forEach {
            arr.put(
                JSONObject().put("id", it.id).put("dedupe_key", it.dedupeKey).put("source", it.source)
                    .put("pkg", it.pkg).put("title", it.title).put("body", it.body).put("amount", it.amount)
                    .put("payer", it.payer).put("ref", it.ref).put("event_time", it.eventTime)
            )
        }
        val r = call(server, "/api/payments", token, JSONObject().put("device_uid", deviceUid).put("payments", arr))
        val ok = r.optJSONArray("accepted") ?: JSONArray()
        return (0 until ok.length()).map { ok.getLong(it) }.toSet()
    }

    /** POSTs [body] when given, else GETs; a status outside 2xx throws with the server's error text. */
    private fun call(server: String, path: String, token: String?, body: JSONObject?): JSONObject {
        val c = URL(server.trim().trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000
            c.readTimeout = 30_000
            token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                c.requestMethod = "POST"
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
            val json = runCatching { JSONObject(text) }.getOrNull()
            if (code !in 200..299) throw IOException(json?.optString("error")?.ifBlank { null } ?: "HTTP $code")
            return json ?: throw IOException("Not a JSON answer from the server")
        } finally {
            c.disconnect()
        }
    }
}
