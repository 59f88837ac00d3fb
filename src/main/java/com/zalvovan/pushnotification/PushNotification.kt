package com.zalvovan.pushnotification

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject

typealias Listener = (Result) -> Unit

typealias OnCompleteListener = (Pair<String, String?>) -> Unit

@DslMarker
annotation class PushNotificationDSL

/**
 * Push Notification에 대한 인터페이스를 제공하는 Object
 *
 * @property [libVersion] 현재 Push SDK버전 정보
 *
 */
@NotProguard
object PushNotification {
    const val version = BuildConfig.LIB_NAME
    const val libVersion = BuildConfig.LIB_VERSION

    @JvmOverloads
    fun registerForRemoteNotificationInternal(context: Context, updateType: String = PushUpdateType.PUSH_INFO, savedWorld: String = "N", listener: Listener) {
        getFirebaseInstanceIdToken(RegisterNotificationCallback(listener, context, updateType, savedWorld))
    }

    @PushNotificationDSL
    class AllowPushBuilder {
        /**
         * Every field defaults to NONE, so a builder that is never configured builds an all-NONE
         * AllowTypes, and that request is then answered locally.
         */
        var notice: AllowType = AllowType.NONE
        var game: AllowType = AllowType.NONE
        var nightNotice: AllowType = AllowType.NONE

        fun setAllowNotice(type: AllowType): AllowPushBuilder {
            notice = type
            return this
        }

        /**
         * The Boolean overloads can only produce ON or OFF. Only the AllowType overloads, or
         * leaving a field at its default, give NONE.
         */
        fun setAllowNotice(isPush: Boolean): AllowPushBuilder {
            notice = when (isPush) {
                true -> AllowType.ON
                false -> AllowType.OFF
            }
            return this
        }

        fun setAllowGame(type: AllowType): AllowPushBuilder {
            game = type
            return this
        }

        fun setAllowGame(isPush: Boolean): AllowPushBuilder {
            game = when (isPush) {
                true -> AllowType.ON
                false -> AllowType.OFF
            }
            return this
        }

        fun setAllowNightNotice(type: AllowType): AllowPushBuilder {
            nightNotice = type
            return this
        }

        fun setAllowNightNotice(isPush: Boolean): AllowPushBuilder {
            nightNotice = when (isPush) {
                true -> AllowType.ON
                false -> AllowType.OFF
            }
            return this
        }

        fun build(): AllowTypes {
            return AllowTypes(notice, game, nightNotice)
        }
    }

    @PushNotificationDSL
    class AllowTypes(val notice: AllowType, val game: AllowType, val nightNotice: AllowType)

    fun setAllowPushNotification(context: Context, allowTypes: AllowTypes, listener: Listener) {
        /**
         * The detail codes are offsets from detailCodeBase: validation failures report -101 plus
         * the validation code, and a response that is not valid JSON reports -101 + (-200 +
         * 10000000) = 9999699.
         */
        allowPushWith(context, allowTypes, "/v1/push/allow", -101, -200 + 10000000, listener)
    }

    private fun allowPushWith(context: Context, allowTypes: AllowTypes, path: String, detailCodeBase: Int, serverJSONException: Int, listener: Listener) {
        val tokenListener = AllowPushNotificationCallback(listener, context, detailCodeBase, allowTypes, path, serverJSONException)
        getFirebaseInstanceIdToken(tokenListener)
    }

    fun getFirebaseInstanceIdToken(listener: OnCompleteListener) {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(FirebaseInstanceIdTokenListener(listener))
    }

    @NotProguard
    enum class AllowType {
        NONE,
        ON,
        OFF,
    }

    /**
     * True only when all three settings are NONE. Any ON or OFF makes this false.
     */
    fun isAllNone(allowTypes: AllowTypes): Boolean {
        return allowTypes.notice == AllowType.NONE && allowTypes.game == AllowType.NONE && allowTypes.nightNotice == AllowType.NONE
    }

    /**
     * Each AllowType maps one-to-one onto the COMMON value of the same name before it is packed
     * into AllowCode. The context and playerID parameters do not affect the result.
     */
    internal fun generateAllowCode(context: Context, playerID: String, allowTypes: AllowTypes): Int {
        val notice = when (allowTypes.notice) {
            AllowType.ON -> {
                COMMON.ON
            }
            AllowType.OFF -> {
                COMMON.OFF
            }
            AllowType.NONE -> {
                COMMON.NONE
            }
        }
        val game = when (allowTypes.game) {
            AllowType.ON -> {
                COMMON.ON
            }
            AllowType.OFF -> {
                COMMON.OFF
            }
            AllowType.NONE -> {
                COMMON.NONE
            }
        }
        val nightNotice = when (allowTypes.nightNotice) {
            AllowType.ON -> {
                COMMON.ON
            }
            AllowType.OFF -> {
                COMMON.OFF
            }
            AllowType.NONE -> {
                COMMON.NONE
            }
        }
        return AllowCode(notice, game, nightNotice).code
    }

