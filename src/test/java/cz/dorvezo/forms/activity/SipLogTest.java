/*
 * Opens the SIP log screen, starts ShareSaveSipLogActivity through its send or save menu item and
 * answers its dialogs. Sending posts to a local HttpServer, with the provisioned user agent and
 * support email applied through the provisioning file. Saving writes to a temporary path, covering
 * success, an unwritable directory and a denied storage permission. The main looper is idled after
 * each dialog button, and the upload result is polled for.
 */
package cz.dorvezo.forms.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.cloudsoftphone.app.CloudphoneApplication;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SipLogTest {
	/**
	 * Gives the save tests a fresh directory, which JUnit removes after each test.
	 */
	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	/**
	 * Set by startServer; the handler fills mBody and mAgent on the server's thread, and the tests
	 * read them once the result dialog shows.
	 */
	private HttpServer mServer;
	private String mBody;
	private String mAgent;
	private ShareSaveSipLogActivity mActivity;

	@After
	public void stopServer() {
		// Only send tests start a server; stop(0) closes it without waiting.
		if (mServer != null)
			mServer.stop(0);
	}

	/** Opens the SIP log screen and starts ShareSaveSipLogActivity through its menu item, as Android does. */
	private ShareSaveSipLogActivity open(int menuItem, int actionState) {
		SipLogActivity log = Robolectric.buildActivity(SipLogActivity.class).setup().get();
		assertEquals(Instance.SipLog.getText(), ((TextView)log.findViewById(R.id.sip_log_text)).getText().toString());
		shadowOf(log).clickMenuItem(menuItem);
		Intent intent = shadowOf(log).getNextStartedActivity();
		// The menu item's intent must carry the expected action_state, 2 for send and 4 for save;
		// a missing extra reads as 0.
		assertEquals(actionState, intent.getIntExtra("action_state", 0));
		return Robolectric.buildActivity(ShareSaveSipLogActivity.class, intent).setup().get();
	}

	private static EditText findEdit(View view) {
		// Depth-first search returning the first EditText found, or null when there is none.
		if (view instanceof EditText)
			return (EditText)view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				EditText found = findEdit(((ViewGroup)view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private static AlertDialog dialog() {
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	/** The dialog posts its button's listener, so the main looper runs it. */
	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(Dialog dialog) {
		return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Waits for the upload's background work and the dialog it shows afterwards. */
	private static AlertDialog awaitResult() throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 s; the latest dialog is returned even on timeout, so
		// the caller's assertions fail on it.
		for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return dialog();
	}

	private void startServer(int status) throws Exception {
		// Port 0 lets the system pick a free loopback port, which is then written into the upload
		// URL.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/upload", exchange -> {
			mBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			mAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			// Replies with the chosen status and no body (length -1).
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
		mServer.start();
		ShareSaveSipLogActivity.SIP_LOG_URL = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/upload";
		CloudphoneApplication app = (CloudphoneApplication) RuntimeEnvironment.getApplication();
		// Writes a provisioning file with a user agent and a support email, and reprovision
		// applies it before the upload runs.
		Files.write(app.getProvisioningFile().toPath(), ("<provisioning><setting name=\"userAgent\" value=\"TestPhone/1.0\"/>"
				+ "<setting name=\"supportEmail\" value=\"help@example.test\"/></provisioning>").getBytes(StandardCharsets.UTF_8));
		app.reprovision();
	}

	private AlertDialog send(String description) throws InterruptedException {
		mActivity = open(R.id.menu_sip_log_send, 2);
		AlertDialog ask = dialog();
		// The first dialog asks for a description; OK starts the upload.
		findEdit(ask.getWindow().getDecorView()).setText(description);
		click(ask, DialogInterface.BUTTON_POSITIVE);
		return awaitResult();
	}

	/** Types the path into the save dialog and presses Save. */
	private AlertDialog save(File file) {
		mActivity = open(R.id.menu_sip_log_save, 4);
		AlertDialog ask = dialog();
		EditText path = findEdit(ask.getWindow().getDecorView());
		// The save dialog starts with sip.txt in the external storage directory, which the test
		// replaces with its own path.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "sip.txt").getPath(), path.getText().toString());
		path.setText(file.getPath());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		return ask;
	}

	private static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void sendPostsDescriptionAndLog() throws Exception {
		startServer(200);
		AlertDialog done = send("Calls drop");
		// The upload body is the description, a newline, 60 dashes, a newline and the log text.
		assertEquals("Calls drop\n" + "-".repeat(60) + "\n" + Instance.SipLog.getText(), mBody);
		assertEquals("TestPhone/1.0", mAgent);
		assertEquals(string(R.string.post_log_success), message(done));
	}

	@Test
	public void sendFailureNamesSupportEmail() throws Exception {
		startServer(500);
		AlertDialog failed = send("x");
		// A 500 reply shows a failure message naming the support email, and OK on it finishes the
		// activity.
		assertTrue(message(failed).contains("help@example.test"));
		click(failed, DialogInterface.BUTTON_POSITIVE);
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void saveWritesLogToChosenPath() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File file = new File(mTmp.getRoot(), "log.txt");
		save(file);
		assertEquals(Instance.SipLog.getText(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(String.format(string(R.string.save_log_done), file.getPath()), message(dialog()));
	}

	@Test
	public void saveFailsOnUnwritablePathOrDeniedPermission() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The directory "missing" does not exist, so the write fails and the error message names
		// the path.
		File unwritable = new File(mTmp.getRoot(), "missing/log.txt");
		save(unwritable);
		assertEquals(String.format(string(R.string.save_log_error), unwritable.getPath()), message(dialog()));

		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File file = new File(mTmp.getRoot(), "log.txt");
		AlertDialog ask = save(file);
		ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
		// A denied result shows the permission error, and the file is not written.
		mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog denied = dialog();
		assertEquals(string(R.string.save_log_permission_error), message(denied));
		assertFalse(file.exists());
		click(denied, DialogInterface.BUTTON_POSITIVE);
		// Idling 100 ms lets the dismissal's posted work run; the save dialog must then show again
		// with the typed path kept.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(ask.isShowing());
		assertEquals(file.getPath(), findEdit(ask.getWindow().getDecorView()).getText().toString());
	}
}
