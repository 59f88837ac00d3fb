// Stand-in for Play Games' LeaderboardsClient over the in-memory store of Games.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
    /** The stand-in leaderboards screen. */
    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    private final Games.Store store;

    LeaderboardsClient(Games.Store store) {
        this.store = store;
    }

    public void submitScore(String leaderboardId, long score) {
        synchronized (store) {
            store.scores.put(leaderboardId, score);
        }
    }

    /** The stored score of a leaderboard, or null. */
    public Long getScore(String leaderboardId) {
        synchronized (store) {
            return store.scores.get(leaderboardId);
        }
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }
}
