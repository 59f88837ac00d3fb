package com.zalvovan.uiview;

import android.graphics.Color;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>채널 연결 시 옵션을 설정하는 클래스 입니다.</p>
 */
public class ChannelConnectConfiguration {

    /**
     * <p>Title Bar 사용에 대한 변수입니다.</p>
     */
    private boolean useTitleBar;
    /**
     * <p>Detail Title Bar(내부 웹 페이지 전환 블로킹) 사용에 대한 변수입니다.</p>
     */
    private boolean useDetailTitleBar;
    /**
     * <p>Dim 사용에 대한 변수입니다.</p>
     */
    private boolean useDim;
    /**
     * <p>Stroke 색 변수입니다.<br/>
     * Color.parseColor의 인자로 넘어가는 값을 사용 합니다.
     * E.g. #FF0000</p>
     */
    private String strokeColor;

    /**
     * <p>플로팅 Back 버튼 사용에 대한 변수입니다.</p>
     */
    private boolean useFloatingBackButton;

    /**
     * <p>ControllerBar 사용에 대한 변수입니다. {@link ChannelConnectConfiguration.ControllerBarConfiguration}</p>
     */
    private boolean useControllerBar;

    /**
     * <p>useControllerBar 설정에 따른 제어가 가능한 ControllerBar 변수 설정입니다.</p>
     */
    private ControllerBarConfiguration controllerBarConfiguration;

    /**
     * <p>화면 회전 가능 여부에 대한 변수입니다.</p>
     */
    private boolean useRotation;

    /**
     * <p>ProgressBar 표시 여부에 대한 변수 입니다.</p>
     */
    private boolean useProgressBar;

    /**
     * <p>오늘 하루 열지 않기 기능에 대한 변수입니다.</p>
     */
    private boolean useNotShowToday;

    /**
     * <p>스티키네비게이션 사용에 대한 변수입니다.</p>
     */
    private ImmersiveMode useImmersiveSticky;

    /**
     * 로컬 데이터 사용 여부에 대한 변수입니다.
     */
    private boolean useLocalData;

    private ChannelConnectConfiguration(Builder builder) {
        this.useTitleBar = builder.useTitleBar;
        this.useDetailTitleBar = builder.useDetailTitleBar;
        this.useDim = builder.useDim;
        this.strokeColor = builder.strokeColor;
        this.useFloatingBackButton = builder.useFloatingBackButton;
        this.useControllerBar = builder.useControllerBar;
        this.controllerBarConfiguration = builder.controllerBarConfiguration;
        this.useRotation = builder.useRotation;
        this.useProgressBar = builder.useProgressBar;
        this.useNotShowToday = builder.useNotShowToday;
        this.useLocalData = builder.useLocalData;
        this.useImmersiveSticky = builder.useImmersiveSticky;
    }

    /**
     * <p>Title Bar 사용 여부에 대한 정보를 반환한다.</p>
     * @return boolean
     */
    public boolean isUseTitleBar() {
        return useTitleBar;
    }

    /**
     * <p>Detail Title Bar(내부 웹 페이지 전환 블로킹) 사용 여부에 대한 정보를 반환한다.</p>
     * @return boolean
     * @deprecated 더 이상 사용되지 않습니다.
     */
    @Deprecated
    public boolean isUseDetailTitleBar() {
        return useDetailTitleBar;
    }

    /**
     * <p>Stroke 색 정보를 반환한다.</p>
     * @return String
     */
    public String getStrokeColor() {
        return strokeColor;
    }

    /**
     * <p>Dim 사용 여부에 대한 정보를 반환한다.</p>
     * @return boolean
     */
    public boolean isUseDim() {
        return useDim;
    }

    /**
     * <p>플로팅 Back 버튼 사용 여부에 대한 정보를 반환한다.</p>
     * @return boolean
     */
    public boolean isUseFloatingBackButton() {
        return useFloatingBackButton;
    }

    /**
     * <p>ControllerBar 사용 여부에 대한 정보를 반환한다.</p>
     * @return boolean
     */
    public boolean isUseControllerBar() {
        return useControllerBar;
    }

