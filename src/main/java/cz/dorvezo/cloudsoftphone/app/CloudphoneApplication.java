/*
 * Provides application-wide services for the cloud softphone on top of the generic softphone
 * application. The initial screen is parsed once from the bundled initialScreen.xml asset and
 * cached lock-free, with a sentinel for a missing result. A pending reset is applied once the
 * native library is loaded, and a reset request is hooked to termination. Theme and provisioning
 * file locations are derived from the downloaded theme zip and the app's private "data" directory.
 * Reprovisioning results reload the theme and are reported by Snackbar or toast.
 */
package cz.dorvezo.cloudsoftphone.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.content.CloudphoneContext;
import cz.dorvezo.softphone.app.SoftphoneApplication;
import cz.dorvezo.theme.Theme;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class CloudphoneApplication extends SoftphoneApplication {

    public static final String ALIAS_LOGIN = "cz.dorvezo.cloudsoftphone.LoginAlias";

    /**
     * Holds null before the first load, then either the loaded InitialScreen or the reference
     * itself as a marker for "no screen", so a null load result is cached too.
     */
    private final AtomicReference<Object> mInitialScreen = new AtomicReference<>();

    /**
     * @return Initial Screen configuration object
     * If there is any, this object represents it, otherwise, this method returns null
     */
    @Nullable
    public InitialScreen getInitialScreen() {
        final Object initialScreen = mInitialScreen.get();
        if (initialScreen == null) {
            // Double-checked locking: the second read inside the lock keeps two threads from both
            // loading. If loadInitialScreen throws, nothing is stored and the next call tries
            // again.
            synchronized (mInitialScreen) {
                Object value = mInitialScreen.get();
                if (value == null) {
                    // the reference itself marks a missing initial screen
                    final InitialScreen loaded = loadInitialScreen();
                    value = loaded != null ? loaded : mInitialScreen;
                    mInitialScreen.set(value);
                }
                return (InitialScreen)
                        (value == mInitialScreen ? null : value);
            }
        } else {
            return (InitialScreen)
                    (initialScreen == mInitialScreen ? null : initialScreen);
        }
    }

    @Override
    protected void onLibraryLoaded() {
        super.onLibraryLoaded();
        // Applies any pending reset only after the base class has finished loading the library,
        // then adds requestReset to the onTerminated callbacks.
        resetIfRequested();

        onTerminated.add(CloudphoneApplication::requestReset);
    }

    @NonNull
    public static CloudphoneApplication instance() {
        return (CloudphoneApplication) AndroidUtil.getApplicationContext();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public native void createContext(@Nullable Xml xml);
    public native void reprovision();
    public static native void requestReset();
    public static native void resetIfRequested();


    @NonNull
    public InitialScreen loadInitialScreen() {
        try {
            // Any IOException from opening or reading the asset is logged and rethrown as
            // IllegalStateException, and a null parse result throws RuntimeException, so this
            // method never returns null.
            Xml xml = Xml.parse(getAssets().open("initialScreen.xml"));
            if (xml == null)
                throw new RuntimeException("Failed to parse initial screen XML");

            return new InitialScreen(xml);
        } catch (IOException e) {
            LOG.error("Failed to load initial screen XML: %s", e);
            throw new IllegalStateException(e);
        }
    }

    @Override
    @Nullable
    public File getThemePath() {
        // The theme directory sits next to the downloaded zip and has the zip's name minus the
        // last extension, e.g. /data/themes/blue.zip gives /data/themes/blue; with no downloaded
        // zip the result is null.
        final File themeZip = CloudphoneContext.getDownloadedThemeZip();
        return themeZip == null ? null
                : new File(themeZip.getParent(), themeZip.getName().substring(0, themeZip.getName().lastIndexOf('.')));
    }

    public void onReprovisioningResult(boolean success) {
        LOG.debug("reprovisioning done");
        // The theme is reloaded whether or not reprovisioning succeeded.
        Theme.instance().reload();
        Context context = AndroidUtil.getContext();
        if (context instanceof Activity) {
            View root = ((Activity)context).getContentView();
            // A Snackbar is used only when the current context is an Activity whose content view
            // is a CoordinatorLayout or sits directly in one; every other case falls through to
            // the toast.
            if (root != null && (root instanceof CoordinatorLayout || root.getParent() instanceof CoordinatorLayout)) {
                Snackbar.make(root,
                        success ? R.string.reprovisioning_success : R.string.reprovisioning_fail,
                        Snackbar.LENGTH_LONG).show();
                return;
            }
        }
        AndroidUtil.toast(true, success ? R.string.reprovisioning_success : R.string.reprovisioning_fail);
    }

    public File getProvisioningFile() {
        // getDir creates the private "data" directory if it does not exist, so the provisioning
        // file path always has an existing parent.
        return new File(getDir("data", Context.MODE_PRIVATE), "provisioning.xml");
    }
}
