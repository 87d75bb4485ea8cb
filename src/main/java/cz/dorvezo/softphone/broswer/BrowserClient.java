package cz.dorvezo.softphone.broswer;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The browser tab's WebViewClient: a page that fails to load is replaced by the bundled error page,
 * and while that page shows, a tap on it reloads the tab (BrowserFragment.mNoInternetConnection).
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
        setNoInternetConnection(view, true);
    }

    /**
     * A page of the tab that loaded clears the flag; the error page keeps it (the failed page
     * itself may finish just after the error page was put up).
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        setNoInternetConnection(view, ERROR_PAGE.equals(url));
    }

    private static void setNoInternetConnection(WebView view, boolean noInternetConnection) {
        for (Fragment fragment : ((FragmentActivity) view.getContext()).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BrowserFragment && ((BrowserFragment) fragment).mWebView == view) {
                ((BrowserFragment) fragment).mNoInternetConnection = noInternetConnection;
            }
        }
    }
}
