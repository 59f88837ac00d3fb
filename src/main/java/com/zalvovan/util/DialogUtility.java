/*
 * Fetches a game's package name and store URL from a game info server, then shows a dialog on the
 * main thread. The dialog starts the game when it is installed and opens its store page otherwise.
 * showRunorInstallGame makes the request and parses the answer, and show picks the intent and
 * texts and builds the dialog.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialogs the SDK's web views open.
 */
public class DialogUtility {
    private static final String TAG = "DialogUtility";

    /**
     * Asks the game info server (GET gameInfoUrl?gameCode= -> {packageName, storeUrl}) for the
     * game, then offers to start it when it is installed, or to get it from the store. The dialog
     * uses the theme (0 for the default); the dismiss listener, when given, hears it go.
     */
    public static void showRunorInstallGame(final Activity activity, String gameInfoUrl, final String gameCode,
                                            final int theme, final DialogInterface.OnDismissListener onDismissListener) {
        Map<String, String> params = new HashMap<>();
        params.put("gameCode", gameCode);
        new HttpAsyncTask(gameInfoUrl, "GET").execute(params, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                // A failed request only logs a warning: no dialog appears and the dismiss listener
                // is never called.
                if (!result.isSuccess()) {
                    Log.w(TAG, "no game info for " + gameCode + ": " + result);
                    return;
                }
                try {
                    JSONObject game = new JSONObject(response);
                    // getString throws when a key is missing, which lands in the catch below with
                    // the same outcome as a failed request.
                    final String packageName = game.getString("packageName");
                    final String storeUrl = game.getString("storeUrl");
                    // Posting to the main looper puts the dialog on the UI thread whatever thread
                    // onReceive runs on.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            show(activity, packageName, storeUrl, theme, onDismissListener);
                        }
                    });
                } catch (JSONException e) {
                    Log.w(TAG, "bad game info for " + gameCode + ": " + e);
                }
            }
        });
    }

    private static void show(final Activity activity, String packageName, String storeUrl, int theme,
                             DialogInterface.OnDismissListener onDismissListener) {
        // The reply can arrive after the user has left, so a finishing activity gets no dialog.
        if (activity.isFinishing()) {
            return;
        }
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher entry, and then the store URL is opened instead.
        final Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        final Intent intent = launch != null ? launch : new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl));
        // The prefix chooses the string resources, for example "nm_uiview_start_game_desc",
        // "nm_uiview_start_game_confirm" and "nm_uiview_start_game_cancle". Each one must exist,
        // because a missing one gives id 0 and getString then throws.
        String kind = launch != null ? "nm_uiview_start_game_" : "nm_uiview_download_game_";
        AlertDialog dialog = new AlertDialog.Builder(activity, theme)
                .setMessage(activity.getString(Utils.getStringId(activity, kind + "desc")))
                .setPositiveButton(activity.getString(Utils.getStringId(activity, kind + "confirm")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "cannot open " + intent + ": " + e);
                        }
                    }
                })
                .setNegativeButton(activity.getString(Utils.getStringId(activity, kind + "cancle")), null)
                .create();
        // The listener is set on the dialog itself, so it hears the dialog close through either
        // button or the back key.
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }
}
