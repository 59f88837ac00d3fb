/*
 * Decides whether to open the channel-account linking popup, and opens it, as a single shared
 * plug-in object. setLocation turns a base number into three location ids. For each location, show
 * runs its own list of gates. These can include a game token, the server view config, an activity,
 * a stored per-player exposure count and date, and a do-not-show-today date. For the default popup
 * with linked channels, show also asks the channel endpoint for reward history before deciding.
 * showChannelConnectPopup builds the endpoint URL from session data and opens a
 * ChannelConnectDialog on the main thread; its dismiss listener restores orientation and updates
 * the exposure records. Deep links can open the link popup, dismiss it, and forward close and
 * reward events to the listener saved by show, while failures go by reflection to an optional
 * crash reporter.
 */
package com.zalvovan.uiview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.UIView;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.channelconnect.ChannelConnectDataManager;
import com.zalvovan.channelconnect.ChannelConnectDeepLinkManager;
import com.zalvovan.channelconnect.ChannelConnectDialog;
import com.zalvovan.channelconnect.ChannelConnectLog;
import com.zalvovan.channelconnect.ChannelConnectNetwork;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.util.Utils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 채널 계정 연동을 위한 클래스
 */
public class ChannelConnect implements IUIView, IDeepLink {

    /**
     * isNewVersion stores this after a change, so the first sign-in after an upgrade sends one
     * version log; the constructor also prints it.
     */
    public static final String VERSION = "1.4.3.4100.1";
    private static final String TAG = ChannelConnect.class.getCanonicalName();

    /**
     * The dialog currently on screen. It is assigned on the main thread in showChannelConnectPopup
     * and reset to null by its dismiss listener, so close, onDestroy, onConfigurationChanged and
     * the /close deep link act only while a popup exists.
     */
    private ChannelConnectDialog channelConnectDialog;
    /**
     * Wrapper around the caller's listener for a popup opened through show. The /callback and
     * /rewarded deep links forward to it, and its onClosed clears both this field and callbackKit.
     */
    private UIView.UIViewListener savedListener;
    /**
     * Comma-joined channel codes linked from inside the popup, e.g. adding "A" then "B" gives
     * "A,B". isConnectedAnyChannel counts it, makeConnectedChannels puts it first, and
     * onInitializedSession and onSignedSession reset it.
     */
    private String connectedChannelCodeAtChannelConnectPopup = null;

    /**
     * Requested orientation captured in onCreatedSession. The popup applies it on open when
     * rotation is off and restores it on dismiss; being static, one value serves the whole
     * process.
     */
    private static int savedOrientation;

    /**
     * Callback value taken from a /show deep link. getCallback reads it, and it is cleared when a
     * tracked popup closes or a /close deep link arrives.
     */
    private String callbackKit;
    /**
     * Starts true and turns false the first time the reflective crash-report call fails. Every
     * reporting site checks it first, so after one failure no later platform log is attempted for
     * the life of the process. It is volatile so the write is visible across threads.
     */
    private static volatile boolean containsCrashReportSDK = true;

    /**
     * View options set through setViewConfiguration. show and the /show deep link build a default
     * from the builder when none was set, and showChannelConnectPopup reads its rotation flag.
     */
    private ChannelConnectConfiguration configuration;

    /**
     * 기본 Location(DEFAULT_POPUP, GUEST_POPUP, LINK_POPUP)를 설정한다.<br>
     * {@code show} 함수에서 사용할 location을 설정한다.
     * @param base 시작 location
     * @param spare 사용하지 않음
     */
    @Override
    public void setLocation(int base, int spare) {
        // Adds offsets 0, 1 and 2 to base, so a base of 100 gives 100, 101 and 102. Until this
        // runs all three statics are 0, so show treats location 0 as DEFAULT_POPUP, the first
        // branch it checks.
        ChannelConnect.DEFAULT_POPUP = base + LOC_DEFAULT_POPUP;
        ChannelConnect.GUEST_POPUP = base + LOC_GUEST_POPUP;
        ChannelConnect.LINK_POPUP = base + LOC_LINK_POPUP;

        if (Configuration.getUseLog()) {
            Log.i(TAG, "ChannelConnect Default : " + ChannelConnect.DEFAULT_POPUP);
            Log.i(TAG, "ChannelConnect Guest : " + ChannelConnect.GUEST_POPUP);
            Log.i(TAG, "ChannelConnect Link : " + ChannelConnect.LINK_POPUP);
        }
    }

    boolean defaultPopupEnable() {
        // Reads the "channelViewConf" JSON from the session and parses it again on every call. A
        // missing value, an unparseable one or an absent key all give false, so the default popup
        // stays off unless the server turns it on.
        String viewConf = SessionImpl.getInstance().getUrl("channelViewConf");
        if (TextUtils.isEmpty(viewConf)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(viewConf);
            return jsonObject.optBoolean("defaultPopupEnable", false);
        } catch (JSONException e) {
            e.printStackTrace();
            reportHandledException(e);
        }
        return false;
    }

    /**
     * Same lookup as defaultPopupEnable but with the "guestPopupEnable" key; an empty or malformed
     * config, or one without the key, keeps the guest popup off.
     */
    boolean guestPopupEnable() {
        String viewConf = SessionImpl.getInstance().getUrl("channelViewConf");
        if (TextUtils.isEmpty(viewConf)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(viewConf);
            return jsonObject.optBoolean("guestPopupEnable", false);
        } catch (JSONException e) {
            e.printStackTrace();
            reportHandledException(e);
        }
        return false;
    }

