/*
 * Process-wide singleton map of extra log fields. Every access is synchronized on the instance,
 * and getAll returns a copy that callers can iterate while others put or remove.
 */
package com.zalvovan.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Fields added to every platform log the SDK sends (for example the current character).
 */
public class LogExtensionCache {
    private static final LogExtensionCache instance = new LogExtensionCache();

    private final Map<String, String> entries = new HashMap<>();

    public static LogExtensionCache getInstance() {
        return instance;
    }

    public synchronized void put(String key, String value) {
        entries.put(key, value);
    }

    public synchronized void remove(String key) {
        entries.remove(key);
    }

    public synchronized String get(String key) {
        return entries.get(key);
    }

    public synchronized Map<String, String> getAll() {
        return new HashMap<>(entries);
    }
}
