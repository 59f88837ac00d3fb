/*
 * Keeps one registry of channel plugins (IChannel) keyed by name and runs the flows that link an
 * external sign-in channel to a game player. Lifecycle calls such as checkConfiguration, print,
 * initialize and resetChannel fan out to every registered plugin. Connecting works in stages:
 * connectToChannel signs in through the plugin, and requestPlayerInfoByChannelID asks the gateway
 * which player owns a channel ID. It then links the ID directly, returns Create, Load or Cancel
 * options, or runs createChannelConnection or loadChannelConnection itself.
 * selectChannelConnectOption applies a chosen option. Results reach callers through the response
 * helpers, which post to the UI thread when an activity exists; the shared state is channelMap,
 * the busy flag and the sign-in listener.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.Session;
import com.zalvovan.Session.ChannelConnectOption;
import com.zalvovan.Session.ChannelConnectOptionType;
import com.zalvovan.Session.ConnectToChannelListener;
import com.zalvovan.Session.SelectChannelConnectOptionListener;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.auth.ChannelNetwork;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.log.ZalvovanLog;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.SessionNetwork;
import com.zalvovan.network.SessionNetwork.SignInInfos;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.storage.ChannelDataManager;
import com.zalvovan.storage.SessionDataManager;
import com.zalvovan.util.ThreadPoolManager;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kotlin.Triple;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton reached through getInstance; all flows look plugins up in channelMap, so a plugin must
 * be added with addChannel before any call names it.
 */
public class ChannelManager {
    final private static String TAG = ChannelManager.class.getCanonicalName();
    /**
     * Busy flag for connectToChannel. It is set there and cleared inside responseOnConnect for
     * every result except detail code -102104, which is the refusal connectToChannel itself sends
     * while the flag is set. It is volatile because plugin and network callbacks run on other
     * threads.
     */
    private volatile boolean isCalledConnectToChannel = false;
    /**
     * Target of auto sign-in results from channelAutoSignIn; volatile so a listener set on one
     * thread is seen by callbacks on another.
     */
    private volatile Session.ChannelSignInListener channelSignInListener;

    /**
     * Plain HashMap with no locking, keyed by IChannel.getName(). Loops over it visit channels in
     * no fixed order, so nothing here may depend on which plugin is signed in or out first.
     */
    Map<String, IChannel> channelMap = new HashMap<>();

    /**
     * Private so the only instance is the one the holder class creates.
     */
    private ChannelManager() {

    }

    /**
     * Returns the map's live key view, not a copy; removing a key from it removes the plugin from
     * the registry.
     */
    public Set<String> getChannelKeys() {
        return channelMap.keySet();
    }

    /**
     * Null when no plugin is registered under that name, which is why the public flows check the
     * result before use.
     */
    public IChannel getChannel(String channel) {
        return channelMap.get(channel);
    }

    /**
     * Stops at the first plugin that reports a bad configuration. With no plugins registered the
     * loop does not run and the result is true.
     */
    public boolean checkConfiguration() {
        for(String channel : channelMap.keySet()) {
            if (!channelMap.get(channel).checkConfiguration()) {
                return false;
            }
        }

        return true;
    }

    public void print() {
        for(String channel : channelMap.keySet()) {
            channelMap.get(channel).print();
        }
    }

    /**
     * Package-private so only core code can start the plugins; each registered plugin gets one
     * initialize call per invocation.
     */
    void initialize() {
        for(String channel : channelMap.keySet()) {
            channelMap.get(channel).initialize();
        }
    }

    /**
     * SetChannelSignInListener is channel connect result listener.
     * When a player who is already signed in goes through a connected channel sign in process,
     * the result is delivered through this listener.
     * ChannelSignInListener set as Singleton and only last set listener is valid.
     * <p>
     *     Example:
     * <p>
     *     ChannelSignInListener listener = new ChannelSignInListener() {
     *          @Override
     *          public void onChannelSignIn(Result result, String channel) {
     *          }
     *     };
     * <p>
     *     ChannelManager##setChannelSignInListener(listener);
     *
     * @param channelSignInListener The channel signIn result listener
     * @see Session.ChannelSignInListener
     */
    public void setChannelSignInListener(Session.ChannelSignInListener channelSignInListener) {
        Log.v(TAG, "setChannelSignInListener. channelSignInListener : " + channelSignInListener);
        // Passing null clears the stored listener, after which responseChannelSignIn drops auto
        // sign-in results instead of delivering them.
        if (channelSignInListener == null) {
            Log.v(TAG, "channelSignInListener is null. try to delete previous channelSingInListenr");
            if (this.channelSignInListener == null) {
                Log.v(TAG, "saved channelSignInListener is null");
            } else {
                this.channelSignInListener = null;
                Log.v(TAG, "saved channelSignInListener is removed");
            }
            return;
        }

        Log.v(TAG, "previous channelSignInListener : " + channelSignInListener);
        this.channelSignInListener = channelSignInListener;
        Log.v(TAG, "after channelSignInListener : " + channelSignInListener);
        Log.v(TAG, "setChannelSignInListener was set");
    }

    /**
     * getChannelID is return a player's channel id.
     * If the player was not signIn, null is returned.
     * If the player was signIn, current connected channel identifier is returned or null if not connected.
     * <p>
     *     Example:
     * <p>
     *  String channelID = ChannelManager##getInstance().getChannelID(Channel.FB);
     *
     * @param channelName The channel name
     * @return A channel identifier
     * @see Channel
     */
    public String getChannelID(String channelName) {
        SessionImpl session = SessionImpl.getInstance();

        String token = session.getGameToken();

        // With no game token the player counts as not signed in, and stored channel data is not
        // read at all.
        if (token == null) {
            Log.v(TAG, "getChannelID. Not SignIn . return null : " + channelName);
            return null;
        }

        // Reads the ID saved locally for this channel name; the result can be null or empty when
        // the channel was never connected on this device.
        return ChannelDataManager.getConnectedChannelID(
                ActivityManager.getInstance().getApplicationContext(),
                channelName
        );
    }

