package com.britevel.app

import com.britevel.app.data.CryptoManager
import com.britevel.app.data.SchoolApiService
import com.britevel.app.model.SchoolRule
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SchoolApiServiceTest {
    private val server = MockWebServer()

    @Before
    fun start() {
        server.start()
        System.setProperty("britevel.backend.url", server.url("/").toString().trimEnd('/'))
    }

    @After
    fun stop() = server.shutdown()

    private fun encrypted(plain: String) =
        MockResponse().setBody(JSONObject().put("encrypted_payload", CryptoManager.encrypt(plain)).toString())

    private fun assertSigned(request: RecordedRequest, body: String) {
        val signed = "${request.path}|${request.getHeader("X-Timestamp")}|${request.getHeader("X-Nonce")}|$body"
        assertEquals(CryptoManager.generateHmac(signed), request.getHeader("X-Signature"))
    }

    @Test
    fun schoolListIsDecryptedFromASignedRequest() {
        server.enqueue(encrypted("""[{"school_id":"a_edu_tw","school_name":"甲大學","login_url":"https://a.edu.tw","version":3},
            {"school_id":"b_edu_tw","school_name":"乙大學","login_url":"https://b.edu.tw"}]"""))
        assertEquals(
            listOf(SchoolRule("a_edu_tw", "甲大學", "https://a.edu.tw", 3), SchoolRule("b_edu_tw", "乙大學", "https://b.edu.tw", 1)),
            runBlocking { SchoolApiService.fetchSchoolList() }
        )
        val request = server.takeRequest()
        assertEquals("GET /api/v1/schools", "${request.method} ${request.path}")
        assertSigned(request, "")
    }

    @Test
    fun failedOrUndecryptableListsGiveNoSchools() {
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setBody("""{"encrypted_payload":"bm90IGEgY2lwaGVydGV4dCBhdCBhbGwgaGVyZQ=="}"""))
        assertEquals(emptyList<SchoolRule>(), runBlocking { SchoolApiService.fetchSchoolList() })
        assertEquals(emptyList<SchoolRule>(), runBlocking { SchoolApiService.fetchSchoolList() })
    }

    @Test
    fun parserScriptIsDecryptedAndAMissingOneIsNull() {
        server.enqueue(encrypted(JSONObject().put("parser_script", "(function(){ return \"[]\"; })()").toString()))
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals("(function(){ return \"[]\"; })()", runBlocking { SchoolApiService.fetchParserScript("demo_edu_tw") })
        assertEquals("/api/v1/schools/demo_edu_tw/script", server.takeRequest().path)
        assertNull(runBlocking { SchoolApiService.fetchParserScript("none") })
    }

    @Test
    fun reportIsPostedEncryptedAndSignedOverTheBodySent() {
        server.enqueue(MockResponse())
        val ok = runBlocking {
            SchoolApiService.reportCustomSchoolResult("測試大學", "https://example.edu.tw/login", false, errorMessage = "無表格", sanitizedHtml = "<p>[REDACTED_ID]</p>")
        }
        assertTrue(ok)
        val request = server.takeRequest()
        val body = request.body.readUtf8()
        assertEquals("POST /api/v1/schools/report-custom", "${request.method} ${request.path}")
        assertSigned(request, body)
        val report = JSONObject(CryptoManager.decrypt(JSONObject(body).getString("encrypted_payload")))
        assertEquals(
            listOf("測試大學", "https://example.edu.tw/login", false, 0, "無表格", "<p>[REDACTED_ID]</p>", ""),
            listOf("school_name", "login_url", "is_success", "course_count", "error_message", "sanitized_html", "parser_script").map { report[it] }
        )
    }
}