    /**
     * Falls back to 3 when the config is empty, malformed or lacks "maxDefaultPopupCount". show
     * compares the stored exposure count against this, so with the fallback a player sees the
     * default popup at most three times.
     */
    int maxDefaultPopupCount() {
        String viewConf = SessionImpl.getInstance().getUrl("channelViewConf");
        if (TextUtils.isEmpty(viewConf)) {
            return 3;
        }

        try {
            JSONObject jsonObject = new JSONObject(viewConf);
            return jsonObject.optInt("maxDefaultPopupCount", 3);
        } catch (JSONException e) {
            e.printStackTrace();
            reportHandledException(e);
        }
        return 3;
    }

    /**
     * Stores today as yyyyMMdd in the device's default time zone; show withholds the default popup
     * while this stored value equals the current date. A new SimpleDateFormat per call keeps the
     * non-thread-safe formatter unshared.
     */
    private void setDefaultPopupsExposedDateAsToday(@NonNull Context context, @NonNull String playerID) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date date = new Date();
        ChannelConnectDataManager.setExposedDateOfDefaultPopup(context, playerID, sdf.format(date));
    }

    /**
     * Read-modify-write of the stored count, e.g. 1 becomes 2. It is called only from the dismiss
     * listener of a default popup.
     */
    private void increaseExposedCountOfDefaultPopup(@NonNull Context context, @NonNull String playerID) {
        ChannelConnectDataManager.setExposedCountOfDefaultPopup(context, playerID, ChannelConnectDataManager.getExposedCountOfDefaultPopup(context, playerID) + 1);
    }

    /**
     * Channel Connect를 보여준다.<br>
     * 게임 토큰 정보가 없거나, 오늘 더이상 팝업을 보지 않기를 선택한 경우에는 팝업이 열리지 않는다.<br>
     * Location이 {@link #DEFAULT_POPUP}인 경우는 서비스 기본 설정에서 기본 팝업의 사용 유무가 비활성화 되었거나,
     * 최대 노출 횟수를 넘었거나, 오늘 이미 노출되었거나, 연동된 모든 채널의 재화 획득 히스토리가 있는 경우에는 팝업이 열리지 않는다.<br>
     * {@link #GUEST_POPUP}인 경우는 게스트 로그인 시 보여주는 팝업이다.<br>
     * {@link #LINK_POPUP}인 경우는 채널 연동 팝업이다.
     * @param location 보여줄 팝업의 location
     * @param uiViewListener UIView Listener
     */
    @Override
    public void show(int location, @Nullable final UIView.UIViewListener uiViewListener) {
        // Lazy default so showChannelConnectPopup can read the rotation flag even when
        // setViewConfiguration was never called.
        if (configuration == null) {
            configuration = new ChannelConnectConfiguration.Builder().build();
        }

        // The gates below run in a fixed order. Each failure logs a status, reports its own
        // negative code when the crash reporter is present, calls onFailed and returns, so one
        // call yields at most one failure.
        if(location == ChannelConnect.DEFAULT_POPUP) {
            // 게임토큰 체크
            String gameToken = SessionImpl.getInstance().getGameToken();
            if (TextUtils.isEmpty(gameToken)) {
                // A missing game token is checked first, before any config, activity or stored
                // data is read.
                String status = "DefaultPopup | status=notAuthenticated";
                if(Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2201001);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            // 서버구성정보에서 기본팝업 사용여부 체크
            if(!defaultPopupEnable()) {
                String status = "DefaultPopup | status=disabled";
                if(Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2201002);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            // 액티비티 체크
            Activity activity = ActivityManager.getInstance().getActivity();
            if (activity == null) {
                String status = "DefaultPopup | status=activityIsNull";
                if (Configuration.getUseLog())
                    Log.i(TAG, status);

                if (containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2201003);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            // Application context is what the stored exposure and do-not-show-today records are
            // read with here and in the dismiss listener.
            final Context context = activity.getApplicationContext();
            // PlayerID 정보 체크
            final String playerID = SessionImpl.getInstance().getPlayerID();
            if(TextUtils.isEmpty(playerID)) {
                // Exposure records are kept per player ID, so without one there is nothing to
                // count against.
                String status = "DefaultPopup | status=playerIDIsNullOrEmpty";
                if (Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2201004);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            // 기본 팝업 최대 노출 횟수 체크
            final int EXPOSED_COUNT_OF_DEFAULT_POPUP = ChannelConnectDataManager.getExposedCountOfDefaultPopup(context, playerID);
            final int MAX_DEFAULT_POPUP_COUNT = maxDefaultPopupCount();
            if(EXPOSED_COUNT_OF_DEFAULT_POPUP >= MAX_DEFAULT_POPUP_COUNT) {
                String status = "DefaultPopup | status=exceedExposureLimit";
                status += " (" + EXPOSED_COUNT_OF_DEFAULT_POPUP + "/" + MAX_DEFAULT_POPUP_COUNT + ")";
                if(Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2201005);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            // 오늘 기본 팝업 돌아갔는지 체크
            final String EXPOSED_DATE_OF_DEFAULT_POPUP = ChannelConnectDataManager.getExposedDateOfDefaultPopup(context, playerID);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            // Both dates use the same yyyyMMdd pattern, so this matches on calendar day in the
            // device's time zone.
            final String CURRENT_DATE = sdf.format(new Date());

            if(EXPOSED_DATE_OF_DEFAULT_POPUP.equals(CURRENT_DATE)) {
                String status = "DefaultPopup | status=alreadyExposed";
                status += " (" + EXPOSED_DATE_OF_DEFAULT_POPUP + ")";
                if (Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2201006);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            // 오늘 더이상 이 팝업을 보지 않기 버튼을 눌렀는지 체크
            if(userClickedDoNotShowToday(context)) {
                String status = "DefaultPopup | status=doNotShowToday";
                if (Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2201007);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            // 세션에 보관한 채널 연동 정보 체크
            if(!isConnectedAnyChannel()) { // 연동된 채널 없음
                // Forwards each event to the caller's listener, which may be null. onClosed also
                // drops this wrapper and the deep-link callback so neither outlives the popup.
                savedListener = new UIView.UIViewListener() {
                    @Override
                    public void onOpened() {
                        if(uiViewListener != null)
                            uiViewListener.onOpened();
                    }

                    @Override
                    public void onClosed() {
                        savedListener = null;
                        callbackKit = null;
                        if(uiViewListener != null)
                            uiViewListener.onClosed();
                    }

                    @Override
                    public void onFailed() {
                        if(uiViewListener != null)
                            uiViewListener.onFailed();
                    }

                    @Override
                    public void onRewarded() {
                        if(uiViewListener != null)
                            uiViewListener.onRewarded();
                    }
                };

                showChannelConnectPopup(activity, location, savedListener);
            } else { // 연동된 채널 있음
                // 채널 연동 엔드 포인트로 재화획득 히스토리 유무를 질의
                ChannelConnectNetwork.Status status = new ChannelConnectNetwork.Status();
                status.gameCode = Configuration.getGameCode();
                status.playerId = playerID;
                status.characterId = getCharacterID();
                // Locale.toString gives the language_COUNTRY form, e.g. "ko_KR".
                status.localeCode = Locale.getDefault().toString();

                String channels = makeConnectedChannels();
                if (!TextUtils.isEmpty(channels)) {
                    status.channels = channels;
                }

                // The answer arrives in this listener after show has returned. Each branch below
                // either opens the popup or calls onFailed once.
                ChannelConnectNetwork.getStatus(getChannelConnectUrl(), status, new HttpAsyncTask.HttpAsyncTaskListener() {
                    @Override
                    public void onReceive(Result result, String resultData) {
                        if (result.isSuccess()) {
                            boolean show = true;
                            try {
                                JSONObject jsonObject = new JSONObject(resultData);

                                // A missing errorCode reads as -1 and takes the server-fail
                                // branch.
                                int errorCode = jsonObject.optInt("errorCode", -1);
                                // 성공.(errorCode : 0)
                                if (errorCode == 0) {
                                    // getJSONObject, getJSONArray and getString throw
                                    // JSONException when a key is missing; that lands in the
                                    // json-parsing-fail branch with code -2201010.
                                    JSONObject resultDataObj = jsonObject.getJSONObject("resultData");

                                    // 재화획득 히스토리를 응답받음.
                                    JSONArray channelRewards = resultDataObj.getJSONArray("channelRewards");
                                    // The flag stays true only if every entry has status "R" or
                                    // "E", ignoring case. The first entry with any other or an
                                    // empty status clears it and stops the scan, and an empty
                                    // array leaves it true. Example: statuses R, E keep it true,
                                    // while R, N make it false.
                                    for (int i = 0; i < channelRewards.length(); i++) {
                                        JSONObject channelReward = channelRewards.getJSONObject(i);
                                        String status = channelReward.getString("status");
                                        if (!TextUtils.isEmpty(status)) {
                                            // 모든 채널 연동이 보상을 지급 받은 history가 있은 경우 Default PopUp을 Show 하지 않는다.
                                            if (status.equalsIgnoreCase("R") || status.equalsIgnoreCase("E")) {
                                                continue;
                                            }
                                        }

                                        show = false;
                                        break;
                                    }

                                    // A true flag means every linked channel already has one of
                                    // those statuses, so the popup is withheld; it opens only when
                                    // the flag is false.
                                    if (show) {
                                        // 기본 팝업 최대 노출 횟수 save
                                        ChannelConnectDataManager.setExposedCountOfDefaultPopup(context, playerID, MAX_DEFAULT_POPUP_COUNT);
                                        String status = "DefaultPopup | status:getAllReward";
                                        if (Configuration.getUseLog())
                                            Log.i(TAG, status);

                                        if (containsCrashReportSDK)
                                            reportPlatformLogAtCrashReport(status, -2201008);

                                        if (uiViewListener != null)
                                            uiViewListener.onFailed();
                                    } else {
                                        savedListener = new UIView.UIViewListener() {
                                            @Override
                                            public void onOpened() {
                                                if (uiViewListener != null)
                                                    uiViewListener.onOpened();
                                            }

                                            @Override
                                            public void onClosed() {
                                                savedListener = null;
                                                callbackKit = null;
                                                if (uiViewListener != null)
                                                    uiViewListener.onClosed();
                                            }

                                            @Override
                                            public void onFailed() {
                                                if (uiViewListener != null)
                                                    uiViewListener.onFailed();
                                            }

                                            @Override
                                            public void onRewarded() {
                                                if (uiViewListener != null)
                                                    uiViewListener.onRewarded();
                                            }
                                        };

                                        // activity was captured before the request;
                                        // showChannelConnectPopup still checks isFinishing on the
                                        // main thread before showing.
                                        showChannelConnectPopup(activity, location, savedListener);
                                    }
                                }
                                // 엔드 포인트 에러.
                                else {
                                    // Any nonzero errorCode, including the -1 fallback, ends here.
                                    String status = "DefaultPopup | status=server fail, error code : " + errorCode;
                                    if (Configuration.getUseLog())
                                        Log.i(TAG, status);

                                    if (containsCrashReportSDK)
                                        reportPlatformLogAtCrashReport(status, -2201009);

                                    if (uiViewListener != null)
                                        uiViewListener.onFailed();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                reportHandledException(e);
                                String status = "DefaultPopup | status=json parsing fail";
                                if (Configuration.getUseLog())
                                    Log.i(TAG, status);

                                if (containsCrashReportSDK)
                                    reportPlatformLogAtCrashReport(status, -2201010);

                                if (uiViewListener != null)
                                    uiViewListener.onFailed();
                            }
                        } else {
                            // Transport failure; result.getCode goes into the status text.
                            String status = "DefaultPopup | status=network fail, error code : " + result.getCode();
                            if (Configuration.getUseLog())
                                Log.i(TAG, status);

                            if (containsCrashReportSDK)
                                reportPlatformLogAtCrashReport(status, -2201011);

                            if (uiViewListener != null)
                                uiViewListener.onFailed();
                        }
                    }
                });
            }
        }
        else if(location == ChannelConnect.GUEST_POPUP) {
            // 게임토큰 체크
            String gameToken = SessionImpl.getInstance().getGameToken();
            // Guest gates run in this order: token, no linked channel, server flag, activity,
            // do-not-show-today. There is no player ID, count or daily-exposure check and no
            // server query.
            if(TextUtils.isEmpty(gameToken)) {
                String status = "GuestPopup | status=notAuthenticated";
                if (Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2202001);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            // Guest인지 체크
            if(isConnectedAnyChannel()) {
                // A channel linked from inside a popup since the last session reset also counts,
                // so a guest who just linked is no longer offered this popup.
                String status = "GuestPopup | status=notGuest";
                if(Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2202002);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            // 서버구성정보에서 게스트 팝업 사용여부 체크
            if(!guestPopupEnable()) {
                String status = "GuestPopup | status=disabled";
                if (Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2202003);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            // 액티비티 체크
            Activity activity = ActivityManager.getInstance().getActivity();
            if (activity == null) {
                String status = "GuestPopup | status=activityIsNull";
                if (Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2202004);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            Context context = activity.getApplicationContext();

            // 오늘 더이상 이 팝업을 보지 않기 버튼을 눌렀는지 체크
            if(userClickedDoNotShowToday(context)) {
                String status = "GuestPopup | status=doNotShowToday";
                if (Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2202005);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            savedListener = new UIView.UIViewListener() {
                @Override
                public void onOpened() {
                    if(uiViewListener != null)
                        uiViewListener.onOpened();
                }

                @Override
                public void onClosed() {
                    savedListener = null;
                    callbackKit = null;
                    if(uiViewListener != null)
                        uiViewListener.onClosed();
                }

                @Override
                public void onFailed() {
                    if(uiViewListener != null)
                        uiViewListener.onFailed();
                }

                @Override
                public void onRewarded() {
                    if(uiViewListener != null)
                        uiViewListener.onRewarded();
                }
            };

            showChannelConnectPopup(activity, location, savedListener);
        }
        else if (location == ChannelConnect.LINK_POPUP) {
            // 게임토큰 체크
            String gameToken = SessionImpl.getInstance().getGameToken();
            // The link popup needs only a token, an activity and no do-not-show-today date; it
            // ignores the server view config and linked channels.
            if (TextUtils.isEmpty(gameToken)) {
                String status = "LinkPopup | status=notAuthenticated";
                if (Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2203001);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            // 액티비티 체크
            Activity activity = ActivityManager.getInstance().getActivity();
            if (activity == null) {
                String status = "LinkPopup | status=activityIsNull";
                if (Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2203002);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            Context context = activity.getApplicationContext();
            // 오늘 더이상 이 팝업을 보지 않기 버튼을 눌렀는지 체크
            if(userClickedDoNotShowToday(context)) {
                String status = "LinkPopup | status=doNotShowToday";
                if (Configuration.getUseLog())
                    Log.i(TAG, status);

                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport(status, -2203003);

                if(uiViewListener != null)
                    uiViewListener.onFailed();

                return;
            }

            savedListener = new UIView.UIViewListener() {
                @Override
                public void onOpened() {
                    if(uiViewListener != null)
                        uiViewListener.onOpened();
                }

                @Override
                public void onClosed() {
                    savedListener = null;
                    callbackKit = null;
                    if(uiViewListener != null)
                        uiViewListener.onClosed();
                }

                @Override
                public void onFailed() {
                    if(uiViewListener != null)
                        uiViewListener.onFailed();
                }

                @Override
                public void onRewarded() {
                    if(uiViewListener != null)
                        uiViewListener.onRewarded();
                }
            };

            showChannelConnectPopup(activity, location, savedListener);
        }
        else {
            // Any value matching none of the three ends here with -2204001, e.g. 5 before
            // setLocation, when all three are 0.
            String status = "Not Supported location : " + location;
            if(Configuration.getUseLog())
                Log.i(TAG, status);

            if(containsCrashReportSDK)
                reportPlatformLogAtCrashReport(status, -2204001);

            if(uiViewListener != null)
                uiViewListener.onFailed();
        }
    }

    /**
     * Channel Connect 도메인 주소 얻기
     * @return 채널 연동 엔드 포인트 주소
     */
    public String getChannelConnectUrl() {
        // The session's "channel_connect_url" takes priority, with a fixed fallback when it is
        // empty. The same string keys the do-not-show-today date, so changing it changes which
        // stored date is read.
        String channelConnectUrl = SessionImpl.getInstance().getUrl("channel_connect_url");
        if (TextUtils.isEmpty(channelConnectUrl)) {
            channelConnectUrl = "https://channel-reward.example";
        }

        return channelConnectUrl;
    }

    /**
     * 캐릭터 ID 얻기
     * @return 캐릭터 ID
     */
    public String getCharacterID() {
        // Reads "I_NMCharacterID" from the log extension cache; makeChannelConnectUrl leaves
        // characterId out when this is null or empty.
        return LogExtensionCache.getInstance().get("I_NMCharacterID");
    }

    /**
     * 연동된 채널 목록 얻기
     * @return 연동된 채널 목록
     */
    public String makeConnectedChannels() {
        // JSON object from the auth server whose keys are channel codes; its values are not read.
        String connectedChannelStr = SessionImpl.getInstance().getConnectedChannelsByAuthServer();
        StringBuilder channels = new StringBuilder();

        // Popup-linked codes go first, then each non-empty server key, all comma-separated.
        // Example: popup code "A" and server keys B and C give "A,B,C"; with neither, the result
        // is an empty string.
        if(connectedChannelCodeAtChannelConnectPopup != null) {
            channels.append(connectedChannelCodeAtChannelConnectPopup);
        }

        try {
            JSONObject jsonObject = new JSONObject(connectedChannelStr);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String channelCode = iter.next();
                if (TextUtils.isEmpty(channelCode))
                    continue;

                if(channels.length() != 0) {
                    channels.append(",");
                }
                channels.append(channelCode);
            }
        } catch (JSONException e) {
            // A parse failure keeps whatever popup codes were already appended.
            e.printStackTrace();
            reportHandledException(e);
        }
        return channels.toString();
    }

    /**
     * 연결된 채널 계정이 있는지 확인
     */
    public boolean isConnectedAnyChannel() {
        // Popup-linked codes answer first without touching the session. Otherwise the first
        // non-empty key in the server JSON returns true, while an empty object or a parse failure
        // gives false.
        if(!TextUtils.isEmpty(connectedChannelCodeAtChannelConnectPopup)) {
            return true;
        }

        String connectedChannelStr = SessionImpl.getInstance().getConnectedChannelsByAuthServer();
        try {
            JSONObject jsonObject = new JSONObject(connectedChannelStr);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String channelCode = iter.next();
                if (TextUtils.isEmpty(channelCode))
                    continue;

                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            reportHandledException(e);
        }
        return false;
    }

    /**
     * Channel Connect URL 얻기
     * @return 완성된 Channel Connect URL
     */
    public String makeChannelConnectUrl() {
        // Example: base U, game G, player P, default locale en_US, no character and linked codes
        // A,B give U/channelreward?gameCode=G&playerId=P&localeCode=en_US&os=AOS&channels=A,B.
        String characterId = getCharacterID();
        SessionImpl sessionImpl = SessionImpl.getInstance();
        final StringBuilder url = new StringBuilder();
        url.append(getChannelConnectUrl())
                .append("/channelreward")
                .append("?gameCode=").append(Configuration.getGameCode())
                .append("&playerId=").append(sessionImpl.getPlayerID())
                .append("&localeCode=").append(Locale.getDefault());

        if (!TextUtils.isEmpty(characterId)) {
            url.append("&characterId=").append(characterId);
        }
        url.append("&os=AOS");

        String channels = makeConnectedChannels();
        if (!TextUtils.isEmpty(channels)) {
            url.append("&channels=").append(channels);
        }

        return url.toString();
    }

    /**
     * 오늘 더이상 이 팝업을 보지 않기 버튼을 눌렀는지 체크
     * @return 버튼을 눌렀으면 true를, 버튼을 누른적이 없으면 false 이다.
     */
    private boolean userClickedDoNotShowToday(@NonNull Context context) {
        // True only when the date saved under the endpoint URL equals today's yyyyMMdd string; any
        // other stored value, such as an earlier date, lets the popup through.
        boolean result = false;
        // 현재 날짜
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        Date date = new Date();
        String today = sdf.format(date);

        // 저장된 날짜
        String savedDate = ChannelConnectDataManager.loadTransactions(context, getChannelConnectUrl());
        if (savedDate.equals(today)) {
            result = true;
        }
        return result;
    }

    /**
     * Returns true at once, before the dialog exists, so the result says nothing about success;
     * callers learn the outcome through onOpened or onFailed. The URL is built on the calling
     * thread. Dialog and orientation work is posted to the main looper, since Android views must
     * be touched there.
     */
    boolean showChannelConnectPopup(@NonNull final Activity activity, final int location, @Nullable final UIView.UIViewListener uiViewListener) {
        final String url = makeChannelConnectUrl();
        Log.v(TAG, "url :" + url);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Translucent untitled theme below API 21, Material without an action bar from API
                // 21 on.
                int themeId = android.R.style.Theme_Translucent_NoTitleBar;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    themeId = android.R.style.Theme_Material_NoActionBar;
                }

                // With rotation on, the sensor chooses orientation while the popup is up;
                // otherwise the orientation saved at session creation is applied.
                if (configuration.isUseRotation()) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                } else {
                    activity.setRequestedOrientation(savedOrientation);
                }

                channelConnectDialog = new ChannelConnectDialog(activity, themeId, url, configuration, uiViewListener);
                channelConnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Restores the saved orientation whatever the popup changed, then logs
                        // which location was shown.
                        activity.setRequestedOrientation(savedOrientation);
                        ChannelConnectLog.showPopup(Configuration.getGameCode(), location);
                        // Exposure records are written on dismiss, not on show, so a popup that
                        // never appeared because the activity was finishing does not count toward
                        // the daily or total limits.
                        if(location == DEFAULT_POPUP) {
                            String playerID = SessionImpl.getInstance().getPlayerID();
                            Context context = activity.getApplicationContext();
                            if(!TextUtils.isEmpty(playerID) && context != null) {
                                // 오늘 기본 팝업 돌아갔다는 사실 save
                                setDefaultPopupsExposedDateAsToday(context, playerID);
                                // 기본 팝업 노출 횟수 증가
                                increaseExposedCountOfDefaultPopup(context, playerID);
                            }
                        }
                        // Cleared after the bookkeeping, so close and onConfigurationChanged no
                        // longer reach a dismissed dialog.
                        channelConnectDialog = null;
                    }
                });

                // On a finishing activity the dialog is never shown, so its dismiss listener never
                // runs and the caller gets onFailed instead of onOpened.
                if (!activity.isFinishing()) {
                    // 포커스를 받지 않는 상태로 표시한 뒤 플래그를 해제한다
                    channelConnectDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    channelConnectDialog.show();
                    channelConnectDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    // onOpened fires right after show on the main thread; onClosed and onRewarded
                    // are not called here.
                    if (uiViewListener != null)
                        uiViewListener.onOpened();

                } else if (uiViewListener != null) {
                    uiViewListener.onFailed();
                }
            }
        });

        return true;
    }

    /**
     * Channel Connect를 닫는다.
     */
    @Override
    public void close() {
        // Closes only a dialog that is showing; onDestroy below closes any existing one.
        if (channelConnectDialog != null && channelConnectDialog.isShowing()) {
            channelConnectDialog.close();
        }
    }

    /**
     * onDestroy에서 Channel Connect를 닫기 위해서 호출하는 함수로 내부적으로 사용하는 함수이다
     */
    @Override
    public void onDestroy() {
        // Closes even a dialog not currently showing, so teardown does not depend on visibility.
        if (channelConnectDialog != null) {
            channelConnectDialog.close();
        }
    }

    /**
     * Configuration이 변경 됐을 경우 열려 있는 Channel Connect에 알린다
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // Tells an open dialog about the change; the new configuration object itself is not passed
        // on.
        if (channelConnectDialog != null && channelConnectDialog.isShowing()) {
            channelConnectDialog.onConfigurationChanged();
        }
    }

    /**
     * When the stored value differs from VERSION, stores VERSION and returns true; later calls
     * return false until VERSION changes again.
     */
    boolean isNewVersion(Context context) {
        boolean result = false;
        String oldVersion = ChannelConnectDataManager.getVersion(context);
        if (!oldVersion.equals(VERSION)) {
            result = true;
            ChannelConnectDataManager.setVersion(context, VERSION);
        }
        return result;
    }

    @Override
    public void onCreatedSession() {
        // Captures the orientation before any popup changes it; with no activity at this point the
        // previous value stays.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity != null) {
            savedOrientation = activity.getRequestedOrientation();
        }
    }

    @Override
    public void onInitializedSession() {
        // Popup-linked codes are dropped when the session is reinitialized or signed, so they
        // never carry into a new session.
        connectedChannelCodeAtChannelConnectPopup = null;
    }

    @Override
    public void onSignedSession() {
        connectedChannelCodeAtChannelConnectPopup = null;

        Context context = ActivityManager.getInstance().getApplicationContext();
        // getInstance returns this same object, so the version is checked and recorded once per
        // upgrade.
        if (ChannelConnect.getInstance().isNewVersion(context)) {
            // 버전업 했으면 ChannelConnectLog 보내기
            ChannelConnectLog.sendNewVersion("ChannelConnect", ChannelConnect.VERSION, ConfigurationImpl.getInstance().getGameCode());
        }
    }

    /**
     * Joins with a comma, e.g. "A" then "B" gives "A,B"; an empty current value starts the list
     * fresh.
     */
    public void addConnectedChannelCodeAtChannelConnectPopup(String channelCode) {
        if(TextUtils.isEmpty(connectedChannelCodeAtChannelConnectPopup)) {
            connectedChannelCodeAtChannelConnectPopup = channelCode;
        } else {
            connectedChannelCodeAtChannelConnectPopup += ",";
            connectedChannelCodeAtChannelConnectPopup += channelCode;
        }
    }

    /**
     * These lifecycle, permission and session-update hooks need no work for this popup.
     */
    @Override
    public void onStop() {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onUpdatedSession(int serverState) {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDeepLink(Uri uri) {
        // Returns silently only when there is no activity. Every other failure shows an alert
        // whose message ends with its code in brackets, e.g. " [-2205002]" for an empty path.
        com.zalvovan.Log.d(TAG, "onDeepLink: " + uri);

        Activity activity = ActivityManager.getInstance().getActivity();
        if(activity == null) {
            com.zalvovan.Log.w(TAG, "activity is null");
            return;
        }

        Context context = activity.getApplicationContext();

        if(uri == null) {
            com.zalvovan.Log.w(TAG, "Uri is null");
            if(containsCrashReportSDK)
                reportPlatformLogAtCrashReport("Uri is null", -2205001);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String errorMessage = activity.getString(Utils.getStringId(context, "nm_channel_connect_unexpected_error"));
            String confirmButtontext = activity.getString(Utils.getStringId(context, "nm_channel_connect_confirm"));
            builder.setMessage(errorMessage + " [-2205001]");
            builder.setNegativeButton(confirmButtontext, null);
            builder.create().show();
            return;
        }

        String path = uri.getPath();
        if(TextUtils.isEmpty(path)) {
            com.zalvovan.Log.w(TAG, "Path is null or empty.");
            if(containsCrashReportSDK)
                reportPlatformLogAtCrashReport("Path is null or empty.", -2205002);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String errorMessage = activity.getString(Utils.getStringId(context, "nm_channel_connect_unexpected_error"));
            String confirmButtontext = activity.getString(Utils.getStringId(context, "nm_channel_connect_confirm"));
            builder.setMessage(errorMessage + " [-2205002]");
            builder.setNegativeButton(confirmButtontext, null);
            builder.create().show();
            return;
        }

        // String switch compares exactly, so a trailing slash or different case falls to the
        // default branch with -2205006.
        switch (path) {
            case "/show": {
                String strLocation = uri.getQueryParameter("location");
                String callback = uri.getQueryParameter("callback");
                String close = uri.getQueryParameter("close");

                com.zalvovan.Log.d(TAG, "/show location: " + strLocation + ", callback: " + callback + ", close: " + close);
                try {
                    // Integer.parseInt also throws NumberFormatException for a missing parameter,
                    // so an absent location reaches the -2205003 alert.
                    int location = Integer.parseInt(strLocation);
                    // Only LINK_POPUP is accepted from a deep link. Unlike show, this path skips
                    // the do-not-show-today check and leaves savedListener untouched.
                    if(location == LINK_POPUP) {
                        // 게임토큰 체크
                        String gameToken = SessionImpl.getInstance().getGameToken();
                        if(TextUtils.isEmpty(gameToken)) {
                            com.zalvovan.Log.w(TAG, "GameToken is null or empty");
                            if(containsCrashReportSDK)
                                reportPlatformLogAtCrashReport("GameToken is null or empty", -2205005);

                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            String errorMessage = activity.getString(Utils.getStringId(context, "nm_channel_connect_unexpected_error"));
                            String confirmButtontext = activity.getString(Utils.getStringId(context, "nm_channel_connect_confirm"));
                            builder.setMessage(errorMessage + " [-2205005]");
                            builder.setNegativeButton(confirmButtontext, null);
                            builder.create().show();
                            return;
                        }

                        // Stored before the popup opens so getCallback can return it while the
                        // popup is on screen.
                        callbackKit = callback;
                        // The close deep link is started before the popup opens.
                        if(!TextUtils.isEmpty(close)) {
                            com.zalvovan.Log.d(TAG, "start close deepLink.");
                            ChannelConnectDeepLinkManager.startDeepLink(ChannelConnectDeepLinkManager.getCloseUri(close));
                        }

                        if (configuration == null) {
                            configuration = new ChannelConnectConfiguration.Builder().build();
                        }

                        // This listener is local to the popup: on close it starts the callback
                        // deep link when one was given and clears callbackKit.
                        showChannelConnectPopup(activity, location, new UIView.UIViewListener() {
                            @Override
                            public void onOpened() {
                                com.zalvovan.Log.d(TAG, "onDeepLink ChannelConnect Opened");
                            }

                            @Override
                            public void onClosed() {
                                com.zalvovan.Log.d(TAG, "onDeepLink ChannelConnect Closed");
                                if (!TextUtils.isEmpty(callback)) {
                                    com.zalvovan.Log.d(TAG, "start callback deepLink.");
                                    ChannelConnectDeepLinkManager.startDeepLink(ChannelConnectDeepLinkManager.getCallbackUri(callback));
                                }
                                callbackKit = null;
                            }

                            @Override
                            public void onFailed() {
                                com.zalvovan.Log.d(TAG, "onDeepLink ChannelConnect Failed");
                            }

                            @Override
                            public void onRewarded() {
                                com.zalvovan.Log.d(TAG, "onDeepLink ChannelConnect Rewarded");
                            }
                        });
                    }
                    // NotSupported
                    else {
                        com.zalvovan.Log.w(TAG, "NotSupported location : " + location);
                        if(containsCrashReportSDK)
                            reportPlatformLogAtCrashReport("NotSupported location : " + location, -2205004);

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        String errorMessage = activity.getString(Utils.getStringId(context, "nm_channel_connect_unexpected_error"));
                        String confirmButtontext = activity.getString(Utils.getStringId(context, "nm_channel_connect_confirm"));
                        builder.setMessage(errorMessage + " [-2205004]");
                        builder.setNegativeButton(confirmButtontext, null);
                        builder.create().show();
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    com.zalvovan.Log.w(TAG, "Location is not number : " + strLocation);
                    if(containsCrashReportSDK)
                        reportPlatformLogAtCrashReport("Location is not number : " + strLocation, -2205003);

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    String errorMessage = activity.getString(Utils.getStringId(context, "nm_channel_connect_unexpected_error"));
                    String confirmButtontext = activity.getString(Utils.getStringId(context, "nm_channel_connect_confirm"));
                    builder.setMessage(errorMessage + " [-2205003]");
                    builder.setNegativeButton(confirmButtontext, null);
                    builder.create().show();
                }
                break;
            }
            case "/close": {
                if (channelConnectDialog != null) {
                    // dismiss runs the dialog's dismiss listener, so orientation restore, logging
                    // and default-popup bookkeeping happen as for any other close.
                    channelConnectDialog.dismiss();
                }
                callbackKit = null;
                break;
            }
            case "/callback": {
                // Only a popup opened through show sets savedListener. Its onClosed clears the
                // field, so a second /callback does nothing.
                if (savedListener != null) {
                    savedListener.onClosed();
                }
                break;
            }
            case "/rewarded": {
                // Forwards a reward to the caller of show; it is ignored when no such popup is
                // tracked.
                if (savedListener != null) {
                    savedListener.onRewarded();
                }
                break;
            }
            default: {
                com.zalvovan.Log.w(TAG, "Undefined path : " + path);
                if(containsCrashReportSDK)
                    reportPlatformLogAtCrashReport("Undefined path : " + path, -2205006);

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                String errorMessage = activity.getString(Utils.getStringId(context, "nm_channel_connect_unexpected_error"));
                String confirmButtontext = activity.getString(Utils.getStringId(context, "nm_channel_connect_confirm"));
                builder.setMessage(errorMessage + " [-2205006]");
                builder.setNegativeButton(confirmButtontext, null);
                builder.create().show();
                break;
            }
        }
    }

    /**
     * Callback from the latest /show deep link, or null once that popup closed or when none was
     * given.
     */
    public String getCallback() {
        return callbackKit;
    }

    /**
     * Offsets added to the base in setLocation.
     */
    private static final int LOC_DEFAULT_POPUP = 0;
    private static final int LOC_GUEST_POPUP = 1;
    private static final int LOC_LINK_POPUP = 2;

    /**
     * Mutable statics set by setLocation and read by show, onDeepLink and the dismiss listener.
     */
    public static int DEFAULT_POPUP; // Connect Popup
    public static int GUEST_POPUP; // Guest Popup
    public static int LINK_POPUP; // Link Popup

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and class initialization
     * ensures only one is built even across threads.
     */
    private static class ChannelConnectHolder {
        static final ChannelConnect INSTANCE = new ChannelConnect();
    }

    /**
     * Static entry that logs the call and then sets the configuration on the shared instance.
     * Popups opened afterward use it, since showChannelConnectPopup reads it when the dialog is
     * built.
     */
    public static void setViewConfiguration(ChannelConnectConfiguration configuration) {
        String param = "Parameters\n" + "configuration : " + configuration;
        Log.APICalled("void ChannelConnect.setViewConfiguration()", param);

        Log.d(TAG, param);

        getInstance().configuration = configuration;
    }

    /**
     * 크래시 리포트 SDK가 import 되었을 경우, Platform Log를 리포트한다.
     * @param message 로그 메세지
     * @param errorCode 리포팅할 에러코드
     */
    private static void reportPlatformLogAtCrashReport(String message, int errorCode) {
        // Empty messages and code 0 are skipped without touching the flag.
        if(TextUtils.isEmpty(message) || errorCode == 0)
            return;

        // Finds the reporter class and a static method taking (String, String, int, String) by
        // reflection, so this code runs without that library. Any failure, including
        // ClassNotFoundException, clears containsCrashReportSDK.
        try {
            Class<?> clazz = Class.forName("net.zalvovan.crash.CrashReporter");
            Method method = clazz.getDeclaredMethod("reportPlatformLog", new Class[]{String.class, String.class, int.class, String.class});
            method.invoke(null, new Object[]{"show", "NETMARBLES_DOMAIN", errorCode, message});
        } catch (Exception ignored) {
            containsCrashReportSDK = false;
        }
    }

    /**
     * 크래시 리포트 SDK가 import 되었을 경우, 예외처리된 Exception을 리포트한다.
     * @param e 예외처리된 상태의 Exception
     */
    private static void reportHandledException(Exception e) {
        // Same reflective lookup for a method taking a Throwable. Failures are ignored and, unlike
        // in reportPlatformLogAtCrashReport, leave containsCrashReportSDK unchanged, so the lookup
        // is retried on every handled exception.
        try {
            Class<?> clazz = Class.forName("net.zalvovan.crash.CrashReporter");
            Method method = clazz.getDeclaredMethod("logHandledException", new Class[]{Throwable.class});
            method.invoke(null, e);
        } catch (Exception ignored) {}
    }

    /**
     * ChannelConnect plug-in에 대한 객체를 얻는다.
     * @return ChannelConnect plug-in의 객체
     */
    public static ChannelConnect getInstance() {
        return ChannelConnectHolder.INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to get an instance; the version is logged when the
     * holder creates it.
     */
    private ChannelConnect() {
        android.util.Log.i(TAG, "[Plug-in Version] ChannelConnect : " + VERSION);
    }
}
