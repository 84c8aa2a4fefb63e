/*
 * Displays the page named by EXTRA_URL in an embedded WebView with JavaScript enabled, using
 * EXTRA_TITLE as the action bar title. A loading view takes the WebView's place until load
 * progress first reaches 100. On an SSL error the same URL is handed to an external ACTION_VIEW
 * handler and this screen closes. While resumed it is MainApp's current activity and it triggers a
 * session-expiration check.
 */
package lk.letsta.whitelabel.core.activities;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lk.letsta.whitelabel.MainApp;
import lk.letsta.whitelabel.R;
import lk.letsta.whitelabel.models.Constants;
import lk.letsta.whitelabel.receivers.CheckSessionExpiration;

public class WebViewActivity extends ActivityWithToolbar {

    private View pleaseWaitLayout;
    private WebView webView;

    @Override
    protected int getLayout() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Declared final so the anonymous WebViewClient below can capture it for reopening.
        final String url = getIntent().getStringExtra(Constants.EXTRA_URL);
        String title = getIntent().getStringExtra(Constants.EXTRA_TITLE);

        getSupportActionBar().setTitle(title);

        pleaseWaitLayout = findViewById(R.id.please_wait_layout);
        webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The SslErrorHandler is neither told to proceed nor to cancel. Instead the URL
                // this screen started with is opened externally, whichever page raised the error,
                // and the activity finishes.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                finish();
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Below 100 the loading view shows and the WebView is hidden, and at 100 the two
                // swap. Replacing the chrome client with a plain one then means later navigations
                // no longer bring the loading view back.
                if (newProgress < 100){
                    pleaseWaitLayout.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }else{
                    pleaseWaitLayout.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                    webView.setWebChromeClient(new WebChromeClient());
                }

            }
        });
        webView.loadUrl(url);
    }


    @Override
    protected void onResume() {
        super.onResume();
        MainApp.setCurrentActivity(this);
        CheckSessionExpiration.getInstance().checkNow(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainApp.setCurrentActivity(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
