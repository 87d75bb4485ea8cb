package cz.dorvezo.cloudsoftphone.content;

import android.content.Context;
import android.support.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

import java.io.File;

public final class CloudphoneContext {

    private CloudphoneContext() {
    }

    /**
     * @return the theme downloaded with the provisioning, "theme.zip" beside the provisioning file
     * in the private "data" directory; null when none was downloaded
     */
    @Nullable
    public static File getDownloadedThemeZip() {
        File zip = new File(AndroidUtil.getApplicationContext().getDir("data", Context.MODE_PRIVATE), "theme.zip");
        return zip.isFile() ? zip : null;
    }
}
