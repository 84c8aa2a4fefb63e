/*
 * Drives a web-based login flow. It fetches login parameters from the API and falls back to
 * LoginActivity when they carry no URL. Otherwise it builds the login URL and shows it in a
 * WebView with back, forward, stop and reload buttons. When the page navigates to a URL starting
 * with the redirect scheme, the token and provider query values are sent to providerCustomLogin,
 * and a successful LoginActivity.tryToLogIn is followed by tracking events. Network and page
 * errors open retry dialogs, which reinstall the WebView clients and restart from the parameter
 * request. Subclasses can override displayOnWebview, executeOnPageFinished, handleLogin and
 * getRedirectScheme.
 */
package lk.letsta.whitelabel.login;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.activities.ActivityWithToolbar;
import lk.letsta.whitelabel.models.Constants;
import lk.letsta.whitelabel.models.LoginParameters;
import lk.letsta.whitelabel.models.LoginResponse;
import lk.letsta.whitelabel.models.LoginURL;
import lk.letsta.whitelabel.network.APIBackend;
import lk.letsta.whitelabel.network.LTCallback;
import lk.letsta.whitelabel.receivers.CheckSessionExpiration;
import lk.letsta.whitelabel.util.UriUtil;
import lk.letsta.whitelabel.util.XSSDetector;

import org.json.JSONObject;

import retrofit.RetrofitError;

public abstract class CheckLoginParametersActivity extends ActivityWithToolbar {

