package cz.dorvezo.cloudsoftphone;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.softphone.app.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The README's start command: does the host's part only. Robolectric creates the Application from
 * the manifest; this launches HomeActivity as Android launches the launcher and prints what the
 * screen and the status notification show, after applying the provisioning file named by
 * -Dprovisioning when given. Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String provisioning = System.getProperty("provisioning");
        if (provisioning != null) {
            CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
            Files.copy(Paths.get(provisioning), app.getProvisioningFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            app.reprovision();
        }
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        System.out.println("Screen: " + home.getTitle());
        print(home.getWindow().getDecorView(), "  ");
        System.out.println("Status notification: " + AppStartTest.statusText(RuntimeEnvironment.getApplication()));
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "WebView " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
