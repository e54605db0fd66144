// Stand-in for com.klinker.android.send_message as this project calls it: see Settings.kt.
package com.klinker.android.send_message

import android.graphics.Bitmap
import android.net.Uri
import java.io.ByteArrayOutputStream

class Message(val text: String, val addresses: Array<String>) {

    class Part(val media: ByteArray, val contentType: String)

    /** The attachments, in the order they were added; images are sent as JPEG. */
    val parts = mutableListOf<Part>()

    fun addMedia(media: ByteArray, contentType: String) {
        parts.add(Part(media, contentType))
    }

    fun addVideo(video: ByteArray) {
        addMedia(video, "video/3gpp")
    }

    fun setImages(images: Array<Bitmap>) {
        images.forEach { image ->
            val jpeg = ByteArrayOutputStream()
            image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg)
            addMedia(jpeg.toByteArray(), "image/jpeg")
        }
    }

    /** The stand-in keeps no copy of what it sends, so there is nothing to switch off. */
    fun setSave(save: Boolean) {
    }

    /** The stand-in writes no copy to the messages provider, so no URI of one is kept. */
    fun setMessageUri(uri: Uri) {
    }
}