    private val HandlerFactory = { Handler(Looper.getMainLooper()) }

    /**
     * The Handler is created lazily on first use. Binding it to the main looper makes creating it
     * safe from any thread.
     */
    val handler by lazy(HandlerFactory)

    /**
     * Handles the token for registration. The token is saved locally before updatePushToServer
     * runs, so it is stored even if the server update then fails.
     */
    private class RegisterNotificationCallback(
        val listener: Listener,
        val context: Context,
        val updateType: String,
        val savedWorld: String,
    ) : OnCompleteListener {
        override fun invoke(data: Pair<String, String?>) {
            val token = data.second
            if (token == null) {
                val message = data.first
                // Every listener call is posted to the main-thread handler, so callers always get
                // their callback on the main looper whatever thread the token or HTTP result
                // arrived on.
                handler.post {
                    listener.invoke(Result("GOOGLE_DOMAIN", 1048578, -1, message))
                }
                return
            }

            Log.v(TAG, "token : $token")

            getPushDM(context).saveRegistrationId(token)

            updatePushToServer(context, token, updateType, savedWorld, listener)
        }
    }

    /**
     * Maps ON to true and OFF to false under the given key. NONE adds nothing, which keeps an
     * unset type apart from an explicit OFF.
     */
    private object AllowTypeSetter : (JSONObject, String, AllowType) -> Unit {
        override fun invoke(params: JSONObject, key: String, allowType: AllowType) {
            when (allowType) {
                AllowType.ON -> params.put(key, true)
                AllowType.OFF -> params.put(key, false)
                AllowType.NONE -> Unit
            }
        }
    }

