// Stand-in for Play Games' AchievementsClient over the in-memory store of Games.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AchievementsClient {
    /** The stand-in achievements screen. */
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    private final Games.Store store;

    AchievementsClient(Games.Store store) {
        this.store = store;
    }

    /**
     * Unlike Play Games, which refetches from the server when forceReload is true, this stub
     * ignores the flag and lists the in-memory store.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        List<Achievement> list = new ArrayList<>();
        synchronized (store) {
            for (Map.Entry<String, Integer> entry : store.achievements.entrySet()) {
                list.add(new Achievement(entry.getKey(), entry.getValue()));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(list)));
    }

    public void unlock(String id) {
        synchronized (store) {
            store.achievements.put(id, Achievement.STATE_UNLOCKED);
        }
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