    /**
     * <p>useControllerBar 설정에 따른 제어가 가능한 ControllerBar 기본 설정 값을 반환한다.</p>
     * @return ControllerBarConfiguration
     */
    public ControllerBarConfiguration getControllerBarConfiguration() {
        return controllerBarConfiguration;
    }

    /**
     * <p>화면 회전시 가능 여부에 대한 정보를 반환한다.</p>
     * @return boolean
     */
    public boolean isUseRotation() {
        return useRotation;
    }

    /**
     * <p>프로그레스바 사용 여부에 대한 정보를 반환한다.</p>
     * @return boolean
     */
    public boolean isUseProgressBar() {
        return useProgressBar;
    }

    /**
     * <p>오늘 하루 열지 않기 기능 사용 여부에 대한 정보를 반환한다.</p>
     * @return boolean
     */
    public boolean isUseNotShowToday() {
        return useNotShowToday;
    }

    /**
     * <p>로컬 데이터 사용 여부에 대한 정보를 반환한다.</p>
     * @return boolean
     */
    public boolean isUseLocalData() { return useLocalData; }

    public ImmersiveMode getUseImmersiveSticky() {
        return useImmersiveSticky;
    }

    /**
     * <p>설정 정보를 JSONObject 형태로 변환되어 반환된다.</p>
     * @return JSONObject
     */
    public JSONObject toJSONObject() {

        // The keys written here match the ones Builder.setJSONObject reads, so this output can be
        // fed back into a builder; useDetailTitleBar is not written and so does not survive that
        // trip.
        JSONObject root = new JSONObject();
        try {
            root.put("useTitleBar", this.useTitleBar);
            root.put("strokeColor", this.strokeColor);
            root.put("useDim", this.useDim);
            root.put("useFloatingBackButton", this.useFloatingBackButton);
            root.put("useControllerBar", this.useControllerBar);
            // Throws a NullPointerException if a null ControllerBarConfiguration was given to the
            // builder, because the nested object is converted without a check.
            root.put("controllerBarConfiguration", this.controllerBarConfiguration.toJSONObject());
            root.put("useRotation", this.useRotation);
            root.put("useProgressBar", this.useProgressBar);
            root.put("useNotShowToday", this.useNotShowToday);
            root.put("useLocalData", this.useLocalData);
            // The immersive mode is stored as its int value (NONE 0, USE 1, NOT_USE 2), which is
            // the form setJSONObject expects when reading it back.
            root.put("useImmersiveSticky", this.useImmersiveSticky.getValue());

        } catch (JSONException e) {
            // A JSONException is only printed, so the object is returned holding only the keys
            // written before the failure.
            e.printStackTrace();
        }

        return root;
    }

    @Override
    public String toString() {
        // useDetailTitleBar is left out of this text, as it is from the JSON.
        return "NoticeViewConfiguration={" +
                "useTitleBar=" + this.useTitleBar +
                ",strokeColor=" + this.strokeColor +
                ",useDim=" + this.useDim +
                ",useFloatingBackButton=" + this.useFloatingBackButton +
                ",useControllerBar=" + this.useControllerBar +
                ",controllerBarConfiguration=" + this.controllerBarConfiguration +
                ",useRotation=" + this.useRotation +
                ",useProgressBar=" + this.useProgressBar +
                ",useNotShowToday=" + this.useNotShowToday +
                ",useLocalData=" + this.useLocalData +
                ",useImmersiveSticky=" + this.useImmersiveSticky +
                "}";
    }

    /**
     * <p>useControllerBar 설정에 따른 제어가 가능한 ControllerBar의 기본 설정 입니다.</p>
     */
    public static class ControllerBarConfiguration {

        /**
         * <p>뒤로 가기 버튼 제어 변수입니다.</p>
         */
        private boolean useBack;
        /**
         * <p>앞으로 가기 버튼 제어 변수입니다.</p>
         */
        private boolean useForward;
        /**
         * <p>리프레쉬 버튼 제어 변수입니다.</p>
         */
        private boolean useRefresh;
        /**
         * <p>브라우저로 실행시키는 버튼 제어 변수입니다.</p>
         */
        private boolean useBrowser;
        /**
         * <p>공유 버튼 제어 변수입니다.</p>
         */
        private boolean useShare;

