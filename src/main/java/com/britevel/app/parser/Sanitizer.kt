package com.britevel.app.parser

import java.util.regex.Pattern

import org.jsoup.Jsoup

object Sanitizer {
    /**
     * Sanitizes HTML by removing dangerous tags and PII (ID cards, phone numbers, etc.)
     * as best as possible with Regex.
     */
    fun cleanHtml(rawHtml: String): String {
        if (rawHtml.isBlank()) return ""

        val doc = Jsoup.parse(rawHtml)

        // 1. Remove dangerous tags
        doc.select("script, style, link[rel=stylesheet], input[type=password], input[type=hidden]").remove()
        
        // 2. Remove any existing input value attribute to clear static text
        doc.select("input").removeAttr("value")
        // empty() drops the textarea's contents but keeps the element.
        doc.select("textarea").empty()

        // Masking runs on the serialized markup, so attribute values are masked as well as text.
        var htmlString = doc.html()

        // 3. Aggressive PII Masking using Regex
        
        // Taiwanese ID (A123456789 / A223456789)
        val idPattern = Pattern.compile("[A-Z][12][0-9]{8}")
        htmlString = idPattern.matcher(htmlString).replaceAll("[REDACTED_ID]")

        // Student IDs (standalone runs of 8 to 10 digits)
        val studentIdPattern = Pattern.compile("(?<!\\d)\\d{8,10}(?!\\d)")
        // This runs after the ID pass and before the phone pass, so a standalone 10-digit 09
        // number is tagged as a student ID.
        htmlString = studentIdPattern.matcher(htmlString).replaceAll("[REDACTED_STUDENT_ID]")

        // Emails
        val emailPattern = Pattern.compile("[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,6}")
        htmlString = emailPattern.matcher(htmlString).replaceAll("[REDACTED_EMAIL]")

        // Phone Numbers (10 digits starting with 09)
        val phonePattern = Pattern.compile("09\\d{8}")
        htmlString = phonePattern.matcher(htmlString).replaceAll("[REDACTED_PHONE]")

        return htmlString
    }
}
