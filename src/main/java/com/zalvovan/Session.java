package com.zalvovan;

/**
 * The session API of the SDK; its work is done by core.SessionImpl.
 */
public class Session {
    /** One-time-password settings, shared process-wide; the configuration file gives their first values. */
    public static int OTP_LENGTH;
    public static int OTP_LIFE_CYCLE;
    public static int OTP_HISTORY_PERIOD;
}
