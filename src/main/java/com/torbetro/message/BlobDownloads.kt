package com.torbetro.message

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import java.io.OutputStream
import java.util.UUID
import org.json.JSONObject

/**
 * Saves a file the page already holds, sent in base64 pieces because each bridge envelope is
 * capped: start {name, mime} answers {id}; chunk {id, data}; finish {id}; abort {id}. Runs on the
 * main thread, like every bridge message.
 */
object BlobDownloads {
    private class Transfer(val target: Uri, val name: String, val output: OutputStream)

    private val transfers = mutableMapOf<String, Transfer>()

    fun handle(app: Context, type: String, data: JSONObject): JSONObject {
        if (type == "saveDataStart") {
            val (target, name) = Downloads.entry(app, data.optString("name", "download"), data.optString("mime", "application/octet-stream"))
            val id = UUID.randomUUID().toString()
            transfers[id] = Transfer(target, name, app.contentResolver.openOutputStream(target, "w")!!)
            return JSONObject().put("id", id)
        }
        val id = data.getString("id")
        val transfer = transfers[id] ?: throw IllegalArgumentException("This save is no longer open.")
        when (type) {
            "saveDataChunk" -> transfer.output.write(Base64.decode(data.getString("data"), Base64.DEFAULT))
            "saveDataFinish" -> {
                transfers.remove(id)
                transfer.output.close()
                app.contentResolver.update(transfer.target, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
                Notices.status(app, "File saved", "${transfer.name} is in Downloads/Torbetro Message.")
            }
            "saveDataAbort" -> {
                transfers.remove(id)
                transfer.output.close()
                app.contentResolver.delete(transfer.target, null, null)
            }
        }
        return JSONObject()
    }
}
