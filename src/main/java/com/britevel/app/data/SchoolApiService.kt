/*
 * Sends signed HTTP requests to a backend and moves encrypted JSON both ways. Every call goes
 * through buildSecureRequest, which adds a timestamp, a random nonce and an HMAC over path,
 * timestamp, nonce and body. The two fetch methods decrypt the response's encrypted_payload with
 * CryptoManager and parse it into school rules or a script string. The report method encrypts a
 * JSON report into the same envelope. All three run on the IO dispatcher, block on OkHttp's
 * synchronous execute, and return an empty list, null or false instead of throwing.
 */
package com.britevel.app.data

import com.britevel.app.model.SchoolRule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

object SchoolApiService {

    // The system property britevel.backend.url points the client at another backend (the stand-in
    // in stubs/).
    val BASE_URL: String get() = System.getProperty("britevel.backend.url", "https://backend.example")

    /**
     * One client serves every request, so they share its connection pool and the 10-second connect
     * and read timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * 建立對後端的請求，並加上驗證標頭：
     * 1. HMAC 簽名 (X-Signature)
     * 2. 時間戳記 (X-Timestamp)
     * 3. 隨機 Nonce (X-Nonce)
     * 有 body 時以 POST 送出 JSON，否則為 GET。
     */
    private fun buildSecureRequest(path: String, postBodyJsonString: String? = null): Request {
        // The same string is both signed and sent as a header, so the receiver can rebuild the
        // exact signed payload.
        val timestamp = System.currentTimeMillis().toString()
        // A fresh UUID per request makes two identical requests in the same millisecond sign
        // differently.
        val nonce = UUID.randomUUID().toString()
        
        // 用來做簽名的 payload = "${path}|${timestamp}|${nonce}|${body_string}"
        val payloadToSign = "$path|$timestamp|$nonce|${postBodyJsonString ?: ""}"
        // A GET of /api/v1/schools at time T with nonce N signs "/api/v1/schools|T|N|", with an
        // empty last field because there is no body.
        val signature = CryptoManager.generateHmac(payloadToSign)

        // Only the path is signed, not the host, and BASE_URL is a getter, so a changed system
        // property applies from the next request.
        val builder = Request.Builder()
            .url("$BASE_URL$path")
            .addHeader("X-Timestamp", timestamp)
            .addHeader("X-Nonce", nonce)
            .addHeader("X-Signature", signature)

        // An empty string still gives a POST with an empty body, yet it signs exactly like a GET.
        if (postBodyJsonString != null) {
            val mediaType = "application/json; charset=utf-8".toMediaType()
            val body = postBodyJsonString.toRequestBody(mediaType)
            builder.post(body)
        } else {
            builder.get()
        }

        return builder.build()
    }

    /**
     * 🛰️ 獲取學校雲端列表並解密
     */
    suspend fun fetchSchoolList(): List<SchoolRule> = withContext(Dispatchers.IO) {
        try {
            val path = "/api/v1/schools"
            val request = buildSecureRequest(path)
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList<SchoolRule>()
                val responseBody = response.body?.string() ?: return@withContext emptyList<SchoolRule>()
                
                val jsonObject = JSONObject(responseBody)
                val encryptedData = jsonObject.getString("encrypted_payload")
                
                // 解密獲取明文學校列表 JSON
                val decryptedJsonString = CryptoManager.decrypt(encryptedData)
                val array = JSONArray(decryptedJsonString)
                
                val list = mutableListOf<SchoolRule>()
                // If any entry lacks school_id, school_name or login_url, getString throws and the
                // whole list is dropped. A missing version becomes 1.
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    list.add(
                        SchoolRule(
                            schoolId = obj.getString("school_id"),
                            schoolName = obj.getString("school_name"),
                            loginUrl = obj.getString("login_url"),
                            version = obj.optInt("version", 1)
                        )
                    )
                }
                list
            }
        } catch (e: Exception) {
            e.printStackTrace()
            emptyList()
        }
    }

    /**
     * 🛡️ 獲取特定學校的解析腳本
     */
    suspend fun fetchParserScript(schoolId: String): String? = withContext(Dispatchers.IO) {
        try {
            val path = "/api/v1/schools/$schoolId/script"
            val request = buildSecureRequest(path)
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                val responseBody = response.body?.string() ?: return@withContext null
                
                val jsonObject = JSONObject(responseBody)
                val encryptedData = jsonObject.getString("encrypted_payload")
                
                val decryptedJsonString = CryptoManager.decrypt(encryptedData)
                val decObj = JSONObject(decryptedJsonString)
                // Returns null when the decrypted object has no parser_script key.
                decObj.optString("parser_script", null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 🚀 回報使用者自訂 (Custom) 學校的解析結果至後端
     */
    suspend fun reportCustomSchoolResult(
        schoolName: String,
        loginUrl: String,
        isSuccess: Boolean,
        courseCount: Int = 0,
        errorMessage: String? = null,
        sanitizedHtml: String? = null,
        parserScript: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            val path = "/api/v1/schools/report-custom"
            val payloadObj = JSONObject().apply {
                put("school_name", schoolName)
                put("login_url", loginUrl)
                put("is_success", isSuccess)
                put("course_count", courseCount)
                // Null arguments are sent as empty strings, so every key is always present in the
                // report.
                put("error_message", errorMessage ?: "")
                put("sanitized_html", sanitizedHtml ?: "")
                put("parser_script", parserScript ?: "")
                // This timestamp is inside the encrypted report and is taken apart from the header
                // timestamp that buildSecureRequest signs.
                put("timestamp", System.currentTimeMillis())
            }
            
            // 將回報內容加密後包裝為 encrypted_payload 再上傳
            val encryptedPayload = CryptoManager.encrypt(payloadObj.toString())
            val wrapperObj = JSONObject()
            wrapperObj.put("encrypted_payload", encryptedPayload)

            // The signature covers the wrapper string as sent, so it signs the ciphertext
            // envelope, not the plaintext report.
            val request = buildSecureRequest(path, wrapperObj.toString())
            // The response body is ignored. Only a 2xx status counts as success.
            client.newCall(request).execute().use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Encryption errors and network errors both end up as false here.
            false
        }
    }
}
