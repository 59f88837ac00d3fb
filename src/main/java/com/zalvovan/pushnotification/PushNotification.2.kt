package com.zalvovan.pushnotification

import android.content.Context
import android.os.Handler
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.zalvovan.Configuration
import com.zalvovan.Result
import com.zalvovan.auth.AuthDataManager
import com.zalvovan.base.GameDetails
import com.zalvovan.base.PlatformDetails
import com.zalvovan.core.ConfigurationImpl
import com.zalvovan.network.HttpAsyncTask
import com.zalvovan.pushnotification.impl.PushNotificationDataManager
import com.zalvovan.util.Utils
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

object PushNotification {

    private const val tag = "PushNotification"
    const val VERSION = "1.1.0.4501.7"

    private const val NM_PUSH_OPERATE_TYPE_UPDATE = "U"
    private const val NM_PUSH_OPERATE_TYPE_DELETE = "D"

    /**
     * This runs on first access to the object. It turns off the core's own push registration so
     * that only this module registers, and it attaches the listeners before any public call runs.
     */
    init {
        Log.i(tag, "[Plug-in Version] PushNotification : $VERSION")

        // ZalvovanS 의 푸시등록 불가능하도록 설정
        val impl = ConfigurationImpl.getInstance()
        impl.setUsePush(false)
        Log.i(tag, "disable core's pushRegister")

        GameDetails.addListener(gameDetailsListener)
        AuthDataManager.addListener(authDataManagerListener)
    }

    /**
     * Handler used to post results to the listeners.
     */
    internal val handler: Handler by lazy {
        createHandler()
    }

