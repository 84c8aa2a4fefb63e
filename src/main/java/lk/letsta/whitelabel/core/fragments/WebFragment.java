/*
 * Shows one configured content tab in a WebView, either by loading its URL or by rendering its
 * inline HTML. A wait layout hides the page until loading reports 100 percent. The tab is handed
 * over through getInstance and kept in the saved instance state, so a recreated fragment can
 * restore it.
 */
package lk.letsta.whitelabel.core.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.core.clientversion.ClientVersionResponse;
import lk.letsta.whitelabel.models.TabType;

public class WebFragment extends BasicFragment {
    private static final String TAG = WebFragment.class.getSimpleName();
    private static final String STATE_TAB = "STATE_TAB";
    /**
     * Set by getInstance or restored from the saved state; onViewCreated and getTitle both need it
     * to be non-null.
     */
    private ClientVersionResponse.Settings.ExtraContent.Tab tab;
    private WebView webView;
    private View pleaseWaitLayout;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the system recreates the fragment the field set by getInstance is gone, so the tab
        // is read back from the bundle.
        if (savedInstanceState != null) {
            Log.d(TAG, "onViewCreated recreating from saved instance");
            tab = (ClientVersionResponse.Settings.ExtraContent.Tab) savedInstanceState.getSerializable(STATE_TAB);
        }
        pleaseWaitLayout = view.findViewById(R.id.please_wait_layout);
        webView = (WebView) view.findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Until progress reaches 100 the page stays hidden behind the wait layout.
                if (progress < 100) {
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
                else {
                    pleaseWaitLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);

                    // loading finished, stop tracking progress
                    webView.setWebChromeClient(new WebChromeClient());
                }
            }
        });
        // Tabs of any other type load nothing and leave the wait layout hidden with the page
        // visible.
        if (tab.getType() == TabType.URL) {
            webView.loadUrl(tab.getUrl());
        } else if (tab.getType() == TabType.HTML) {
            webView.loadData(tab.getHtml(), "text/html", "UTF-8");
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_web;
    }

    @Override
    public String getTitle() {
        return tab.getTitle();
    }

    /**
     * Used instead of the constructor so the tab is attached before the fragment is shown.
     */
    public static WebFragment getInstance(ClientVersionResponse.Settings.ExtraContent.Tab tab) {
        WebFragment webFragment = new WebFragment();
        webFragment.tab = tab;
        return webFragment;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saving the tab here is what lets onViewCreated restore it after recreation.
        bundle.putSerializable(STATE_TAB, tab);
        super.onSaveInstanceState(bundle);
    }
}