        /**
         * All buttons default to enabled; the Builder relies on this for its default controller
         * bar.
         */
        public ControllerBarConfiguration() {
            this.useBack = true;
            this.useForward = true;
            this.useRefresh = true;
            this.useBrowser = true;
            this.useShare = true;
        }

        public ControllerBarConfiguration(boolean useBack, boolean useForward, boolean useRefresh, boolean useBrowser, boolean useShare) {
            this.useBack = useBack;
            this.useForward = useForward;
            this.useRefresh = useRefresh;
            this.useBrowser = useBrowser;
            this.useShare = useShare;
        }

        /**
         * <p>뒤로 가기 버튼 제어 변수입니다.</p>
         */
        public boolean isUseBack() {
            return useBack;
        }

        /**
         * <p>뒤로 가기 버튼 사용여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 true이다.</p>
         * @param useBack boolean
         */
        public void setUseBack(boolean useBack) {
            this.useBack = useBack;
        }

        /**
         * <p>앞으로 가기 버튼 제어 변수입니다.</p>
         */
        public boolean isUseForward() {
            return useForward;
        }

        /**
         * <p>앞으로 가기 버튼 사용여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 true이다.</p>
         * @param useForward boolean
         */
        public void setUseForward(boolean useForward) {
            this.useForward = useForward;
        }

        /**
         * <p>리프레쉬 버튼 제어 변수입니다.</p>
         */
        public boolean isUseRefresh() {
            return useRefresh;
        }

        /**
         * <p>리프레쉬 버튼 사용여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 true이다.</p>
         * @param useRefresh boolean
         */
        public void setUseRefresh(boolean useRefresh) {
            this.useRefresh = useRefresh;
        }

        /**
         * <p>브라우저로 실행시키는 버튼 제어 변수입니다.</p>
         */
        public boolean isUseBrowser() {
            return useBrowser;
        }

        /**
         * <p>브라우저로 실행시키는 버튼 사용여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 true이다.</p>
         * @param useBrowser boolean
         */
        public void setUseBrowser(boolean useBrowser) {
            this.useBrowser = useBrowser;
        }

        /**
         * <p>공유 버튼 제어 변수입니다.</p>
         */
        public boolean isUseShare() {
            return useShare;
        }

        /**
         * <p>공유 버튼 사용여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 true이다.</p>
         * @param useShare boolean
         */
        public void setUseShare(boolean useShare) {
            this.useShare = useShare;
        }

        /**
         * <p>JSONOBJECT 형태의 설정값을 받아서 설정 정보를 반영한다.</p>
         * @param jsonObject JSONObject
         */
        public void setJSONObject(JSONObject jsonObject) {

            // A null object changes nothing, and a missing key keeps the button's current value
            // rather than resetting it to true.
            if (jsonObject != null) {
                this.useBack = jsonObject.optBoolean("useBack", this.useBack);
                this.useForward = jsonObject.optBoolean("useForward", this.useForward);
                this.useRefresh = jsonObject.optBoolean("useRefresh", this.useRefresh);
                this.useBrowser = jsonObject.optBoolean("useBrowser", this.useBrowser);
                this.useShare = jsonObject.optBoolean("useShare", this.useShare);
            }
        }

        /**
         * <p>설정 정보를 JSONObject 형태로 변환되어 반환된다.</p>
         * @return JSONObject
         */
        public JSONObject toJSONObject() {

            JSONObject root = new JSONObject();
            try {
                root.put("useBack", this.useBack);
                root.put("useForward", this.useForward);
                root.put("useRefresh", this.useRefresh);
                root.put("useBrowser", this.useBrowser);
                root.put("useShare", this.useShare);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return root;
        }

        @Override
        public String toString() {
            // useBrowser is left out of this text, though it is written to the JSON.
            return "{" +
                    "useBack=" + this.useBack +
                    ",useForward=" + this.useForward +
                    ",useRefresh=" + this.useRefresh +
                    ",useShare=" + this.useShare +
                    "}";
        }

    }

