package lk.letsta.whitelabel.login;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public abstract class SSLErrorReceiver {

   /***
    * Called when a certificate validation error occurs.
    */
   abstract public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

}
