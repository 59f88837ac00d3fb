package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.auth.AuthDataManager;
import com.zalvovan.base.PlatformDetails;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.network.SessionNetwork;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.plugin.IUIView;
import com.zalvovan.storage.SessionDataManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The session of the SDK. It starts with the game's activity: the configuration is read, the
 * plug-ins of res/xml/nmplugin.xml are created, the platform constants are fetched (every server
 * URL and server setting comes from them), then the player signs in as a guest. The plug-ins hear
 * each stage, the activity's lifecycle, and the deep links addressed to them.
 */
public class SessionImpl {
    private static final String TAG = "SessionImpl";
    /** Each UI plug-in holds the locations from its base up to the next base. */
    static final int LOCATION_STEP = 100;

    private static SessionImpl instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<IRequest> plugins = new ArrayList<>();
    private final Map<Integer, IUIView> views = new LinkedHashMap<>();
    private final Map<String, IDeepLink> deepLinks = new HashMap<>();
    private final List<Uri> pendingDeepLinks = new ArrayList<>();
    private boolean created;
    private boolean initialized;

    public static synchronized SessionImpl getInstance() {
        if (instance == null) {
            instance = new SessionImpl();
        }
        return instance;
    }

    /** Starts the session for the game's activity, once per process. */
    public void createSession(Activity activity) {
        if (created) {
            return;
        }
        created = true;
        final Context context = activity.getApplicationContext();
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        configuration.load(context);
        createPlugins(context);
        ChannelManager.getInstance().initialize();

        String gameCode = configuration.getGameCode();
        PlatformDetails.INSTANCE.initialize(context,
                new PlatformDetails.Configuration(gameCode == null ? "" : gameCode, configuration.getZone(), ConfigurationImpl.SDK_VERSION),
                new PlatformDetails.InitializeListener() {
                    @Override
                    public void onGet(int result) {
                        Log.i(TAG, "constants: " + result);
                        // The plug-ins hear of the session once the constants (the log URL among
                        // them) are known: they send their version logs then.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                for (IRequest plugin : plugins) {
                                    plugin.onCreatedSession();
                                }
                                signIn(context);
                            }
                        });
                    }

                    @Override
                    public void onRefreshed(int result) {
                        Log.i(TAG, "constants refreshed: " + result);
                    }
                });
    }

    private void createPlugins(Context context) {
        int id = context.getResources().getIdentifier("nmplugin", "xml", context.getPackageName());
        if (id == 0) {
            return;
        }
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            String deepLinkHost = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("plugin")) {
                    deepLinkHost = parser.getAttributeValue(null, "deepLink");
                } else if (event == XmlPullParser.TEXT) {
                    addPlugin(parser.getText().trim(), deepLinkHost);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "nmplugin.xml could not be read: " + e);
        }
    }

    /** Creates a plug-in through its static getInstance(); a UI plug-in gets the next location base. */
    void addPlugin(String className, String deepLinkHost) throws ReflectiveOperationException {
        Object plugin = Class.forName(className).getMethod("getInstance").invoke(null);
        if (plugin instanceof IRequest) {
            plugins.add((IRequest) plugin);
        }
        if (plugin instanceof IUIView) {
            int base = LOCATION_STEP * (views.size() + 1);
            views.put(base, (IUIView) plugin);
            ((IUIView) plugin).setLocation(base, 0);
        }
        if (plugin instanceof IChannel) {
            ChannelManager.getInstance().addChannel((IChannel) plugin);
        }
        if (plugin instanceof IDeepLink && deepLinkHost != null) {
            deepLinks.put(deepLinkHost.toLowerCase(Locale.ENGLISH), (IDeepLink) plugin);
        }
        Log.i(TAG, "plug-in " + className);
    }

    private void signIn(final Context context) {
        final String playerID = orNew(AuthDataManager.INSTANCE.getPlayerID(context));
        final String deviceKey = orNew(AuthDataManager.INSTANCE.getDeviceKey(context));
        SessionNetwork.SignInInfos signInInfos = new SessionNetwork.SignInInfos();
        signInInfos.gameCode = Configuration.getGameCode();
        signInInfos.playerId = playerID;
        signInInfos.deviceKey = deviceKey;
        signInInfos.countryCode = SessionDataManager.getCountryCode(context);
        SessionNetwork.signIn(getUrl("authUrl"), signInInfos, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(final Result result, final String response) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Result signed = onSignIn(context, playerID, deviceKey, result, response);
                        if (!signed.isSuccess()) {
                            Log.w(TAG, "Sign-in failed, the game goes on without a game token: " + signed);
                        }
                        initialized = true;
                        for (IRequest plugin : plugins) {
                            plugin.onInitializedSession();
                        }
                        for (Uri uri : new ArrayList<>(pendingDeepLinks)) {
                            startDeepLink(uri);
                        }
                        pendingDeepLinks.clear();
                    }
                });
            }
        });
    }

    private static String orNew(String id) {
        return id != null ? id : UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    private Result onSignIn(Context context, String playerID, String deviceKey, Result result, String response) {
        if (!result.isSuccess()) {
            return result;
        }
        try {
            JSONObject answer = new JSONObject(response);
            int resultCode = answer.optInt("resultCode", -1);
            if (resultCode != 200) {
                return new Result(HttpAsyncTask.SERVER_ERROR, resultCode, "Sign-in refused: " + answer.optString("resultMessage"));
            }
            JSONObject resultData = answer.getJSONObject("resultData");
            JSONObject player = answer.optJSONObject("player");
            Map<String, Object> auth = new HashMap<>();
            auth.put("playerID", playerID);
            auth.put("deviceKey", deviceKey);
            auth.put("gameToken", resultData.getString("gameToken"));
            auth.put("cipherKeyList", resultData.optJSONArray("cipherKeyList"));
            if (player != null) {
                auth.put("region", player.optString("gameRegion"));
                auth.put("joinedCountryCode", player.optString("joinedCountryCode"));
                auth.put("connectedChannelsByAuthServer", makeConnectedChannelsByAuthServer(player));
                if (player.has("worldID")) {
                    auth.put("worldID", player.optString("worldID"));
                }
            }
            AuthDataManager.INSTANCE.set(context, auth);
            onSigned();
            ChannelManager.getInstance().channelAutoSignIn(player);
            return new Result(Result.SUCCESS, "Success");
        } catch (JSONException e) {
            return new Result(196613, e.getMessage());
        }
    }

    private Context getContext() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    /**
     * A server URL or setting from the platform constants; empty when they do not hold it. With
     * none in memory (a process no session started, such as one a push starts), from those stored
     * for the configured zone and SDK version.
     */
    public String getUrl(String key) {
        String url = PlatformDetails.INSTANCE.get(key);
        Context context = getContext();
        if (url == null && context != null) {
            ConfigurationImpl configuration = ConfigurationImpl.getInstance();
            configuration.load(context);
            String gameCode = configuration.getGameCode();
            JSONObject stored = PlatformDetails.INSTANCE.loadConstants(context, new PlatformDetails.Configuration(
                    gameCode == null ? "" : gameCode, configuration.getZone(), ConfigurationImpl.SDK_VERSION));
            url = stored != null ? stored.optString(key) : null;
        }
        return url;
    }

    public String getGameToken() {
        return AuthDataManager.INSTANCE.getGameToken(getContext());
    }

    public String getPlayerID() {
        return AuthDataManager.INSTANCE.getPlayerID(getContext());
    }

    public String getRegion() {
        return AuthDataManager.INSTANCE.getRegion(getContext());
    }

    public String getCountryCode() {
        return PlatformDetails.INSTANCE.getCountryCode(getContext());
    }

    public String getJoinedCountryCode() {
        return AuthDataManager.INSTANCE.getJoinedCountryCode(getContext());
    }

    /** The channels linked on the auth server, as a JSON object of channel ID key to channel ID. */
    public String getConnectedChannelsByAuthServer() {
        Map<String, String> channels = AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(getContext());
        return channels == null ? "{}" : new JSONObject(channels).toString();
    }

    /** The channels of the registered plug-ins that the server's player data links: channel ID key to channel ID. */
    public Map<String, String> makeConnectedChannelsByAuthServer(JSONObject player) {
        Map<String, String> channels = new HashMap<>();
        ChannelManager channelManager = ChannelManager.getInstance();
        for (String name : channelManager.getChannelKeys()) {
            String idKey = channelManager.getChannel(name).getIdKey();
            if (!player.isNull(idKey)) {
                channels.put(idKey, player.optString(idKey));
            }
        }
        return channels;
    }

    /** A channel linked to the signed-in player: added to the map of the auth data. */
    public void addConnectedChannelsByAuthServer(String channelIdKey, String channelID) {
        Map<String, String> channels = AuthDataManager.INSTANCE.getConnectedChannelsByAuthServer(getContext());
        channels = channels == null ? new HashMap<>() : new HashMap<>(channels);
        channels.put(channelIdKey, channelID);
        Map<String, Object> auth = new HashMap<>();
        auth.put("connectedChannelsByAuthServer", channels);
        AuthDataManager.INSTANCE.set(getContext(), auth);
    }

    /** The cookies the SDK's web views send. */
    public Map<String, String> getCommonCookies() {
        Map<String, String> cookies = new HashMap<>();
        cookies.put("gameCode", Configuration.getGameCode());
        cookies.put("playerId", getPlayerID());
        cookies.put("gameToken", getGameToken());
        cookies.put("countryCode", getCountryCode());
        return cookies;
    }

    /** The player signed in: the plug-ins hear it. */
    public void onSigned() {
        for (IRequest plugin : plugins) {
            plugin.onSignedSession();
        }
    }

    /** The session changed (3 a new player, 4 a loaded player, 5 a linked channel): the plug-ins hear it. */
    public void onUpdated(int kind) {
        for (IRequest plugin : plugins) {
            plugin.onUpdatedSession(kind);
        }
    }

    public List<IRequest> getPlugins() {
        return plugins;
    }

    /** The UI plug-in that holds the location, or null. */
    public IUIView getUIView(int location) {
        return views.get(location - location % LOCATION_STEP);
    }

    /** The scheme of the game's deep links: "nm" and the game code. */
    public String getDeepLinkScheme() {
        return ("nm" + Configuration.getGameCode()).toLowerCase(Locale.ENGLISH);
    }

    /** A deep link to a kit's host: scheme://kit/path. */
    public Uri getKitUri(String kit, String path) {
        return new Uri.Builder().scheme(getDeepLinkScheme()).authority(kit).path(path).build();
    }

    /**
     * Hands a deep link of the game's scheme to the plug-in its host names, once the session is
     * initialized; false when no plug-in takes it.
     */
    public boolean startDeepLink(final Uri uri) {
        if (uri == null || !getDeepLinkScheme().equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            Log.w(TAG, "not a deep link of the game: " + uri);
            return false;
        }
        final IDeepLink target = deepLinks.get(uri.getHost().toLowerCase(Locale.ENGLISH));
        if (target == null) {
            Log.w(TAG, "no plug-in for the deep link " + uri);
            return false;
        }
        if (!initialized) {
            pendingDeepLinks.add(uri);
            return true;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                target.onDeepLink(uri);
            }
        });
        return true;
    }

    /** A deep-link intent the game's activity got (at start or as a new intent). */
    public void onIntent(Intent intent) {
        if (intent != null && intent.getData() != null) {
            startDeepLink(intent.getData());
        }
    }
}
