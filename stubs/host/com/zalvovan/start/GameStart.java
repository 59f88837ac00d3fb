// The start: stands in for Android and for Unity. It starts the stand-in game server, points the
// GMC2 URL setting at it, launches SurvivalActivity the way Android
// does from the launcher, then plays Unity's part from a script (README, "Start").
package com.zalvovan.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.ml.custom.FirebaseModelManager;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvovan.Configuration;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.cache.LogExtensionCache;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.channelconnect.ChannelConnectDataManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.view.ForumWebView;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.profile.ProfileImpl;
import com.evnedex.backgrounddownload.DownloadJobService;
import com.zalvovan.server.GameServer;
import com.zalvovan.survival.SurvivalActivity;
import com.zalvovan.tas.service.TasProvider;
import com.zalvovan.uiview.ChannelConnect;
import com.zalvovan.uiview.GameGuide;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
    /** The stand-in game server; launch starts it when none runs. */
    public static GameServer server;
    public static ActivityController<SurvivalActivity> controller;
    /** The notifications and dialogs the start has reported. */
    private static final Set<Notification> shownNotifications = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<Dialog> shownDialogs = Collections.newSetFromMap(new IdentityHashMap<>());
    /** The services the app started, as Android created them. */
    public static final List<Service> services = new ArrayList<>();
    /** The objects (other than text, numbers and booleans) that Unity's calls returned: $1, $2, ... */
    public static final List<Object> kept = new ArrayList<>();
    /** Each FinishDownloadCallback call Unity's proxy heard, as "file remainCount hasError". */
    public static final List<String> finishedDownloads = Collections.synchronizedList(new ArrayList<>());
    /** The application whose process start ran the manifest's content providers. */
    private static Application providersStarted;
    /** The scheduled jobs already run (Android runs each scheduled job once). */
    private static final Set<JobInfo> jobsRun = Collections.newSetFromMap(new IdentityHashMap<>());
    /** True from @kill until the game's activity starts again: no activity of the game runs. */
    private static boolean killed;

    /** Runs the script named by the system property "script". */
    @Test
    public void start() throws Exception {
        String script = System.getProperty("script");
        ShadowLog.stream = sdkWarnings();
        launch();
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            // ${server}: the stand-in server's base URL; ${files}: the app's files folder.
            line = line.trim().replace("${server}", server.baseUrl())
                    .replace("${files}", RuntimeEnvironment.getApplication().getFilesDir().getPath());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                Object answer = play(line);
                if (answer != null) {
                    System.out.println("< " + (kept.contains(answer) ? "$" + (kept.lastIndexOf(answer) + 1) + " = " : "") + answer);
                }
            } catch (Exception e) {
                System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
            }
            settle(300);
            runScheduledJobs();
            if (report()) {
                return;
            }
        }
    }

    /** Prints what Android saw the game do; true once the process has ended. */
    private static boolean report() {
        Intent started;
        while ((started = shadowOf(controller.get()).getNextStartedActivity()) != null) {
            System.out.println("[Android] started activity " + started);
            if (killed && started.getComponent() != null
                    && started.getComponent().getClassName().equals(SurvivalActivity.class.getName())) {
                launchWith(started); // the game does not run: Android starts its activity
            }
        }
        NotificationManager manager = controller.get().getSystemService(NotificationManager.class);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (shownNotifications.add(notification.getNotification())) {
                System.out.println("[Android] notification " + notification.getId() + ": "
                        + notification.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && shownDialogs.add(dialog)) {
                System.out.println("[Android] dialog " + describe(dialog.getWindow().getDecorView()));
            }
        }
        if (ShadowProcess.wasKilled(Process.myPid())) {
            System.out.println("[Android] process killed");
            return true;
        }
        return false;
    }

    /** The texts and web pages a view shows. */
    private static String describe(View view) {
        if (view instanceof WebView) {
            return "[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "] ";
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return view.isShown() && text.length() > 0 ? "\"" + text + "\" " : "";
        }
        StringBuilder shown = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shown.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return shown.toString();
    }

    /** The dialog on top: the last shown that still shows. */
    private static Dialog topDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                return dialogs.get(i);
            }
        }
        throw new IllegalStateException("no dialog shows");
    }

    /** The web view in a view's tree, or null. */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Prints the SDK's warnings and errors from the log, as someone watching logcat would see them. */
    private static PrintStream sdkWarnings() {
        return new PrintStream(new ByteArrayOutputStream() {
            @Override
            public synchronized void flush() {
                for (String line : toString().split("\n")) {
                    if (line.startsWith("W/NMG.") || line.startsWith("E/NMG.")) {
                        System.out.println("[Log] " + line);
                    }
                }
                reset();
            }
        }, true);
    }

    /** Sets how Android ranks the app's process: foreground (the default) or background. */
    public static void inForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    /**
     * Delivers an FCM message as Android does: to the service the manifest names for
     * com.google.firebase.MESSAGING_EVENT. Each value of the data is text (an object as JSON).
     */
    public static FirebaseMessagingService deliverPush(JSONObject json) throws Exception {
        Map<String, String> data = new HashMap<>();
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, json.get(key).toString());
        }
        Application application = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends FirebaseMessagingService> type = (Class<? extends FirebaseMessagingService>)
                Class.forName(application.getPackageManager().resolveService(event, 0).serviceInfo.name);
        FirebaseMessagingService service = Robolectric.buildService(type, event).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        return service;
    }

    /** Clears the app's data, as reinstalling the game does. */
    public static void freshInstall() {
        Application application = RuntimeEnvironment.getApplication();
        String[] prefs = new File(application.getDataDir(), "shared_prefs").list();
        for (String name : prefs == null ? new String[0] : prefs) {
            application.getSharedPreferences(name.replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
        }
        for (String database : application.databaseList()) {
            application.deleteDatabase(database);
        }
    }

    /** Launches the game as Android does from the launcher icon, and runs the services it starts. */
    public static SurvivalActivity launch() {
        newProcess();
        return launchActivity(null);
    }

    /** Starts the game's activity in the current process, with a deep link when data is given. */
    public static SurvivalActivity launchActivity(Uri data) {
        Intent intent = data != null
                ? new Intent(Intent.ACTION_VIEW, data).addCategory(Intent.CATEGORY_BROWSABLE)
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return launchWith(intent.setClassName(RuntimeEnvironment.getApplication(), SurvivalActivity.class.getName()));
    }

    /** Starts the game's activity in the current process with the intent that starts it. */
    public static SurvivalActivity launchWith(Intent intent) {
        if (server == null) {
            newServer();
        }
        Configuration.setGMC2Url(server.baseUrl());
        TasProvider.install(); // the TAS app installed on the device
        inForeground(true);
        killed = false;
        controller = Robolectric.buildActivity(SurvivalActivity.class, intent).setup();
        controller.windowFocusChanged(true);
        runStartedServices();
        // Unity's downloader hears of each finished download through its proxy of the callback.
        DownloadJobService.SetFinishDownloadCallback((file, remainCount, hasError) -> {
            finishedDownloads.add(file + " " + remainCount + " " + hasError);
            System.out.println("[Unity] FinishDownloadCallback " + file + " " + remainCount + " " + hasError);
        });
        settle(200);
        return controller.get();
    }

    /** Replaces the stand-in game server with a new one, holding nothing. */
    public static GameServer newServer() {
        if (server != null) {
            server.stop();
        }
        try {
            server = GameServer.start(0);
        } catch (java.io.IOException | org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return server;
    }

    /**
     * Android starts the game in a new process: the SDK's in-memory state is gone, its stored
     * data stays.
     */
    public static void newProcess() {
        awaitRequests();
        forget(ConfigurationImpl.class, "instance");
        forget(SessionImpl.class, "instance");
        forget(PlatformDetails.class, "gmc2Constants");
        forget(ChannelConnectDataManager.class, "preferences");
        forget(FirebaseModelManager.class, "instance");
        for (Object singleton : new Object[] {ChannelManager.getInstance(), ProfileImpl.getInstance(), ChannelConnect.getInstance(),
                GameGuide.getInstance(), ForumWebView.getInstance(), LogExtensionCache.getInstance(), NetworkExtensionCache.getInstance()}) {
            renew(singleton);
        }
        startProviders();
    }

    /**
     * Gives a singleton whose holder field is final the state of a new instance, as the class
     * would have in a new process.
     */
    private static void renew(Object singleton) {
        try {
            Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object fresh = constructor.newInstance();
            for (Field field : singleton.getClass().getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(singleton, field.get(fresh));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Waits (5 s at most) for the HTTP requests the last process started to end, so that none of
     * their answers reaches the new process.
     */
    private static void awaitRequests() {
        try {
            Field field = HttpAsyncTask.class.getDeclaredField("executor");
            field.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
            long end = System.currentTimeMillis() + 5000;
            while (executor.getActiveCount() > 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Android creates the manifest's content providers at process start: here the androidx
     * startup provider, which initializes WorkManager. Robolectric starts none by itself and gives
     * each test a new application, so this runs once per application (the library's singletons of
     * the last one forgotten).
     */
    private static void startProviders() {
        Application application = RuntimeEnvironment.getApplication();
        if (providersStarted != application) {
            providersStarted = application;
            forget(WorkManagerImpl.class, "sDelegatedInstance");
            forget(WorkManagerImpl.class, "sDefaultInstance");
            forget(AppInitializer.class, "sInstance");
            Robolectric.setupContentProvider(InitializationProvider.class, application.getPackageName() + ".androidx-startup");
        }
    }

    private static void forget(Class<?> type, String field) {
        try {
            Field holder = type.getDeclaredField(field);
            holder.setAccessible(true);
            holder.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates and starts each service the app asked Android to start. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() {
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                services.add(Robolectric.buildService(type, service).create().startCommand(0, 1).get());
                System.out.println("[Android] started service " + type.getName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts each job the app scheduled and Android has not run yet, as JobScheduler would. */
    @SuppressWarnings("unchecked")
    public static void runScheduledJobs() {
        for (JobInfo job : controller.get().getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (jobsRun.add(job)) {
                try {
                    Class<? extends JobService> type = (Class<? extends JobService>) Class.forName(job.getService().getClassName());
                    System.out.println("[Android] started job " + job.getId() + " of " + type.getName());
                    JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                            job.getClipData(), job.getClipGrantFlags(), false, false, false, null, null, null);
                    Robolectric.buildService(type).create().get().onStartJob(params);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Lets the main looper run what other threads posted to it, for about the given time. */
    public static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the given time (and a little more) pass as on a device: real time, the clock
     * WorkManager reads, and with it the main looper's clock, so that the messages posted to it
     * with a delay come due.
     */
    public static void later(long millis) {
        long last = System.currentTimeMillis();
        long end = last + millis + 200;
        while (last < end) {
            settle(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** Lets the main looper run until the condition holds; false when it did not within the time. */
    public static boolean await(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(20);
        }
        return true;
    }

    /**
     * One script line. "@event args" is something Android does to the game: touch x y, click
     * name (a view of the dialog on top), navigate url (its web page follows a link), resize
     * width height, result requestCode resultCode, permission grant|deny, network on|off, wait
     * millis, restart (the game starts again in a new process), reinstall (the same, after the
     * app's data is cleared), home (the player leaves for the home screen), kill (the process
     * ends; a later push or tap runs in a new one), push {json} (an FCM message arrives), tap id
     * (the player taps a notification), link uri (a deep link opens the game). Any other
     * line is a static call Unity makes: "fully.qualified.Class method arg | arg | ...", where ""
     * is the empty string. A returned object other than text, a number or a boolean is kept as $1,
     * $2, ...; "$n method arg | ..." calls a method of kept object n.
     */
    public static Object play(String line) throws Exception {
        String[] head = line.split("\\s+", 3);
        if (head[0].startsWith("@")) {
            android(head[0].substring(1), line.substring(head[0].length()).trim().split("\\s+"));
            return null;
        }
        List<String> args = new ArrayList<>();
        if (head.length > 2) {
            for (String arg : head[2].split("\\|", -1)) {
                arg = arg.trim();
                args.add(arg.equals("\"\"") ? "" : arg);
            }
        }
        Object target = head[0].startsWith("$") ? kept.get(Integer.parseInt(head[0].substring(1)) - 1) : null;
        Object answer = call(target != null ? target.getClass() : Class.forName(head[0]), target, head[1], args);
        if (answer != null && !(answer instanceof String || answer instanceof Number || answer instanceof Boolean)) {
            kept.add(answer);
        }
        return answer;
    }

    private static Object call(Class<?> type, Object target, String name, List<String> args) throws Exception {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) == (target == null)
                    && method.getParameterCount() == args.size()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = convert(args.get(i), types[i]);
                }
                method.setAccessible(true);
                return method.invoke(target, values);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.size() + " arguments");
    }

    private static Object convert(String text, Class<?> type) {
        if (type == int.class || type == Integer.class) return Integer.parseInt(text);
        if (type == long.class || type == Long.class) return Long.parseLong(text);
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        if (text.equals("null")) return null;
        return text;
    }

    private static void android(String event, String[] args) throws Exception {
        Activity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        switch (event) {
            case "touch": {
                long now = SystemClock.uptimeMillis();
                MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                        Float.parseFloat(args[0]), Float.parseFloat(args[1]), 0);
                activity.dispatchTouchEvent(down);
                break;
            }
            case "click": { // the player taps the view with that id name in the dialog on top
                View view = topDialog().findViewById(
                        activity.getResources().getIdentifier(args[0], "id", activity.getPackageName()));
                view.performClick();
                break;
            }
            case "navigate": { // the page in the dialog on top follows a link: its client takes it or it loads
                WebView web = webView(topDialog().getWindow().getDecorView());
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, args[0])) {
                    web.loadUrl(args[0]);
                }
                break;
            }
            case "resize": {
                View decor = activity.getWindow().getDecorView();
                decor.layout(0, 0, Integer.parseInt(args[0]), Integer.parseInt(args[1]));
                break;
            }
            case "result":
                shadow.callOnActivityResult(Integer.parseInt(args[0]), Integer.parseInt(args[1]), null);
                break;
            case "permission": {
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                boolean grant = args[0].equals("grant");
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                if (grant) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                }
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            }
            case "restart":
                launch();
                break;
            case "reinstall":
                freshInstall();
                launch();
                break;
            case "network":
                shadowOf(activity.getApplicationContext().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                        args[0].equals("on") ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
                break;
            case "wait":
                later(Long.parseLong(args[0]));
                break;
            case "home": // the player leaves for the home screen: Android ranks the process in the background
                controller.pause().stop();
                inForeground(false);
                break;
            case "kill": // the process ends: no activity runs, the app's data stays
                inForeground(false);
                killed = true;
                newProcess();
                break;
            case "push": // an FCM message, its data as a JSON object, delivered to the app's messaging service
                deliverPush(new JSONObject(String.join(" ", args)));
                break;
            case "tap": { // the player taps the notification with the given id; an auto-cancel one goes away
                NotificationManager manager = activity.getSystemService(NotificationManager.class);
                Notification tapped = shadowOf(manager).getNotification(Integer.parseInt(args[0]));
                tapped.contentIntent.send();
                if ((tapped.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancel(Integer.parseInt(args[0]));
                }
                runStartedServices();
                settle(300);
                break;
            }
            case "link":
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(args[0])).addCategory(Intent.CATEGORY_BROWSABLE));
                break;
            default:
                throw new IllegalArgumentException("unknown Android event @" + event);
        }
    }
}
