/*
 * Uploads or saves the SIP log text taken from the most recent SipLogActivity, picking the flow
 * from the "action_state" intent extra. Sending asks for a description, prepends it with a
 * separator to the log and POSTs the result on an AsyncTask behind a progress dialog. Saving asks
 * for a path, requests write permission and writes the log as UTF-8, with a retry dialog when
 * permission is denied. Every flow runs through showDialog and onCreateDialog, and each result
 * dialog finishes the activity when dismissed. mFilename is shared between the save callback and
 * the result dialogs.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.permission.Permission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
 * Share SIP log activity
 */
public class ShareSaveSipLogActivity extends Activity {
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private static final int SEND_DIALOG = 1;
	
	private static final int SAVE_DIALOG = 2;
	
	private static final int POST_OK_DIALOG = 3;
	
	private static final int POST_ERROR_DIALOG = 4;

	private static final int SAVE_DONE_DIALOG = 7;

	private static final int SAVE_ERROR_DIALOG = 8;

	private static final int SAVE_PERMISSION_ERROR_DIALOG = 9;

	private static final Log LOG = new Log(ShareSaveSipLogActivity.class);

	/**
	 * Read on every upload in doInBackground, so a new value applies to later uploads.
	 */
	public static String SIP_LOG_URL="https://siplog-upload.example/SIPLog/upload.php";
	
	/**
	 * Set by the save permission callback before writing, so both the done and the error dialog
	 * can show the path.
	 */
	private String mFilename;
	
	/**
	 * Created in onPreExecute and dismissed in onPostExecute or onStop, whichever comes first.
	 */
	private ProgressDialog mDialog;

	public ShareSaveSipLogActivity() {
	}

	@Override
	@MainThread
	protected void onCreate(Bundle savedInstanceState) {
		// Any other value, including the default 0 when the extra is missing, opens no dialog.
		super.onCreate(savedInstanceState);
		// "action_state" 2 requests sending the log, 4 saving it
		if (getIntent().getIntExtra("action_state", 0) == 2) {
			showDialog(SEND_DIALOG);
		} else if (getIntent().getIntExtra("action_state", 0) == 4) {
			showDialog(SAVE_DIALOG);
		}
	}
	
	@NonNull
	private String getFullText() {
		// The log text always comes from the last SipLogActivity instance, both for upload and for
		// saving.
		final SipLogActivity logAct = Activity.getLast( SipLogActivity.class );
		return logAct.getFullText();
	}

	public class SendLogListener implements DialogInterface.OnClickListener {
		/**
		 * This EditText is set as the dialog's view in onCreateDialog, so onClick reads what the
		 * user typed as the description.
		 */
		public final EditText edit = new EditText(ShareSaveSipLogActivity.this);

		@Override
		@MainThread
		public void onClick(@NonNull DialogInterface dialog, int whichButton) {
			// The input dialog is dismissed first, so only the progress dialog is shown while the
			// upload runs.
			dialog.dismiss();
			String log = edit.getText().toString();
			postSipLog(log);
		}
	}

	public class SaveListener implements DialogInterface.OnClickListener {
		public final EditText edit = new EditText(ShareSaveSipLogActivity.this);
		SaveListener() {
			// The default path is sip.txt at the root of external storage, and the user may edit
			// it before saving.
			File name = new File(Environment.getExternalStorageDirectory(), "sip.txt");
			edit.setText(name.getPath());
		}

		@Override
		@MainThread
		public void onClick(@NonNull DialogInterface dialog, int whichButton) {
			Permission.fromStrings(Manifest.permission.WRITE_EXTERNAL_STORAGE).request(new Permission.OnResult() {
				@Override
				public void onPermissionGranted(@NonNull Permission group) {
					// The path is taken from the field only once permission is granted, so a retry
					// after denial uses the path as edited then.
					mFilename = edit.getText().toString();
					try {
						final File output = new File(mFilename);
						final FileOutputStream stream = new FileOutputStream(output);
						try {
							// The stream is closed in finally even if the write fails. Any
							// exception, including one from getFullText, leads to the error
							// dialog.
							stream.write(getFullText().getBytes("UTF-8"));
						} finally {
							stream.close();
						}
						showDialog(SAVE_DONE_DIALOG);
					} catch (Exception e) {
						e.printStackTrace();
						showDialog(SAVE_ERROR_DIALOG);
					}
				}

				@Override
				public void onPermissionDenied(@NonNull Permission group) {
					showDialog(SAVE_PERMISSION_ERROR_DIALOG);
				}
			});
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Dismissing here keeps the progress dialog from staying attached to a stopped activity,
		// which is why onPostExecute checks isShowing.
		if ( mDialog != null && mDialog.isShowing() )
		{
			mDialog.dismiss();
		}
	}

	public void postSipLog(@NonNull String message) {
		ShareLogTask task = new ShareLogTask();
		// For example, the description "no audio" becomes "no audio", a newline, a line of dashes,
		// a newline, and then the full log.
		task.execute(message + "\n------------------------------------------------------------\n" + getFullText());
	}
	
