/*
 * Hosts a HomeFragment in R.id.home_content and sends Back to it first. handleIntent acts on the
 * launching intent and on each later one. A data URI through the dial or URL-command alias is
 * dialed with AutoCall. A MESSAGE action opens that stream's message detail, and MISSED_CALL
 * cancels the missed-call notification.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.softphone.broswer.BrowserFragment;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.util.HomeActivityStackUtil;

/**
 * The launcher screen. It shows the browser tab and handles the intents of the notifications and
 * of the URI and dial aliases.
 */
public class HomeActivity extends Activity {

    private HomeFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        FragmentManager fm = getSupportFragmentManager();
        mFragment = (HomeFragment) fm.findFragmentById(R.id.home_content);
        // After recreation the fragment manager restores the fragment, so a BrowserFragment is
        // added only when none exists. commitNow attaches it before getSoftInputMode, which calls
        // requireActivity().
        if (mFragment == null) {
            mFragment = new BrowserFragment();
            fm.beginTransaction().add(R.id.home_content, mFragment).commitNow();
        }
        getWindow().setSoftInputMode(mFragment.getSoftInputMode());

        // A saved state means recreation, where the intent was already handled; handling it again
        // would dial a second time.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newest intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onBackPressed() {
        if (!mFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    private void handleIntent(Intent intent) {
        // The component's class name tells which alias launched the activity; with no component
        // the alias is null, so no dial is made.
        String alias = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        Uri uri = intent.getData();
        if (uri != null && (SoftphoneApplication.ALIAS_DIAL.equals(alias) || SoftphoneApplication.ALIAS_URL_COMMAND.equals(alias))) {
            // The scheme-specific part of "tel:123" is "123". The call stack is told only when
            // dial returns a call.
            if (Instance.Calls.dial(uri.getSchemeSpecificPart(), null, DialAction.AutoCall) != null) {
                HomeActivityStackUtil.instance().onUriCallAdded();
            }
        } else if ("cz.dorvezo.softphone.MESSAGE".equals(intent.getAction())) {
            String streamKey = intent.getStringExtra("streamKey");
            // A MESSAGE intent without streamKey is ignored; for showKeyboard only the extra's
            // presence counts.
            if (streamKey != null) {
                startActivity(MessageDetailActivity.createIntent(this, streamKey, intent.hasExtra("showKeyboard")));
            }
        } else if ("cz.dorvezo.softphone.MISSED_CALL".equals(intent.getAction())) {
            SoftphoneApplication.instance().cancelMissedCallNotification();
        }
    }
}
