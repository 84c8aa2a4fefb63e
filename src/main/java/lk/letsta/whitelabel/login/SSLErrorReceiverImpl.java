/*
 * Supplies a concrete SSLErrorReceiver whose onReceivedSslError override takes no action on the
 * view, handler or error it receives.
 */
package lk.letsta.whitelabel.login;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public class SSLErrorReceiverImpl extends SSLErrorReceiver {
	/***
	 * Default implementation; does nothing.
	 */
   @Override
   public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error){
   }


}
