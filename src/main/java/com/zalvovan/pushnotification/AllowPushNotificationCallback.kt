/*
 * Takes a pair whose second element is a registration ID, checks push data built from it, then
 * sends an HTTP GET and reports a Result with AllowTypes to the listener. Every outcome is posted
 * through PushNotification.handler, so the listener runs on that handler's thread and not on the
 * HTTP callback thread. Failure paths pass the lazily created default AllowTypes; only a
 * successful server response yields parsed values. The lazy path is appended to the push URL and
 * also repeated in error messages.
 */
package com.zalvovan.pushnotification

import android.content.Context
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import org.json.JSONException
import org.json.JSONObject

internal class AllowPushNotificationCallback(
    private val listener: (Result, PushNotification.AllowTypes) -> Unit,
    private val defaultAllowTypes: Lazy<PushNotification.AllowTypes>,
    private val context: Context,
    private val detailCodeBase: Lazy<Number>,
    private val path: Lazy<String>
) : (Pair<String, String?>) -> Unit {
    override fun invoke(registrationIdPair: Pair<String, String?>) {
        val registrationId = registrationIdPair.second
        // A null registration ID stops the flow before any validation or network call, and the
        // pair's first element becomes the error message.
        if (registrationId == null) {
            PushNotification.handler.post {
                listener(Result("GOOGLE_DOMAIN", 1048578, -1, registrationIdPair.first), defaultAllowTypes.value)
            }
            return
        }
        val pushData = PushNotification.makePushData(context, registrationId)
        val (validateResultCode, validateResultMessage) = PushNotification.validate(pushData)
        // Both 0 and -3 let the request go ahead; any other validation code is offset by
        // detailCodeBase, e.g. code 2 with base 100 is reported as 102.
        if (validateResultCode != 0 && validateResultCode != -3) {
            PushNotification.handler.post {
                listener(
                    Result(
                        "NETMARBLES_DOMAIN",
                        1048578,
                        validateResultCode + detailCodeBase.value.toInt(),
                        validateResultMessage
                    ),
                    defaultAllowTypes.value
                )
            }
            return
        }
        val url = PushNotification.pushUrl
        val asyncListener = object : HttpAsyncTask.HttpAsyncTaskListener {
            override fun onReceive(result: Result, data: String?) {
                if (result.isSuccess) {
                    try {
                        val jsonData = JSONObject(data)
                        // A missing or false success flag counts as a server-reported error, not
                        // as a parse failure.
                        if (jsonData.optBoolean("success", false)) {
                            val resultData = jsonData.getJSONObject("resultData")
                            val allowNoticePush = PushNotification.parseAllowPushNotification(resultData, "allowNoticePush")
                            val allowGamePush = PushNotification.parseAllowPushNotification(resultData, "allowGamePush")
                            val allowNightNoticePush = PushNotification.parseAllowPushNotification(resultData, "allowNightNoticePush")


                            val allowTypes = PushNotification.AllowTypes(allowNoticePush, allowGamePush, allowNightNoticePush)
                            PushNotification.handler.post {
                                listener(result, allowTypes)
                            }
                        } else {
                            // The defaults -1 and an empty string keep the error Result
                            // well-formed when the server leaves these fields out.
                            val errorCode = jsonData.optInt("errorCode", -1)
                            val errorMessage = jsonData.optString("errorMessage", "")
                            PushNotification.handler.post {
                                listener(Result(1048579, errorCode, "resultCode : $errorCode, resultMessage : $errorMessage (${path.value})"), defaultAllowTypes.value)
                            }
                        }
                    } catch (e: JSONException) {
                        // Malformed JSON or a missing resultData object ends up here and is
                        // reported with a fixed detail code.
                        e.printStackTrace()

                        PushNotification.handler.post {
                            listener(Result(1048579, -8903201, "${e.message} (${path.value})"), defaultAllowTypes.value)
                        }
                    }

                } else {
                    // Transport failures keep the HTTP task's own detail code and add its HTTP
                    // status code to the message.
                    PushNotification.handler.post {
                        listener(Result(1048580, result.detailCode, "${result.message} : ${result.httpStatusCode} (${path.value})"), defaultAllowTypes.value)
                    }
                }
            }
        }
        // Query parameters send the game code, the device registration ID and the player ID to the
        // server.
        val param = mapOf(
            "serviceCode" to pushData.gameCode,
            "registrationId" to registrationId,
            "userKey" to pushData.playerID
        )
        HttpAsyncTask("${url}${path.value}", "GET").apply {
            addHeader("Accept", "application/json")
            execute(param, asyncListener)
        }
    }
}
