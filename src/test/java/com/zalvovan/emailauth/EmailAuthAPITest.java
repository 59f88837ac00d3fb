/*
 * Robolectric tests of the email-auth API's key-value context, built from configuration, the
 * signed-in session, server constants and platform details. Each test sets server constants and a
 * fixed Android ID, launches and waits for a game token, then compares getValues results with
 * exact maps. The tests cover defaults for missing constants, locale suffixes on policy URLs,
 * clamping of the recovery interval, refusals in setValues, and how execute and finish manage
 * request executors.
 */
package com.zalvovan.emailauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.zalvovan.Configuration;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class EmailAuthAPITest {
    /**
     * Every key the first two tests ask for, including one the context does not know, which comes
     * back as "NotFound".
     */
    private static final Set<String> KEYS = new HashSet<>(Arrays.asList("serviceCode", "emailAuthClientId",
            "gameCode", "nmDeviceKey", "countryCode", "version", "aesKey", "aesIV", "zone", "emailAuthUrl",
            "emailPrivacyPolicyUrl", "emailTOSUrl", "emailAuthViewUrl", "emailAuthTokenUrl", "showRecoveryEmail",
            "recoveryEmailIntervalHour", "unknownKey"));

    private GameServer server;
    private Context context;

    @Before
    public void newServer() {
        server = GameStart.newServer();
        context = RuntimeEnvironment.getApplication();
        // Fixes the Android ID so nmDeviceKey reads back as "a1b2c3d4".
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    }

    /**
     * Waits up to 5000 ms for a game token, so the values read afterwards are taken with a session
     * in place.
     */
    private void launch() {
        GameStart.launch();
        assertTrue(GameStart.await(() -> SessionImpl.getInstance().getGameToken() != null, 5000));
    }

    @Test
    public void contextHoldsConfigurationSessionAndConstantValues() throws Exception {
        // KEY_1 and IV_1 feed aesKey and aesIV, and the remaining constants feed the email URLs
        // and recovery settings.
        server.constants.put("KEY_1", "key-1").put("IV_1", "iv-1")
                .put("emailAuthUrl", "https://mail.test").put("emailPrivacyPolicyUrl", "https://mail.test/privacy")
                .put("emailTOSUrl", "https://mail.test/terms").put("emailAuthViewUrl", "https://mail.test/view")
                .put("emailAuthTokenUrl", "https://mail.test/token")
                .put("showRecoveryEmail", "True").put("recoveryEmailIntervalHour", "1000");
        launch();

        Map<String, Object> expected = new HashMap<>();
        expected.put("serviceCode", "vendor");
        expected.put("emailAuthClientId", "client-1");
        expected.put("gameCode", "survival");
        expected.put("nmDeviceKey", "a1b2c3d4");
        expected.put("countryCode", "KR");
        expected.put("version", "4");
        expected.put("aesKey", "key-1");
        expected.put("aesIV", "iv-1");
        expected.put("zone", "real");
        expected.put("emailAuthUrl", "https://mail.test");
        // With country code KR, the privacy and terms URLs get ?locale=ko appended, while the
        // other URLs pass unchanged.
        expected.put("emailPrivacyPolicyUrl", "https://mail.test/privacy?locale=ko");
        expected.put("emailTOSUrl", "https://mail.test/terms?locale=ko");
        expected.put("emailAuthViewUrl", "https://mail.test/view");
        expected.put("emailAuthTokenUrl", "https://mail.test/token");
        // The string "True" becomes the boolean true.
        expected.put("showRecoveryEmail", true);
        // The server's 1000 is clamped down to 720.
        expected.put("recoveryEmailIntervalHour", 720);
        expected.put("unknownKey", "NotFound");
        assertEquals(expected, new EmailAuthAPI(context, "client-1").getValues(KEYS));
    }

    @Test
    public void contextFallsBackToDefaultsAndClampsTheInterval() {
        // With JP as the country code, no locale suffix is added to the policy URLs below.
        server.platform.countryCode = "JP";
        // Removing these constants forces the built-in defaults for the AES values and every URL.
        for (String key : new String[] {"KEY_1", "IV_1", "emailAuthUrl", "emailPrivacyPolicyUrl", "emailTOSUrl", "emailAuthViewUrl", "emailAuthTokenUrl"}) {
            server.constants.remove(key);
        }
        launch();
        // An empty zone reads back as "real".
        Configuration.setZone("");
        // An interval of 0 is raised to 1, so together with the 720 cap the interval stays between
        // 1 and 720.
        PlatformDetails.INSTANCE.set("recoveryEmailIntervalHour", "0");

        Map<String, Object> values = new EmailAuthAPI(context, null).getValues(KEYS);
        // A null client ID and the missing AES constants each read as "NotFound".
        assertEquals(Arrays.asList("NotFound", "NotFound", "NotFound", "real"), Arrays.asList(
                values.get("emailAuthClientId"), values.get("aesKey"), values.get("aesIV"), values.get("zone")));
        assertEquals("https://accounts.vendor.example", values.get("emailAuthUrl"));
        assertEquals("http://help.vendor.example/policy/privacy_policy.asp", values.get("emailPrivacyPolicyUrl"));
        assertEquals("http://help.vendor.example/policy/terms_of_service.asp", values.get("emailTOSUrl"));
        assertEquals("http://mobileauth-view.vendor.example", values.get("emailAuthViewUrl"));
        assertEquals("https://auth.vendor.example", values.get("emailAuthTokenUrl"));
        // showRecoveryEmail is false here, unlike the "True" set in the first test.
        assertEquals(false, values.get("showRecoveryEmail"));
        assertEquals(1, values.get("recoveryEmailIntervalHour"));

        // A lower-case "kr" still adds ?locale=ko, even to the default URLs.
        PlatformDetails.INSTANCE.setCountryCode(context, "kr");
        // A non-numeric interval falls back to 72.
        PlatformDetails.INSTANCE.set("recoveryEmailIntervalHour", "abc");
        values = new EmailAuthAPI(context, null).getValues(KEYS);
        assertEquals("http://help.vendor.example/policy/privacy_policy.asp?locale=ko", values.get("emailPrivacyPolicyUrl"));
        assertEquals("http://help.vendor.example/policy/terms_of_service.asp?locale=ko", values.get("emailTOSUrl"));
        assertEquals(72, values.get("recoveryEmailIntervalHour"));
        // A null key set gives an empty map rather than an error.
        assertEquals(Collections.emptyMap(), new EmailAuthAPI(context, null).getValues(null));
    }

    @Test
    public void setValuesChangesTheContextAndRejectsEmptyKeysAndNullValues() {
        launch();
        EmailAuthAPI api = new EmailAuthAPI(context, "client-1");
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("zone", "alpha");
        metadata.put("emailAuthToken", "token-1");
        // An empty key and a null value are refused. Each comes back under its own key with
        // "InvalidKey" or "InvalidValue", while the other entries are stored, even emailAuthToken,
        // which is not in KEYS.
        metadata.put("", "x");
        metadata.put("countryCode", null);

        Map<String, Object> rejected = new HashMap<>();
        rejected.put("", "InvalidKey");
        rejected.put("countryCode", "InvalidValue");
        assertEquals(rejected, api.setValues(metadata));
        Map<String, Object> expected = new HashMap<>();
        expected.put("zone", "alpha");
        expected.put("emailAuthToken", "token-1");
        // The refused null left countryCode at its earlier "KR".
        expected.put("countryCode", "KR");
        assertEquals(expected, api.getValues(expected.keySet()));
        // A null map changes nothing and returns an empty map.
        assertEquals(Collections.emptyMap(), api.setValues(null));
    }

    @Test
    public void executeRunsTheRequestInAnExecutorThatFinishes() {
        launch();
        List<Object> finished = new ArrayList<>();
        // Wraps finish to capture the executor and its return value when execute ends the run.
        EmailAuthAPI api = new EmailAuthAPI(context, "client-1") {
            @Override
            public int finish(Executor executor) {
                int answer = super.finish(executor);
                finished.add(executor);
                finished.add(answer);
                return answer;
            }
        };
        List<Object> read = new ArrayList<>();
        // Reads through the protocol it is handed: the client ID, the application context, the
        // token, and how many executors are live while it runs.
        Request request = protocol -> {
            read.add(protocol.getValues(Collections.singleton("emailAuthClientId")).get("emailAuthClientId"));
            read.add(protocol.getApplicationContext());
            read.add(protocol.getToken());
            read.add(api.executors.size());
        };

        // By the time execute returns 1, the request has run and seen one live executor, and
        // finish has already removed it.
        assertEquals(1, api.execute(request));
        assertEquals(Arrays.asList("client-1", context, api.getToken(), 1), read);
        // finish returned 1 for the executor that was still live.
        assertEquals(1, finished.get(1));
        assertTrue(api.executors.isEmpty());
        // Finishing the same executor again returns 2, finishing null returns -1, and executing a
        // null request returns -2.
        assertEquals(2, api.finish((Executor) finished.get(0)));
        assertEquals(-1, api.finish(null));
        assertEquals(-2, api.execute(null));
    }
}
