package com.lanlalix.reach.library.core.reachline

import com.lanlalix.reach.library.core.helpers.TimeHelper
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Uploads a single file to the reach line service.
 * @param file the file to upload.
 * @param mimeType the MIME type associated with the file, e.g. "image/png".
 * @param token the authentication token for the phone line.
 * @param fileHash the hash included in the signed request data.
 * @return the file identifier of a successful file upload.
 */
internal suspend fun uploadAttachment(
    file: File,
    mimeType: String,
    token: String,
    fileHash: String
): String = withContext(Dispatchers.IO)
{
    val dateTime = TimeHelper.getCurrentUTCDateTime()
    val fileName = file.name

    // Unlike the other signed requests, the token comes first. The signature covers name, type and
    // the caller's hash, not the file bytes.
    val attachmentUploadHash = ReachLineServerController.sha256(
        token + HASH_SALT + dateTime + fileName + mimeType + fileHash
    )
    // The signed fields travel in a header, so the multipart body carries only the file.
    val authDataJson = ReachLineServerController.jsonOf(
        "hash" to attachmentUploadHash,
        "time" to dateTime,
        "name" to fileName,
        "type" to mimeType
    ).toString()

    // An unparsable MIME type becomes null, and the part then has no content type.
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("file", fileName, file.asRequestBody(mimeType.toMediaTypeOrNull()))
        .build()

    val request = Request.Builder()
        .url(ReachLineServerController.createUrl("10dlc/api/attachments/upload"))
        .post(body)
        .header("Authorization", "Basic $token")
        .header("Authorization-Data", authDataJson)
        .build()

    // use closes the response on every path, including each throw below.
    ReachLineServerController.client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("No Connection...")
        val bodyString = response.body?.string() ?: throw IOException("Empty response")
        val json = JSONObject(bodyString)
        // A successful HTTP reply can still report failure in its JSON. A missing code reads as 0
        // and is treated as an error.
        if (json.optLong("code") != 200L)
            throw IOException(json.optString("message"))

        json.optString("id")
    }
}
