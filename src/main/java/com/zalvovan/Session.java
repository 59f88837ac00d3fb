package com.zalvovan;

import java.util.List;

/**
 * The session API of the SDK; its work is done by core.SessionImpl and core.ChannelManager.
 */
public class Session {
    /** One-time-password settings, shared process-wide; the configuration file gives their first values. */
    public static int OTP_LENGTH;
    public static int OTP_LIFE_CYCLE;
    public static int OTP_HISTORY_PERIOD;

    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channel);
    }

    public interface ConnectToChannelListener {
        void onConnect(Result result, List<ChannelConnectOption> options);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }

    public interface SelectChannelConnectOptionListener {
        void onSelect(Result result);
    }

    public enum ChannelConnectOptionType {
        Cancel, CreateChannelConnection, LoadChannelConnection
    }

    /** A choice offered when a channel account belongs to another player than the signed-in one. */
    public static class ChannelConnectOption {
        private final ChannelConnectOptionType type;
        private final String playerID;
        private final String channelName;
        private final String channelID;
        private final String region;

        public ChannelConnectOption(ChannelConnectOptionType type, String playerID, String channelName, String channelID, String region) {
            this.type = type;
            this.playerID = playerID;
            this.channelName = channelName;
            this.channelID = channelID;
            this.region = region;
        }

        public ChannelConnectOptionType getType() {
            return type;
        }

        public String getPlayerID() {
            return playerID;
        }

        @Override
        public String toString() {
            return "ChannelConnectOption{type=" + type + ", playerID=" + playerID + ", channelName=" + channelName
                    + ", channelID=" + channelID + ", region=" + region + "}";
        }
    }
}
