package com.zalvovan;

import java.util.List;
import java.util.Map;

/**
 * The profile API of the SDK; its work is done by profile.ProfileImpl.
 */
public class Profile {
    /** Hears the answers of ProfileImpl.execute: the action (3 to 8) and its result map. */
    public interface ProfileListener {
        void onReceived(int action, Map<String, Object> map);
    }

    public interface SetTagListener {
        void onReceived(Result result);
    }

    public interface RequestMyTagListener {
        void onReceived(Result result, List<String> tagList);
    }
}
