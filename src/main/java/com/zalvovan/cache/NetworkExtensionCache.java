/*
 * Process-wide singleton map of extra request headers, synchronized on the instance. There is no
 * single-key read; callers take a copy from getAll and can iterate it safely.
 */
package com.zalvovan.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Headers added to every request the SDK sends (for example the current character).
 */
public class NetworkExtensionCache {
    private static final NetworkExtensionCache instance = new NetworkExtensionCache();

    private final Map<String, String> entries = new HashMap<>();

    public static NetworkExtensionCache getInstance() {
        return instance;
    }

    public synchronized void put(String key, String value) {
        entries.put(key, value);
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }

    public synchronized Map<String, String> getAll() {
        return new HashMap<>(entries);
    }
}
