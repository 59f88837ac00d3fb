// Stand-in for Firebase ML's FirebaseModelManager (legacy custom-model API, not served): the local
// models registered for the default app, which lives as long as the process (here: the
// application). A model name can be registered once; a later source under it is refused.
package com.google.firebase.ml.custom;

import android.app.ActivityThread;
import android.app.Application;

import com.google.firebase.ml.custom.model.FirebaseLocalModelSource;

import java.util.HashMap;
import java.util.Map;

public class FirebaseModelManager {
    private static FirebaseModelManager instance;

    final Application app;
    private final Map<String, FirebaseLocalModelSource> localSources = new HashMap<>();

    private FirebaseModelManager(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseModelManager getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || instance.app != app) {
            instance = new FirebaseModelManager(app);
        }
        return instance;
    }

    public synchronized boolean registerLocalModelSource(FirebaseLocalModelSource source) {
        return localSources.putIfAbsent(source.getModelName(), source) == null;
    }

    synchronized FirebaseLocalModelSource getLocalModelSource(String modelName) {
        return localSources.get(modelName);
    }
}
