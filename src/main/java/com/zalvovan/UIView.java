package com.zalvovan;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IUIView;

/**
 * Shows the view at a location; the UI plug-in that holds the location shows it.
 */
public class UIView {
    private static final String TAG = "UIView";

    public interface UIViewListener {
        void onOpened();

        void onClosed();

        void onFailed();

        void onRewarded();
    }

    public static void show(int location, UIViewListener listener) {
        IUIView view = SessionImpl.getInstance().getUIView(location);
        if (view == null) {
            Log.w(TAG, "no view at location " + location);
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }
        view.show(location, listener);
    }
}