    /**
     * The int values are the serialized form used in JSON; changing them breaks reading stored
     * configurations through Builder.getImmersiveMode.
     */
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

    /**
     * <p>채널 연결 설정 값을 담고 있으며, {@link ChannelConnectConfiguration} 객체를 생성한다.</p>
     */
    public static class Builder {

        /**
         * <p>로그를 위한 TAG 입니다.</p>
         */
        private final static String TAG = Builder.class.getName();

        /**
         * <p>Title Bar 사용에 대한 변수입니다.</p>
         */
        private boolean useTitleBar;
        /**
         * <p>Title Bar 사용에 대한 GMC 설정 변수입니다.</p>
         */
        private boolean gmc2TitleBar;

        /**
         * <p>Detail Title Bar(내부 웹 페이지 전환 블로킹) 사용에 대한 변수입니다.</p>
         */
        private boolean useDetailTitleBar;

        /**
         * <p>Dim 사용에 대한 변수입니다.</p>
         */
        private boolean useDim;
        /**
         * <p>Dim 사용에 대한 GMC 설정 변수입니다.</p>
         */
        private boolean gmc2Dim;

        /**
         * <p>Stroke 색 변수입니다.<br/>
         * Color.parseColor의 인자로 넘어가는 값을 사용 합니다.
         * E.g. #FF0000</p>
         */
        private String strokeColor;
        /**
         * <p>strokeColor에 대한 GMC 설정 변수입니다.</p>
         */
        private boolean gmc2StrokeColor;

        /**
         * <p>플로팅 Back 버튼 사용에 대한 변수입니다.</p>
         */
        private boolean useFloatingBackButton;
        /**
         * <p>플로팅 Back 버튼 사용에 대한 GMC 설정 변수입니다.</p>
         */
        private boolean gmc2FloatingBackButton;

        /**
         * <p>ControllerBar 사용에 대한 변수입니다. {@link ChannelConnectConfiguration.ControllerBarConfiguration}</p>
         */
        private boolean useControllerBar;

        /**
         * <p>useControllerBar 설정에 따른 제어가 가능한 ControllerBar 변수 설정입니다.</p>
         */
        private ControllerBarConfiguration controllerBarConfiguration;

        /**
         * <p>화면 회전 가능 여부에 대한 변수입니다.</p>
         */
        private boolean useRotation;
        /**
         * <p>화면 회전 여부에 대한 GMC 설정 변수입니다.</p>
         */
        private boolean gmc2Rotation;

        /**
         * <p>ProgressBar 표시 여부에 대한 변수 입니다.</p>
         */
        private boolean useProgressBar;

        /**
         * <p>오늘 하루 열지 않기 기능에 대한 변수입니다.</p>
         */
        private boolean useNotShowToday;

        /**
         * 로컬 데이터 사용 여부에 대한 변수입니다.
         */
        private boolean useLocalData;

        /**
         * 스티키 내비게이션(Immersive Sticky) 사용에 대한 변수입니다.
         */

        private ImmersiveMode useImmersiveSticky;

