// Stand-in for the TAS service, another app on the device: its content provider (authority
// com.zalvovan.tas.provider) and its loopback HTTP service. Inserting into the provider answers a
// URI whose last segment is the service's port; the service answers GET /sdk with the expansion
// jar (tas-expansion.jar, built from stubs/tas-expansion) and any other request with 404.
package com.zalvovan.tas.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class TasProvider extends ContentProvider {
    public static final String AUTHORITY = "com.zalvovan.tas.provider";
    /** The loopback service; it runs as long as the TAS app's process, started once. */
    private static HttpServer service;

    /** Installs the TAS app's provider, as Android does for an app installed on the device. */
    public static TasProvider install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.packageName = "com.zalvovan.tas";
        info.name = TasProvider.class.getName();
        info.exported = true;
        return Robolectric.buildContentProvider(TasProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        synchronized (TasProvider.class) {
            if (service == null) {
                try {
                    service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                } catch (IOException e) {
                    return false;
                }
                service.createContext("/", TasProvider::serve);
                service.start();
            }
        }
        return true;
    }

    private static void serve(HttpExchange http) throws IOException {
        byte[] body = "not found".getBytes();
        int status = 404;
        if (http.getRequestMethod().equals("GET") && http.getRequestURI().getPath().equals("/sdk")) {
            try (InputStream jar = TasProvider.class.getResourceAsStream("/tas-expansion.jar")) {
                body = jar.readAllBytes();
                status = 200;
            }
        }
        System.out.println("[TAS] " + http.getRequestMethod() + " " + http.getRequestURI() + " -> " + status);
        http.sendResponseHeaders(status, body.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(service.getAddress().getPort()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
