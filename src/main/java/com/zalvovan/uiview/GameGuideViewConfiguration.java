package com.zalvovan.uiview;

/**
 * View options of the game guide dialog. The guide offers none to change yet: a configuration
 * is built by its Builder and handed to {@link GameGuide#setViewConfiguration}.
 */
public class GameGuideViewConfiguration {

    private GameGuideViewConfiguration(Builder builder) {
    }

    @Override
    public String toString() {
        return "GameGuideViewConfiguration={}";
    }

    public static class Builder {

        public Builder() {
        }

        public GameGuideViewConfiguration build() {
            return new GameGuideViewConfiguration(this);
        }
    }
}
