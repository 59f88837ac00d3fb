/*
 * Gets a port from a local content provider, downloads a jar from that port over HTTP, loads it
 * with a DexClassLoader and binds static methods of one class in it by reflection. The shared
 * instance comes from a holder class. An atomic flag lets only one init run at a time and is
 * cleared whenever init returns false after claiming it, so a later call can retry. The download
 * runs on a background thread while init waits up to five seconds. sendMessage and
 * sendAsyncMessage only work once init has succeeded, because they invoke methods found during
 * that init.
 */
package com.zalvovan.tas.a;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class a {
    /**
     * Used twice: once to check that the provider exists, and once, through insert, to fetch the
     * port.
     */
    private static final Uri PROVIDER_URI = Uri.parse("content://com.zalvovan.tas.provider/info");
    /**
     * Static so the download task can read it as a.port; it stays -1 until a parse succeeds, and a
     * failed parse leaves the old value.
     */
    private static Integer port = -1;
    /**
     * Claimed at the start of init, and cleared on each failure that init reports.
     */
    private AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Single thread, so a new download queues behind one still running from an earlier timed-out
     * init.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private DexClassLoader expansionLoader = null;
    /**
     * Both Method fields stay null until an init succeeds; invoking a null field throws, and the
     * send methods catch that.
     */
    private Method sendMessageMethod = null;
    private Method sendAsyncMessageMethod = null;

    private a() {
    }

    /**
     * Holder is only initialized on the first call, and class initialization guarantees that all
     * callers get the same instance.
     */
    public static a getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Returns true only when the loaded class's initialize method returns true; every other
     * outcome logs a reason and returns false.
     */
    public boolean init(Context context, OnMessageListener onMessageListener) {
        if (!this.initStarted.compareAndSet(false, true)) {
            Log.i("TAS-SDK", "SDK has already proceed init process");
            return false;
        } else if (context == null || !(context instanceof Activity || context instanceof Application)) {
            Log.i("TAS-SDK", "SDK initialized fail - Context is not valid");
            this.initStarted.set(false);
            return false;
        } else if (onMessageListener == null) {
            Log.i("TAS-SDK", "SDK initialized fail - OnMessageListener is not valid");
            this.initStarted.set(false);
            return false;
        } else {
            ContentResolver contentResolver = context.getContentResolver();
            // Acquiring and at once releasing a client only tests whether the provider is
            // installed; null means it is absent.
            ContentProviderClient providerClient = contentResolver.acquireContentProviderClient(PROVIDER_URI);
            if (providerClient == null) {
                Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
                this.initStarted.set(false);
                return false;
            }
            providerClient.release();
            // The provider answers with the local port of the TAS service; no answer reads as no port
            Uri portUri = contentResolver.insert(PROVIDER_URI, new ContentValues());
            // For example, a returned URI ending in /8080 yields port 8080; a null URI or a
            // non-numeric segment makes parseInt throw NumberFormatException, which the final
            // catch handles.
            String lastPathSegment = portUri == null ? null : portUri.getLastPathSegment();
            try {
                port = Integer.parseInt(lastPathSegment);
                File dir = new File(context.getFilesDir(), "tas");
                // mkdir creates only this last level, because getFilesDir already exists.
                if (!dir.exists() && !dir.mkdir()) {
                    Log.i("TAS-SDK", "SDK initialized fail - Failed to create dir on internal storage");
                    this.initStarted.set(false);
                    return false;
                }
                final File file = new File(dir, "expansion.jar");
                // Removes any jar left by an earlier run before a new one is written to the same
                // path.
                if (file.exists()) {
                    file.delete();
                }
                Future<String> future = this.executor.submit(new Callable<String>() {
                    // Downloads the expansion jar from the local service, returns its path or null
                    private String download() throws IOException {
                        // Proxy.NO_PROXY connects straight to localhost, so a device-wide proxy is
                        // not used.
                        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(String.format("http://localhost:%d/sdk", a.port)).openConnection(Proxy.NO_PROXY);
                        httpURLConnection.setConnectTimeout(5000);
                        httpURLConnection.setReadTimeout(10000);
                        httpURLConnection.setRequestMethod("GET");
                        // Any status other than 200 returns null, which the isEmpty check below
                        // turns into a failed init.
                        if (httpURLConnection.getResponseCode() != 200) {
                            return null;
                        }
                        FileOutputStream fileOutputStream = null;
                        InputStream inputStream = null;
                        try {
                            inputStream = httpURLConnection.getInputStream();
                            fileOutputStream = new FileOutputStream(file);
                            byte[] buffer = new byte[4096];
                            // Copies in 4096-byte chunks until read returns -1, then returns the
                            // jar's path.
                            while (true) {
                                int read = inputStream.read(buffer);
                                if (read > -1) {
                                    fileOutputStream.write(buffer, 0, read);
                                } else {
                                    return file.getAbsolutePath();
                                }
                            }
                        } finally {
                            // The finally block runs before the path reaches the caller, so the
                            // jar is closed and complete before the class loader opens it.
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            if (fileOutputStream != null) {
                                fileOutputStream.close();
                            }
                        }
                    }

                    @Override
                    public String call() throws IOException {
                        return download();
                    }
                });
                boolean initialized = false;
                try {
                    // A timeout throws TimeoutException into the catch below and init fails, but
                    // the task is not cancelled and may still finish writing.
                    String jarPath = future.get(5L, TimeUnit.SECONDS);
                    if (!TextUtils.isEmpty(jarPath)) {
                        // Optimized dex output goes to the code cache directory from API 21 on,
                        // and to the plain cache directory before that.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The app's class loader is the parent, so types such as Context
                            // resolve to the same classes on both sides of the reflective calls.
                            this.expansionLoader = new DexClassLoader(jarPath, context.getCodeCacheDir().getAbsolutePath(), null, context.getClassLoader());
                        } else {
                            this.expansionLoader = new DexClassLoader(jarPath, context.getCacheDir().getAbsolutePath(), null, context.getClassLoader());
                        }
                        Class<?> expansionClass = this.expansionLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");
                        // Older expansions have no setSdkVersion
                        try {
                            expansionClass.getDeclaredMethod("setSdkVersion", String.class).invoke(null, "v1.3.0");
                        } catch (NoSuchMethodException e) {
                        }
                        // These are static methods, so they are invoked with a null target; a
                        // signature mismatch throws NoSuchMethodException and init fails.
                        this.sendMessageMethod = expansionClass.getDeclaredMethod("sendMessage", Integer.TYPE, String.class);
                        this.sendAsyncMessageMethod = expansionClass.getDeclaredMethod("sendAsyncMessage", String.class);
                        // The listener is passed as Object; a null return would throw on unboxing,
                        // and that is caught below.
                        initialized = (Boolean) expansionClass.getDeclaredMethod("initialize", Context.class, Object.class).invoke(null, context, onMessageListener);
                    }
                } catch (Exception e) {
                    // Catches failures from a missing class, reflection, timeout, or the download
                    // itself; in each case initialized stays false.
                    Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
                }
                if (!initialized) {
                    Log.i("TAS-SDK", "SDK initialized fail");
                    this.initStarted.set(false);
                    return false;
                }
                Log.i("TAS-SDK", "SDK initialized success");
                return true;
            } catch (NumberFormatException e) {
                Log.i("TAS-SDK", "SDK initialized fail - Required Information is not valid");
                this.initStarted.set(false);
                return false;
            }
        }
    }

    /**
     * Fire-and-forget: any failure, including a call made before a successful init, is logged here
     * and never reaches the caller.
     */
    public void sendAsyncMessage(String str) {
        try {
            this.sendAsyncMessageMethod.invoke(null, str);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendAsyncMessage exception");
        }
    }

    /**
     * The int is boxed into the reflective call; failures are swallowed and logged, as in
     * sendAsyncMessage.
     */
    public void sendMessage(int i, String str) {
        try {
            this.sendMessageMethod.invoke(null, i, str);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendMessage exception");
        }
    }

    public String getVersion() {
        // Must stay equal to the string passed to setSdkVersion during init.
        return "v1.3.0";
    }

    private static class Holder {
        static a INSTANCE = new a();

        private Holder() {
        }
    }
}
