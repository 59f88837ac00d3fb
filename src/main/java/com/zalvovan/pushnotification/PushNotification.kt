/*
 * Registers this device's Firebase push token with a push server and reads and writes per-player
 * push permission flags. Each public flow first fetches the token; a callback then builds a
 * PushData snapshot from configuration, auth data and the data manager, validates it, and posts
 * JSON with HttpAsyncTask. Listener objects parse the server's answer, save either the registered
 * snapshot or the new allow flag, and post a Result to the caller through the main-looper handler.
 * Registration is skipped when the saved snapshot string equals the new one. State between calls
 * lives in PushNotificationDataManager, which is rebuilt on every call.
 */
package com.zalvovan.pushnotification

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.zalvovan.Configuration
import com.zalvovan.Log
import com.zalvovan.Result
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.base.GameDetails
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.pushnotification.impl.PushNotificationLog
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

typealias Listener = (Result) -> Unit

/**
 * The pair's first value is an error message and its second is the token. The token is null on
 * failure, and the message is empty on success.
 */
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

    /**
     * The session creates the plug-ins of res/xml/nmplugin.xml through getInstance(): listed
     * there, the push module starts (init above) with the session, before the sign-in.
     */
    @JvmStatic
    fun getInstance() = this

    private const val tag = "PushNotification"
    const val VERSION = "1.1.0.4501.7"

    private const val NM_PUSH_OPERATE_TYPE_UPDATE = "U"
    private const val NM_PUSH_OPERATE_TYPE_DELETE = "D"

    /**
     * This runs once, on first access to the object. It turns off the core push registration so
     * that this module alone registers tokens, and it subscribes to game-detail and auth changes.
     */
    init {
        android.util.Log.i(tag, "[Plug-in Version] PushNotification : $VERSION")

        // ZalvovanS 의 푸시등록 불가능하도록 설정
        val impl = ConfigurationImpl.getInstance()
        impl.setUsePush(false)
        android.util.Log.i(tag, "disable core's pushRegister")

        GameDetails.addListener(GameDetailsListener)
        AuthDataManager.addListener(AuthDataManagerListener)
    }

    /**
     * AppStart 이후 푸시 등록에 대한 호출 시도를 한 적이 있는지 체크한다.
     */
    internal fun checkRegisterPush(context: Context): Boolean {
        val pushDM = getPushDM(context)

        // autoEnabled is checked first, so callRegister only decides the result when auto
        // registration is off. A single earlier call to registerForRemoteNotification is enough to
        // make this true.
        return when {
            pushDM.autoEnabled -> {
                com.zalvovan.Log.v(tag, "checkRegisterPush:autoEnabled(true)")
                true
            }
            pushDM.callRegister -> {
                com.zalvovan.Log.v(tag, "checkRegisterPush:callRegister(true)")
                true
            }
            else -> {
                com.zalvovan.Log.v(tag, "checkRegisterPush:autoEnabled(false):isRegistered(false)")
                false
            }
        }
    }

    /**
     * 저장된 SDK 버전이 현재 버전과 다른지 체크하고, 다르면 현재 버전으로 저장한다.
     */
    internal fun isNewVersion(context: Context): Boolean {
        val pushDM = getPushDM(context)
        // This check has a side effect: it stores the current version. Only the first call after a
        // version change returns true, and later calls return false.
        return if (pushDM.getVersion() != VERSION) {
            pushDM.setVersion(VERSION)
            true
        } else {
            false
        }
    }

    /**
     * This builds the comparison snapshot used by needToUpdatePush and saved after a successful
     * registration. gameCode, deviceKey, pushAllowFlag and gameToken are not in it, so changing
     * only those does not trigger re-registration.
     */
    internal fun makePushInfoWithPushData(pushData: PushData) = "SDKVersion=${pushData.version}," +
            "PlayerID=${pushData.playerID}," +
            "RegistrationID=${pushData.registrationId}," +
            "AppVersion=${pushData.appVersion}," +
            "Locale=${pushData.locale}," +
            "CountryCode=${pushData.countryCode}," +
            "JoinedCountryCode=${pushData.joinedCountryCode}," +
            "Region=${pushData.region}," +
            "TimeZone=${pushData.timeZone}," +
            "WorldID=${pushData.worldID}," +
            "Zone=${pushData.zone}"

    internal val pushUrl: String
        get() = PlatformDetails.get("pushUrl") ?: "https://push.gameservice.example"

    private fun needToUpdatePush(pushData: PushData): Boolean {
        val pushInfo = makePushInfoWithPushData(pushData)
        val savedPushInfo = pushData.pushDM.loadPushInfo()
        // The comparison is plain string equality. A null saved snapshot (never registered) always
        // differs, so the update goes ahead.
        return if (pushInfo != savedPushInfo) {
            com.zalvovan.Log.v(tag, "savedPushInfo : $savedPushInfo")
            com.zalvovan.Log.v(tag, "pushInfo : $pushInfo")
            true
        } else {
            com.zalvovan.Log.v(tag, "savedPushInfo : $savedPushInfo")
            false
        }
    }

    /**
     * A new manager is built on every call and no instance is cached here. Callers that need one
     * consistent manager keep it, as PushData does.
     */
    internal fun getPushDM(context: Context) = PushNotificationDataManager(context)

    /**
     * 푸시 자동 등록을 비활성화한다.
     */
    fun disableAutoRegister(context: Context) {
        val pushDM = getPushDM(context)
        pushDM.autoEnabled = false
    }

    // 앱이 실행중일때 foreground 에서 공지 알림을 표시할것인지 설정한다.
    fun setEnabledForegroundNoticeNotification(context: Context, enable: Boolean) {
        val pushDM = getPushDM(context)
        pushDM.enabledForegroundNoticeNotification = enable
    }

    fun enabledForegroundNoticeNotification(context: Context): Boolean {
        val pushDM = getPushDM(context)
        return pushDM.enabledForegroundNoticeNotification
    }

    // 앱이 실행중일때 foreground 에서 게임 알림을 표시할것인지 설정한다.
    fun setEnabledForegroundGameNotification(context: Context, enable: Boolean) {
        val pushDM = getPushDM(context)
        pushDM.enabledForegroundGameNotification = enable
    }

    fun enabledForegroundGameNotification(context: Context): Boolean {
        val pushDM = getPushDM(context)
        return pushDM.enabledForegroundGameNotification
    }

    /**
     * Push Notification 데이터를 기반으로 JSONObject 로 만든다
     */
    private fun makePushJSONObject(pushData: PushData, updateType: String): JSONObject {
        val pushInformation = JSONObject()
        pushInformation.put("serviceCode", pushData.gameCode)
        // channelCode and pushServiceType are fixed for every request. The varying fields all come
        // from PushData, with the token as pushRegistrationID.
        pushInformation.put("channelCode", 100)
        pushInformation.put("deviceKey", pushData.deviceKey)
        pushInformation.put("pushServiceType", 0)

        pushInformation.put("pushAllowFlag", pushData.pushAllowFlag)
        pushInformation.put("pushRegistrationID", pushData.registrationId)
        pushInformation.put("userKey", pushData.playerID)

        pushInformation.put("operateType", updateType)

        return JSONObject().put("pushInformation", pushInformation)
    }

    /**
     * 푸시 데이터를 검증하여 (코드, 메시지) 를 반환한다. 0 이면 정상이다.
     */
    internal fun validate(pushData: PushData) = when {
        pushData.gameCode.isEmpty() -> Pair(-1, "gameCode is null or empty. try again after set gameCode.")
        pushData.playerID.isEmpty() -> Pair(-2, "playerID is null or empty. try again after createSession.")
        pushData.gameToken.isEmpty() -> Pair(-3, "gameToken is null or empty. try again after signIn.")
        pushData.pushDM.loadPushInfo()?.isEmpty() != false -> Pair(-4, "registerID is null or empty. try again after register.")
        else -> Pair(0, "validate")
    }

    /**
     * 푸시 정보를 서버에 등록한다.
     */
    internal fun updatePushToServer(context: Context,
                           token: String,
                           updateType: String = NM_PUSH_OPERATE_TYPE_UPDATE,
                           savedWorld: String? = null,
                           listener: (Result) -> Unit) {

        // This is lazy because it is only read on the validation-failure and JSON-error paths.
        val detailCodeBase by lazy { detailCodeBaseInit() }

        val pushData = makePushData(context, token)
        val validate = validate(pushData)
        val (code, _) = validate

        // -4 (registerID 없음) 은 등록을 계속 진행한다.
        if (code != 0 &&
                code != -4) {
            handler.post(UpdatePushToServerRunnable(listener, detailCodeBase, validate))
            return
        }

        // 같은 정보로 서버에 등록된 상태라면 등록할 필요가 없다.
        if (updateType == NM_PUSH_OPERATE_TYPE_UPDATE && !needToUpdatePush(pushData)) {
            com.zalvovan.Log.v(tag, "don't needToUpdatePush")

            handler.post(updatePushUnchanged(listener))
            return
        }
        com.zalvovan.Log.v(tag, "needToUpdatePush")

        // If the JSON cannot be built, an empty object is posted rather than aborting the request.
        val requestPushParams = try {
            makePushJSONObject(pushData, updateType)
        } catch (e: JSONException) {
            e.printStackTrace()
            JSONObject()
        }

        val path = "/v3.1/devices"
        val pushURL = String.format("%s%s", pushUrl, path)
        val task = HttpAsyncTask(pushURL, "POST")
        task.addHeader("Content-Type", "application/json")
        task.addHeader("gameToken", pushData.gameToken)
        task.addHeader("gameVersion", pushData.appVersion)
        // A caller-supplied savedWorld overrides the current world ID. This lets a request target
        // the world the registration was made under.
        task.addHeader("NMWorld", savedWorld ?: pushData.worldID)
        com.zalvovan.Log.d(tag, pushURL)
        task.execute(requestPushParams, UpdatePushToServerListener(pushData, listener, path, detailCodeBase))
    }

    /**
     * The base of the detail codes of the registration and allow-query flows: a failed validation
     * reports it plus the validation code, a registration answer that is not JSON reports it - 201
     * (-8903201, the code the allow query gives for that).
     */
    private fun detailCodeBaseInit() = -8903000

    /**
     * The answer when the registration is already on the server: success, nothing sent (the
     * answer an all-NONE allow request gets too).
     */
    private fun updatePushUnchanged(listener: Listener) = Runnable { listener.invoke(Result(Result.SUCCESS, 2, "Success")) }

    /**
     * 푸시 정보가 저장되어 있는지 체크한다.
     *
     * 저장된 푸시 정보가 비어있지 않다면 등록된 것으로 판단한다.
     *
     * @param context 앱에 대한 Context
     * @return 푸시가 서버에 등록되었는지 여부
     */
    fun isRegistered(context: Context): Boolean {
        val dataManager = getPushDM(context)
        val savedPushId = dataManager.loadPushInfo()
        // A blank saved snapshot also counts as unregistered here, while validate only checks for
        // empty.
        return !savedPushId.isNullOrBlank()
    }

    /**
     * Firebase 에서 푸시 토큰을 획득한 후 서버에 푸시 등록을 한다.
     *
     * @param context 앱에 대한 Context
     * @param listener 게임이 Callback 을 수신할 리스너
     */
    fun registerForRemoteNotification(context: Context, listener: (Result) -> Unit) {
        val pushDM = getPushDM(context)
        // This flag is set before the token fetch, so checkRegisterPush reports a register attempt
        // even if the fetch or the server call later fails.
        pushDM.callRegister = true

        registerForRemoteNotificationInternal(context, listener = listener)
    }

    /**
     * updateType and savedWorld are carried through the token callback unchanged to
     * updatePushToServer.
     */
    internal fun registerForRemoteNotificationInternal(context: Context,
                                                       updateType: String = NM_PUSH_OPERATE_TYPE_UPDATE,
                                                       savedWorld: String? = null,
                                                       listener: (Result) -> Unit) {

        getFirebaseInstanceIdToken(
                RegisterNotificationCallback(listener, context, updateType, savedWorld)
        )
    }

    internal fun makePushData(context: Context, token: String): PushData {
        val sdkVersion = Configuration.getSDKVersion()
        val gameCode = Configuration.getGameCode() ?: ""
        val playerId = AuthDataManager.getPlayerID(context) ?: ""
        val gameToken = AuthDataManager.getGameToken(context) ?: ""
        val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context) ?: ""
        val zone = Configuration.getZone() ?: "real"
        // A Korean joined country gives 1000110 (notice on, game on, night off by the digit scheme
        // in generateAllowCode). Any other country gives 1000111, with all three on. This value is
        // passed as allowCode to loadPushAllowFlag.
        val allowCode = if (joinedCountryCode == "KR") 1000110 else 1000111

        val pushDM = getPushDM(context)
        val pushAllowFlag = pushDM.loadPushAllowFlag(playerId, allowCode)

        // The Android ID is preferred, then the auth device key, then an empty string.
        val deviceKey = Utils.getAndroidID(context)
                ?: AuthDataManager.getDeviceKey(context)
                ?: ""

        return PushData(
                gameCode,
                playerId,
                deviceKey,
                pushAllowFlag,
                gameToken,
                token,
                sdkVersion,
                Utils.getAppVersion(context) ?: "",
                PlatformDetails.getCountryCode(context) ?: "",
                joinedCountryCode,
                AuthDataManager.getRegion(context) ?: "",
                Utils.getTimeZoneOnLog(),
                zone,
                AuthDataManager.getWorldID(context) ?: "",
                // The language the game sets wins over the device's.
                GameDetails.get(context, GameDetails.KEY_LANGUAGE) ?: Locale.getDefault().toString(),
                pushDM
        )
    }

    /**
     * Push Notification 허용여부 JSON 을 파싱한다.
     */
    internal fun parseAllowPushNotification(resultData: JSONObject, key: String) =
            if (resultData.getBoolean(key)) AllowType.ON else AllowType.OFF

    /**
     * Push Notification 허용여부에 따른 코드를 반환한다.
     */
    internal fun generateAllowCode(context: Context, playerID: String, allowTypes: AllowTypes): Int {
        val pushDM = getPushDM(context)
        val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context)
        // The allow flag keeps notice in the hundreds digit, game in the tens digit and night
        // notice in the ones digit, above a base of 1_000_000. NONE keeps the stored digit and ON
        // or OFF replaces it. For example, stored 1000110 with notice NONE, game OFF and night ON
        // gives 1000000 + 1*100 + 0*10 + 1 = 1000101.
        val allowCode = if ((joinedCountryCode
                        ?: "") == "KR") 1000110 else 1000111
        val currentAllow = pushDM.loadPushAllowFlag(playerID, allowCode)
        val noticeBit = when (allowTypes.notice) {
            AllowType.NONE -> (currentAllow % 1000) / 100
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }
        val gameBit = when (allowTypes.game) {
            AllowType.NONE -> (currentAllow % 100) / 10
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }
        val nightBit = when (allowTypes.nightNotice) {
            AllowType.NONE -> currentAllow % 10
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }

        return 1_000_000 + noticeBit * 100 + gameBit * 10 + nightBit
    }

    /**
     * Push Notification 설정된 설정값 로드 기능을 제공한다.
     */
    fun getAllowPushNotification(context: Context,
                                 listener: (Result, AllowTypes) -> Unit) {

        // All three values are lazy, so they are only computed if the query callback reads them.
        val defaultAllowTypes = lazy { DefaultAllowTypesInitializer() }
        val path = lazy { AllowPathInitializer() }
        val detailCodeBase = lazy { detailCodeBaseInit() }

        // The top-level class (the query); inside this object the name alone is the set flow's.
        getFirebaseInstanceIdToken(
                com.zalvovan.pushnotification.AllowPushNotificationCallback(listener,
                        defaultAllowTypes,
                        context,
                        detailCodeBase,
                        path)
        )
    }

    data class PushData(val gameCode: String,
                   val playerID: String,
                   val deviceKey: String,
                   val pushAllowFlag: Int,
                   val gameToken: String,
                   val registrationId: String,
                   val version: String,
                   val appVersion: String,
                   val countryCode: String,
                   val joinedCountryCode: String,
                   val region: String,
                   val timeZone: String,
                   val zone: String,
                   val worldID: String,
                   val locale: String,
                   val pushDM: PushNotificationDataManager)

    /**
     * For each field, NONE means "leave unchanged": it is omitted from the request and keeps the
     * stored digit in the flag.
     */
    data class AllowTypes(val notice: AllowType,
                          val game: AllowType,
                          val nightNotice: AllowType)

    @PushNotificationDSL
    class AllowPushBuilder {
        var notice: AllowType = AllowType.NONE
        var game: AllowType = AllowType.NONE
        var nightNotice: AllowType = AllowType.NONE

        fun setAllowNotice(type: AllowType): AllowPushBuilder {
            notice = type
            return this
        }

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

    fun setAllowPushNotification(context: Context, allowTypes: AllowTypes, listener: Listener) {
        // The path and the two detail-code offsets are passed through allowPushWith to the token
        // callback.
        allowPushWith(context, allowTypes, "/v1/push/allow", -101, -200 + 10000000, listener)
    }

    private fun allowPushWith(context: Context, allowTypes: AllowTypes, path: String, detailCodeBase: Int, serverJSONException: Int, listener: Listener) {
        val tokenListener = AllowPushNotificationCallback(listener, context, detailCodeBase, allowTypes, path, serverJSONException)
        getFirebaseInstanceIdToken(tokenListener)
    }

    fun getFirebaseInstanceIdToken(listener: OnCompleteListener) {
        // Firebase delivers completion to FirebaseInstanceIdTokenListener, which converts it into
        // the (message, token) pair for the given callback.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(FirebaseInstanceIdTokenListener(listener))
    }

    @NotProguard
    enum class AllowType {
        NONE,
        ON,
        OFF,
    }

    /**
     * The set flow uses this to answer success without sending a request when nothing would
     * change.
     */
    fun isAllNone(allowTypes: AllowTypes): Boolean {
        return allowTypes.notice == AllowType.NONE && allowTypes.game == AllowType.NONE && allowTypes.nightNotice == AllowType.NONE
    }

    private val HandlerFactory = { Handler(Looper.getMainLooper()) }

    /**
     * The handler is created on first use and bound to the main looper. It posts every result in
     * the register and set flows back to the main thread.
     */
    val handler by lazy(HandlerFactory)

    private class RegisterNotificationCallback(
        val listener: Listener,
        val context: Context,
        val updateType: String,
        val savedWorld: String?,
    ) : OnCompleteListener {
        override fun invoke(data: Pair<String, String?>) {
            val token = data.second
            // A failed token fetch passes the Firebase error message to the caller. No server call
            // is made in that case.
            if (token == null) {
                val message = data.first
                handler.post {
                    listener.invoke(Result("GOOGLE_DOMAIN", 1048578, -1, message))
                }
                return
            }

            Log.v(TAG, "token : $token")

            // The token is stored before the server update, so it is saved even if registration
            // later fails.
            getPushDM(context).saveRegistrationId(token)

            updatePushToServer(context, token, updateType, savedWorld, listener)
        }
    }

    private object AllowTypeSetter : (JSONObject, String, AllowType) -> Unit {
        override fun invoke(params: JSONObject, key: String, allowType: AllowType) {
            // NONE adds no key, so the server is not told to change that setting.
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
            // Unlike registration, every non-zero code stops here, including -4. The caller's
            // detail code is detailCodeBase plus the validation code; for example -101 + -3 = -104
            // for a missing gameToken.
            if (validate.first != 0) {
                handler.post {
                    listener.invoke(Result("NETMARBLES_DOMAIN", 1048578, detailCodeBase + validate.first, validate.second))
                }
                return
            }

            if (isAllNone(allowTypes)) {
                handler.post {
                    listener.invoke(Result(Result.SUCCESS, 2, "Success"))
                }
                return
            }

            val json = JSONObject()

            try {
                json.put("serviceCode", pushData.gameCode)
                json.put("registrationId", token)
                json.put("userKey", pushData.playerID)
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
                                val jsonObject = JSONObject(strJson!!)
                                val success = jsonObject.optBoolean("success")
                                when (success) {
                                    true -> {
                                        // The new flag is computed from the stored flag before it
                                        // is overwritten. Fields left as NONE therefore keep their
                                        // previous digits.
                                        val allowResult = generateAllowCode(context, pushData.playerID, allowTypes)
                                        pushData.pushDM.savePushAllowFlag(allowResult)

                                        handler.post {
                                            listener.invoke(result)
                                        }
                                    }
                                    false -> {
                                        // A missing errorCode is reported as -1.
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

            // The caller's result object is passed through on success, so the listener gets the
            // HTTP layer's own success Result.
            val asyncTask = HttpAsyncTask(pushUrl + "/v1/push/allow", "POST")
            asyncTask.addHeader("Content-Type", "application/json")
            asyncTask.addHeader("gameToken", pushData.gameToken)
            asyncTask.addHeader("gameVersion", Utils.getAppVersion(context))
            asyncTask.execute(json, httpListener)
        }
    }

    private class FirebaseInstanceIdTokenListener(private val listener: OnCompleteListener) : com.google.android.gms.tasks.OnCompleteListener<InstanceIdResult> {
        override fun onComplete(task: Task<InstanceIdResult>) {
            // On failure the exception's message (or an empty string) is sent with a null token. A
            // successful task whose token is null reports "token is null" instead. This listener
            // calls the callback directly and does not post to the handler; the callbacks post
            // their own results.
            if (!task.isSuccessful) {
                Log.w(TAG, "getInstanceId failed  : " + task.exception)

                listener.invoke(Pair(task.exception?.message ?: "", null))
                return
            }

            val token = task.result?.token
            if (token == null) {
                Log.e(TAG, "token is null")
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
        override fun run() {
            // The detail code is the base plus the validation code. For example, an empty gameCode
            // gives -8903000 + -1 = -8903001.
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

            if (result.isSuccess) {
                try {
                    val jsonObject = JSONObject(strJson!!)
                    // A missing errorCode becomes -1, so only an explicit 0 counts as registered.
                    val status = jsonObject.optInt("errorCode", -1)
                    if (status == 0) {
                        // Saving the snapshot here is what makes the next call with identical data
                        // skip the request in needToUpdatePush.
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
                        // A body that is not JSON gives -8903000 - 201 = -8903201.
                        listener.invoke(Result(1048579, detailCodeBase - 201, e.message + " ($path)"))
                    }
                }
            } else {
                handler.post {
                    // A transport or HTTP failure keeps the HTTP layer's detail code. Its message
                    // is combined with the HTTP status and the path.
                    listener.invoke(Result(1048580, result.detailCode, result.message + " : " + result.httpStatusCode + " ($path)"))
                }
            }
        }
    }

    private const val TAG = "PushNotification"
}
