package com.zalvovan;

import com.zalvovan.forum.Impl.ConfigurationImpl;
import com.zalvovan.uiview.ChannelConnectConfiguration;

/**
 * The options of the forum web view. The server settings (forum ConfigurationImpl) give the dim,
 * stroke colour, rotation and floating back button; the title bar, controller bar (every button),
 * progress bar and "don't show today" row are on.
 */
public class ForumViewConfiguration {
    private final boolean useDim;
    private final String strokeColor;
    private final boolean useFloatingBackButton;
    private final boolean useRotation;
    private final ChannelConnectConfiguration.ControllerBarConfiguration controllerBarConfiguration =
            new ChannelConnectConfiguration.ControllerBarConfiguration();

    private ForumViewConfiguration() {
        ConfigurationImpl configuration = ConfigurationImpl.getInstance();
        useDim = configuration.getForumUseDim();
        strokeColor = configuration.getForumStrokeColor();
        useFloatingBackButton = configuration.getForumUseFloatingBackButton();
        useRotation = configuration.getForumUseRotation();
    }

    public boolean isUseTitleBar() {
        return true;
    }

    public boolean isUseDim() {
        return useDim;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public boolean isUseFloatingBackButton() {
        return useFloatingBackButton;
    }

    public boolean isUseControllerBar() {
        return true;
    }

    public ChannelConnectConfiguration.ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    public boolean isUseRotation() {
        return useRotation;
    }

    public boolean isUseProgressBar() {
        return true;
    }

    public boolean isUseNotShowToday() {
        return true;
    }

    public static class Builder {
        public ForumViewConfiguration build() {
            return new ForumViewConfiguration();
        }
    }
}
