/*
 * Checks TAS initialisation and messaging through the log lines written under the TAS-SDK tag, the
 * expansion jar in the files directory and the static fields of the expansion class loaded by the
 * last dex class loader. Before each test a new instance is put into the holder's INSTANCE field
 * by reflection, so getInstance starts from a fresh object. The Answering provider lets a test
 * choose the last segment returned from insert, steering init to a non-numeric segment or to a
 * second server's port.
 */
package com.zalvovan.tas.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.net.Uri;

import com.zalvovan.server.GameServer;
import com.zalvovan.start.GameStart;
import com.zalvovan.start.ShadowDexClassLoader;
import com.zalvovan.survival.SurvivalActivity;
import com.zalvovan.tas.OnMessageListener;
import com.zalvovan.tas.service.TasProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TasHookTest {
    private final OnMessageListener listener = new OnMessageListener() {
    };

    /** A TAS provider that answers another last segment than its service's port. */
    public static class Answering extends TasProvider {
        /**
         * Set by each test before calling init.
         */
        static String segment;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, segment);
        }
    }

    @Before
    public void newProcess() throws Exception {
        // Builds the instance through its private constructor, so an init from an earlier test
        // cannot make this test's init answer false.
        Constructor<a> constructor = a.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field instance = Class.forName("com.zalvovan.tas.a.a$Holder").getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }

    private static Object expansion(String field) throws Exception {
        // Reads a public static field from the class loader that last loaded the expansion, so the
        // value is the one the loaded jar holds.
        return ShadowDexClassLoader.last.loadClass("com.zalvovan.tas.expansion.TasExpansion").getField(field).get(null);
    }

    private static void assertLogged(String message) {
        // Only the newest TAS-SDK log line is compared.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TAS-SDK");
        assertEquals(message, logs.get(logs.size() - 1).msg);
    }

    @Test
    public void initDownloadsAndLoadsTheExpansionOnce() throws Exception {
        SurvivalActivity activity = GameStart.launch();
        // A successful init must log success, write a non-empty jar, and hand the context and
        // listener to the expansion.
        assertTrue(a.getInstance().init(activity, listener));
        assertLogged("SDK initialized success");
        assertTrue(new File(activity.getFilesDir(), "tas/expansion.jar").length() > 0);
        assertEquals("v1.3.0", expansion("sdkVersion"));
        assertSame(activity, expansion("context"));
        assertSame(listener, expansion("listener"));

        // A second init on the same instance returns false and logs that init already ran.
        assertFalse(a.getInstance().init(activity, listener));
        assertLogged("SDK has already proceed init process");
    }

    @Test
    public void initFailsAndCanBeTriedAgain() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        a tas = a.getInstance();
        // Rejections seen in turn: a plain ContextWrapper, a null listener, then the application
        // with no provider registered yet.
        assertFalse(tas.init(new ContextWrapper(application), listener));
        assertLogged("SDK initialized fail - Context is not valid");
        assertFalse(tas.init(application, null));
        assertLogged("SDK initialized fail - OnMessageListener is not valid");
        assertFalse(tas.init(application, listener));
        assertLogged("SDK initialized fail - Not Supported Environment");

        Robolectric.setupContentProvider(Answering.class, TasProvider.AUTHORITY);
        // A segment that is not a port number is rejected as invalid information.
        Answering.segment = "sdk";
        assertFalse(tas.init(application, listener));
        assertLogged("SDK initialized fail - Required Information is not valid");

        // A server whose /sdk route answers 500 makes init fail and leaves no jar behind; it is
        // stopped even if the assertion fails.
        GameServer broken = GameServer.start(0);
        broken.route("GET", "/sdk", exchange -> exchange.text(500, "no expansion"));
        Answering.segment = String.valueOf(Uri.parse(broken.baseUrl()).getPort());
        try {
            assertFalse(tas.init(application, listener));
        } finally {
            broken.stop();
        }
        assertLogged("SDK initialized fail");
        assertFalse(new File(application.getFilesDir(), "tas/expansion.jar").exists());

        // After installing the usual provider the same instance initialises, so a failed init does
        // not block a retry.
        TasProvider.install();
        assertTrue(tas.init(application, listener));
        assertSame(application, expansion("context"));
    }

    @Test
    public void messagesReachTheExpansionOnlyAfterInit() throws Exception {
        a tas = a.getInstance();
        // The version is available before init, but messages sent before init are only logged as
        // exceptions.
        assertEquals("v1.3.0", tas.getVersion());
        tas.sendMessage(1, "early");
        assertLogged("sendMessage exception");
        tas.sendAsyncMessage("early");
        assertLogged("sendAsyncMessage exception");

        assertTrue(tas.init(GameStart.launch(), listener));
        tas.sendMessage(7, "hello");
        tas.sendAsyncMessage("world");
        // After init both kinds of message reach the expansion, recorded in call order.
        assertEquals(Arrays.asList("sendMessage 7 hello", "sendAsyncMessage world"), expansion("messages"));
    }
}
