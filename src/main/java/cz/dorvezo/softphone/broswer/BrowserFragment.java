/*
 * Hosts a WebView that shows the tab URL given by Utils.getTabUrl, stores that URL in private
 * preferences and reloads it from the home menu item, on resume when the URL has changed, after a
 * network change while the error page is shown, and on touches while mNoInternetConnection is set.
 * Once storage write permission is granted, page downloads go to DownloadManager. File uploads
 * requested by the page open a chooser. Its result comes back through onActivityResult to the
 * static mFileUriCallback, which is answered once and then cleared.
 */
package cz.dorvezo.softphone.broswer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.softphone.app.HomeFragment;
import cz.dorvezo.softphone.util.Utils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BrowserFragment extends HomeFragment implements Listeners.OnNetworkChangeDetected {

    /**
     * The preferences file and key that getLastBaseUrl and setLastBaseUrl use, so that onResume
     * can tell whether the tab URL changed while the fragment was in the background.
     */
    protected static final String PREFERENCES_NAME = "BrowserActivity";
    protected static final String LAST_BASE_URL = "LAST_BASE_URL";

    private long mTimeTouched = 0;
    /**
     * Only the touch listener reads this, and a released touch can reload the base URL only while
     * it is true.
     */
    boolean mNoInternetConnection = false;

    protected WebView mWebView;

    private BrowserClient mBrowserClient;
    /**
     * The request code for every chooser started here; onActivityResult takes results with this
     * code and passes all other codes to the superclass.
     */
    public static final int INPUT_FILE_REQUEST_CODE = 1;
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * The pending upload answer shared by both chrome clients and onActivityResult. It is static,
     * so every instance of this fragment shares it; it is set when a chooser opens and set to null
     * once a result is delivered.
     */
    public static ValueCallback<Uri> mFileUriCallback;

    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        // Without this, onCreateOptionsMenu is not called and browser_menu with its home item
        // never appears.
        setHasOptionsMenu(true);
    }

    /**
     * The file URI of the latest photo file made for the camera; onActivityResult returns it when
     * the result is OK but carries no data intent.
     */
    private Uri mCameraPhotoPath;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.browser_layout, container, false/*attachToRoot*/);
        mWebView = view.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mBrowserClient = BrowserClient.create(this.getContext());
        mWebView.setWebViewClient(mBrowserClient);
        // onShowFileChooser exists only from API 21, so older versions get the client with the
        // hidden openFileChooser method.
        mWebView.setWebChromeClient(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ChromeClient21() : new ChromeClient16());
        mWebView.getSettings().setDomStorageEnabled(true);
        // Loading here also stores the URL, so the first onResume sees no change and does not load
        // it twice.
        loadBaseURL();

        // The listener returns false, so the WebView still handles every touch itself; the
        // listener only records when a press began and may reload the page.
        mWebView.setOnTouchListener((v, event) -> {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    mTimeTouched = System.currentTimeMillis();
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (mTimeTouched >= ViewConfiguration.getTapTimeout() && mNoInternetConnection)
                        loadBaseURL();
                    break;
                }
            }

            return false;
        });

        // to download file
        Permission permission = Permission.fromStrings(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The download listener is set only after the permission is granted; on denial no download
        // listener is installed.
        permission.request(new Permission.OnResult() {
            @Override
            public void onPermissionGranted(@NonNull Permission permission) {
                mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    // File name
                    String[] contents = contentDisposition == null ? new String[0] : contentDisposition.split(";");
                    String filename = "";

                    for (String content : contents) {
                        if (content.trim().startsWith("filename=")) {
                            // Takes the whole text after "filename=", so "filename=report.pdf"
                            // gives "report.pdf" before separators are stripped.
                            filename = fileNameOnly(content.trim().substring("filename=".length()));
                            break;
                        }
                    }

                    if (TextUtils.isEmpty(filename)) {
                        Uri uri = Uri.parse(url);
                        filename = fileNameOnly(uri.getLastPathSegment());
                    }
                    // A URL with no name of its own gets the one Android makes from it and the type.
                    if (TextUtils.isEmpty(filename)) {
                        filename = URLUtil.guessFileName(url, null, mimetype);
                    }

                    request.allowScanningByMediaScanner();
                    // The notification shows while the download runs and stays after it completes;
                    // the file is saved under the chosen name in the public Downloads directory.
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // set destination directory
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadManager.enqueue(request);

                    Toast.makeText(getContext(), getString(R.string.downloading_file, filename), Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onPermissionDenied(@NonNull Permission permission) {
            }
        });

        return view;
    }

    /**
     * Keeps the text after the last '/' or '\', so "x\y/a.txt" gives "a.txt". With no separator,
     * lastIndexOf gives -1 and the whole name is kept. A null name stays null, and "." or ".."
     * gives "", so in both cases the caller's isEmpty check moves on to the next source.
     */
    private static String fileNameOnly(String name) {
        if (name == null) {
            return null;
        }
        String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return ".".equals(base) || "..".equals(base) ? "" : base;
    }

    private class ChromeClient16 extends WebChromeClient {

        // Hidden in the public SDK: the WebView calls it before API 21, so it carries no @Override.
        public void openFileChooser(ValueCallback<Uri> uploadFile, String acceptType, String capture) {
            mFileUriCallback = uploadFile;

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType(acceptType != null ? acceptType : "image/*");
            // The chosen file comes back in onActivityResult under INPUT_FILE_REQUEST_CODE.
            startActivityForResult(Intent.createChooser(i, "File Browser"), INPUT_FILE_REQUEST_CODE);
        }
    }

    /**
     * Handles uploads on API 21 and later by wrapping the array callback of the WebView in the
     * single-Uri mFileUriCallback, and offers the camera next to image pickers.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @AndroidUtil.ReflectionApi(Build.VERSION_CODES.M)
    class ChromeClient21 extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {

            // An earlier request that is still pending is answered with null first, so it is not
            // left waiting when its callback is replaced.
            if (mFileUriCallback != null) {
                mFileUriCallback.onReceiveValue(null);
                mFileUriCallback = null;
            }
            // One chosen Uri becomes a one-element array, and null (nothing chosen) is passed on
            // as null.
            mFileUriCallback = value -> {
                filePathCallback.onReceiveValue(value == null ? null : new Uri[]{value});
            };
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera is offered only when a camera app is available
            if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                    takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Toast.makeText(getContext(), "Exception creating file", Toast.LENGTH_SHORT).show();
                }
                // Offer the camera only if the File was successfully created
                if (photoFile != null) {
                    mCameraPhotoPath = Uri.fromFile(photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPhotoPath);
                } else {
                    takePictureIntent = null;
                }
            } else {
                takePictureIntent = null;
            }

            Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentSelectionIntent.setType("image/*");

            // The camera is offered as an extra initial choice only when a camera app and its
            // output file exist; otherwise the chooser lists content pickers alone.
            Intent[] intentArray = takePictureIntent != null ? new Intent[]{takePictureIntent} : new Intent[0];

            // The chooser is built by hand so that EXTRA_INITIAL_INTENTS can put the camera beside
            // the content pickers.
            Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
            chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
            chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Browser");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

            startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

            // Returning true tells the WebView that this client has taken the request and will
            // call filePathCallback.
            return true;
        }

        /**
         * The name is "JPEG_" plus the local time in yyyyMMdd_HHmmss form; createTempFile adds a
         * unique part and ".jpg" inside the public Pictures directory, and throws IOException if
         * the file cannot be made.
         */
        private File createImageFile() throws IOException {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            return File.createTempFile(imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only runs while a callback is pending. An OK result with no data intent gives the camera
        // file, an OK result with data gives its data string parsed as a Uri, and a cancel gives
        // null. The callback gets exactly one value and is then cleared.
        if (requestCode == INPUT_FILE_REQUEST_CODE && mFileUriCallback != null) {
            Uri uri = null;
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) {
                    if (mCameraPhotoPath != null)
                        uri = mCameraPhotoPath;
                } else {
                    String dataString = data.getDataString();
                    if (dataString != null)
                        uri = Uri.parse(dataString);
                }
            }
            mFileUriCallback.onReceiveValue(uri);
            mFileUriCallback = null;
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Nullable
    protected static String getLastBaseUrl() {
        // Returns null when no URL has been stored yet.
        return AndroidUtil.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(LAST_BASE_URL, null);
    }

    protected static void setLastBaseUrl(@Nullable String url) {
        // apply writes without waiting, and a null url removes the key, so a later read returns
        // null again.
        AndroidUtil.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(LAST_BASE_URL, url)
                .apply();
    }

    /**
     * Takes the base URL from the data model, remembers it as the last base URL
     * and loads it when it is not empty.
     */
    protected void loadBaseURL() {
        String url = Utils.getTabUrl();

        // The URL is stored even when it is empty, so onResume compares against exactly what was
        // last requested.
        setLastBaseUrl(url);
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first walks through the WebView history and reports the press as handled; only when
        // there is no page to go back to does the superclass decide.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    protected int getSoftInputMode() {
        // Resizing makes the keyboard shrink the layout instead of covering the page's input
        // fields.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.browser_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int res = item.getItemId();
        if (res == R.id.menu_browser_home) {
            onMenuHome();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * The home item reloads the current tab URL, and subclasses can override this method to change
     * what the home item does.
     */
    protected void onMenuHome() {
        loadBaseURL();
    }

    @Override
    public void onNetworkChangeDetected(@NonNull Network network) {
        // Network notices can arrive before onCreateView has made the WebView.
        if (mWebView == null) {
            return;
        }

        // Only the bundled error page triggers a reload; any other page the user is on is left
        // alone.
        if ("file:///android_asset/defaults/errorPage.html".equals(mWebView.getUrl())) {
            loadBaseURL();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // reload after resume if setting changed in back ground
        if (!TextUtils.equals(Utils.getTabUrl(), getLastBaseUrl())) {
            loadBaseURL();
        }
    }
}