    /**
     * Set from the EXTRA_EXPIRED_SESSION intent extra; it decides whether a successful login is
     * logged as VALIDATES_SESSION or as LOGIN.
     */
    protected boolean isExpired = false;

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        }
    };

    private View.OnClickListener forwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
    };

    private View.OnClickListener stopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.stopLoading();
        }
    };

    private View.OnClickListener reloadListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reloads by loading the current URL again.
            webView.loadUrl(webView.getUrl());
        }
    };

    @Override
    protected int getLayout() {
        return R.layout.activity_check_login_parameters;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.title_activity_check_login_parameters);

        // Views are looked up before the listeners and setUpWebView run, because both dereference
        // these fields.
        isExpired = getIntent().getBooleanExtra(Constants.EXTRA_EXPIRED_SESSION, false);
        pleaseWaitLayout = findViewById(R.id.please_wait_layout);
        webviewLayout = findViewById(R.id.webview_layout);
        webView = (WebView) findViewById(R.id.webview);
        smoothProgressBar = findViewById(R.id.webviewProgressBar);

        back = (ImageView) findViewById(R.id.back);
        forward = (ImageView) findViewById(R.id.forward);
        stop = (ImageView) findViewById(R.id.stop);
        reload = (ImageView) findViewById(R.id.refresh);

        back.setOnClickListener(backListener);
        forward.setOnClickListener(forwardListener);
        stop.setOnClickListener(stopListener);
        reload.setOnClickListener(reloadListener);

        setUpWebView();

        // The please-wait layout covers the WebView until the first page reaches 100% progress.
        showPleaseWaitLayout();
        load();
    }

    private void load() {
        // When offline no request is made; the dialog's retry calls load again, which checks
        // connectivity once more.
        if (((MainApp) getApplicationContext()).isOnline()) {
            requestLoginParameters();
        } else {
            showNoConnectionDialog();
        }
    }

    /**
     * Offline dialog shown before any request. It cannot be dismissed, retry restarts the flow and
     * cancel closes the activity. Any exception while building or showing it is ignored, so no
     * dialog appears in that case.
     */
    private void showNoConnectionDialog() {
        try {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.no_connection_title))
                    .content(getString(R.string.no_connection_dialog_message))
                    .positiveText(R.string.retry)
                    .negativeText(R.string.cancel)
                    .contentColorRes(android.R.color.background_dark)
                    .positiveColorRes(android.R.color.background_dark)
                    .negativeColorRes(android.R.color.darker_gray)
                    .cancelable(false)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            setUpWebView();
                            load();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            finish();
                        }
                    })
                    .show();
        } catch (Exception e) {
            // do nothing
        }
    }
    /**
     * Used when a page fails with an unreachable address. It offers only retry, and retry restarts
     * from the parameter request instead of reloading failingUrl, which is not read.
     */
    private void showNoConnectionDialog(String failingUrl) {
        try {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.no_connection_title))
                    .content(getString(R.string.no_connection_dialog_message))
                    .positiveText(R.string.retry)
                    .contentColorRes(android.R.color.background_dark)
                    .positiveColorRes(android.R.color.background_dark)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            setUpWebView();
                            load();
                        }
                    })
                    .show();
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Shown for page errors other than cache miss and unreachable address; cancel closes the
     * activity.
     */
    private void showUnknownErrorDialog(String failingUrl) {
        try {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.no_connection_title))
                    .content(getString(R.string.unknown_error_dialog_message))
                    .positiveText(R.string.retry)
                    .negativeText(R.string.cancel)
                    .contentColorRes(android.R.color.background_dark)
                    .positiveColorRes(android.R.color.background_dark)
                    .negativeColorRes(android.R.color.darker_gray)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            setUpWebView();
                            load();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            finish();
                        }
                    })
                    .show();
        } catch (Exception e) {
            // do nothing
        }
    }
    /**
     * Shown when a page URL fails the XSS check, when tryToLogIn returns false and when the custom
     * login request fails. It cannot be dismissed without choosing retry or cancel.
     */
    protected void showLoginErrorDialog() {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .title(getString(R.string.error))
                    .content(getString(R.string.login_error))
                    .cancelable(false)
                    .positiveText(R.string.retry)
                    .negativeText(R.string.cancel)
                    .contentColorRes(android.R.color.background_dark)
                    .positiveColorRes(android.R.color.background_dark)
                    .negativeColorRes(android.R.color.darker_gray)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            super.onPositive(dialog);
                            setUpWebView();
                            load();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            super.onNegative(dialog);
                            finish();
                        }
                    });

            builder.show();
        } catch (Exception e) {
            // do nothing
        }
    }

    private void hidePleaseWaitLayout() {
        webviewLayout.setVisibility(View.VISIBLE);
        pleaseWaitLayout.setVisibility(View.GONE);
    }

    private void showPleaseWaitLayout() {
        webviewLayout.setVisibility(View.GONE);
        pleaseWaitLayout.setVisibility(View.VISIBLE);
    }

    private void requestLoginParameters() {
        APIBackend.getLoginParameters(
                getString(R.string.loginParametersEndpoint),
                new LTCallback<LoginParameters>(this){

            @Override
            public void finishLoading() { }

            @Override
            public void processData(LoginParameters loginParameters) {
                // A missing parameter set or URL means there is no custom login, so the activity
                // is replaced by the standard LoginActivity.
                if (loginParameters == null || loginParameters.getUrl() == null) {
                    Intent goToLoginActivity = new Intent(CheckLoginParametersActivity.this, LoginActivity.class);
                    startActivity(goToLoginActivity);
                    finish();
                } else {
                    showCustomLogin(loginParameters);
                }
            }
        });
    }

    /**
     * Show the Custom Login URL in a WebView.
     * @param loginParameters The Login parameters model.
     */
    private void showCustomLogin(LoginParameters loginParameters) {
        LoginURL loginURL = loginParameters.getUrl();
        String url;
        // A null port leaves the host without a suffix; for example, port 8443 inserts ":8443"
        // between host and path.
        Integer port = loginURL.getPort();
        String portURL = "";
        if (port != null) {
            portURL = ":" + port;
        }
        // The "?" and the query are always appended after the path.
        url = loginURL.getScheme() + "://" + loginURL.getHost() + portURL + loginURL.getPath() + "?" + loginURL.getQuery();
        displayOnWebview(loginParameters, url);
    }

    protected void displayOnWebview(LoginParameters loginParameters, String url) {
        // Only a method of "GET", in any case, loads with GET; a null or any other method POSTs
        // the URL with an empty body.
        if (loginParameters.getMethod() != null && loginParameters.getMethod().equalsIgnoreCase("GET")) {
            webView.loadUrl(url);
        } else {
            webView.postUrl(url, "".getBytes());
        }
    }

    private void notifyLogin(String code, String provider) {
        Log.i(LOG_TAG, "Notifying login, provider: " + provider);

        APIBackend.providerCustomLogin(code, provider, new LTCallback<LoginResponse>(this) {
            @Override
            public void finishLoading() {
            }

            @Override
            public void processData(LoginResponse data) {
                // tryToLogIn decides success; only then is tracking started and the login event
                // recorded, otherwise the error dialog is shown.
                if (LoginActivity.tryToLogIn(CheckLoginParametersActivity.this, data, true, true)) {
                    ((MainApp) getApplicationContext()).startTracking(data);

                    Map<String, String> params = new HashMap<>();
                    // Reads data.person.email, so a successful response must include a person.
                    params.put("email", data.person.email);

                    // Flurry logging is gated by isFlurryEnabled, while the MainApp trackEvent
                    // below runs on every successful login.
                    if (isFlurryEnabled()) {
                        if (CheckLoginParametersActivity.this.isExpired) {
                            FlurryAgent.logEvent("VALIDATES_SESSION", params);
                        } else {
                            // The provider is added only for LOGIN events, not for
                            // VALIDATES_SESSION.
                            params.put("provider", provider);
                            FlurryAgent.logEvent("LOGIN", params);
                        }
                    }

                    if (CheckLoginParametersActivity.this.isExpired) {
                        ((MainApp) getApplicationContext()).trackEvent("VALIDATES_SESSION", new JSONObject(params));
                    } else {
                        params.put("provider", provider);
                        ((MainApp) getApplicationContext()).trackEvent("LOGIN", new JSONObject(params));
                    }
                } else {
                    showLoginErrorDialog();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e(LOG_TAG, "An error occurred, provider custom login : " + error);
                showLoginErrorDialog();
            }
        });
    }

    private ImageView back;
    private ImageView forward;
    private ImageView stop;
    private ImageView reload;
    private View pleaseWaitLayout;

    private View webviewLayout;
    protected WebView webView;

    private View smoothProgressBar;

    /**
     * Each button's enabled state and icon are set together, so a disabled button always shows its
     * disabled image.
     */
    private void configureNavigationButtons(boolean isBackEnabled, boolean isForwardEnabled, boolean isStopEnabled, boolean isReloadEnabled) {
        back.setEnabled(isBackEnabled);
        back.setImageResource(isBackEnabled ? R.drawable.ic_back : R.drawable.ic_back_disabled);
        forward.setEnabled(isForwardEnabled);
        forward.setImageResource(isForwardEnabled ? R.drawable.ic_forward : R.drawable.ic_forward_disabled);
        stop.setEnabled(isStopEnabled);
        stop.setImageResource(isStopEnabled ? R.drawable.ic_stop : R.drawable.ic_stop_disabled);
        reload.setEnabled(isReloadEnabled);
        reload.setImageResource(isReloadEnabled ? R.drawable.ic_refresh : R.drawable.ic_refresh_disabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back key.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return (result);
    }

    /**
     * Installs new WebView clients each time it runs. The retry dialogs call it so that the
     * please-wait handling of the first Chrome client applies again to the next load.
     */
    private void setUpWebView() {
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Delegates SSL errors to the default WebViewClient handling.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(LOG_TAG, "Opening..... " + url);
                // The default implementation returns false, so other URLs load inside the WebView.
                boolean handled = super.shouldOverrideUrlLoading(view, url);
                // The scheme check ignores case and surrounding spaces, as getRedirectScheme() is
                // lowercased too.
                if (url.toLowerCase().trim().startsWith(getRedirectScheme())) {
                    handled = true;
                    showPleaseWaitLayout();
                    Log.i(LOG_TAG, "Handling login");
                    // The WebView does not load the redirect URL; its query is parsed for the
                    // login token instead.
                    handleLogin(url);
                }
                return handled;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // A cache miss is retried by clearing the page with about:blank and loading the
                // failing URL again; the other cases clear the page and show a dialog.
                if (description.equals("net::ERR_CACHE_MISS")) {
                    webView.loadUrl("about:blank");
                    webView.loadUrl(failingUrl);
                } else if (description.equals("net::ERR_ADDRESS_UNREACHABLE")) {
                    webView.loadUrl("about:blank");
                    showNoConnectionDialog(failingUrl);
                } else {
                    webView.loadUrl("about:blank");
                    showUnknownErrorDialog(failingUrl);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i(LOG_TAG, "onPageStarted url: " + url);
                // Each page start is checked with XSSDetector; a URL that fails stops loading and
                // opens the login error dialog instead of continuing.
                boolean isXss = !XSSDetector.isOk(url);
                if (isXss) {
                    Log.d(LOG_TAG, "Avoiding possible XSS attack");
                    view.stopLoading();
                    showLoginErrorDialog();
                } else {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hook for subclasses; the base implementation does nothing.
                executeOnPageFinished();
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // During the first load any progress under 100 keeps the please-wait layout
                // visible.
                if (progress < 100) {
                    showPleaseWaitLayout();
                } else {
                    hidePleaseWaitLayout();
                    // After the first full load, progress is shown with the navigation bar instead
                    webView.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onProgressChanged(WebView view, int progress) {
                            if (progress < 100) {
                                // While a later page loads, only stop is enabled and the thin
                                // progress bar is shown; at 100 back and forward follow the
                                // WebView history and reload is enabled.
                                configureNavigationButtons(false, false, true, false);
                                smoothProgressBar.setVisibility(View.VISIBLE);
                            } else {
                                configureNavigationButtons(webView.canGoBack(), webView.canGoForward(), false, true);
                                smoothProgressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // JavaScript, DOM storage and script-opened windows are enabled for the login page's
        // scripts.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed-content mode exists only from Lollipop on, hence the version check.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
    }

    protected void executeOnPageFinished() {

    }

    protected void handleLogin(String codeUrl) {
        // The URL is HTML-unescaped first, so entities such as &amp; between parameters are read
        // as plain separators.
        Uri uri = Uri.parse(Html.fromHtml(codeUrl).toString());
        // Parameter names are matched by substring, so "access_token" counts as the token.
        Set<String> paramNames = UriUtil.getQueryParameterNames(uri);

        String token = null;
        String provider = null;
        for (String param : paramNames) {
            // "token" is tested first, so a name such as "provider_token" sets the token, not the
            // provider. If a name repeats, the last one iterated wins.
            if (param.contains("token")) {
                token = uri.getQueryParameter(param);
            } else if (param.contains("provider")) {
                provider = uri.getQueryParameter(param);
            }
        }
        // Without both values no login request is sent.
        if (token != null && provider != null) {
            notifyLogin(token, provider);
        }
    }

    @NonNull
    protected String getRedirectScheme() {
        // Lowercased to match the lowercased URL compared in shouldOverrideUrlLoading.
        return getString(R.string.scheme).toLowerCase();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen as the current activity and runs the session expiration check each
        // time it returns to the foreground.
        MainApp.setCurrentActivity(this);
        CheckSessionExpiration.getInstance().checkNow(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so the app does not keep a reference to a screen that is in the
        // background.
        MainApp.setCurrentActivity(null);
    }

    // -----------------------------------
    // Constants declaration
    // -----------------------------------
    private static final String LOG_TAG = CheckLoginParametersActivity.class.getSimpleName();
}
