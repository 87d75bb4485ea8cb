/*
 * Shows the engine's SIP log in a TextView. The menu's send and save items each open
 * ShareSaveSipLogActivity with an "action_state" extra of ACTION_SEND or ACTION_SAVE.
 */
package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

/*
 * Shows the SIP log and offers sending or saving it through ShareSaveSipLogActivity.
 */
public class SipLogActivity extends Activity {
	/** ShareSaveSipLogActivity's "action_state" values. */
	private static final int ACTION_SEND = 2;

	private static final int ACTION_SAVE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The log is read once here, so later entries appear only when the screen is created
		// again.
		setContentView(R.layout.sip_log);
		((TextView)findViewById(R.id.sip_log_text)).setText(getFullText());
	}

	/**
	 * @return the engine's whole SIP log
	 */
	@NonNull
	public String getFullText() {
		return Instance.SipLog.getText();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sip_log, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_sip_log_send) {
			startShareSave(ACTION_SEND);
			return true;
		} else if (item.getItemId() == R.id.menu_sip_log_save) {
			startShareSave(ACTION_SAVE);
			return true;
		}
		// Other items, such as Up, go to the base class.
		return super.onOptionsItemSelected(item);
	}

	private void startShareSave(int actionState) {
		startActivity(new Intent(this, ShareSaveSipLogActivity.class).putExtra("action_state", actionState));
	}
}