    /**
     * ConnectToChannel sign in with specific channel.
     * <p>
     *     Example:
     * <p>
     * ConnectToChannelListener listener = new ConnectToChannelListener() {
     *      @Override
     *      public void onConnect(Result result, List<ChannelConnectOption> options) {
     *          // you can handle reuslt and option
     *      }
     * };
     * <p>
     * ChannelManager#connectToChannel(Channel.FB, listener);
     *
     * @param channel The channel name
     * @param connectToChannelListener The connection result listener
     * @see Channel
     * @see Session.ConnectToChannelListener
     */
    public void connectToChannel(String channel, final Session.ConnectToChannelListener connectToChannelListener) {
        Log.v(TAG, "API called : connectToChannel");

        // Returns without a callback and before the busy flag is touched, so a call with no
        // listener never blocks later calls.
        if (connectToChannelListener == null) {
            Log.e(TAG, "ChannelLoginListener is null");
            return;
        }

        if (channel == null) {

            Log.e(TAG, "ChannelName is null");
            // Reported through responseOnConnect, which also clears the busy flag; the flag was
            // not yet set on this path, so nothing changes.
            responseOnConnect(channel/*code*/, null/*channelID*/, connectToChannelListener, new Result(196610, -102103, "ChannelName is null"), new ArrayList<ChannelConnectOption>());
            return;
        }

        final IChannel iChannel = getChannel(channel);
        if (iChannel == null) {
            String errorMsg = "Channel is null: " + channel;
            Log.e(TAG, errorMsg);
            responseOnConnect(channel/*code*/, null/*channelID*/, connectToChannelListener, new Result(196611, -102100, "Not supported API"), new ArrayList<ChannelConnectOption>());
            return;
        }

        // A second call while the first is in flight gets detail code -102104. responseOnConnect
        // skips clearing the flag for that code, so the running request keeps it.
        if (true == isCalledConnectToChannel) {
            Result result = new Result(196614, -102104, "Already API called : connectToChannel");
            responseOnConnect(iChannel.getCode()/*channelCode*/, null/*channelID*/, connectToChannelListener, result, new ArrayList<ChannelConnectOption>());
            return;
        }
        // Set before the authentication check, so the not-authenticated failure below also goes
        // through responseOnConnect, which resets the flag.
        isCalledConnectToChannel = true;


        if (SessionImpl.getInstance().getGameToken() == null) {
            Log.e(TAG, "Not authenticated");
            Result result = new Result(196609, -102001, "Not authenticated");
            responseOnConnect(iChannel.getCode()/*channelCode*/, null/*channelID*/, connectToChannelListener, result, new ArrayList<ChannelConnectOption>());
            return;
        }

        // Failures are routed through responseOnConnect, which logs, resets the busy flag and
        // moves delivery to the UI thread. A success result and its options reach the caller
        // as-is, on whatever thread the plugin calls back on.
        iChannel.signIn(new Session.ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<ChannelConnectOption> options) {
                if(result.isSuccess()) {
                    connectToChannelListener.onConnect(result, options);
                } else {
                    responseOnConnect(iChannel.getCode(), null, connectToChannelListener, result, options);
                }
            }
        });

    }

    /**
     * DisconnectFromChannel logout current sign in channel.
     * <p>
     *     Example:
     * <p>
     *     public class ChannelLogoutListenerImpl implements ChannelLogoutListener {
     *          @Override
     *          public void onDisconnect(Result result) {
     *          }
     *     }
     * <p>
     *     ChannelLogoutListener listener = new ChannelLogoutListenerImpl();
     * <p>
     *     ChannelManager##getInstance().disconnectFromChannel(Channel.FB, listener);
     *
     * @param channel The channel name
     * @param channelLogoutListener The logout result listener
     * @see Channel
     * @see Session.DisconnectFromChannelListener
     */
    public void disconnectFromChannel(String channel, final Session.DisconnectFromChannelListener channelLogoutListener) {
        Log.v(TAG, "API called : disconnectFromChannel");

        // Returns silently with no listener to report to, before any plugin call.
        if(channelLogoutListener == null) {
            Log.e(TAG, "ChannelLogoutListener is null");
            return;
        }

        if (channel == null) {
            Log.e(TAG, "Channel is null");
            if(channelLogoutListener != null) {
                responseOnDisconenct(channelLogoutListener, new Result(196610, -104101, "Channel is null"));
            }
            return;
        }

        // An unknown channel name gets its own detail code (-104100), separate from the null-name
        // case (-104101).
        final IChannel iChannel = getChannel(channel);
        if (iChannel == null) {
            String errorMsg = "Channel is null: " + channel;
            Log.e(TAG, errorMsg);
            responseOnDisconenct(channelLogoutListener, new Result(196611, -104100, "Not supported API"));
            return;
        }

        // Captured before signOut starts, so the disconnect log below uses the ID that was
        // connected when the request began.
        final String disconnectChannelID = ChannelDataManager.getConnectedChannelID(ActivityManager.getInstance().getApplicationContext(), channel);

        // The caller's listener is called directly from the plugin's callback, not through
        // responseOnDisconenct, so it runs on the plugin's thread.
        iChannel.signOut(new Session.DisconnectFromChannelListener() {
            @Override
            public void onDisconnect(Result result) {
                // Logs a disconnect only for an exact SUCCESS code and a non-empty captured ID;
                // the listener is called in every case.
                if(result.getCode() == Result.SUCCESS) {
                    if(!TextUtils.isEmpty(disconnectChannelID)) {
                        ZalvovanLog.disconnecToChannel(iChannel.getCode(), disconnectChannelID);
                    }
                }
                if(channelLogoutListener != null) {
                    channelLogoutListener.onDisconnect(result);
                }
            }
        });

    }

    /**
     * SelectChannelConnectOption applies the user's selection among the options delivered through
     * {@link Session.ConnectToChannelListener}.
     * <p>
     * {@link ChannelConnectOptionType#Cancel} signs out of the channel and keeps the current player.
     * <p>
     * {@link ChannelConnectOptionType#CreateChannelConnection} connects the channel to a newly created player ID.
     * <p>
     * {@link ChannelConnectOptionType#LoadChannelConnection} loads the player ID which is already connected to the channel.
     * <p>
     * Example:
     * <p>
     *    SelectChannelConnectOptionListener selectChannelConnectOptionListener = new SelectChannelConnectOptionListener() {
     *          @Override
     *          public void onSelect(Result result) {
     *          }
     *    }
     * <p>
     *    // selected can be one of the provided options
     *    SelectChannelConnectOption(Channel.FB, selected, selectChannelConnectOptionListener);
     *
     * @param channel The channel name
     * @param selectedOption The selection option
     * @param selectChannelConnectOptionListener The selection result listener
     * @see Channel
     * @see ChannelConnectOption
     * @see SelectChannelConnectOptionListener
     */
    public void selectChannelConnectOption(String channel, ChannelConnectOption selectedOption, SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        // The null channel check comes first and guards the listener itself, because the listener
        // null check appears only further down.
        if (channel == null) {
            Log.e(TAG, "Channel is null");
            if(selectChannelConnectOptionListener != null) {
                responseOnSelect(channel, selectChannelConnectOptionListener, new Result(196610, -103103, "Channel is null"));
            }
            return;
        }

        // responseOnSelect ignores a null listener, so this report is safe to send before the
        // listener has been checked.
        if (selectedOption == null) {
            responseOnSelect(channel, selectChannelConnectOptionListener, new Result(196610, -103100, "channelConnectOption is null"));
            return;
        }

        if(selectChannelConnectOptionListener == null) {
            Log.e(TAG, "ChannelLoginListener is null");
            return;
        }

        // Only names present in the registry proceed; any other name gets detail code -103102
        // without touching a plugin.
        Set<String> channels = channelMap.keySet();
        if(channels.contains(channel)) {
            doSelectChannelConnectOption(channel, selectedOption, selectChannelConnectOptionListener);
        } else {
            responseOnSelect(channel, selectChannelConnectOptionListener, new Result(196611, -103102, "Not supported API"));
        }
    }

    /**
     * Reconciles each plugin with the signed-in player's data in object. For each channel it
     * compares the ID stored on this device with the value under the plugin's id key. For example,
     * stored "A" and object "A" start autoSignIn; object "B" or no value signs the channel out; no
     * stored ID leaves the channel untouched.
     */
    void channelAutoSignIn(JSONObject object) {
        if(object == null) {
            return;
        }

        Context context = ActivityManager.getInstance().getApplicationContext();

        for(String channel : getChannelKeys()) {
            IChannel iChannel = getChannel(channel);
            // A missing key yields an empty string, which the test below treats as a mismatch and
            // so signs the channel out.
            String channelID = object.optString(iChannel.getIdKey(), new String());

            String connectedChannelID = ChannelDataManager.getConnectedChannelID(context, channel);
            // Channels never connected on this device are skipped, so they are neither signed in
            // nor signed out.
            if (TextUtils.isEmpty(connectedChannelID)) {
                continue;
            }

            if (!TextUtils.isEmpty(channelID) && connectedChannelID.equals(channelID)) {
                Log.v(TAG, "try to channelSignIn " + channel);
                // Results go to the single channelSignInListener through responseChannelSignIn,
                // not to any per-call listener.
                iChannel.autoSignIn(new Session.ChannelSignInListener() {
                    @Override
                    public void onChannelSignIn(Result result, String channel) {
                        responseChannelSignIn(result, channel);
                    }
                });
            } else {
                Log.v(TAG, "not matched channel: " + channel);
                // Mismatched channels are signed out and the outcome is ignored.
                iChannel.signOut(new Session.DisconnectFromChannelListener() {
                    @Override
                    public void onDisconnect(Result result) {

                    }
                });
            }
        }
    }

    /**
     * Signs every registered plugin out and ignores each result; nothing waits for the sign-outs
     * to finish.
     */
    void resetChannel() {
        for(String channel : getChannelKeys()) {
            IChannel iChannel = getChannel(channel);

            Log.v(TAG, "try to channelSignIn " + channel);
            iChannel.signOut(new Session.DisconnectFromChannelListener() {
                @Override
                public void onDisconnect(Result result) {

                }
            });
        }
    }

    private void doSelectChannelConnectOption(final String channel, final ChannelConnectOption option, final SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        IChannel iChannel = getChannel(channel);

        // The caller already checked registration, so this path is reached only if the plugin is
        // absent from the map at lookup time.
        if (iChannel == null) {
            String errorMessage = channel + " SDK not found";
            Log.e(TAG, errorMessage);
            responseOnSelect(channel, selectChannelConnectOptionListener, new Result(196611, -103102, errorMessage));
            return;
        }

        // Cancel reports success right away, without waiting, because signOut is given no
        // listener; the current player and its stored data stay as they are.
        if (option.getType() == ChannelConnectOptionType.Cancel) {
            iChannel.signOut(null);
            responseOnSelect(channel, selectChannelConnectOptionListener, new Result(Result.SUCCESS, "Success"));
        } else if(option.getType() == ChannelConnectOptionType.CreateChannelConnection) {
            Log.d(TAG, "Select set channel at new playerID");
            createChannelConnection(channel, option, selectChannelConnectOptionListener);
        } else if(option.getType() == ChannelConnectOptionType.LoadChannelConnection) {
            Log.d(TAG, "Select existing player ID");
            loadChannelConnection(channel, option, selectChannelConnectOptionListener);
        } else {
            Log.e(TAG, "Not Supported Option");
            responseOnSelect(channel, selectChannelConnectOptionListener, new Result(196611, -103101, "" + option.getType()));
        }
    }

    /**
     * Creates a brand-new player for this channel in five steps. It makes fresh player and device
     * IDs, fetches the advertising ID and signs in to the auth server with them. It then links the
     * channel to the new player through setChannelId. Last it stores the returned auth data, signs
     * out the other channels, logs and reports to the listener.
     */
    private void createChannelConnection(final String channelName, final ChannelConnectOption channelConnectOption, final SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        // A random UUID with hyphens removed and letters upper-cased gives 32 hex characters. For
        // example, "123e4567-e89b-12d3-a456-426614174000" becomes
        // "123E4567E89B12D3A456426614174000".
        final String newPlayerID = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        final String newDeviceKey = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
        Log.d(TAG, "newPlayerID : " + newPlayerID + "\n" + "newDeviceKey : " + newDeviceKey);

        // Built first but used only as the callback of SessionNetwork.signIn, which is sent from
        // the advertising ID callback at the end of this method.
        HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String responseString) {
                // Transport or HTTP failures are handed to the listener unchanged.
                if(!result.isSuccess()) {
                    responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                    return;
                }

                try {
                    JSONObject resultJSON = new JSONObject(responseString);
                    // A missing resultCode reads as -1, so it fails the 200 check below rather
                    // than passing.
                    int resultCode = resultJSON.optInt("resultCode", -1);
                    // getString throws when resultMessage is absent, and that lands in the
                    // JSONException handler with detail code -103004.
                    String resultMessage = resultJSON.getString("resultMessage");

                    if(200 != resultCode) {
                        String errorMessage = "Zalvovan auth server is fail errorCode : " + resultCode + " ,errorMessage : " + resultMessage;
                        Result failResult = new Result(HttpAsyncTask.SERVER_ERROR, resultCode, errorMessage);

                        responseOnSelect(channelName, selectChannelConnectOptionListener, failResult);
                        return;
                    }

                    // resultData and gameToken are required and throw when missing; cipherKeyList
                    // is optional and may be stored as null.
                    JSONObject resultData = resultJSON.getJSONObject("resultData");
                    final String gameToken = resultData.getString("gameToken");

                    final JSONArray cipherKeyList = resultData.optJSONArray("cipherKeyList");

                    // player is read from the top level of the response, not from resultData, and
                    // getJSONObject requires it.
                    final JSONObject player = resultJSON.getJSONObject("player");
                    Log.d(TAG, "player : " + player);

                    // The new ID is passed as both current and target player. Because it differs
                    // from the session's player, setChannelId neither updates the session nor
                    // logs, and this callback does both after storing the auth data.
                    setChannelId(channelName, newPlayerID, gameToken, new ConnectToChannelListener() {
                        @Override
                        public void onConnect(Result result, List<ChannelConnectOption> options) {
                            String region = null;
                            String joinedCountryCode = null;
                            Map<String, String> connectedChannelsByAuthServer = null;
                            if (result.isSuccess()) {
                                Context context = ActivityManager.getInstance().getApplicationContext();

                                if (player != null) {
                                    region = player.optString("gameRegion");
                                    Log.d(TAG, "set region : " + region);

                                    joinedCountryCode = player.optString("joinedCountryCode");
                                    Log.d(TAG, "set joinedCountryCode : " + joinedCountryCode);

                                    connectedChannelsByAuthServer = SessionImpl.getInstance().makeConnectedChannelsByAuthServer(player);
                                    // The player data predates the link just made, so the link is added.
                                    connectedChannelsByAuthServer.put(channelMap.get(channelName).getIdKey(), ChannelDataManager.getConnectedChannelID(context, channelName));
                                }

                                // Keys consumed by AuthDataManager.set: the new player and device
                                // IDs replace the stored identity, and worldID is cleared to null.
                                Map<String, Object> inMap = new HashMap<>();
                                inMap.put("playerID", newPlayerID);
                                inMap.put("deviceKey", newDeviceKey);
                                inMap.put("gameToken", gameToken);
                                inMap.put("region", region);
                                inMap.put("joinedCountryCode", joinedCountryCode);
                                inMap.put("connectedChannelsByAuthServer", connectedChannelsByAuthServer);
                                inMap.put("cipherKeyList", cipherKeyList);
                                inMap.put("worldID", null);

                                if (context != null) {
                                    AuthDataManager.INSTANCE.set(context, inMap);
                                }

                                // Leaves only the just-linked channel signed in; the other plugins
                                // belong to the previous player.
                                channelLogoutWithoutCurrentChannel(channelName);

                                // The sign-in log runs on the shared thread pool so it does not
                                // block this callback.
                                ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        ZalvovanLog.signIn(ActivityManager.getInstance().getApplicationContext());
                                    }
                                });

                                SessionImpl.getInstance().onUpdated(3);

                                // Logged here, after the auth data is stored, using the channel ID
                                // the plugin saved during setChannel.
                                ZalvovanLog.connectToChannel(
                                        channelMap.get(channelName).getCode(),
                                        ChannelDataManager.getConnectedChannelID(context, channelName));
                            }

                            // The setChannelId result is forwarded whether it succeeded or failed;
                            // on failure the auth data and sessions are left unchanged.
                            responseOnSelect(channelName, selectChannelConnectOptionListener, result);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                    Result jsonParseErrorResult = new Result(196613, -103004, e.getMessage());
                    responseOnSelect(channelName, selectChannelConnectOptionListener, jsonParseErrorResult);
                }
            }
        };

        // The sign-in request waits for the advertising ID, and the callback may run on another
        // thread.
        final Context context = ActivityManager.getInstance().getApplicationContext();
        Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String adId) {
                // The auth URL comes from the session here, while loadChannelConnection takes it
                // from PlatformDetails.
                String url = SessionImpl.getInstance().getUrl("authUrl");
                SignInInfos signInInfos = new SignInInfos();
                signInInfos.gameCode = Configuration.getGameCode();
                signInInfos.deviceKey = newDeviceKey;
                signInInfos.playerId = newPlayerID;
                signInInfos.nmDeviceKey = Utils.getAndroidID(context);
                signInInfos.countryCode = SessionDataManager.getCountryCode(context);
                signInInfos.adId = adId;

                SessionNetwork.signIn(url, signInInfos, listener);
            }
        });
    }

    /**
     * Switches this device to the player that already owns the channel ID. It first re-points the
     * channel link from the current player to that player through the plugin, then signs out the
     * other channels. It signs in to the auth server as that player with the stored device key and
     * stores the returned auth data. Last it marks the session signed in, logs and reports.
     */
    private void loadChannelConnection(final String channel, final ChannelConnectOption channelConnectOption, final SelectChannelConnectOptionListener selectChannelConnectOptionListener) {
        final String channelConnectOptionPlayerID = channelConnectOption.getPlayerID();
        String currentPlayerID = SessionImpl.getInstance().getPlayerID();
        String token = SessionImpl.getInstance().getGameToken();

        // Not null-checked here; both callers reach this only for a registered channel name.
        final IChannel iChannel = getChannel(channel);

        iChannel.setChannel(currentPlayerID, channelConnectOptionPlayerID, token, new ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<ChannelConnectOption> options) {
                if (result.isSuccess()) {
                    Log.d(TAG, "channelConnectOptionPlayerID : " + channelConnectOptionPlayerID);
                    final Context context = ActivityManager.getInstance().getApplicationContext();

                    // Done before the auth server answers, so the other channels are signed out
                    // even if the sign-in below fails.
                    channelLogoutWithoutCurrentChannel(channel);

                    HttpAsyncTask.HttpAsyncTaskListener listener = new HttpAsyncTask.HttpAsyncTaskListener() {
                        @Override
                        public void onReceive(Result result, String responseString) {
                            if(result.isSuccess()) {
                                try {
                                    JSONObject resultJSON = new JSONObject(responseString);
                                    int resultCode = resultJSON.optInt("resultCode", -1);
                                    // optString tolerates a missing message, unlike the create
                                    // flow, which requires it.
                                    String resultMessage = resultJSON.optString("resultMessage");


                                    if (200 != resultCode) {
                                        // A 401 with a non-zero player statusCode shows
                                        // sanctionReason in a dialog whose OK button kills the
                                        // process. That branch sends no listener result.
                                        if(401 == resultCode) {
                                            // optJSONObject returns null when "player" is missing;
                                            // that reads as statusCode 0.
                                            JSONObject player = resultJSON.optJSONObject("player");
                                            int statusCode = player != null ? player.optInt("statusCode") : 0;

                                            if(statusCode != 0) {
                                                // The dialog is built on the UI thread through
                                                // runOnUiThread because this callback may arrive on
                                                // a network thread.
                                                final Activity activity = ActivityManager.getInstance().getActivity();
                                                final String cause = player.optString("sanctionReason");

                                                final String btnText = activity.getString(Utils.getStringId(activity, "nm_uiview_ok"));
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                                        builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                android.os.Process.killProcess(android.os.Process.myPid());
                                                            } });

                                                            builder.setMessage(cause);
                                                            builder.show();
                                                    }
                                                });

                                            } else {
                                                // A 401 whose player statusCode is 0 is reported as
                                                // a server error instead of showing the dialog.
                                                String errorMessage = "expected not 0. but statusCode 0";
                                                Log.e(TAG, errorMessage);
                                                Result statusErrorResult = new Result(HttpAsyncTask.SERVER_ERROR, resultCode, errorMessage);

                                                responseOnSelect(channel, selectChannelConnectOptionListener, statusErrorResult);
                                            }
                                        } else if(1006 == resultCode) {

                                            // Result code 1006 is reported with its own code
                                            // (-101104) and the server's message, without the
                                            // generic prefix.
                                            Result statusErrorResult = new Result(-101104, resultCode, resultMessage);

                                            responseOnSelect(channel, selectChannelConnectOptionListener, statusErrorResult);
                                        }
                                        else {
                                            String errorMessage = "Zalvovan auth server is fail errorCode : " + resultCode + " ,errorMessage : " + resultMessage;
                                            Result statusErrorResult = new Result(HttpAsyncTask.SERVER_ERROR, resultCode, errorMessage);

                                            responseOnSelect(channel, selectChannelConnectOptionListener, statusErrorResult);
                                        }

                                        // Every non-200 code ends here, so nothing below runs with
                                        // a failed response.
                                        return;
                                    }

                                    // Unlike the create flow, resultData is optional in the parse
                                    // and a missing one is reported as a server error instead of a
                                    // JSON exception.
                                    JSONObject resultData = resultJSON.optJSONObject("resultData");
                                    if(resultData == null) {
                                        Result statusErrorResult = new Result(HttpAsyncTask.SERVER_ERROR, resultCode, "resultData is null : " + resultJSON.toString());
                                        responseOnSelect(channel, selectChannelConnectOptionListener, statusErrorResult);
                                        return;
                                    }

                                    String region = null;
                                    String joinedCountryCode = null;
                                    Map<String, String> connectedChannelsByAuthServer = null;
                                    // player is optional here; without it, region, country code
                                    // and the channel map are stored as null.
                                    JSONObject player = resultJSON.optJSONObject("player");
                                    Log.d(TAG, "player : " + player);

                                    if (player != null) {
                                        region = player.optString("gameRegion");
                                        Log.d(TAG, "set region : " + region);

                                        joinedCountryCode = player.optString("joinedCountryCode");
                                        Log.d(TAG, "set joinedCountryCode : " + joinedCountryCode);

                                        connectedChannelsByAuthServer = SessionImpl.getInstance().makeConnectedChannelsByAuthServer(player);
                                    }

                                    // No deviceKey entry is written, so the stored device key
                                    // stays the same one that was sent in the sign-in request.
                                    Map<String, Object> inMap = new HashMap<>();
                                    inMap.put("playerID", channelConnectOptionPlayerID);
                                    // A missing gameToken is stored as an empty string, not null.
                                    inMap.put("gameToken", resultData.optString("gameToken", ""));
                                    inMap.put("region", region);
                                    inMap.put("joinedCountryCode", joinedCountryCode);
                                    inMap.put("connectedChannelsByAuthServer", connectedChannelsByAuthServer);
                                    inMap.put("cipherKeyList", resultData.optJSONArray("cipherKeyList"));
                                    inMap.put("worldID", null);
                                    inMap.put("shownTermsOfService", "TRUE");

                                    if (context != null) {
                                        AuthDataManager.INSTANCE.set(context, inMap);
                                    }

                                    // onSigned runs before onUpdated(4), and both run after the
                                    // auth data is stored.
                                    SessionImpl.getInstance().onSigned();
                                    SessionImpl.getInstance().onUpdated(4);

                                    ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            ZalvovanLog.signIn(ActivityManager.getInstance().getApplicationContext());
                                        }
                                    });

                                    ZalvovanLog.connectToChannel(
                                            iChannel.getCode(),
                                            ChannelDataManager.getConnectedChannelID(context, channel));


                                    // Reports the auth server's HTTP result, not the earlier
                                    // setChannel result.
                                    responseOnSelect(channel, selectChannelConnectOptionListener, result);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Parse failures in this flow use detail code -101004.
                                    Result jsonParseErrorResult = new Result(196613, -101004, e.getMessage());
                                    responseOnSelect(channel, selectChannelConnectOptionListener, jsonParseErrorResult);
                                }

                            } else {
                                responseOnSelect(channel, selectChannelConnectOptionListener, result);
                            }
                        }
                    };

                    Utils.getAdvertisingId(context, new Utils.AdvertisingIdCallback() {
                        @Override
                        public void onReceived(String adId) {
                            // The auth URL here comes from PlatformDetails, while the create flow
                            // reads it from the session.
                            String authUrl = PlatformDetails.INSTANCE.get("authUrl");
                            SignInInfos signInInfos = new SignInInfos();
                            signInInfos.gameCode = Configuration.getGameCode();
                            // Reuses this device's stored key, unlike the create flow, which makes
                            // a fresh one.
                            signInInfos.deviceKey = SessionDataManager.getDeviceKey(context);
                            signInInfos.playerId = channelConnectOptionPlayerID;
                            signInInfos.nmDeviceKey = Utils.getAndroidID(context);
                            signInInfos.countryCode = SessionDataManager.getCountryCode(context);
                            signInInfos.adId = adId;

                            SessionNetwork.signIn(authUrl, signInInfos, listener);
                        }
                    });

                } else {
                    // A failed channel re-link is reported as-is, and no sign-out or auth request
                    // happens.
                    responseOnSelect(channel, selectChannelConnectOptionListener, result);
                }
            }
        });
    }

    /**
     * Links the channel to playerID through the plugin, passing the same ID as both the current
     * and the target player. The session's channel map is updated only when that ID is the
     * session's current player.
     */
    private void setChannelId(final String channelName, final String playerID, final String gameToken, final ConnectToChannelListener connectToChannelListener) {
        final IChannel iChannel = getChannel(channelName);

        iChannel.setChannel(playerID, playerID, gameToken, new ConnectToChannelListener() {
            @Override
            public void onConnect(Result result, List<ChannelConnectOption> options) {
                String channelCode = null;
                String channelID = null;
                if(result.isSuccess()) {
                    Context context = ActivityManager.getInstance().getApplicationContext();
                    channelCode = iChannel.getCode();
                    channelID = ChannelDataManager.getConnectedChannelID(context, channelName);

                    if (playerID.equals(SessionImpl.getInstance().getPlayerID())) {
                        // Records the channel under the plugin's id key in the session's
                        // server-side channel map, so later lookups in getLinkedChannelID can see
                        // it.
                        String channelIdKey = iChannel.getIdKey();
                        SessionImpl.getInstance().addConnectedChannelsByAuthServer(channelIdKey, channelID);

                        SessionImpl.getInstance().onUpdated(5);
                    } else {
                        // A newly created player is not stored yet; the caller logs the connection
                        // once it is.
                        channelCode = null;
                    }
                }

                // On failure, or for a newly created player, channelCode is null, so nothing is
                // logged as connected here.
                responseOnConnect(channelCode, channelID, connectToChannelListener ,result, options);
            }
        });
    }

    /**
     * Getting a channel player id by channel Id if it is not a player channel id, function is returns ChannelConnectOption
     * for switch between channel id.
     * <p>
     *     Example:
     * <p>
     *      ChannelConnectOptionListener listener = new ChannelConnectOptionListener() {
     *          @Override
     *          public void onConnect(Result result, List<ChannelConnectOption> options) {
     *          }
     *      }
     * <p>
     *      ChannelManager#requestPlayerInfoByChannelID(Channel.FB, “12345”, listener);
     *
     * @param channelName The channel name
     * @param channelID The channel identifier to matched with player
     * @param connectToChannelListener The selection result listener
     * @see Channel
     * @see ChannelConnectOption
     * @see Session.ConnectToChannelListener
     */
    public void requestPlayerInfoByChannelID(final String channelName, final String channelID, final ConnectToChannelListener connectToChannelListener) {
        // Looks up which player owns channelID and decides what to do. It reports success if this
        // player is already linked, links directly if no one owns it and this player has no link,
        // or offers or runs Create, Load or Cancel.
        final IChannel iChannel = getChannel(channelName);
        if(iChannel == null) {
            //NotSupportChannel
            String channelCode = "0";
            // Unregistered channels report channel code "0"; because the result is a failure,
            // responseOnConnect does not log it.
            responseOnConnect(channelCode ,channelID, connectToChannelListener, new Result(196611, "Not supported API"), new ArrayList<ChannelConnectOption>());

            return;
        }

        final String channelCode = iChannel.getCode();
        final String channelIdKey = iChannel.getIdKey();

        SessionImpl session = SessionImpl.getInstance();
        final Context context = ActivityManager.getInstance().getApplicationContext();


        // Reads the ID stored for this channel's id key in the local auth data; it is null when
        // the current player has no link for this channel.
        final String linkedChannelIDAtMyPlayerID =  getLinkedChannelID(context, channelIdKey);
        // A match means the current player already owns this link, so success is reported with no
        // network call, and responseOnConnect logs it.
        if(channelID.equals(linkedChannelIDAtMyPlayerID)) {
            //Already connected with current player
            responseOnConnect(channelCode ,channelID, connectToChannelListener, new Result(Result.SUCCESS, "Success"), new ArrayList<ChannelConnectOption>());
            return;
        }

        final String gameCode = Configuration.getGameCode();
        final String token = session.getGameToken();
        final String currentPlayerID = session.getPlayerID();
        final String currentRegion = session.getRegion();

        String gatewayUrl = PlatformDetails.INSTANCE.getGateWayUrl();

        // Integer.parseInt requires the plugin's channel code to be a decimal integer; any other
        // string throws NumberFormatException here.
        ChannelNetwork.INSTANCE.getChannel(gatewayUrl, gameCode, currentPlayerID, token, Integer.parseInt(channelCode), channelID, new Function2<Result, JSONObject, Unit>() {
            @Override
            public Unit invoke(Result result, JSONObject jsonObject) {

                // An HTTP 404 is still parsed because its body's errorCode marks the not-found
                // case; other HTTP failures go to the final else.
                if(result.isSuccess() || result.getHttpStatusCode() == 404) {
                    try {
                        boolean isExist = false;
                        boolean isFindOwner = false;
                        String findPlayerID = null;
                        String findRegion = null;
                        Triple<String, String, String> triple = null;

                        // errorCode 0 means an owner was found, 404 means the ID is unused, and
                        // any other value becomes a server error with the server's message.
                        int errorCode = jsonObject.getInt("errorCode");
                        switch (errorCode) {
                            case 0:
                                isExist = true;

                                //success
                                triple = parseChannelData(jsonObject);

                                findPlayerID = triple.getFirst();
                                // True when the owner found by the gateway is the player currently
                                // signed in.
                                isFindOwner = findPlayerID.equals(currentPlayerID);

                                break;
                            case 404:
                                isExist = false;
                                break;
                            default:
                                String errorMessage = jsonObject.getString("errorMessage");
                                errorMessage = "Zalvovan Auth Server errorCode : " + errorCode + ", errorMessage : " + errorMessage;
                                Result errorResult = new Result(HttpAsyncTask.SERVER_ERROR, errorCode, errorMessage);

                                responseOnConnect(channelCode ,channelID, connectToChannelListener, errorResult, new ArrayList<ChannelConnectOption>());

                                return null;

                        }

                        if(isExist == false) {
                            // No owner and no existing link for this player means a direct link to
                            // the current player. Since the IDs match, setChannelId updates the
                            // session and the result is logged.
                            if(linkedChannelIDAtMyPlayerID == null) {
                                setChannelId(channelName, currentPlayerID, token, connectToChannelListener);
                            } else {
                                // This player is already linked to a different ID of this channel,
                                // so taking the new ID needs a choice: Create makes a new player
                                // for it, and Cancel keeps the present link.
                                final List<ChannelConnectOption> channelConnectOptions = new ArrayList<>();

                                ChannelConnectOption option = new ChannelConnectOption(ChannelConnectOptionType.CreateChannelConnection, null/*playerID*/, channelName, channelID, currentRegion);
                                // When the plugin offers options, they go back as a failure with
                                // detail code -102102, with Cancel listed before Create. Otherwise
                                // Create runs at once with no user choice.
                                if(iChannel.provideOption()) {
                                    if(iChannel.provideCancelOption()) {
                                        ChannelConnectOption cancelOption = new ChannelConnectOption(ChannelConnectOptionType.Cancel, currentPlayerID, channelName, linkedChannelIDAtMyPlayerID, currentRegion);
                                        channelConnectOptions.add(cancelOption);
                                    }
                                    channelConnectOptions.add(option);

                                    Result errorResult = new Result(327683, -102102, channelConnectOptions.toString());
                                    responseOnConnect(channelCode ,channelID, connectToChannelListener, errorResult, channelConnectOptions);
                                } else {
                                    createChannelConnection(channelName, option, new SelectChannelConnectOptionListener() {
                                        @Override
                                        public void onSelect(Result result) {
                                            // The list passed here is empty because options are
                                            // added only in the branch above.
                                            responseOnConnect(channelCode ,channelID, connectToChannelListener, result, channelConnectOptions);

                                        }
                                    });
                                }
                            }

                        } else {
                            if (isFindOwner) {
                                final List<ChannelConnectOption> channelConnectOptions = new ArrayList<>();
                                // The owner is already this player, so the gateway result is
                                // reported with an empty option list.
                                responseOnConnect(channelCode ,channelID, connectToChannelListener, result, channelConnectOptions);
                            } else {
                                final List<ChannelConnectOption> channelConnectOptions = new ArrayList<>();

                                // triple is set whenever isExist is true, since both are assigned
                                // only in the errorCode 0 case.
                                if (triple != null) {
                                    findPlayerID = triple.getFirst();
                                    findRegion = triple.getSecond();
                                }

                                // Load carries the owning player's ID and region from the gateway,
                                // while Cancel carries the current player's.
                                ChannelConnectOption option = new ChannelConnectOption(ChannelConnectOptionType.LoadChannelConnection, findPlayerID, channelName, channelID, findRegion);
                                if(iChannel.provideOption()) {
                                    if(iChannel.provideCancelOption()) {
                                        ChannelConnectOption cancelOption = new ChannelConnectOption(ChannelConnectOptionType.Cancel, currentPlayerID, channelName, linkedChannelIDAtMyPlayerID, currentRegion);
                                        channelConnectOptions.add(cancelOption);
                                    }
                                    channelConnectOptions.add(option);

                                    // Same shape as the Create case: options go back as a failure,
                                    // here with detail code -102101, and otherwise Load runs at
                                    // once.
                                    Result errorResult = new Result(327682, -102101, channelConnectOptions.toString());
                                    responseOnConnect(channelCode ,channelID, connectToChannelListener, errorResult, channelConnectOptions);
                                } else {
                                    loadChannelConnection(channelName, option, new SelectChannelConnectOptionListener() {
                                        @Override
                                        public void onSelect(Result result) {
                                            responseOnConnect(channelCode ,channelID, connectToChannelListener, result, channelConnectOptions);
                                        }
                                    });
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Result parseErrorResult = new Result(196613, -102004, e.getMessage());
                        // Parse failures report detail code -102004 and a null channel ID.
                        responseOnConnect(channelCode, null/*channelID*/, connectToChannelListener, parseErrorResult, new ArrayList<ChannelConnectOption>());
                    }

                } else {
                    responseOnConnect(channelCode, null/*channelID*/, connectToChannelListener, result, new ArrayList<ChannelConnectOption>());
                }
                // Function2 must return Unit; null is returned and nothing reads the value.
                return null;
            }
        });


    }

    //return playerID, region, joinedCountryCode
    private Triple<String, String, String> parseChannelData(JSONObject channelData) throws JSONException {
        // resultData, playerId and gameRegion are required and throw JSONException when missing;
        // joinedCountryCode defaults to an empty string.
        JSONObject resultData = channelData.getJSONObject("resultData");
        String playerID = resultData.getString("playerId");
        String region = resultData.getString("gameRegion");
        String joinedCountryCode = resultData.optString("joinedCountryCode", "");

        return new Triple<>(playerID, region, joinedCountryCode);
    }


    private String getLinkedChannelID(Context appContext, String channelIdKey) {
        // The map comes from stored auth data, so the answer reflects the last stored state, not a
        // server query.
        Map<String, String> connectedChannelsByAuthServer = AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(appContext);
        if(connectedChannelsByAuthServer == null) {
            return null;
        }

        // The answer is null both when the map is absent and when the key is missing; a key stored
        // with a null value also yields null.
        if(connectedChannelsByAuthServer.containsKey(channelIdKey)) {
            return connectedChannelsByAuthServer.get(channelIdKey);
        }

        return null;
    }

    /**
     * Calls the channelSignInListener field that is current at call time, on the UI thread when an
     * activity exists and directly otherwise. The result is dropped when no listener is set.
     */
    private void responseChannelSignIn(final Result result, final String channel) {
        Log.d(TAG, "responseChannelSignInConnnected" + result + ", channel : " + channel);
        final Activity activity = ActivityManager.getInstance().getActivity();

        if(channelSignInListener != null) {
            if(activity==null) {
                channelSignInListener.onChannelSignIn(result, channel);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        channelSignInListener.onChannelSignIn(result, channel);
                    }
                });
            }
        }
    }


    /**
     * Drops the result when the listener is null; otherwise delivers it on the UI thread, or
     * directly on the calling thread when no activity is available.
     */
    private void responseOnSelect(final String channel, final SelectChannelConnectOptionListener selectChannelConnectOptionListener, final Result result) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        if(selectChannelConnectOptionListener == null) {
            Log.v(TAG, "responseOnSelect. listener is null");
            return;
        }

        if(activity==null) {
            Log.w(TAG, "responseOnSelect. activity is null");
            selectChannelConnectOptionListener.onSelect(result);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectChannelConnectOptionListener.onSelect(result);
                }
            });
        }
    }

    /**
     * The flag is cleared first, even when the listener is null, so a finished request always
     * frees the next connectToChannel; a call refused because one is in flight leaves it set.
     */
    private void responseOnConnect(String channelCode, String channelID, final ConnectToChannelListener connectToChannelListener, final Result result, final List<ChannelConnectOption> channelConnectOptions) {
        if (result.getDetailCode() != -102104) {
            isCalledConnectToChannel = false;
        }
        // Fetched before the listener null check so that the flag reset and logging above and
        // below run even when there is no listener.
        final Activity activity = ActivityManager.getInstance().getActivity();

        // Every successful response with a channel code logs a connection, including the
        // already-linked and owned-by-this-player cases.
        if(true == result.isSuccess() && channelCode != null) {
            ZalvovanLog.connectToChannel(channelCode, channelID);
        }

        if(connectToChannelListener == null) {
            Log.v(TAG, "responseOnConnect. listener is null");
            return;
        }

        // Without an activity the listener runs on the calling thread, often a network or plugin
        // thread, instead of the UI thread.
        if(activity==null) {
            Log.w(TAG, "responseOnConnect. activity is null");
            connectToChannelListener.onConnect(result, channelConnectOptions);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectToChannelListener.onConnect(result, channelConnectOptions);
                }
            });
        }
    }

    /**
     * Same delivery rule as responseOnSelect: a null listener drops the result, and otherwise
     * delivery uses the UI thread when an activity exists.
     */
    private void responseOnDisconenct(final Session.DisconnectFromChannelListener disconnectFromChannelListener, final Result result) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        if(disconnectFromChannelListener == null) {
            Log.v(TAG, "responseOnDisconenct. listener is null");
            return;
        }

        if(activity==null) {
            Log.w(TAG, "responseOnDisconenct. activity is null");
            disconnectFromChannelListener.onDisconnect(result);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    disconnectFromChannelListener.onDisconnect(result);
                }
            });
        }
    }

    /**
     * Signs out every registered plugin whose name differs from currentLoginChannel and ignores
     * the results. With a null or unknown name no key matches, so every plugin is signed out.
     */
    public void channelLogoutWithoutCurrentChannel(String currentLoginChannel) {
        String channel = null;
        for (String key : getChannelKeys()) {
            channel = key;

            if(channel.equals(currentLoginChannel)) {
                continue;
            }

            IChannel iChannel = getChannel(channel);
            iChannel.signOut(null);
        }

    }

    /**
     * Keyed by the plugin's own name, so registering a second plugin with the same name replaces
     * the first.
     */
    void addChannel(IChannel channel) {
        channelMap.put(channel.getName(), channel);
    }

    /**
     * Holder idiom: JVM class initialization creates the single instance on first call, with no
     * explicit locking.
     */
    public static ChannelManager getInstance() {
        return ChannelManagerHolder.instance;
    }

    private static class ChannelManagerHolder {
        static final ChannelManager instance = new ChannelManager();
    }
}
