package com.zalvovan.plugin;

import com.zalvovan.UIView;

/**
 * A plug-in that shows a view. The session gives it a location base; it holds the locations from
 * that base up to the next plug-in's base, and {@link UIView#show} hands it those.
 */
public interface IUIView extends IRequest {
    void setLocation(int base, int extra);

    void show(int location, UIView.UIViewListener listener);

    void close();
}
