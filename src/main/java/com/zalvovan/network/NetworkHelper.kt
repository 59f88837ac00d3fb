package com.zalvovan.network

import com.zalvovan.Result
import org.json.JSONException
import org.json.JSONObject

/**
 * An HTTP request whose answer is converted before it reaches the listener. The answer's
 * "errorCode" and "errorMessage" become the Result's code and message, while its success is the
 * exchange's: the server answered with a 2xx status.
 */
class NetworkHelper<T>(url: String, method: String, private val converter: (String) -> T?) {
    private val task = HttpAsyncTask(url, method)

    fun addHeaders(headers: MutableMap<String, String>) {
        for ((name, value) in headers) {
            task.addHeader(name, value)
        }
    }

    fun execute(listener: (Result, T?) -> Unit) {
        task.execute(emptyMap<String, String>()) { result, response ->
            if (!result.isSuccess || response == null) {
                listener(result, null)
                return@execute
            }
            val answer = try {
                JSONObject(response)
            } catch (e: JSONException) {
                JSONObject()
            }
            val code = answer.optInt("errorCode", Result.SUCCESS)
            val message = answer.optString("errorMessage", "Success")
            listener(Result(code, 0, message, true, result.httpStatusCode), converter(response))
        }
    }

    companion object {
        @JvmField
        val CONVERTER_JSON_OBJECT: (String) -> JSONObject? = { text ->
            try {
                JSONObject(text)
            } catch (e: JSONException) {
                null
            }
        }
    }
}
