/*
 * Robolectric test of the in-app web page screen. It starts WebViewActivity with a URL and title
 * in extras, then drives page progress through the shadow's WebChromeClient to show how the wait
 * layout and the web view swap visibility. It then fires an SSL error on the WebViewClient and
 * checks that the URL goes to an ACTION_VIEW intent and the screen finishes.
 */
package lk.letsta.whitelabel.core.activities;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import lk.letsta.whitelabel.AppRun;
import lk.letsta.whitelabel.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void pageLoadsBehindTheWaitViewAndABadCertificateOpensTheBrowser() throws Exception {
        AppRun.logIn();
        Application app = RuntimeEnvironment.getApplication();
        // The port comes from the stubserver.port system property, defaulting to 8089, so it
        // matches the running stub server.
        String url = "https://localhost:" + System.getProperty("stubserver.port", "8089") + "/pages/faq";
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("EXTRA_URL", url).putExtra("EXTRA_TITLE", "Open");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Open", screen.getToolbar().getTitle());
        WebView web = (WebView) screen.findViewById(R.id.webview);
        View wait = screen.findViewById(R.id.please_wait_layout);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        WebChromeClient progress = shadowOf(web).getWebChromeClient();
        // At 30 the page is still loading, so the wait layout shows and the web view is hidden. At
        // 100 the two swap.
        progress.onProgressChanged(web, 30);
        assertEquals(View.VISIBLE, wait.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        progress.onProgressChanged(web, 100);
        assertEquals(View.GONE, wait.getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());

        // the loopback server speaks no TLS: the certificate error hands the page to the browser
        shadowOf(web).getWebViewClient().onReceivedSslError(web, null, null);
        // Null handler and error arguments are enough to reach this branch. Only the started
        // intent and finishing are checked.
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
        assertTrue(screen.isFinishing());
    }
}
