/*
 * Builds a string-keyed context map once, in the constructor, from the client id, configuration,
 * session values and the device ID, using built-in defaults for URLs and the recovery settings.
 * Each request passed to execute is wrapped in an Executor that receives this object as its
 * protocol. The Executor is held in a set until finish removes it. The protocol getters share the
 * one token object, the application context and selected context entries with every executor,
 * while setValues lets callers add or overwrite entries after construction.
 */
package com.zalvovan.emailauth;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.util.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class EmailAuthAPI implements Executor.ExecutorProtocol {

    private static final String TAG = EmailAuthAPI.class.getCanonicalName();

    Context applicationContext;
    EmailAuthToken emailAuthToken;
    /**
     * Holds executors from the moment execute starts them until finish removes them; a HashSet
     * keeps each executor at most once.
     */
    Set<Executor> executors;
    /**
     * Values are strings, booleans or integers. The constructor fills it, setValues extends it,
     * and getValues reads it.
     */
    private Map<String, Object> emailAuthContext;

    /**
     * Optional entries are added only when non-empty, so getValues reports them as NotFound when
     * absent. The zone, URL, showRecoveryEmail and recoveryEmailIntervalHour entries always get a
     * value, falling back to a built-in default when the session has none.
     */
    public EmailAuthAPI(Context pAppContext, String pClientId) {
        applicationContext = pAppContext;
        emailAuthToken = new EmailAuthToken();
        executors = new HashSet<Executor>();

        emailAuthContext = new HashMap<String, Object>();
        emailAuthContext.put("serviceCode", "vendor");
        if (!TextUtils.isEmpty(pClientId)) {
            emailAuthContext.put("emailAuthClientId", pClientId);
        }

        String gameCode = ConfigurationImpl.getInstance().getGameCode();
        if (!TextUtils.isEmpty(gameCode)) {
            emailAuthContext.put("gameCode", gameCode);
        }

        String nmDeviceKey = Utils.getAndroidID(pAppContext);
        if (!TextUtils.isEmpty(nmDeviceKey)) {
            emailAuthContext.put("nmDeviceKey", nmDeviceKey);
        }

        String countryCode = SessionImpl.getInstance().getCountryCode();
        if (!TextUtils.isEmpty(countryCode)) {
            emailAuthContext.put("countryCode", countryCode);
        }

        String emailAuthSDKVersion = Configuration.getMajorVersion();
        if (!TextUtils.isEmpty(emailAuthSDKVersion)) {
            emailAuthContext.put("version", emailAuthSDKVersion);
        }

        // KEY_1 and IV_1 are read through the same session URL lookup as the URLs below and stored
        // under aesKey and aesIV.
        String emailAuthKey = SessionImpl.getInstance().getUrl("KEY_1");
        if (!TextUtils.isEmpty(emailAuthKey)) {
            emailAuthContext.put("aesKey", emailAuthKey);
        }

        String emailAuthIV = SessionImpl.getInstance().getUrl("IV_1");
        if (!TextUtils.isEmpty(emailAuthIV)) {
            emailAuthContext.put("aesIV", emailAuthIV);
        }

        String emailAuthLiveTestMode = ConfigurationImpl.getInstance().getZone();
        if (!TextUtils.isEmpty(emailAuthLiveTestMode)) {
            emailAuthContext.put("zone", emailAuthLiveTestMode);
        } else {
            emailAuthContext.put("zone", "real");
        }

        String emailAuthUrl = SessionImpl.getInstance().getUrl("emailAuthUrl");
        String emailAuthPrivacyUrl = SessionImpl.getInstance().getUrl("emailPrivacyPolicyUrl");
        String emailAuthTOSUrl = SessionImpl.getInstance().getUrl("emailTOSUrl");
        if (!TextUtils.isEmpty(emailAuthUrl)) {
            emailAuthContext.put("emailAuthUrl", emailAuthUrl);
        } else {
            emailAuthContext.put("emailAuthUrl", "https://accounts.vendor.example");
        }

        if (!TextUtils.isEmpty(emailAuthPrivacyUrl)) {
            // A country code of KR in any case appends the ko locale query. For example,
            // countryCode "kr" stores the configured URL followed by ?locale=ko.
            if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("KR")) {
                emailAuthContext.put("emailPrivacyPolicyUrl", emailAuthPrivacyUrl + "?locale=ko");
            } else {
                emailAuthContext.put("emailPrivacyPolicyUrl", emailAuthPrivacyUrl);
            }
        } else {
            if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("KR")) {
                emailAuthContext.put("emailPrivacyPolicyUrl", "http://help.vendor.example/policy/privacy_policy.asp?locale=ko");
            } else {
                emailAuthContext.put("emailPrivacyPolicyUrl", "http://help.vendor.example/policy/privacy_policy.asp");
            }
        }

        if (!TextUtils.isEmpty(emailAuthTOSUrl)) {
            if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("KR")) {
                emailAuthContext.put("emailTOSUrl", emailAuthTOSUrl + "?locale=ko");
            } else {
                emailAuthContext.put("emailTOSUrl", emailAuthTOSUrl);
            }
        } else {
            if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase("KR")) {
                emailAuthContext.put("emailTOSUrl", "http://help.vendor.example/policy/terms_of_service.asp?locale=ko");
            } else {
                emailAuthContext.put("emailTOSUrl", "http://help.vendor.example/policy/terms_of_service.asp");
            }
        }

        String emailAuthViewUrl = SessionImpl.getInstance().getUrl("emailAuthViewUrl");
        if (!TextUtils.isEmpty(emailAuthViewUrl)) {
            emailAuthContext.put("emailAuthViewUrl", emailAuthViewUrl);
        } else {
            emailAuthContext.put("emailAuthViewUrl", "http://mobileauth-view.vendor.example");
        }

        String emailAuthTokenUrl = SessionImpl.getInstance().getUrl("emailAuthTokenUrl");
        if (!TextUtils.isEmpty(emailAuthTokenUrl)) {
            emailAuthContext.put("emailAuthTokenUrl", emailAuthTokenUrl);
        } else {
            emailAuthContext.put("emailAuthTokenUrl", "https://auth.vendor.example");
        }

        String showRecoveryEmail = SessionImpl.getInstance().getUrl("showRecoveryEmail");
        // Only the text true, in any case, enables this flag; missing, empty or other text stores
        // false.
        if (!TextUtils.isEmpty(showRecoveryEmail) && showRecoveryEmail.equalsIgnoreCase("true")) {
            emailAuthContext.put("showRecoveryEmail", true);
        } else {
            emailAuthContext.put("showRecoveryEmail", false);
        }

        // Clamp the interval to 1..720 hours; fall back to 72 when missing or not a number
        String recoveryEmailIntervalHour = SessionImpl.getInstance().getUrl("recoveryEmailIntervalHour");
        try {
            // For example, 0 stores 1, 1000 stores 720 and 24 stays 24. A null session value also
            // makes parseInt throw NumberFormatException, so it takes the catch branch.
            int nRecoveryEmailIntervalHour = Integer.parseInt(recoveryEmailIntervalHour);
            if (nRecoveryEmailIntervalHour < 1) {
                emailAuthContext.put("recoveryEmailIntervalHour", 1);
            } else if (nRecoveryEmailIntervalHour > 720) {
                emailAuthContext.put("recoveryEmailIntervalHour", 720);
            } else {
                emailAuthContext.put("recoveryEmailIntervalHour", nRecoveryEmailIntervalHour);
            }
        } catch (NumberFormatException e) {
            emailAuthContext.put("recoveryEmailIntervalHour", 72);
        }
    }

    /**
     * Returns -2 for a null request and 1 otherwise. The executor is added to the set before it
     * starts, so finish, if called while execute is still running, finds it there.
     */
    public int execute(Request pRequest) {
        Executor pExecutor;

        if (pRequest != null) {
            pExecutor = new Executor(pRequest, this);
            executors.add(pExecutor);
            pExecutor.execute();
        } else {
            Log.e(TAG, "execute: request is null");
            return -2;
        }

        return 1;
    }

    @Nullable
    @Override
    public Context getApplicationContext() {
        return applicationContext;
    }

    @NonNull
    @Override
    public EmailAuthToken getToken() {
        return emailAuthToken;
    }

    @NonNull
    @Override
    public Map<String, Object> getValues(Set<String> keys) {
        Map<String, Object> callbackMetaData;

        if (keys != null) {
            callbackMetaData = new HashMap<String, Object>();
            for (String getKey : keys) {
                if (emailAuthContext.containsKey(getKey)) {
                    callbackMetaData.put(getKey, emailAuthContext.get(getKey));
                } else {
                    callbackMetaData.put(getKey, "NotFound");
                }
            }
        } else {
            callbackMetaData = new HashMap<String, Object>();
        }
        return callbackMetaData;
    }

    @NonNull
    public Map<String, Object> setValues(Map<String, Object> metadata) {
        Map<String, Object> callbackMetaData = new HashMap<String, Object>();
        if (metadata != null && metadata.size() > 0) {
            for (String setKey : metadata.keySet()) {
                if (!TextUtils.isEmpty(setKey)) {
                    if (metadata.get(setKey) != null) {
                        emailAuthContext.put(setKey, metadata.get(setKey));
                    } else {
                        callbackMetaData.put(setKey, "InvalidValue");
                    }
                } else {
                    callbackMetaData.put(setKey, "InvalidKey");
                }
            }
        }

        return callbackMetaData;
    }

    @Override
    public int finish(Executor executor) {
        if (null == executor) {
            return -1;
        }

        if (executors.contains(executor)) {
            executors.remove(executor);
        } else {
            return 2;
        }

        return 1;
    }
}
