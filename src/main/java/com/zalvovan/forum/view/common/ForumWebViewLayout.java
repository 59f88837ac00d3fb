/*
 * Binds a dialog's inflated views to browsing behavior around one WebView: it looks up each view
 * by resource name, wires click handlers, and shows or hides parts according to an optional
 * ForumViewConfiguration. The constructor runs initLayout once when a dialog is given, and each
 * init step fills its own fields. Those fields are then handed out through getters so other code
 * can update the progress bar, title, buttons and error view while pages load. Close paths all go
 * through dialog.sendCloseLog() followed by dialog.close(), and the "not show today" path first
 * saves a date-and-URL record through ForumWebViewDataManager.
 */
package com.zalvovan.forum.view.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvovan.ForumViewConfiguration;
import com.zalvovan.Log;
import com.zalvovan.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ForumWebViewLayout {
    private static final String TAG = ForumWebViewLayout.class.getName();
    /**
     * Used for its application context when resolving view ids, for dp conversions and screen
     * orientation, and to start browser and share intents.
     */
    private Activity activity;
    /**
     * Separate context used only to look up localized strings; when null, the texts already in the
     * layout are kept.
     */
    private Context resourceContext;
    private ForumViewConfiguration configuration;
    private ForumWebViewDialog dialog;
    private WebView webView;
    /**
     * View supplied by the caller; initWebView moves it into the dialog's frame layout.
     */
    private FrameLayout fullScreenView;

    /**
     * Container found in the dialog that the WebView is moved into.
     */
    private FrameLayout webViewView;

    private View errorView;
    private ProgressBar progressBar;
    private Button floatingBackButton;
    private LinearLayout titlebarLayout;
    private TextView titleTextView;
    private LinearLayout controllerLayout;
    private RelativeLayout notShowToday;
    private CheckBox notShowTodayCheckBox;
    private TextView notShowTodayTextView;

    private Button closeButton;
    private ImageButton backPressedButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private ImageButton stopButton;
    private ImageButton browserButton;
    private ImageButton shareButton;

    /**
     * Stores the collaborators as given; configuration may be null, and every init step then falls
     * back to hiding or defaulting the optional parts.
     */
    public ForumWebViewLayout(Activity activity, Context resourceContext, ForumWebViewDialog dialog,
                               WebView webView, FrameLayout fullScreenView, ForumViewConfiguration configuration) {
        this.activity = activity;
        this.resourceContext = resourceContext;
        this.dialog = dialog;
        this.webView = webView;
        this.configuration = configuration;
        this.fullScreenView = fullScreenView;

        // With a null dialog no lookup is possible, so no view is bound and every view getter
        // except getWebView and getFullScreenView returns null.
        if (dialog != null) {
            initLayout();
        }
    }

    /**
     * Each step looks up its own views and returns early on a missing id, so one absent view only
     * disables that step, not the later ones. Refresh and stop handlers read each other's fields
     * at click time, so binding stop after refresh is fine.
     */
    public void initLayout() {
        initCloseButton();
        initTitleBar();
        initStroke();
        initErrorView();
        initWebView();
        initFloatingBack();
        initController();
        initProgressBar();
        initNotShowToday();
    }

    private void initCloseButton() {
        // Ids are resolved by name at runtime through Utils.getViewId, so a renamed layout id
        // shows up only as the warning below and a null field.
        closeButton = (Button)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_close"));
        if (closeButton == null) {
            Log.w(TAG, "nm_forum_webview_close is not found. nm_forum_webview.xml is modified?");
            return;
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : closeButton");
                // The close log is sent before close() so it is recorded while the dialog is still
                // open.
                dialog.sendCloseLog();
                dialog.close();
            }
        });
    }

    private void initTitleBar() {
        titlebarLayout = (LinearLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_titlebar"));
        if (titlebarLayout == null) {
            Log.w(TAG, "nm_forum_webview_titlebar is not found. nm_forum_webview.xml is modified?");
            return;
        }


        // If the title text is missing, the title bar's visibility is left as the layout defines
        // it because of the early return.
        titleTextView = (TextView)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_title"));
        if (titleTextView == null) {
            Log.w(TAG, "nm_forum_webview_title is not found. nm_forum_webview.xml is modified?");
            return;
        }

        // The title bar shows only when a configuration exists and asks for it; a null
        // configuration hides it.
        if (configuration != null && configuration.isUseTitleBar()) {
            titlebarLayout.setVisibility(View.VISIBLE);
        } else {
            titlebarLayout.setVisibility(View.GONE);
        }
    }

    private void initStroke() {
        // An empty or null configured color falls back to the default color string.
        String strokeColorString = (configuration == null ? null : configuration.getStrokeColor());
        if (TextUtils.isEmpty(strokeColorString)) strokeColorString = "#006dcd";

        if (configuration != null && configuration.isUseTitleBar()) {
            View titleStrokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_title_stroke_view"));
            if (titleStrokeView == null) {
                Log.w(TAG, "nm_forum_webview_stroke_view is not found. nm_forum_webview.xml is modified?");
                return;
            }

            // Color.parseColor throws IllegalArgumentException for an unknown format; the catches
            // redraw with the default so a bad configured value never leaves the stroke unset.
            try {
                titleStrokeView.setBackgroundColor(Color.parseColor(strokeColorString));
            } catch (NumberFormatException e) {
                titleStrokeView.setBackgroundColor(Color.parseColor("#006dcd"));
            } catch (IllegalArgumentException e) {
                titleStrokeView.setBackgroundColor(Color.parseColor("#006dcd"));
            }
        }

        // The dimmed stroke is drawn as a 6 dp border on the view's existing background, so that
        // background must be a GradientDrawable or the cast below throws ClassCastException.
        if (configuration != null && configuration.isUseDim()) {
            View dimStrokeView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_dimmed_stroke_view"));
            if (dimStrokeView == null) {
                Log.w(TAG, "nm_forum_webview_dimmed_stroke_view is not found. nm_forum_webview.xml is modified?");
                return;
            }

            int width = Utils.dpToPixel(6, dialog.getContext());
            GradientDrawable strokeDrawable = (GradientDrawable)dimStrokeView.getBackground();
            try {
                strokeDrawable.setStroke(width, Color.parseColor(strokeColorString));
            } catch (NumberFormatException e) {
                strokeDrawable.setStroke(width, Color.parseColor("#006dcd"));
            } catch (IllegalArgumentException e) {
                strokeDrawable.setStroke(width, Color.parseColor("#006dcd"));
            }
            // The stroke is prepared but hidden; showing it is left to whoever later changes this
            // view's visibility.
            dimStrokeView.setVisibility(View.GONE);
        }
    }

    private void initFloatingBack() {
        floatingBackButton = (Button)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_floating_back"));
        if (floatingBackButton == null) {
            Log.w(TAG, "floatingBackButton is not found. nm_forum_webview.xml is modified?");
            return;
        }

        // Acts as in-page back first and closes the dialog only when the WebView has no history
        // left, or when there is no WebView.
        floatingBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : floatingBackButton");
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    dialog.sendCloseLog();
                    dialog.close();
                }
            }
        });

        if (configuration != null) {
            // Without dim but with the "not show today" bar, the button gets a 16 dp bottom
            // margin, which assumes its parent is a LinearLayout.
            if (!configuration.isUseDim() && configuration.isUseNotShowToday()) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
                layoutParams.bottomMargin = Utils.dpToPixel(16, activity);
                floatingBackButton.setLayoutParams(layoutParams);
            }

            // Visibility is only ever switched on here; when the option is off, the layout's own
            // visibility applies.
            if (configuration.isUseFloatingBackButton()) {
                floatingBackButton.setVisibility(View.VISIBLE);
            }
        }

        // adjust left margin for floatingBack Button below 480DP width
        WindowManager wm = (WindowManager)activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);

            int screenWidth = metrics.widthPixels;
            float density = metrics.density;
            // The usable width is the screen width minus a 40 dp inset in portrait or 80 dp in
            // landscape.
            int viewWidth = screenWidth - (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? Utils.dpToPixel(40, activity) : Utils.dpToPixel(80, activity));
            Log.d(TAG, "screenWidth: " + screenWidth + " viewWidth: " + viewWidth);

            // Dividing pixels by density gives dp, and anything above 479 means at least 480 dp.
            // For example, a 1080 px portrait screen at density 3.0 whose 40 dp inset converts to
            // 120 px leaves 960 px, which is 320 dp, so the 13 dp margin applies.
            if (viewWidth / density > 479) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
                layoutParams.leftMargin = Utils.dpToPixel(65, activity);
                floatingBackButton.setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) floatingBackButton.getLayoutParams();
                layoutParams.leftMargin = Utils.dpToPixel(13, activity);
                floatingBackButton.setLayoutParams(layoutParams);
            }
        }
    }

    private void initController() {
        // Every lookup in this method returns early on a missing view, and the configuration block
        // at the end runs only after all seven views were found.
        controllerLayout = (LinearLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_controller"));
        if (controllerLayout == null) {
            Log.w(TAG, "nm_forum_webview_controller is not found. nm_forum_webview.xml is modified?");
            return;
        }

        backPressedButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_backpressed"));
        if (backPressedButton == null) {
            Log.w(TAG, "nm_forum_webview_backpressed is not found. nm_forum_webview.xml is modified?");
            return;
        }

        backPressedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : backPressedButton");
                // Unlike the floating button, this never closes the dialog when there is no
                // history.
                if (webView != null && webView.canGoBack())
                    webView.goBack();
            }
        });

        forwardButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_forward"));
        if (forwardButton == null) {
            Log.w(TAG, "nm_forum_webview_forward is not found. nm_forum_webview.xml is modified?");
            return;
        }

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : forwardButton");
                if (webView != null && webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        refreshButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_refresh"));
        if (refreshButton == null) {
            Log.w(TAG, "nm_forum_webview_refresh is not found. nm_forum_webview.xml is modified?");
            return;
        }

        // Reload swaps refresh for stop so the bar reflects an ongoing load; stop does the
        // reverse.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : refreshButton");
                if (webView != null){
                    webView.reload();
                    // These fields are read when the click happens, so the null checks cover a
                    // stop button that was never found.
                    if (refreshButton != null) refreshButton.setVisibility(View.GONE);
                    if (stopButton != null) stopButton.setVisibility(View.VISIBLE);
                }
            }
        });

        stopButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_stop"));
        if (stopButton == null) {
            Log.w(TAG, "nm_forum_webview_stop is not found. nm_forum_webview.xml is modified?");
            return;
        }

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : stopButton");
                if (webView != null) {
                    webView.stopLoading();
                    if (stopButton != null) stopButton.setVisibility(View.GONE);
                    if (refreshButton != null) refreshButton.setVisibility(View.VISIBLE);
                }
            }
        });

        browserButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_browser"));
        if (browserButton == null) {
            Log.w(TAG, "nm_forum_webview_browser is not found. nm_forum_webview.xml is modified?");
            return;
        }
        browserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : browserButton");
                if (webView != null) {
                    // An empty or null URL means nothing has loaded, so no intent is sent.
                    String url = webView.getUrl();
                    if (!TextUtils.isEmpty(url)) {
                        try {
                            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(webIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        shareButton = (ImageButton)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_share"));
        if (shareButton == null) {
            Log.w(TAG, "nm_forum_webview_share is not found. nm_forum_webview.xml is modified?");
            return;
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "User Click : shareButton");
                if (webView != null) {
                    String url = webView.getUrl();
                    try {
                        // Shares the current URL as plain text through the system chooser flow of
                        // ACTION_SEND.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                        shareIntent.setType("text/plain");
                        activity.startActivity(shareIntent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        // The controller bar needs a non-null configuration and its controller flag; each sub-flag
        // then enables or disables one button while leaving it visible.
        if (configuration != null && configuration.isUseControllerBar()) {
            controllerLayout.setVisibility(View.VISIBLE);

            if (configuration.getControllerBarConfiguration().isUseBack()) {
                backPressedButton.setEnabled(true);
            } else {
                backPressedButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseForward()) {
                forwardButton.setEnabled(true);
            } else {
                forwardButton.setEnabled(false);
            }

            // Both branches start in the loading state, with stop shown and refresh hidden; the
            // flag only decides whether the pair can be pressed.
            if (configuration.getControllerBarConfiguration().isUseRefresh()) {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);

                stopButton.setEnabled(true);
                refreshButton.setEnabled(true);
            } else {
                stopButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                stopButton.setEnabled(false);
                refreshButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseBrowser()) {
                browserButton.setEnabled(true);
            } else {
                browserButton.setEnabled(false);
            }

            if (configuration.getControllerBarConfiguration().isUseShare()) {
                shareButton.setEnabled(true);
            } else {
                shareButton.setEnabled(false);
            }
        } else {
            controllerLayout.setVisibility(View.GONE);
        }
    }

    private void initProgressBar() {
        progressBar = (ProgressBar)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_progressbar"));
        if (progressBar == null) {
            Log.w(TAG, "nm_forum_webview_progressbar is not found. nm_forum_webview.xml is modified?");
            return;
        }
        // Hidden at start; the loading code that gets it through getProgressBar decides when it
        // appears.
        progressBar.setVisibility(View.GONE);
    }

    private void initNotShowToday() {
        notShowToday = (RelativeLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_not_show_today"));
        if (notShowToday == null) {
            Log.w(TAG, "nm_forum_webview_not_show_today is not found. nm_forum_webview.xml is modified?");
            return;
        }

        // The bar's visibility is set before the checkbox lookup, so it applies even if the
        // checkbox is missing.
        if (configuration != null && configuration.isUseNotShowToday())
            notShowToday.setVisibility(View.VISIBLE);
        else
            notShowToday.setVisibility(View.GONE);


        // The checkbox is only looked up and null-checked; the clicks that save and close are
        // handled by the surrounding layout and the text view.
        notShowTodayCheckBox = (CheckBox)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_checkbox"));
        if (notShowTodayCheckBox == null) {
            Log.w(TAG, "nm_forum_webview_checkbox is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        notShowToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A record is saved only once the WebView has a URL. The check reads the WebView's
                // current URL, while the stored value comes from dialog.getUrl(), which can differ
                // after navigation.
                if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                    // Formats the device's current day as an eight-digit year-month-day string in
                    // the default locale, so the saved key changes at local midnight.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    String today = sdf.format(new Date());

                    JSONObject transaction = new JSONObject();
                    try {
                        transaction.put("date", today);
                        transaction.put("url", dialog.getUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.v(TAG, "User clicked checkbox. save info.\n" + transaction);
                    ForumWebViewDataManager.saveTransaction(activity.getApplicationContext(), transaction);
                }

                // The dialog closes whether or not a record was saved.
                dialog.sendCloseLog();
                dialog.close();
            }
        });

        notShowTodayTextView = (TextView)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_textview"));
        if (notShowTodayTextView == null) {
            Log.w(TAG, "nm_forum_webview_textview is not found. nm_promotion_v2_view.xml is modified?");
            return;
        }

        if (resourceContext != null) {
            try {
                // A missing string resource throws Resources.NotFoundException, which is caught so
                // the layout's default text stays.
                String notShowTodayText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_forum_webview_not_show_today"));
                if (!TextUtils.isEmpty(notShowTodayText))
                    notShowTodayTextView.setText(notShowTodayText);
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }

        // Same save-then-close handling as the layout click above, so tapping the label behaves
        // like tapping the row.
        notShowTodayTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && !TextUtils.isEmpty(webView.getUrl())) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                    String today = sdf.format(new Date());

                    JSONObject transaction = new JSONObject();
                    try {
                        transaction.put("date", today);
                        transaction.put("url", dialog.getUrl());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.v(TAG, "User clicked checkbox. save info.\n" + transaction);
                    ForumWebViewDataManager.saveTransaction(activity.getApplicationContext(), transaction);
                }

                dialog.sendCloseLog();
                dialog.close();
            }
        });
    }

    private void initErrorView() {
        errorView = dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_error_layout"));
        if (errorView == null) {
            Log.w(TAG, "nm_forum_webview_error_layout is not found. nm_forum_webview.xml is modified?");
            return;
        }

        // The message is expected as the second child, index 1; with fewer children or a non-text
        // child, the layout's own text is kept.
        if (((ViewGroup)errorView).getChildCount() >= 2) {
            View textView = ((ViewGroup)errorView).getChildAt(1);
            if (textView != null && textView instanceof TextView) {
                if (resourceContext != null) {
                    try {
                        String errorText = resourceContext.getString(Utils.getStringId(resourceContext, "nm_uiview_network_error"));
                        if (!TextUtils.isEmpty(errorText))
                            ((TextView)textView).setText(errorText);
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Tapping the error view retries by reloading the current page; hiding the error view
        // again is left to the page-load callbacks that use getErrorView.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "errorView click");
                if (webView != null)
                    webView.reload();
            }
        });
    }

    /**
     * The lint suppression covers JavaScript settings applied elsewhere to this WebView, since
     * nothing here enables JavaScript.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        webViewView = (FrameLayout) dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_webview"));
        if (webViewView == null) {
            Log.w(TAG, "nm_forum_webview_webview is not found. nm_forum_webview.xml is modified?");
            return;
        }

        if (webView != null) {
            // A view can have only one parent, so any earlier container is detached first; that
            // parent is cast to FrameLayout, and any other parent type throws ClassCastException.
            if (webView.getParent() != null)
                ((FrameLayout) webView.getParent()).removeView(webView);

            // Index 0 puts the WebView under the container's other children, which a FrameLayout
            // draws on top of it.
            webViewView.addView(webView, 0);
        }

        // The full-screen view goes into a separate frame and is appended last, so it draws above
        // that frame's existing children.
        FrameLayout frameLayout = (FrameLayout)dialog.findViewById(Utils.getViewId(activity.getApplicationContext(), "nm_forum_webview_frame"));
        if (frameLayout == null) {
            Log.w(TAG, "nm_forum_webview_frame is not found. nm_forum_webview.xml is modified?");
            return;
        }

        if (fullScreenView != null) {
            if (fullScreenView.getParent() != null)
                ((FrameLayout) fullScreenView.getParent()).removeView(fullScreenView);

            frameLayout.addView(fullScreenView);
        }
    }

    /**
     * Each view getter returns null when the dialog was null or when its init step did not find
     * the view.
     */
    public WebView getWebView() {
        return webView;
    }

    public FrameLayout getWebViewFrameLayout() {
        return webViewView;
    }

    public FrameLayout getFullScreenView() {
        return fullScreenView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public Button getFloatingBackButton() {
        return floatingBackButton;
    }

    public LinearLayout getControllerLayout() {
        return controllerLayout;
    }

    public ImageButton getBackPressedButton() {
        return backPressedButton;
    }

    public ImageButton getForwardButton() {
        return forwardButton;
    }

    public ImageButton getRefreshButton() {
        return refreshButton;
    }

    public ImageButton getStopButton() {
        return stopButton;
    }

    public LinearLayout getTitlebarLayout() {
        return titlebarLayout;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public View getErrorView() {
        return errorView;
    }
}