    private class AllowPushNotificationCallback(
        val listener: Listener,
        val context: Context,
        val detailCodeBase: Int,
        val allowTypes: AllowTypes,
        val path: String,
        val serverJSONException: Int,
    ) : OnCompleteListener {
        override fun invoke(data: Pair<String, String?>) {
            val token = data.second
            if (token == null) {
                handler.post {
                    listener.invoke(Result("GOOGLE_DOMAIN", 1048578, -1, data.first))
                }
                return
            }

            val pushData = makePushData(context, token)
            // Validation
            val validate = validate(pushData)
            if (validate.first != 0) {
                handler.post {
                    listener.invoke(Result("NETMARBLES_DOMAIN", 1048578, detailCodeBase + validate.first, validate.second))
                }
                return
            }

            // When all three types are NONE, no request is sent and nothing is saved, but the
            // listener still gets a success Result. This check runs after token retrieval and
            // validation, so those failures are still reported first.
            if (isAllNone(allowTypes)) {
                handler.post {
                    listener.invoke(Result(0, 2, "Success"))
                }
                return
            }

            val json = JSONObject()

            // A JSONException here is only printed, so the request still goes out with whatever
            // keys were added before the failure.
            try {
                json.put("serviceCode", pushData.gameCode)
                json.put("registrationId", token)
                json.put("userKey", pushData.playerID)
                // NONE leaves the key out of the body entirely, so the server receives only the
                // settings that were set explicitly to ON or OFF.
                AllowTypeSetter.invoke(json, "allowNoticePush", allowTypes.notice)
                AllowTypeSetter.invoke(json, "allowGamePush", allowTypes.game)
                AllowTypeSetter.invoke(json, "allowNightNoticePush", allowTypes.nightNotice)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val httpListener = object : HttpAsyncTask.HttpAsyncTaskListener {
                override fun onReceive(result: Result, strJson: String?) {
                    when (result.isSuccess) {
                        true -> {
                            try {
                                // The !! throws a NullPointerException, not a JSONException, when
                                // a successful response has no body, so the catch below does not
                                // handle that case.
                                val jsonObject = JSONObject(strJson!!)
                                val success = jsonObject.optBoolean("success")
                                // A missing "success" field reads as false, and then a missing
                                // errorCode is reported as -1.
                                when (success) {
                                    true -> {
                                        // The allow flag is saved only after the server confirms
                                        // success, so the stored flag never gets ahead of the
                                        // server's state.
                                        val allowResult = generateAllowCode(context, pushData.playerID, allowTypes)
                                        pushData.pushDM.savePushAllowFlag(allowResult)

                                        handler.post {
                                            listener.invoke(result)
                                        }
                                    }
                                    false -> {
                                        val code = jsonObject.optInt("errorCode", -1)
                                        val message = jsonObject.optString("errorMessage", "")

                                        handler.post {
                                            listener.invoke(Result(1048579, code, "resultCode : $code, resultMessage : $message ($path)"))
                                        }
                                    }
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                handler.post {
                                    listener.invoke(Result(1048579, detailCodeBase + serverJSONException, e.message + " ($path)"))
                                }
                            }
                        }
                        false -> {
                            handler.post {
                                listener.invoke(Result(1048580, result.detailCode, result.message + " : " + result.httpStatusCode + " ($path)"))
                            }
                        }
                    }
                }
            }

            // The URL always uses "/v1/push/allow" rather than the path field, so the path
            // argument only changes the text of error messages.
            val asyncTask = HttpAsyncTask(pushUrl + "/v1/push/allow", "POST")
            asyncTask.addHeader("Content-Type", "application/json")
            asyncTask.addHeader("gameToken", pushData.gameToken)
            asyncTask.addHeader("gameVersion", Utils.getAppVersion(context))
            asyncTask.execute(json, httpListener)
        }
    }

    /**
     * Reports the result as a Pair of (message, token). The token is null on failure, and the
     * message is empty on success, so callers test only the second value.
     */
    private class FirebaseInstanceIdTokenListener(private val listener: OnCompleteListener) : com.google.android.gms.tasks.OnCompleteListener<InstanceIdResult> {
        override fun onComplete(task: Task<InstanceIdResult>) {
            if (!task.isSuccessful) {
                Log.w(TAG, "getInstanceId failed  : " + task.exception)

                // A failed task with no exception gives an empty message.
                listener.invoke(Pair(task.exception?.message ?: "", null))
                return
            }

            val token = task.result?.token
            if (token == null) {
                Log.e(TAG, "token is null")
                // A successful task with a null token is treated as a failure, so callers never
                // receive a null token together with an empty message.
                return listener.invoke(Pair("token is null", null))
            }

            listener.invoke(Pair("", token))
        }
    }

    private class UpdatePushToServerRunnable(
        private val listener: Listener,
        private val detailCodeBase: Int,
        private val validate: Pair<Int, String>,
    ) : Runnable {
        /**
         * Reports a validation failure as detailCodeBase plus the validation code, using the same
         * scheme as the allow flow.
         */
        override fun run() {
            listener.invoke(Result("NETMARBLES_DOMAIN", 1048578, detailCodeBase + validate.first, validate.second))
        }
    }

    private class UpdatePushToServerListener(
        private val pushData: PushData,
        private val listener: Listener,
        private val path: String,
        private val detailCodeBase: Int,
    ) : HttpAsyncTask.HttpAsyncTaskListener {
        override fun onReceive(result: Result, strJson: String?) {
            Log.d(TAG, "$result, $strJson")

            // For registration, success is errorCode 0, not a "success" flag. A missing errorCode
            // counts as -1, which is reported as a failure.
            if (result.isSuccess) {
                try {
                    val jsonObject = JSONObject(strJson!!)
                    val status = jsonObject.optInt("errorCode", -1)
                    if (status == 0) {
                        // The push info is saved and the update is logged only when the status is
                        // 0, before the listener is notified.
                        pushData.pushDM.savePushInfo(makePushInfoWithPushData(pushData))
                        PushNotificationLog.updatePush(pushData.gameCode)

                        handler.post {
                            listener.invoke(result)
                        }
                    } else {
                        val message = jsonObject.optString("errorMessage", "")

                        handler.post {
                            listener.invoke(Result(1048579, status, "resultCode : $status, resultMessage : $message ($path)"))
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                    handler.post {
                        // A body that is not valid JSON reports detailCodeBase - 201.
                        listener.invoke(Result(1048579, detailCodeBase - 201, e.message + " ($path)"))
                    }
                }
            } else {
                handler.post {
                    // Transport failures keep the original detailCode and add the HTTP status and
                    // the path to the message.
                    listener.invoke(Result(1048580, result.detailCode, result.message + " : " + result.httpStatusCode + " ($path)"))
                }
            }
        }
    }

    private const val TAG = "PushNotification"
}
