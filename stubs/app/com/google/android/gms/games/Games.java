// Stand-in for Play Games services (play-services-games is not served): clients over an in-memory
// store of achievements and leaderboard scores, one store per app.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class Games {
    static final class Store {
        final Map<String, Integer> achievements = new LinkedHashMap<>();
        final Map<String, Long> scores = new LinkedHashMap<>();
    }

    private static final Map<Context, Store> stores = new WeakHashMap<>();

    private Games() {
    }

    static synchronized Store store(Context context) {
        return stores.computeIfAbsent(context.getApplicationContext(), c -> new Store());
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(store(activity));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(store(activity));
    }
}
