package cz.dorvezo.softphone.broswer;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The browser tab's WebViewClient: a page that fails to load is replaced by the bundled error page.
 */
public class BrowserClient extends WebViewClient {

    static final String ERROR_PAGE = "file:///android_asset/defaults/errorPage.html";

    public static BrowserClient create(Context context) {
        return new BrowserClient();
    }

    /**
     * Called for the main frame only (from API 23 through the newer overload's default).
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        view.loadUrl(ERROR_PAGE);
    }
}