    /**
     * AppStart 이후 푸시 등록에 대한 호출 시도를 한 적이 있는지 체크한다.
     */
    internal fun checkRegisterPush(context: Context): Boolean {
        val pushDM = getPushDM(context)

        // autoEnabled is checked first. When auto registration is on, this returns true even if
        // register was never called.
        return when {
            pushDM.autoEnabled() -> {
                com.zalvovan.Log.v(tag, "checkRegisterPush:autoEnabled(true)")
                true
            }
            pushDM.callRegister() -> {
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
        // This both checks and writes. A second call with the same VERSION returns false, so only
        // the first caller after an upgrade sees true.
        return if (pushDM.getVersion() != VERSION) {
            pushDM.setVersion(VERSION)
            true
        } else {
            false
        }
    }

    /**
     * This is the snapshot that needToUpdatePush compares with the saved push info. If a field is
     * added here, every device will re-register once because the string no longer matches.
     * gameToken, deviceKey and pushAllowFlag are not part of it, so changes to them alone are not
     * sent through this check.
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

    internal fun getPushUrl(): String {
        // When the platform has no "pushUrl", this fixed default is used.
        return PlatformDetails.get("pushUrl") ?: "https://push.gameservice.example"
    }

    private fun needToUpdatePush(pushData: PushData): Boolean {
        val pushInfo = makePushInfoWithPushData(pushData)
        val savedPushInfo = pushData.pushDM.loadPushInfo()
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
     * A new data manager is created on every call. State is shared only through what it stores,
     * not through this instance.
     */
    internal fun getPushDM(context: Context) = PushNotificationDataManager(context)

    /**
     * 푸시 자동 등록을 비활성화한다.
     */
    fun disableAutoRegister(context: Context) {
        val pushDM = getPushDM(context)
        pushDM.setAutoEnabled(false)
    }

    // 앱이 실행중일때 foreground 에서 공지 알림을 표시할것인지 설정한다.
    fun setEnabledForegroundNoticeNotification(context: Context, enable: Boolean) {
        val pushDM = getPushDM(context)
        pushDM.setEnabledForegroundNoticeNotification(enable)
    }

    fun enabledForegroundNoticeNotification(context: Context): Boolean {
        val pushDM = getPushDM(context)
        return pushDM.enabledForegroundNoticeNotification()
    }

    // 앱이 실행중일때 foreground 에서 게임 알림을 표시할것인지 설정한다.
    fun setEnabledForegroundGameNotification(context: Context, enable: Boolean) {
        val pushDM = getPushDM(context)
        pushDM.setEnabledForegroundGameNotification(enable)
    }

    fun enabledForegroundGameNotification(context: Context): Boolean {
        val pushDM = getPushDM(context)
        return pushDM.enabledForegroundGameNotification()
    }

    /**
     * Firebase 에서 푸시 토큰을 획득한다.
     *
     * @param listener 토큰 획득이 완료되면 실행할 콜백
     */
    private fun getFirebaseInstanceIdToken(listener: (Pair<String, String>) -> Unit) {
        with(FirebaseInstanceId.getInstance()) {
            // The listener runs when the Firebase task completes, and only then does server work
            // begin.
            instanceId.addOnCompleteListener(firebaseTokenListener(listener))
        }
    }

    /**
     * Push Notification 데이터를 기반으로 JSONObject 로 만든다
     */
    private fun makePushJSONObject(pushData: PushData, updateType: String): JSONObject {
        val pushInformation = JSONObject()
        pushInformation.put("serviceCode", pushData.gameCode)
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
        // A null or empty saved push info both give -4. The `!= false` check catches the null that
        // `?.isEmpty()` returns.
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

        // This is lazy, so detailCodeBaseInit runs only when a failure path or the callback reads
        // it.
        val detailCodeBase by lazy { detailCodeBaseInit() }

        val pushData = makePushData(context, token)
        val validate = validate(pushData)
        val (code, _) = validate

        // -4 (registerID 없음) 은 등록을 계속 진행한다.
        if (code != 0 &&
                code != -4) {
            // The result is posted through handler, so listeners always receive it there, even
            // when failing early.
            handler.post(updatePushToServerFailure(listener, detailCodeBase, validate))
            return
        }

        // 같은 정보로 서버에 등록된 상태라면 등록할 필요가 없다.
        if (updateType == NM_PUSH_OPERATE_TYPE_UPDATE && !needToUpdatePush(pushData)) {
            com.zalvovan.Log.v(tag, "don't needToUpdatePush")

            handler.post(updatePushUnchanged(listener))
            return
        }
        com.zalvovan.Log.v(tag, "needToUpdatePush")

        // If building the JSON fails, the request is still sent, but with an empty body.
        val requestPushParams = try {
            makePushJSONObject(pushData, updateType)
        } catch (e: JSONException) {
            e.printStackTrace()
            JSONObject()
        }

        val path = "/v3.1/devices"
        val pushURL = String.format("%s%s", getPushUrl(), path)
        val task = HttpAsyncTask(pushURL, "POST")
        task.addHeader("Content-Type", "application/json")
        task.addHeader("gameToken", pushData.gameToken)
        task.addHeader("gameVersion", pushData.appVersion)
        // A savedWorld passed in by the caller takes priority over the current worldID. This lets
        // a request target the world the device was registered under.
        task.addHeader("NMWorld", savedWorld ?: pushData.worldID)
        com.zalvovan.Log.d(tag, pushURL)
        task.execute(requestPushParams, updatePushCallback(pushData, listener, path, detailCodeBase))
    }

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
        // Blank counts as unregistered here. validate, by contrast, only rejects null or empty.
        val savedPushId = dataManager.loadPushInfo()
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
        // The flag is stored before the token request. checkRegisterPush then reports true even if
        // fetching the token or registering with the server later fails.
        pushDM.setCallRegister(true)

        registerForRemoteNotificationInternal(context, listener = listener)
    }

    internal fun registerForRemoteNotificationInternal(context: Context,
                                                       updateType: String = NM_PUSH_OPERATE_TYPE_UPDATE,
                                                       savedWorld: String? = null,
                                                       listener: (Result) -> Unit) {

        getFirebaseInstanceIdToken(
                firebaseRegisterListener(listener, context, updateType, savedWorld)
        )
    }

    internal fun makePushData(context: Context, token: String): PushData {
        val sdkVersion = Configuration.getSDKVersion()
        val gameCode = Configuration.getGameCode() ?: ""
        val playerId = AuthDataManager.getPlayerID(context) ?: ""
        val gameToken = AuthDataManager.getGameToken(context) ?: ""
        val joinedCountryCode = AuthDataManager.getJoinedCountryCode(context) ?: ""
        // A null zone falls back to "real".
        val zone = Configuration.getZone() ?: "real"
        // The only difference between the two defaults is the last digit. Players who joined with
        // country code KR start with the night flag off (1000110), and everyone else starts with
        // it on (1000111).
        val allowCode = if (joinedCountryCode == "KR") 1000110 else 1000111

        val pushDM = getPushDM(context)
        val pushAllowFlag = pushDM.loadPushAllowFlag(playerId, allowCode)

        // The Android ID is preferred. The auth device key is used only when the Android ID is
        // null, and an empty string when both are missing.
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
                Locale.getDefault().toString(),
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
        val allowCode = if ((joinedCountryCode
                        ?: "") == "KR") 1000110 else 1000111
        val currentAllow = pushDM.loadPushAllowFlag(playerID, allowCode)
        val noticeBit = when (allowTypes.notice) {
            // NONE keeps the stored hundreds digit. For a saved 1000110 that is (1000110 % 1000) /
            // 100 = 1, so the notice setting is left as it was.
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
            // The last digit is the night setting. For the KR default 1000110 it is 0, and for the
            // other default 1000111 it is 1.
            AllowType.NONE -> currentAllow % 10
            AllowType.ON -> 1
            AllowType.OFF -> 0
        }

        // Worked example: notice ON, game OFF, night keeps a stored 1 gives 1_000_000 + 100 + 0 +
        // 1 = 1000101. Each digit is taken as its own flag, so the NONE branches above read them
        // back with % and / from the saved value.
        return 1_000_000 + noticeBit * 100 + gameBit * 10 + nightBit
    }

    /**
     * Push Notification 설정값이 모두 NONE 인지 확인한다.
     */
    internal fun isAllNone(allowTypes: AllowTypes) =
            allowTypes.notice == AllowType.NONE && allowTypes.game == AllowType.NONE && allowTypes.nightNotice == AllowType.NONE

    /**
     * Push Notification 설정 기능을 제공한다.
     */
    fun setAllowPushNotification(context: Context,
                                 allowTypes: AllowTypes,
                                 listener: (Result) -> Unit) {

        val detailCodeBase by lazy { detailCodeBaseInit() }
        val path by lazy { pathInit() }
        val serverJSONException by lazy { serverJSONExceptionInit() }

        getFirebaseInstanceIdToken(
                setAllowFirebaseListener(listener,
                        context,
                        detailCodeBase,
                        allowTypes,
                        path,
                        serverJSONException)
        )
    }

    /**
     * Push Notification 설정된 설정값 로드 기능을 제공한다.
     */
    fun getAllowPushNotification(context: Context,
                                 listener: (Result, AllowTypes) -> Unit) {

        val defaultAllowTypes by lazy { defaultAllowTypesInit() }
        val path by lazy { pathInit() }
        val detailCodeBase by lazy { detailCodeBaseInit() }

        getFirebaseInstanceIdToken(
                getAllowFirebaseListener(listener,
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

    enum class AllowType {
        NONE,
        ON,
        OFF
    }

    data class AllowTypes(val notice: AllowType,
                          val game: AllowType,
                          val nightNotice: AllowType)
}
