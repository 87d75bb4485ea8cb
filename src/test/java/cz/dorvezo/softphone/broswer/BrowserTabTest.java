/*
 * Launches HomeActivity through Robolectric with real intents and checks its browser tab: the URL
 * loaded from the tabUrl setting, back and home navigation, downloads, file choosing, the error
 * page, and the intents that notifications send. open sets tabUrl before building the activity, so
 * the WebView is created with the test URL, and leaves the controller in home and the WebView in
 * web. WebView behaviour is read through Robolectric's WebView shadow, which records loaded URLs,
 * history, and the clients and listeners the activity registered.
 */
package cz.dorvezo.softphone.broswer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Remote;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.MessageDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The browser tab in HomeActivity, launched as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTabTest {

    private static final String TAB = "http://tab.test/";
    private static final String PAGE = "http://tab.test/page";
    /**
     * The asset page that the WebView shows after a failed load.
     */
    private static final String ERROR_PAGE = "file:///android_asset/defaults/errorPage.html";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> home;
    private WebView web;

    private void open(Intent intent) {
        // Set before the activity is built, because the activity reads tabUrl when it creates the
        // tab.
        SoftphoneGuiContext.instance().tabUrl.set(TAB);
        // setup runs create, start, post-create and resume, so the tab has loaded once open
        // returns.
        home = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        web = home.get().findViewById(R.id.webView);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadsTheTabUrlAndReloadsItWhenProvisioningChangedIt() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        assertEquals(TAB, web.getUrl());
        // Only the adjust bits of softInputMode are compared, so the window resizes for the
        // keyboard whatever the other bits hold.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                home.get().getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

        // The activity is stopped before reprovisioning so that the new tabUrl reaches it when it
        // comes back, not while it is showing.
        home.pause().stop();
        Files.write(((CloudphoneApplication) app).getProvisioningFile().toPath(),
                ("<provisioning><setting name=\"tabUrl\" value=\"" + PAGE + "\"/></provisioning>").getBytes(StandardCharsets.UTF_8));
        ((CloudphoneApplication) app).reprovision();
        home.restart().start().resume();
        // Coming back after provisioning changed tabUrl loads the new page.
        assertEquals(PAGE, web.getUrl());
    }

    @Test
    public void backWalksTheHistoryBeforeLeavingAndHomeReloadsTheTab() {
        open(new Intent(Intent.ACTION_MAIN));
        web.loadUrl(PAGE);
        assertTrue(shadowOf(home.get()).clickMenuItem(R.id.menu_browser_home));
        // The browser home menu item loads the tab URL again even though PAGE was showing.
        assertEquals(TAB, shadowOf(web).getLastLoadedUrl());

        shadowOf(web).pushEntryToHistory(TAB); // the WebView went from the tab to a linked page
        shadowOf(web).pushEntryToHistory(PAGE);
        // With two history entries back goes to the previous page and does not leave the activity.
        home.get().onBackPressed();
        assertEquals(TAB, web.getUrl());
        assertFalse(home.get().isFinishing());
        home.get().onBackPressed();
        // At the first history entry back finishes the activity.
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void aDownloadIsNamedFromContentDispositionElseFromTheUrl() {
        open(new Intent(Intent.ACTION_MAIN));
        // Without storage permission the activity registers no download listener.
        assertNull("no storage permission, no downloads", shadowOf(web).getDownloadListener());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The activity is opened again after the grant, because the listener is set up when the
        // tab is created.
        open(new Intent(Intent.ACTION_MAIN));
        DownloadListener downloads = shadowOf(web).getDownloadListener();
        // The name comes from filename in Content-Disposition, with the directory part dropped,
        // giving report.pdf.
        downloads.onDownloadStart("http://tab.test/get?id=7", "agent", "attachment; filename=dir/report.pdf", "application/pdf", 10);
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
        // With no Content-Disposition the name is the last segment of the URL path, notes.txt.
        downloads.onDownloadStart("http://tab.test/files/notes.txt", "agent", null, "text/plain", 10);
        assertEquals("Downloading notes.txt", ShadowToast.getTextOfLatestToast());
        downloads.onDownloadStart("http://tab.test/get?id=8", "agent", "attachment; filename=a=b.pdf", "application/pdf", 10);
        // Everything after "filename=" is kept, so an "=" inside the name survives as a=b.pdf.
        assertEquals("Downloading a=b.pdf", ShadowToast.getTextOfLatestToast());
        downloads.onDownloadStart("http://tab.test/files/list.csv", "agent", "attachment; filename=", "text/csv", 10);
        // An empty filename falls back to the URL, giving list.csv.
        assertEquals("Downloading list.csv", ShadowToast.getTextOfLatestToast());
        downloads.onDownloadStart("http://tab.test/", "agent", null, "application/pdf", 10);
        // A URL with no file name gives downloadfile with an extension from the MIME type, here
        // pdf.
        assertEquals("Downloading downloadfile.pdf", ShadowToast.getTextOfLatestToast());

        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Each of the five downloads queues one DownloadManager request, in call order.
        assertEquals(5, manager.getRequestCount());
        assertEquals("http://tab.test/get?id=7", shadowOf(manager.getRequest(0)).getUri().toString());
        // The request saves to a path ending in the name shown in the toast.
        assertTrue(shadowOf(manager.getRequest(0)).getDestination().getPath().endsWith("/report.pdf"));
        assertTrue(shadowOf(manager.getRequest(1)).getDestination().getPath().endsWith("/notes.txt"));
    }

    @Test
    public void aFileInputWithoutACameraAppOffersTheContentPickersAndAnswersThePage() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // no permission screen first
        open(new Intent(Intent.ACTION_MAIN));
        Uri[][] chosen = new Uri[1][];
        // Returning true means the activity took the file request; the lambda stores whatever the
        // page is answered with.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, value -> chosen[0] = value, null));
        Intent chooser = shadowOf(home.get()).getNextStartedActivityForResult().intent;
        // With no camera app, a system chooser over the content pickers is started for result.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/7");
        shadowOf(home.get()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked URI is passed back to the page as a one-element array.
        assertArrayEquals(new Uri[]{picked}, chosen[0]);
    }

    @Test
    public void aFailedLoadShowsTheErrorPageUntilATapOrTheNetworkReloadsTheTab() throws Exception {
        open(new Intent(Intent.ACTION_MAIN));
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", TAB);
        // A host lookup error replaces the page with the error page asset.
        assertEquals(ERROR_PAGE, web.getUrl());
        // Opening and closing the asset shows the error page exists in the APK; it throws if it
        // does not.
        app.getAssets().open("defaults/errorPage.html").close();
        tap();
        // A tap on the error page loads the tab URL again.
        assertEquals(TAB, web.getUrl());

        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", TAB);
        Remote.networkChanged(true);
        // While the error page shows, the network coming back also reloads the tab.
        assertEquals(TAB, web.getUrl());

        web.loadUrl(PAGE);
        client.onPageFinished(web, PAGE);
        tap();
        Remote.networkChanged(true);
        // Once a page has finished loading, neither a tap nor a network change reloads the tab.
        assertEquals("a page that loaded stays", PAGE, web.getUrl());
    }

    private void tap() {
        // A down then an up at the same point makes one tap.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void notificationIntentsOpenTheConversationOrClearMissedCalls() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // no permission screen first
        // The MESSAGE intent from a message notification is passed on to the conversation screen
        // with its streamKey and showKeyboard extras.
        open(new Intent("cz.dorvezo.softphone.MESSAGE").putExtra("streamKey", "200").putExtra("showKeyboard", 0));
        Intent conversation = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("200", conversation.getStringExtra("streamKey"));
        assertTrue(conversation.hasExtra("showKeyboard"));

        SoftphoneGuiContext.instance().missedCount.set(2);
        open(new Intent("cz.dorvezo.softphone.MISSED_CALL"));
        idle();
        // The MISSED_CALL intent resets the stored missed call count to 0 once the main looper has
        // run.
        assertEquals(0, (int) SoftphoneGuiContext.instance().missedCount.get());
    }
}
