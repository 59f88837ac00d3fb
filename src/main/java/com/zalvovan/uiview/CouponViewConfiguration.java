package com.zalvovan.uiview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View options of the coupon view: its immersive (sticky navigation) mode. Built by its Builder,
 * also from the JSON form that {@link #toJSONObject()} gives.
 */
public class CouponViewConfiguration {

    private final ImmersiveMode useImmersiveSticky;

    private CouponViewConfiguration(Builder builder) {
        this.useImmersiveSticky = builder.useImmersiveSticky;
    }

    /** The options as JSON; the immersive mode as its int value (NONE 0, USE 1, NOT_USE 2). */
    public JSONObject toJSONObject() {
        JSONObject root = new JSONObject();
        try {
            root.put("useImmersiveSticky", this.useImmersiveSticky.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return root;
    }

    @Override
    public String toString() {
        return "CouponViewConfiguration={useImmersiveSticky=" + this.useImmersiveSticky + "}";
    }

    public enum ImmersiveMode {
        NONE(0),
        USE(1),
        NOT_USE(2);

        int value;

        ImmersiveMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class Builder {
        private ImmersiveMode useImmersiveSticky = ImmersiveMode.NONE;

        /**
         * Takes the options the JSON holds; a null object changes nothing, a missing key keeps the
         * current value and an immersive mode out of 0 to 2 gives NONE.
         */
        public Builder setJSONObject(JSONObject jsonObject) {
            if (jsonObject != null) {
                int value = jsonObject.optInt("useImmersiveSticky", this.useImmersiveSticky.getValue());
                this.useImmersiveSticky = ImmersiveMode.NONE;
                for (ImmersiveMode mode : ImmersiveMode.values()) {
                    if (mode.getValue() == value) {
                        this.useImmersiveSticky = mode;
                    }
                }
            }
            return this;
        }

        public CouponViewConfiguration build() {
            return new CouponViewConfiguration(this);
        }
    }
}