	private class ShareLogTask extends AsyncTask<String, Void, Boolean> {
		private String userAgent;
		@Override
		@MainThread
		protected void onPreExecute() {
			// Read on the main thread and kept in a field for the worker thread's request header.
			userAgent = GuiContext.instance().userAgent.get();
			mDialog = new ProgressDialog(ShareSaveSipLogActivity.this);
			mDialog.setMessage(getString(R.string.post_log_sending));
			mDialog.setIndeterminate(true);
			// Not cancelable, so the user cannot dismiss the progress dialog while the upload is
			// running.
			mDialog.setCancelable(false);
			mDialog.show();
			super.onPreExecute();
		}
	
		@Override
		@MainThread
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			showDialog(result ? POST_OK_DIALOG : POST_ERROR_DIALOG);
		}
	
		@Override
		@WorkerThread
		protected Boolean doInBackground(String... params) {
			try {
				final URL url = new URL(SIP_LOG_URL);
				final HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
				try {
					urlConnection.setRequestMethod("POST");
					urlConnection.setRequestProperty("Content-Type", "text/plain");
					urlConnection.setRequestProperty("User-Agent", userAgent);
					urlConnection.setDoOutput(true);
					urlConnection.setInstanceFollowRedirects(true);
					// The body is encoded with the platform default charset, and the fixed length
					// is the byte count rather than the character count, e.g. "é" counts as 2 in
					// UTF-8.
					byte [] postdata = params[0].getBytes();
					urlConnection.setFixedLengthStreamingMode(postdata.length);
					OutputStream out = urlConnection.getOutputStream();
					out.write(postdata);
					// getResponseCode completes the request and blocks until the server answers.
					final int result = urlConnection.getResponseCode();
					LOG.info("Post result: %d", result);
					// Only exactly HTTP_OK (200) counts as success. Any other code, or any
					// exception, yields false.
					return (result == HttpURLConnection.HTTP_OK);
				} finally {
					// The connection is released in finally on success, on error response and on
					// exception alike.
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
	}

	@Override
	@MainThread
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only the first time an id is shown in this activity, and later
		// calls reuse the dialog already built.
		Dialog dialog = null;
		SendLogListener sendListener = null;
		SaveListener saveListener = null;
		switch (id) {
		case SEND_DIALOG:
			sendListener = new SendLogListener();
			// Cancel and the back key both finish the activity, so declining leaves nothing on
			// screen.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.description)
					.setMessage(R.string.please_enter_description)
					.setPositiveButton(
							getResources().getString(R.string.send),
							sendListener)
					.setNegativeButton(
							getResources().getString(R.string.cancel),
							(dialog1, whichButton) -> finish())
					.setView(sendListener.edit)
					.setOnCancelListener(
							dialog1 -> finish())
					.create();
			break;
		case SAVE_DIALOG:
			saveListener = new SaveListener();
			dialog = new AlertDialog.Builder(this).setTitle(R.string.save)
					.setMessage(R.string.please_enter_filename)
					.setPositiveButton(
							getResources().getString(R.string.save),
							saveListener)
					.setNegativeButton(
							getResources().getString(R.string.cancel),
							(dialog1, whichButton) -> finish())
					.setView(saveListener.edit)
					.setOnCancelListener(
							dialog1 -> finish())
					.create();
			break;
		case POST_OK_DIALOG:
			// The result dialogs finish the activity on dismiss, however they are closed.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.post_log_success_title)
					.setMessage(R.string.post_log_success)
					.setPositiveButton(getResources().getString(R.string.ok),
							null)
					.setOnDismissListener(
							dialog1 -> finish())
					.create();
			break;
		case POST_ERROR_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.post_log_failed_title)
					.setMessage(AndroidUtil.getString(R.string.post_log_failed, GuiContext.instance().supportEmail.get()))
					.setPositiveButton(getResources().getString(R.string.ok),
							null)
					.setOnDismissListener(
							dialog1 -> finish())
					.create();
			break;
		case SAVE_DONE_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.saved)
					.setMessage(String.format(getString(R.string.save_log_done), mFilename))
					.setPositiveButton(
							getResources().getString(R.string.ok), null)
					.setOnDismissListener(
							dialog1 -> finish())
					.create();
			break;
		case SAVE_ERROR_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.error)
					.setMessage(String.format(getString(R.string.save_log_error), mFilename))
					.setPositiveButton(
							getResources().getString(R.string.ok), null)
					.setOnDismissListener(
							dialog1 -> finish())
					.create();
			break;
		case SAVE_PERMISSION_ERROR_DIALOG:
			// Not cancelable, so the user must choose retry or cancel.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.error).setCancelable(false)
					.setMessage(getString(R.string.save_log_permission_error))
					.setPositiveButton(
							getResources().getString(R.string.retry),
							(dialog1, which) -> {
								dialog1.dismiss();
								// Retry dismisses this dialog and reopens the save dialog 100 ms
								// later, which runs the permission request again.
								AndroidUtil.handler.postDelayed(() -> showDialog(SAVE_DIALOG), 100);
							})
					.setNegativeButton(getString(R.string.cancel),
							(dialog1, which) -> finish())
					.create();
			break;
		default:
			// Unknown ids fall back to the base activity's handling.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
}
