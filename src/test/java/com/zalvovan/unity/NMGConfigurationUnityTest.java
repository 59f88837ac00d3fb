/*
 * Checks the static nmg_configuration_* functions that the Unity side calls. After
 * GameStart.launch, each getter must give the value from the game's configuration. After each
 * setter, the getter must give the new value back. A second test runs every language code from 0
 * to 17 through the setter and getter. It also checks that the chosen language reaches GameDetails
 * by name and that a code past the range gives 0 and NONE.
 */
package com.zalvovan.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvovan.base.GameDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.start.GameStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zalvovan.unity.NMGConfigurationUnity.*;

@RunWith(RobolectricTestRunner.class)
public class NMGConfigurationUnityTest {
    @Test
    public void gettersGiveTheFileValuesThenTheSetValues() {
        // Launch loads the configuration that the getters below read.
        GameStart.launch();
        assertEquals("4.5.0", nmg_configuration_getSDKVersion());
        assertEquals("survival", nmg_configuration_getGameCode());
        assertEquals("real", nmg_configuration_getZone());
        assertEquals("googleplay", nmg_configuration_getMarket());
        assertTrue(nmg_configuration_getUseLog());
        assertEquals(30, nmg_configuration_getHttpTimeOutSec());
        // Language 0 with no custom language is the state straight from the file.
        assertEquals(0, nmg_configuration_getLanguage());
        assertNull(nmg_configuration_getCustomLanguage());
        // usePush: the push module turns the core's push off when its object starts (once per JVM here).
        assertFalse(nmg_configuration_getUseFixedPlayerId());
        assertEquals(6, nmg_configuration_getOTPLength());
        assertEquals(300, nmg_configuration_getOTPLifeCycle());
        assertEquals(30, nmg_configuration_getOTPHistoryPeriod());
        assertFalse(nmg_configuration_getIsHiddenNoticeTitleBar());
        assertEquals("1", nmg_configuration_getLocalizedLevel());
        // The GMC2 URL is the test server's base URL, so calls made under this configuration reach
        // the fake server.
        assertEquals(GameStart.server.baseUrl(), nmg_configuration_getGMC2Url());

        // Each value is set to something other than the file's, so the getters below can only pass
        // by reading the set values.
        nmg_configuration_setGameCode("other");
        nmg_configuration_setZone("dev");
        nmg_configuration_setMarket("onestore");
        nmg_configuration_setUseLog(false);
        nmg_configuration_setHttpTimeOutSec(5);
        nmg_configuration_setCustomLanguage("pt-BR");
        nmg_configuration_setUsePush(false);
        nmg_configuration_setUseFixedPlayerId(true);
        nmg_configuration_setOTPLength(8);
        nmg_configuration_setOTPLifeCycle(60);
        nmg_configuration_setOTPHistoryPeriod(7);
        nmg_configuration_setIsHiddenNoticeTitleBar(true);
        nmg_configuration_setLocalizedLevel("3");
        nmg_configuration_setGMC2Url("http://127.0.0.1:1");
        assertEquals("other", nmg_configuration_getGameCode());
        assertEquals("dev", nmg_configuration_getZone());
        assertEquals("onestore", nmg_configuration_getMarket());
        assertFalse(nmg_configuration_getUseLog());
        assertEquals(5, nmg_configuration_getHttpTimeOutSec());
        assertEquals("pt-BR", nmg_configuration_getCustomLanguage());
        assertFalse(nmg_configuration_getUsePush());
        assertTrue(nmg_configuration_getUseFixedPlayerId());
        assertEquals(8, nmg_configuration_getOTPLength());
        assertEquals(60, nmg_configuration_getOTPLifeCycle());
        assertEquals(7, nmg_configuration_getOTPHistoryPeriod());
        assertTrue(nmg_configuration_getIsHiddenNoticeTitleBar());
        assertEquals("3", nmg_configuration_getLocalizedLevel());
        assertEquals("http://127.0.0.1:1", nmg_configuration_getGMC2Url());
    }

    @Test
    public void languageCodesMapBothWaysAndReachTheGameDetails() {
        GameStart.launch();
        // Each code from 0 to 17 must come back unchanged from the getter.
        for (int code = 0; code <= 17; code++) {
            nmg_configuration_setLanguage(code);
            assertEquals(code, nmg_configuration_getLanguage());
        }
        // The last code set, 17, reaches GameDetails as the name VIETNAMESE.
        assertEquals("VIETNAMESE", GameDetails.INSTANCE.get(ActivityManager.getInstance().getApplicationContext(), GameDetails.KEY_LANGUAGE));
        // 18 is past the range: the getter then gives 0, and GameDetails stores NONE.
        nmg_configuration_setLanguage(18);
        assertEquals(0, nmg_configuration_getLanguage());
        assertEquals("NONE", GameDetails.INSTANCE.get(ActivityManager.getInstance().getApplicationContext(), GameDetails.KEY_LANGUAGE));
    }
}
