package ru.ixsarix.weartracker.common

import android.content.Context
import android.util.Log

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import java.io.ByteArrayOutputStream
import java.io.File

import org.apache.http.entity.ContentType
import org.apache.http.entity.mime.MultipartEntityBuilder

class FileUploader {
    companion object {
        private const val logTag = "WearTracker.FileUploader"
        private fun log(msg: String) { Log.i(logTag, msg) }
        private var requestQueue: RequestQueue? = null // one for all uploads

        fun uploadFile(context: Context, file: File) {
            log("upload file: ${file.name}")

            // the bytes are read now: the caller deletes the file before Volley sends it
            val entity = MultipartEntityBuilder.create()
                .addBinaryBody("File", file.readBytes(), ContentType.DEFAULT_BINARY, file.name).build()
            val url = "https://files.example/http-ft-server/hft.php"
            val listener = Response.Listener<String> {}
            val errListener = Response.ErrorListener {}

            log("  to: $url")

            val request = object: StringRequest(Request.Method.POST, url, listener, errListener) {
                override fun getBodyContentType(): String {
                    val ct = entity.contentType.value // with the boundary of the parts
                    log("  content-type: $ct")
                    return ct
                }

                override fun getBody(): ByteArray {
                    val bos = ByteArrayOutputStream()
                    entity.writeTo(bos)
                    log("  body: ${bos.size()}")
                    return bos.toByteArray()
                }

                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    log("  => ${response.statusCode}")
                    if (response.data.isNotEmpty()) {
                        val data = String(response.data)
                        log("  => $data")
                    }
                    return super.parseNetworkResponse(response)
                }

                override fun parseNetworkError(volleyError: VolleyError?): VolleyError {
                    val code = volleyError?.networkResponse?.statusCode
                    val msg = volleyError?.message
                    log("  => X: $code $msg")
                    return super.parseNetworkError(volleyError)
                }
            }

            log("append request")
            try {
                val queue = requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
                queue.add(request)
                log("  ok =>")
            }
            catch (ex: Exception) {
                log("  X: ${ex.message}")
            }
        }
    }
}
