package com.torbetro.message

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.FilterInputStream
import java.io.InputStream

/**
 * Streams a shared file from its content URI. The WebView hands over the URL, not the headers, so
 * the page asks for a byte range in the query: ?start=N&end=M, both inclusive, end optional.
 */
object SharedFiles {
    fun range(app: Context, uri: Uri, mime: String, requestUrl: Uri): WebResourceResponse = try {
        val size = app.contentResolver.openFileDescriptor(uri, "r")?.use { it.statSize } ?: -1L
        val start = requestUrl.getQueryParameter("start")?.toLongOrNull()
        val end = minOf(requestUrl.getQueryParameter("end")?.toLongOrNull() ?: (size - 1), size - 1)
        val input = app.contentResolver.openInputStream(uri)!!
        when {
            // Without a range, or without a known size, the whole stream is the answer.
            start == null || size < 0 -> WebResourceResponse(mime, null, 200, "OK", mapOf("Accept-Ranges" to "bytes"), input)
            start < 0 || start > end -> {
                input.close()
                empty(mime, 416, "Range Not Satisfiable", mapOf("Content-Range" to "bytes */$size"))
            }
            else -> {
                var skipped = 0L
                while (skipped < start) skipped += input.skip(start - skipped).takeIf { it > 0 } ?: break
                WebResourceResponse(mime, null, 206, "Partial Content", mapOf(
                    "Content-Range" to "bytes $start-$end/$size",
                    "Content-Length" to "${end - start + 1}",
                    "Accept-Ranges" to "bytes"
                ), Limited(input, end - start + 1))
            }
        }
    } catch (_: Exception) {
        empty("text/plain", 404, "Not found", emptyMap())
    }

    private fun empty(mime: String, code: Int, reason: String, headers: Map<String, String>) =
        WebResourceResponse(mime, "UTF-8", code, reason, headers, ByteArrayInputStream(ByteArray(0)))

    /** Ends after the asked number of bytes. */
    private class Limited(input: InputStream, private var left: Long) : FilterInputStream(input) {
        override fun read(): Int = if (left <= 0) -1 else super.read().also { if (it >= 0) left-- }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            if (left <= 0) return -1
            return super.read(buffer, offset, minOf(length.toLong(), left).toInt()).also { if (it > 0) left -= it }
        }
    }
}
