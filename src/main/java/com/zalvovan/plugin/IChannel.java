package com.zalvovan.plugin;

import com.zalvovan.Session;

/**
 * A login channel plug-in, listed in res/xml/nmplugin.xml: the session hands it to
 * core.ChannelManager, which links the channel's account ID to players through it.
 */
public interface IChannel {
    /** The name the game uses for the channel. */
    String getName();

    /** The numeric code of the channel at the servers. */
    String getCode();

    /** The key of the channel ID in the server's player data. */
    String getIdKey();

    boolean checkConfiguration();

    void print();

    void initialize();

    /** Signs in to the channel, then hands the channel ID to ChannelManager.requestPlayerInfoByChannelID. */
    void signIn(Session.ConnectToChannelListener listener);

    /** Signs out of the channel and forgets its ID; the listener may be null. */
    void signOut(Session.DisconnectFromChannelListener listener);

    /** Signs in again to the channel account that is stored, without asking the user. */
    void autoSignIn(Session.ChannelSignInListener listener);

    /** Links the stored channel ID to toPlayerID at the server, with fromPlayerID's game token. */
    void setChannel(String fromPlayerID, String toPlayerID, String gameToken, Session.ConnectToChannelListener listener);

    /** Whether a conflict is offered to the user as options rather than settled at once. */
    boolean provideOption();

    boolean provideCancelOption();
}
