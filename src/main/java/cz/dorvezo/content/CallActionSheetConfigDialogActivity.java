/*
 * Shows the current action sheet config's actions as a list. Picking one dials config.number on
 * config.accountId with that action, and dismissing the dialog finishes the activity.
 */
package cz.dorvezo.content;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import cz.dorvezo.app.Activity;
import cz.dorvezo.app.Application;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.util.Types;

/**
 * Shows the dial actions of the application's current action sheet config and dials the chosen one.
 */
public class CallActionSheetConfigDialogActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final CallActionSheetConfig config = Application.instance().getCurrentActionSheetConfig();
		// With no config set, the screen closes at once without showing anything.
		if (config == null)
		{
			finish();
			return;
		}
		// Labels are built in array order, so which indexes config.actions directly.
		new AlertDialog.Builder(this)
				.setTitle(config.number)
				.setItems(Types.convert(config.actions, new String[config.actions.length], Object::toString), (dialog, which) -> Instance.Calls.dial(config.number, config.accountId, config.actions[which]))
				.setOnDismissListener(dialog -> finish())
				.show();
	}
}
