/*
 * Connects the session to the Google account that is already signed in on the device, without
 * showing any interactive sign-in. initialize must run first to build the sign-in options that
 * every client call uses. signIn stores the account ID through ChannelDataManager and hands off to
 * ChannelManager to find the owning player. autoSignIn later succeeds only while the device
 * account still matches that stored ID. signOut clears the stored ID, and setChannel sends the
 * stored ID to the auth gateway to link it to another player.
 */
package com.zalvovan.channel;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The Google channel, a plug-in of res/xml/nmplugin.xml: the channel account is the Google account
 * signed in on the device, the channel ID its account ID, kept by ChannelDataManager while
 * signed in.
 */
public class GoogleChannel implements IChannel {
    private static final String TAG = "GoogleChannel";
    private static final String NAME = "google";
    private static final String CODE = "1";
    private static final String ID_KEY = "googleId";
    /**
     * Single shared instance; options is set on it by initialize and read by every later call.
     */
    private static final GoogleChannel instance = new GoogleChannel();

    /**
     * Null until initialize runs, which is what checkConfiguration reports.
     */
    private GoogleSignInOptions options;

    public static GoogleChannel getInstance() {
        return instance;
    }

    private static Context context() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    /**
     * A new client is built on each call from the application context and the current options, so
     * initialize must have run first.
     */
    private GoogleSignInClient client() {
        return GoogleSignIn.getClient(context(), options);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getCode() {
        return CODE;
    }

    @Override
    public String getIdKey() {
        return ID_KEY;
    }

    @Override
    public boolean checkConfiguration() {
        return options != null;
    }

    @Override
    public void print() {
        Log.i(TAG, "name : " + NAME + ", code : " + CODE + ", idKey : " + ID_KEY);
    }

    @Override
    public void initialize() {
        options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
    }

    @Override
    public void signIn(final Session.ConnectToChannelListener listener) {
        // silentSignIn only reuses an existing Google sign-in; when the device has none, the task
        // fails and the listener gets a failure with an empty option list.
        client().silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (!task.isSuccessful()) {
                    listener.onConnect(new Result(196609, "Google sign-in failed : " + task.getException()), new ArrayList<>());
                    return;
                }
                // The ID is stored before the player lookup, so autoSignIn and setChannel can read
                // it even while that lookup is still in flight.
                String channelID = task.getResult().getId();
                ChannelDataManager.setConnectedChannelID(context(), NAME, channelID);
                // ChannelManager takes over the listener from here; the options it offers come
                // from that lookup.
                ChannelManager.getInstance().requestPlayerInfoByChannelID(NAME, channelID, listener);
            }
        });
    }

    @Override
    public void signOut(final Session.DisconnectFromChannelListener listener) {
        // The stored ID is cleared before Google's sign-out starts, so autoSignIn fails from now
        // on. The listener gets success once the task completes, without its outcome being read,
        // and a null listener is allowed.
        ChannelDataManager.setConnectedChannelID(context(), NAME, null);
        client().signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (listener != null) {
                    listener.onDisconnect(new Result(Result.SUCCESS, "Success"));
                }
            }
        });
    }

    @Override
    public void autoSignIn(Session.ChannelSignInListener listener) {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context());
        // Succeeds only when the device's last Google account has the stored ID; after signOut the
        // stored ID is null, so this reports not signed in.
        if (account != null && account.getId().equals(ChannelDataManager.getConnectedChannelID(context(), NAME))) {
            listener.onChannelSignIn(new Result(Result.SUCCESS, "Success"), NAME);
        } else {
            listener.onChannelSignIn(new Result(196609, "Google account not signed in"), NAME);
        }
    }

    @Override
    public void setChannel(String fromPlayerID, String toPlayerID, String gameToken, final Session.ConnectToChannelListener listener) {
        // Links the stored Google ID under channel code 1, parsed from CODE. ChannelNetwork calls
        // back on a background thread, so this listener runs there, not on the main thread.
        ChannelNetwork.INSTANCE.setChannel(PlatformDetails.INSTANCE.getGateWayUrl(), Configuration.getGameCode(),
                fromPlayerID, toPlayerID, gameToken, Integer.parseInt(CODE),
                ChannelDataManager.getConnectedChannelID(context(), NAME), new Function1<Result, Unit>() {
                    @Override
                    public Unit invoke(Result result) {
                        listener.onConnect(result, new ArrayList<>());
                        // A Kotlin Function1 implemented from Java must return Unit.INSTANCE
                        // explicitly.
                        return Unit.INSTANCE;
                    }
                });
    }

    @Override
    public boolean provideOption() {
        return true;
    }

    @Override
    public boolean provideCancelOption() {
        return true;
    }
}