        /**
         * Builder 클래스 생성자입니다. 설정의 기본 값으로 초기화 합니다.
         * GMC 설정 값이 있으면 해당 값을 우선 사용합니다.
         * <pre>
         * 1. useTitleBar - false      (노출하지 않는다.)
         * 2. useDetailTitleBar - true (사용한다.)
         * 3. useDim - true            (Dim을 사용한다.)
         * 4. strokeColor - #5d5dc8
         * 5. useFloatingBackButton - false (사용하지 않는다.)
         * 6. useControllerBar - false (사용하지 않는다.)
         * 7. controllerBarConfiguration - 해당 설정에 대해서 모두 사용 가능하도록 객체를 생성 한다.
         * 8. useRotation - false      (사용하지 않는다.)
         * 9. useProgressBar - true    (사용한다.)
         * 10. useNotShowToday - false  (사용하지 않는다.)
         * 11. useLocalData - false    (사용하지 않는다.)
         * 12. useImmersiveSticky - NONE
         * </pre>
         */
        public Builder() {


            // 기본 값으로 설정 한다.
            String tempValue;

            // Each server-provided flag below follows one rule: "true" or "false" (any case) fixes
            // the value and sets the matching gmc2 flag, which makes later setters and
            // setJSONObject ignore caller input for that option; an empty or unrecognized value
            // leaves the built-in default and keeps the option open to the caller.
            tempValue = SessionImpl.getInstance().getUrl("channel_connect_use_gnb");

            if (TextUtils.isEmpty(tempValue)) {
                this.useTitleBar = false;
                this.gmc2TitleBar = false;
            } else if (tempValue.equalsIgnoreCase("true")) {
                this.useTitleBar = true;
                this.gmc2TitleBar = true;
            } else if (tempValue.equalsIgnoreCase("false")) {
                this.useTitleBar = false;
                this.gmc2TitleBar = true;
            } else {
                // An unrecognized value such as "yes" is treated like an empty one: the default
                // false is used and the caller may still override it.
                this.useTitleBar = false;
                this.gmc2TitleBar = false;
            }

            // useDetailTitleBar has no server key, so it is always true here and only the
            // deprecated setter can change it.
            this.useDetailTitleBar = true;

            tempValue = SessionImpl.getInstance().getUrl("channel_connect_use_dim");

            if (TextUtils.isEmpty(tempValue)) {
                this.useDim = true;
                this.gmc2Dim = false;
            } else if (tempValue.equalsIgnoreCase("true")) {
                this.useDim = true;
                this.gmc2Dim = true;
            } else if (tempValue.equalsIgnoreCase("false")) {
                this.useDim = false;
                this.gmc2Dim = true;
            } else {
                // For dim the default is true, so an empty or unrecognized value leaves dimming on
                // while still letting the caller turn it off.
                this.useDim = true;
                this.gmc2Dim = false;
            }

            // The server color is only accepted if Color.parseColor accepts it, so a malformed
            // value falls back to the default and does not lock the option for the caller.
            tempValue = SessionImpl.getInstance().getUrl("channel_connect_stroke_color");

            if (TextUtils.isEmpty(tempValue)) {
                this.strokeColor = "#5d5dc8";
                this.gmc2StrokeColor = false;
            } else {
                try {
                    // The parse result is discarded; the call only serves as validation, and the
                    // accepted string is stored as given.
                    Color.parseColor(tempValue);
                    this.strokeColor = tempValue;
                    this.gmc2StrokeColor = true;
                } catch (IllegalArgumentException e) {
                    this.strokeColor = "#5d5dc8";
                    this.gmc2StrokeColor = false;
                }
            }

            tempValue = SessionImpl.getInstance().getUrl("channel_connect_floating_back_button");

            if (TextUtils.isEmpty(tempValue)) {
                this.useFloatingBackButton = false;
                this.gmc2FloatingBackButton = false;
            } else if (tempValue.equalsIgnoreCase("true")) {
                this.useFloatingBackButton = true;
                this.gmc2FloatingBackButton = true;
            } else if (tempValue.equalsIgnoreCase("false")) {
                this.useFloatingBackButton = false;
                this.gmc2FloatingBackButton = true;
            } else {
                this.useFloatingBackButton = false;
                this.gmc2FloatingBackButton = false;
            }

            this.useControllerBar = false;
            // Starts with all five controller bar buttons enabled, so JSON input that sets only
            // some keys keeps true for the rest.
            this.controllerBarConfiguration = new ControllerBarConfiguration();

            tempValue = SessionImpl.getInstance().getUrl("channel_connect_rotation");

            if (TextUtils.isEmpty(tempValue)) {
                this.useRotation = false;
                this.gmc2Rotation = false;
            } else if (tempValue.equalsIgnoreCase("true")) {
                this.useRotation = true;
                this.gmc2Rotation = true;
            } else if (tempValue.equalsIgnoreCase("false")) {
                this.useRotation = false;
                this.gmc2Rotation = true;
            } else {
                this.useRotation = false;
                this.gmc2Rotation = false;
            }

            this.useProgressBar = true;
            this.useNotShowToday = false;
            this.useLocalData = false;
            // NONE (0) is also what getImmersiveMode returns for any number outside 0 to 2.
            this.useImmersiveSticky = ImmersiveMode.NONE;
        }

