/*
 * Streams an encrypted, chunked file from the session's server into a hidden MediaStore Downloads
 * entry and reveals it only once every byte has arrived. save checks the manifest and calls entry
 * to create the pending row. For each chunk index it fetches the chunk with the bearer token,
 * decrypts it with ChunkCipher and appends the plaintext, updating one progress notification. Any
 * failure deletes the row and rethrows, and the key buffer is zeroed either way.
 */
package com.torbetro.message

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Downloads {
    fun save(context: Context, session: JSONObject, manifest: JSONObject, filename: String, mime: String) {
        val id = manifest.getString("id"); val size = manifest.getLong("size"); val chunkSize = manifest.getInt("chunkSize"); val chunks = manifest.getInt("chunks")
        // The chunk count must be the ceiling of size over the 8 MiB chunk size: a 20 MiB file
        // gives (20 + 8 - 1) / 8 = 3 chunks, so any other count is rejected before anything is
        // written.
        require(Regex("[a-f0-9]{32}").matches(id) && manifest.getInt("v") == 1 && size in 1..25_000_000_000 && chunkSize == 8 * 1024 * 1024 && chunks.toLong() == (size + chunkSize - 1) / chunkSize)
        val key = Base64.decode(manifest.getString("key"), Base64.DEFAULT)
        val prefix = Base64.decode(manifest.getString("noncePrefix"), Base64.DEFAULT)
        require(key.size == 32 && prefix.size == 8)
        val base = session.getString("baseUrl"); require(base.startsWith("https://"))
        val (target, safeName) = entry(context, filename, mime)
        // The notification id comes from the file id, so every progress update for one file
        // replaces the same notification.
        var done = 0L; val notificationId = id.hashCode(); val manager = NotificationManagerCompat.from(context)
        try {
            context.contentResolver.openOutputStream(target, "w")!!.use { output ->
                for (index in 0 until chunks) {
                    // Only the last chunk can be shorter: for 20 MiB, index 2 gives min(8, 20 -
                    // 16) = 4 MiB.
                    val chunkLength = minOf(chunkSize.toLong(), size - index * chunkSize.toLong()).toInt()
                    val connection = URL("$base/torbetro/files/$id/chunks/$index").openConnection() as HttpURLConnection
                    // Redirects are not followed, so a 3xx response fails the HTTP_OK check.
                    connection.connectTimeout = 20_000; connection.readTimeout = 120_000; connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Authorization", "Bearer ${session.getString("accessToken")}")
                    // The encrypted chunk is 16 bytes longer than its plaintext
                    val encrypted = try { require(connection.responseCode == HttpURLConnection.HTTP_OK); connection.inputStream.use { input -> val value = ByteArray(chunkLength + 16); var read = 0; while (read < value.size) { val count = input.read(value, read, value.size - read); require(count > 0); read += count }; require(input.read() == -1); value } } finally { connection.disconnect() }
                    val plain = ChunkCipher.decrypt(key, prefix, id, index, size, encrypted); output.write(plain); done += plain.size; saveProgress(manager, notificationId, context, safeName, size, done)
                }
                // Checks that the decrypted chunks add up to the declared size.
                require(done == size)
            }
            // Clearing IS_PENDING makes the finished file visible in Downloads.
            context.contentResolver.update(target, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null); manager.cancel(notificationId); Notices.status(context, "File saved", "$safeName is in Downloads/Torbetro Message.")
        } catch (error: Exception) { context.contentResolver.delete(target, null, null); manager.cancel(notificationId); Notices.status(context, "Download interrupted", "No incomplete file was kept. Try again in the chat."); throw error
        } finally { key.fill(0) }
    }

    /**
     * Opens a hidden entry in Downloads/Torbetro Message; BlobDownloads saves the page's files
     * the same way.
     */
    fun entry(context: Context, filename: String, mime: String): Pair<Uri, String> {
        // Backslashes, slashes and control characters become underscores and the name is cut to
        // 180 characters, so "a/b" is stored as "a_b"; a blank result falls back to "attachment".
        val safeName = filename.replace(Regex("[\\\\/\\p{Cntrl}]"), "_").take(180).ifBlank { "attachment" }
        val values = ContentValues().apply { put(MediaStore.Downloads.DISPLAY_NAME, safeName); put(MediaStore.Downloads.MIME_TYPE, mime.take(100)); put(MediaStore.Downloads.RELATIVE_PATH, "Download/Torbetro Message"); put(MediaStore.Downloads.IS_PENDING, 1) }
        val target = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: error("No download location")
        return target to safeName
    }

    /**
     * Percent uses integer division, so 4 of 20 bytes gives 20; a SecurityException from notify is
     * swallowed so the download keeps going.
     */
    private fun saveProgress(manager: NotificationManagerCompat, notificationId: Int, context: Context, fileName: String, total: Long, done: Long) { val percent = (done * 100 / total).toInt(); try { manager.notify(notificationId, NotificationCompat.Builder(context, "downloads").setSmallIcon(R.drawable.ic_notification).setContentTitle("Saving $fileName").setContentText("$percent% \u00b7 Torbetro Message").setProgress(100, percent, false).setOnlyAlertOnce(true).setOngoing(true).build()) } catch (_: SecurityException) {} }
}
