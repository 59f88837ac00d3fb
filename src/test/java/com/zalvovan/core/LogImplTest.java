package com.zalvovan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LogImplTest {
    @Test
    public void platformLogReachesTheServerWithItsFieldsAndExtensions() throws Exception {
        GameServer server = GameStart.newServer();
        GameStart.launch();
        GameStart.await(() -> !SessionImpl.getInstance().getUrl("logUrl").isEmpty(), 5000);
        LogExtensionCache.getInstance().put("I_NMCharacterID", "hero-7");
        Map<String, Object> desc = new HashMap<>();
        desc.put("kitName", "Survival");
        LogImpl.getInstance().sendPlatformLog(6, 1, desc);
        LogExtensionCache.getInstance().remove("I_NMCharacterID");

        // Other modules log too (the push module at the sign-in): this log is the one from Survival.
        assertTrue(GameStart.await(() -> server.platform.logs.stream().anyMatch(log -> "Survival".equals(log.optJSONObject("desc").optString("kitName"))), 5000));
        JSONObject record = server.platform.logs.stream().filter(log -> "Survival".equals(log.optJSONObject("desc").optString("kitName"))).findFirst().get();
        assertEquals(6, record.getInt("logId"));
        assertEquals(1, record.getInt("logDetailId"));
        assertEquals("Survival", record.getJSONObject("desc").getString("kitName"));
        assertEquals("survival", record.getString("gameCode"));
        assertEquals("hero-7", record.getString("I_NMCharacterID"));
    }
}