        /**
         * <p>Title Bar 사용 여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 false이다.</p>
         * @param useTitleBar boolean
         * @return Builder
         */
        public Builder setUseTitleBar(boolean useTitleBar) {

            // A value forced by the server wins over the caller; the call still returns this so
            // chaining is not broken, and only an info log records the ignored value.
            if (this.gmc2TitleBar) {
                Log.i(TAG, "Since a useTitleBar was set from gmc2, this value is ignored");
            } else {
                this.useTitleBar = useTitleBar;
            }

            return this;
        }

        /**
         * <p>Detail Title Bar(내부 웹 페이지 전환 블로킹) 사용 여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 true이다.</p>
         * @param useDetailTitleBar boolean
         * @return Builder
         * @deprecated 더 이상 사용되지 않습니다.
         */
        @Deprecated
        public Builder setUseDetailTitleBar(boolean useDetailTitleBar) {
            this.useDetailTitleBar = useDetailTitleBar;
            return this;
        }

        /**
         * <p>Stroke 색 정보를 설정 할 수 있다. 설정하지 않을 시 기본 값은 #5d5dc8이다.</p>
         * @param strokeColor String
         * @return Builder
         */
        public Builder setStrokeColor(String strokeColor) {

            // A caller color is stored only if Color.parseColor accepts it; on failure the stack
            // trace is printed and the previous color, default or server, is kept.
            if (this.gmc2StrokeColor) {
                Log.i(TAG, "Since a strokeColor was set from gmc2, this value is ignored");
            } else {
                try {
                    Color.parseColor(strokeColor);
                    this.strokeColor = strokeColor;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
            return this;
        }

        /**
         * <p>Dim 사용 여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 true이다.</p>
         * @param useDim boolean
         * @return Builder
         */
        public Builder setUseDim(boolean useDim) {

            if (this.gmc2Dim) {
                Log.i(TAG, "Since a useDim was set from gmc2, this value is ignored");
            } else {
                this.useDim = useDim;
            }

            return this;
        }

        /**
         * <p>플로팅 Back 버튼 사용 여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 false이다.</p>
         * @param useFloatingBackButton boolean
         * @return Builder
         */
        public Builder setUseFloatingBackButton(boolean useFloatingBackButton) {

            if (this.gmc2FloatingBackButton) {
                Log.i(TAG, "Since a useFloatingBackButton was set from gmc2, this value is ignored");
            } else {
                this.useFloatingBackButton = useFloatingBackButton;
            }

            return this;
        }

        /**
         * <p>ControllerBar 사용 여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 false이다.</p>
         * @param useControllerBar boolean
         * @return Builder
         */
        public Builder setUseControllerBar(boolean useControllerBar) {
            this.useControllerBar = useControllerBar;
            return this;
        }

        /**
         * <p>useControllerBar 설정에 따른 제어가 가능한 ControllerBar 기본 설정을 한다.</p>
         * @param controllerBarConfiguration {@link ControllerBarConfiguration}
         * @return Builder
         */
        public Builder setControllerBarConfiguration(ControllerBarConfiguration controllerBarConfiguration) {
            // No null check is made here; passing null makes toJSONObject throw a
            // NullPointerException when it serializes the controller bar settings.
            this.controllerBarConfiguration = controllerBarConfiguration;
            return this;
        }

        /**
         * <p>화면 회전 여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 false이다.</p>
         * @param useRotation boolean
         * @return Builder
         */
        public Builder setUseRotation(boolean useRotation) {

            if (this.gmc2Rotation) {
                Log.i(TAG, "Since a useRotation was set from gmc2, this value is ignored");
            } else {
                this.useRotation = useRotation;
            }

            return this;
        }

        /**
         * <p>프로그레스바 사용 여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 true이다.</p>
         * @param useProgressBar boolean
         * @return Builder
         */
        public Builder setUseProgressBar(boolean useProgressBar) {
            this.useProgressBar = useProgressBar;
            return this;
        }


        /**
         * <p>오늘 하루 열지 않기 기능 사용 여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 false이다.</p>
         * @param useNotShowToday boolean
         * @return Builder
         */
        public Builder setUseNotShowToday(boolean useNotShowToday) {
            this.useNotShowToday = useNotShowToday;
            return this;
        }

        /**
         * <p>로컬 데이터 사용 여부를 설정 할 수 있다. 설정하지 않을 시 기본 값은 false이다.</p>
         * @param useLocalData boolean
         * @return Builder
         */
        public Builder setUseLocalData(boolean useLocalData) {
            this.useLocalData = useLocalData;
            return this;
        }

        public Builder setUseImmersiveSticky(ImmersiveMode immersive) {
            // Unlike setJSONObject, this accepts null, and toJSONObject would then throw a
            // NullPointerException on getValue.
            this.useImmersiveSticky = immersive;
            return this;
        }

        /**
         * <p>JSONOBJECT 형태의 설정값을 받아서 설정 정보를 반영한다.</p>
         * @param jsonObject JSONObject
         * @return Builder
         */
        public Builder setJSONObject(JSONObject jsonObject) {

            // A null object is ignored, and every missing key keeps the current value because each
            // opt call falls back to the field itself.
            if (jsonObject != null) {
                if (!this.gmc2TitleBar) {
                    this.useTitleBar = jsonObject.optBoolean("useTitleBar", this.useTitleBar);
                }

                if (!this.gmc2StrokeColor) {
                    // This path does not validate with Color.parseColor as setStrokeColor does, so
                    // any string in the JSON is stored as the stroke color.
                    this.strokeColor = jsonObject.optString("strokeColor", this.strokeColor);
                }

                if (!this.gmc2Dim) {
                    this.useDim = jsonObject.optBoolean("useDim", this.useDim);
                }

                if (!this.gmc2FloatingBackButton) {
                    this.useFloatingBackButton = jsonObject.optBoolean("useFloatingBackButton", this.useFloatingBackButton);
                }

                // useControllerBar, useProgressBar, useNotShowToday, useLocalData and
                // useImmersiveSticky have no server lock and always take the JSON value when
                // present.
                this.useControllerBar = jsonObject.optBoolean("useControllerBar", this.useControllerBar);

                JSONObject jsonData = jsonObject.optJSONObject("controllerBarConfiguration");

                // The nested object updates the existing ControllerBarConfiguration in place
                // rather than replacing it, so buttons not named in the JSON keep their current
                // state.
                if (jsonData != null) {
                    this.controllerBarConfiguration.setJSONObject(jsonData);
                }

                if (!this.gmc2Rotation) {
                    this.useRotation = jsonObject.optBoolean("useRotation", this.useRotation);
                }

                this.useProgressBar = jsonObject.optBoolean("useProgressBar", this.useProgressBar);
                this.useNotShowToday = jsonObject.optBoolean("useNotShowToday", this.useNotShowToday);
                this.useLocalData = jsonObject.optBoolean("useLocalData", this.useLocalData);
                // The mode is read as its int value, so a missing key keeps the current mode and
                // an out-of-range number such as 5 becomes NONE.
                this.useImmersiveSticky = getImmersiveMode(jsonObject.optInt("useImmersiveSticky", this.useImmersiveSticky.getValue()));
            }

            return this;
        }

        /**
         * <p>설정 된 상태를 가지고 있는 ChannelConnectConfiguration 객체를 생성한다.</p>
         * @return ChannelConnectConfiguration
         */
        public ChannelConnectConfiguration build() {
            // The configuration copies the builder's current fields; later builder calls do not
            // change an object already built, although the ControllerBarConfiguration instance is
            // shared between them.
            return new ChannelConnectConfiguration(this);
        }

        /**
         * Maps the serialized ints 0, 1 and 2 back to NONE, USE and NOT_USE; it is the inverse of
         * ImmersiveMode.getValue, and any other number gives NONE.
         */
        private ImmersiveMode getImmersiveMode(int value) {
            switch (value) {
                case 0: {
                    return ImmersiveMode.NONE;
                }
                case 1: {
                    return ImmersiveMode.USE;
                }
                case 2: {
                    return ImmersiveMode.NOT_USE;
                }
                default: {
                    return ImmersiveMode.NONE;
                }
            }
        }
    }
}
