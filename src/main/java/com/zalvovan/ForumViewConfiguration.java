package com.zalvovan;

import com.zalvovan.forum.Impl.ConfigurationImpl;

/**
 * The options of the forum web view. The server settings (forum ConfigurationImpl) give the dim,
 * stroke colour, rotation and floating back button; the title bar, controller bar (every button),
 * progress bar and "don't show today" row are on.
 */
public class ForumViewConfiguration {
    private final boolean useTitleBar;
    private final boolean useDim;
    private final String strokeColor;
    private final boolean useFloatingBackButton;
    private final boolean useControllerBar;
    private final ControllerBarConfiguration controllerBarConfiguration;
    private final boolean useRotation;
    private final boolean useProgressBar;
    private final boolean useNotShowToday;

    private ForumViewConfiguration(Builder builder) {
        this.useTitleBar = builder.useTitleBar;
        this.useDim = builder.useDim;
        this.strokeColor = builder.strokeColor;
        this.useFloatingBackButton = builder.useFloatingBackButton;
        this.useControllerBar = builder.useControllerBar;
        this.controllerBarConfiguration = builder.controllerBarConfiguration;
        this.useRotation = builder.useRotation;
        this.useProgressBar = builder.useProgressBar;
        this.useNotShowToday = builder.useNotShowToday;
    }

    public boolean isUseTitleBar() {
        return useTitleBar;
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
        return useControllerBar;
    }

    public ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    public boolean isUseRotation() {
        return useRotation;
    }

    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    public boolean isUseNotShowToday() {
        return useNotShowToday;
    }

    /** The buttons of the controller bar; all are on. */
    public static class ControllerBarConfiguration {
        public boolean isUseBack() {
            return true;
        }

        public boolean isUseForward() {
            return true;
        }

        public boolean isUseRefresh() {
            return true;
        }

        public boolean isUseBrowser() {
            return true;
        }

        public boolean isUseShare() {
            return true;
        }
    }

    public static class Builder {
        private final boolean useTitleBar = true;
        private final boolean useDim;
        private final String strokeColor;
        private final boolean useFloatingBackButton;
        private final boolean useControllerBar = true;
        private final ControllerBarConfiguration controllerBarConfiguration = new ControllerBarConfiguration();
        private final boolean useRotation;
        private final boolean useProgressBar = true;
        private final boolean useNotShowToday = true;

        public Builder() {
            ConfigurationImpl configuration = ConfigurationImpl.getInstance();
            useDim = configuration.getForumUseDim();
            strokeColor = configuration.getForumStrokeColor();
            useFloatingBackButton = configuration.getForumUseFloatingBackButton();
            useRotation = configuration.getForumUseRotation();
        }

        public ForumViewConfiguration build() {
            return new ForumViewConfiguration(this);
        }
    }
}
