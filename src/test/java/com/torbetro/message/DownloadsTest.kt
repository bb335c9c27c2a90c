package com.torbetro.message

import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import com.torbetro.message.stubs.ChunkServer
import com.torbetro.message.stubs.PageStandIn
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import kotlin.random.Random
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Encrypted attachment downloads from the server stand-in, and files the page saves. */
@RunWith(RobolectricTestRunner::class)
class DownloadsTest : AppTest() {
    private val id = "0123456789abcdef0123456789abcdef"
    private val key = Random.nextBytes(32)
    private val prefix = Random.nextBytes(8)
    private val chunk = 8 * 1024 * 1024
    private val plain = Random.nextBytes(chunk + 1000)
    private val server = ChunkServer("token")

    @After
    fun stop() = server.close()

    /** What the sender does: the layout the README gives. */
    private fun encrypt(index: Int, part: ByteArray, size: Long = plain.size.toLong()): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, prefix + ByteBuffer.allocate(4).putInt(index).array()))
        cipher.updateAAD(id.toByteArray() + ByteBuffer.allocate(12).putInt(index).putLong(size).array())
        return cipher.doFinal(part)
    }

    private fun download(token: String = "token"): List<JSONObject> {
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trust)
        ready()
        signIn(baseUrl = server.baseUrl, token = token)
        val manifest = JSONObject().put("v", 1).put("id", id).put("size", plain.size).put("chunkSize", chunk).put("chunks", 2)
            .put("key", Base64.encodeToString(key, Base64.NO_WRAP)).put("noncePrefix", Base64.encodeToString(prefix, Base64.NO_WRAP))
        val request = post("download", JSONObject().put("manifest", manifest).put("name", "photo/1.bin"))
        val deadline = System.nanoTime() + 60_000_000_000
        while (PageStandIn.replies.count { it.getString("id") == request } < 2 && System.nanoTime() < deadline) {
            Thread.sleep(50)
            idle()
        }
        return PageStandIn.replies.filter { it.getString("id") == request }
    }

    private val entry = Uri.parse("content://media/external/downloads/1")

    @Test
    fun downloadsDecryptsAndPublishesAnAttachment() {
        server.put(id, 0, encrypt(0, plain.copyOfRange(0, chunk)))
        server.put(id, 1, encrypt(1, plain.copyOfRange(chunk, plain.size)))
        val replies = download()
        assertEquals(listOf("started", "saved"), replies.map { it.getJSONObject("data").keys().next() })
        assertArrayEquals(plain, app.contentResolver.openInputStream(entry)!!.use { it.readBytes() })
        assertEquals(0, shadowOf(app.contentResolver).updateStatements.single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
        assertTrue("File saved" in titles())
        assertTrue(notifications.all { n -> app.getSystemService(android.app.NotificationManager::class.java)!!.getNotificationChannel(n.channelId) != null })
    }

    private fun assertInterrupted(replies: List<JSONObject>) {
        assertEquals("Download did not finish. Check your connection and storage, then retry.", replies.last().getString("error"))
        assertEquals(entry, shadowOf(app.contentResolver).deleteStatements.single().uri)
        assertTrue("Download interrupted" in titles())
    }

    @Test
    fun dropsADownloadWithATamperedChunk() {
        server.put(id, 0, encrypt(0, plain.copyOfRange(0, chunk)).also { it[10] = (it[10] + 1).toByte() })
        assertInterrupted(download())
    }

    @Test
    fun dropsADownloadWithAWrongToken() {
        server.put(id, 0, encrypt(0, plain.copyOfRange(0, chunk)))
        assertInterrupted(download(token = "other"))
    }

    @Test
    fun refusesADownloadWhenSignedOut() {
        ready()
        assertEquals("Sign in first.", send("download", JSONObject().put("manifest", JSONObject())).getString("error"))
    }

    @Test
    fun decryptsOnlyTheRightChunkWithTheRightKey() {
        val part = byteArrayOf(1, 2, 3)
        assertArrayEquals(part, ChunkCipher.decrypt(key, prefix, id, 1, plain.size.toLong(), encrypt(1, part)))
        assertThrows(Exception::class.java) { ChunkCipher.decrypt(Random.nextBytes(32), prefix, id, 1, plain.size.toLong(), encrypt(1, part)) }
        assertThrows(Exception::class.java) { ChunkCipher.decrypt(key, prefix, id, 0, plain.size.toLong(), encrypt(1, part)) }
        assertThrows(Exception::class.java) { ChunkCipher.decrypt(key, prefix, id, 1, 5L, encrypt(1, part)) }
    }

    @Test
    fun savesAFileThePageHoldsInPieces() {
        ready()
        val transfer = send("saveDataStart", JSONObject().put("name", "notes.txt").put("mime", "text/plain")).getJSONObject("data").getString("id")
        send("saveDataChunk", JSONObject().put("id", transfer).put("data", Base64.encodeToString("Hello, ".toByteArray(), Base64.NO_WRAP)))
        send("saveDataChunk", JSONObject().put("id", transfer).put("data", Base64.encodeToString("world".toByteArray(), Base64.NO_WRAP)))
        send("saveDataFinish", JSONObject().put("id", transfer))
        assertEquals("Hello, world", app.contentResolver.openInputStream(entry)!!.use { it.readBytes().decodeToString() })
        assertEquals(0, shadowOf(app.contentResolver).updateStatements.single().contentValues.getAsInteger(MediaStore.Downloads.IS_PENDING))
        assertTrue("File saved" in titles())
        assertTrue(send("saveDataChunk", JSONObject().put("id", transfer).put("data", "AA==")).has("error"))
        val aborted = send("saveDataStart", JSONObject().put("name", "draft.txt")).getJSONObject("data").getString("id")
        send("saveDataAbort", JSONObject().put("id", aborted))
        assertEquals(Uri.parse("content://media/external/downloads/2"), shadowOf(app.contentResolver).deleteStatements.single().uri)
    }
}
