package com.torbetro.message

import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Attachment chunks are AES-256-GCM with a 128-bit tag. The 12-byte nonce is the 8-byte prefix
 * followed by the chunk index (4 bytes, big-endian). The additional data binds the chunk to its
 * file and place: the id's ASCII bytes, the index (4 bytes) and the file size (8 bytes), both
 * big-endian.
 */
object ChunkCipher {
    fun decrypt(key: ByteArray, noncePrefix: ByteArray, id: String, index: Int, size: Long, encrypted: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val nonce = ByteBuffer.allocate(12).put(noncePrefix).putInt(index).array()
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(id.toByteArray(Charsets.US_ASCII) + ByteBuffer.allocate(12).putInt(index).putLong(size).array())
        return cipher.doFinal(encrypted)
    }
}
