/*
 * When a page fails to load, logs the failing URL with its error code and description, then clears
 * the web view and loads a blank page.
 */
package cz.draviria.client.misc;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.draviria.client.logs.LogSystem;

public class KiwiWebViewClient extends WebViewClient {
	   @Override
	   public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		   LogSystem.e("Failing while load URL: " + failingUrl + ". ERROR_CODE:" + errorCode + " - " + description);
		   view.clearView();
			view.loadUrl("about:blank");
	   }
}
