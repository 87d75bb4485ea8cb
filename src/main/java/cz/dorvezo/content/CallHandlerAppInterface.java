package cz.dorvezo.content;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Application;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.util.GsmCallUtil;

/**
 * Class responsible for call handling.
 * <p/>
 * Handles dialing calls over GSM, handles alerts and displays popup on call.
 */
public abstract class CallHandlerAppInterface
{

	private static final Log LOG = new Log(CallHandlerAppInterface.class);

	/**
	 * Uses the application context so no Activity is needed. Toasts must be made on a thread with
	 * a Looper, normally the main thread.
	 */
	protected void showAlert(String message) {
		Toast.makeText(Application.instance(), message, Toast.LENGTH_LONG).show();
	}

	protected void showAlert(int id) {
		// getText may return styled text. toString drops the styling.
		showAlert(Application.instance().getResources().getText(id).toString());
	}

	/**
	 * Show alert about dialing Google Voice number and how to set it up.
	 */
	public void showGoogleVoiceAlert() {
		showAlert(R.string.alert_google_voice);
	}

	public void dismissGoogleVoiceAlert() {

	}

	/**
	 * Show alert about reaching maximum active calls.
	 */
	public void showMaxCallAlert(int maxCalls) {
		Context context = AndroidUtil.getContext();
		// maxCalls fills the format argument of max_call_limit.
		Toast.makeText(context, context.getString(R.string.max_call_limit, maxCalls), Toast.LENGTH_LONG).show();
	}

	/**
	 * Show alert about dialing call through feature which is paid.
	 */
	public void showCallThroughAlert() {
		showAlert(R.string.alert_call_through);
	}

	/**
	 * Show alert about dialing web callback feature which is paid.
	 */
	public void showWebCallbackAlert() {
		showAlert(R.string.alert_web_callback);
	}

	/**
	 * Show alert about lack of network during VoIP call.
	 */
	public void showNoNetworkAlert() {
		showAlert(R.string.alert_no_network);
	}

	/**
	 * Show alert about permission to use (record) microphone
	 */
	public void showMicrophoneAlert() {
		showAlert(R.string.alert_microphone);
	}

	/**
	 * Show alert about wifi being offered.
	 */
	public void showWiFiAlert(Event event) {
		showAlert(R.string.alert_wifi);
	}

	/**
	 * Show alert about unregistration.
	 */
	public void showRegistrationAlert() {
		showAlert(R.string.alert_registration);
	}

	/**
	 * Show alert when the dial was initiated with a different forced account.
	 */
	public void alertForcedDialing(String originalAccountID, CallEvent call, DialActionSet dialAction) {
		showAlert(R.string.alert_registration);
	}

	/**
	 * Method called when web callback status is received from the server.
	 *
	 * @param accountId Account for which this is being reported
	 * @param success   Whether we successfuly issued a call
	 * @param errorDesc Error description
	 */
	public void alertWebCallbackComplete(String accountId, boolean success, String errorDesc) {
		// On failure the server's errorDesc is shown as is. On success a fixed string is shown.
		showAlert(success ? AndroidUtil.getString(R.string.alert_web_callback_complete) : errorDesc);
	}

	/**
	 * Method called when web callback is done and the call-through call should be placed.
	 *
	 * @param accountId The account used for callback
	 * @param success   Whether this call went through or not (will have dummy parameters if not)
	 * @param dialstr   The dialstring to be dialed
	 */
	public void alertCallThroughComplete(String accountId, boolean success, String dialstr) {
		showAlert(R.string.alert_call_through_complete);
	}

	public void presentDialActionSheet(CallActionSheetConfig config) {
		// The config is stored before the activity starts, so it is already set when that activity
		// runs. NEW_TASK is needed because the start comes from the application context, not an
		// Activity.
		Application.instance().setCurrentActionSheetConfig(config);
		Application.instance().startActivity(
				new Intent(Application.instance(), getCallActionSheetConfigDialogActivity())
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public boolean isDialActionPresented() {
		// The base class never reports an action sheet as shown.
		return false;
	}

	/**
	 * Function used to acquire the call which should be controlled.
	 *
	 * @return CallEvent target for controlling
	 */
	@Nullable
	public CallEvent getControlledCall() {
		return Application.instance().getCurrentCallEvent();
	}

	/**
	 * Launches call screen for the given active call.
	 *
	 * @param event the active call to handle
	 */
	public void showCallWithId(@NonNull CallEvent event) {
		Application app = Application.instance();
		// Set before the activity starts so getControlledCall returns this event from then on.
		app.setCurrentCallEvent(event);
		Intent call = new Intent(app, getCallActivity()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		app.startActivity(call);
	}

	/**
	 * Generic interface for composing a message.
	 *
	 * @return <code>true</code> if the message composition is attempted, where
	 * appropriate composer is used or <code>false</code> if the composition
	 * fails.
	 */
	public abstract boolean composeMessage(@NonNull MessageEvent message);

	public abstract void messageSendingComplete(@Nullable String messageID, boolean success);

	public abstract void composeMessageTo(@NonNull CallEvent call);

	public void initiateCall(@NonNull CallEvent call, @NonNull Call.DesiredMedia desiredMedia) {
	}

	@SuppressWarnings("UnusedParameters")
	public void handleCoupon(@NonNull String coupon, @NonNull String keyword) {
	}

	@NonNull
	protected abstract Class<? extends Activity> getCallActivity();

	/**
	 * Checks if GSM network service is present, so the GSM calls can be made with {@link #dialGsm(String, String)}
	 * @return True if the GSM calls can be placed
	 */
	public boolean canPlaceGsmCalls() {
		TelephonyManager telephonyManager =
				((TelephonyManager)Application.instance().getSystemService(Context.TELEPHONY_SERVICE));
		// CDMA and GSM phones can place cellular calls. SIP, NONE and any unknown type return
		// false.
		switch (telephonyManager.getPhoneType())
		{
			case TelephonyManager.PHONE_TYPE_CDMA:
			case TelephonyManager.PHONE_TYPE_GSM:
				return true;
			case TelephonyManager.PHONE_TYPE_SIP:
			case TelephonyManager.PHONE_TYPE_NONE:
			default:
				return false;
		}
	}

	/**
	 * Calls GSM API method to initiate GSM call.
	 *
	 * @param reference Destination number for call. string should contain only number and optionally '+' character at beginning for international number
	 * @param originAccountId The account to dial from
	 * @return true if the call will be dialed
	 */
	public final boolean dialGsm(@NonNull String reference, @NonNull String originAccountId) {
		// originAccountId is not passed on. Only the number reaches doDialGsm.
		return doDialGsm(reference);
	}

	/**
	 * @param reference Gsm reference
	 */
	protected boolean doDialGsm(final String reference) {
		// Without CALL_PHONE this asks for the permission and returns false at once. If the
		// permission is granted later, the callback dials then, so false does not mean the call
		// never happens. Denial does nothing.
		if (!AndroidUtil.checkPermission(Manifest.permission.CALL_PHONE))
		{
			Permission.fromStrings(Manifest.permission.CALL_PHONE).request(new Permission.OnResult()
			{
				@Override
				public void onPermissionGranted(@NonNull Permission group)
				{
					GsmCallUtil.dialGsm(reference);
				}
			});
			return false;
		}
		else
		{
			GsmCallUtil.dialGsm(reference);
			return true;
		}
	}

	/**
	 * @param data the number to be copied
	 * @return true, if the copy operation was most likely successful, otherwise returns false.
	 */
	@SuppressWarnings("UnusedParameters")
	public boolean copyNumber(@NonNull String data) {
		ClipboardManager clipboard = (ClipboardManager)
				AndroidUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// The clip has no label. The method returns true without checking the result.
		clipboard.setPrimaryClip(ClipData.newPlainText(null, data));

		return true;
	}

	/**
	 * Method to open web url from provided reference, possibly a partial url.
	 *
	 * @return true, if the url was opened, false otherwise
	 */
	@SuppressWarnings("UnusedParameters")
	public boolean openUrl(@NonNull String reference){
		// The base version opens nothing and still returns true.
		return true;
	}

	/**
	 * @return Activity that configures actionsheet for call at runtime.
	 */
	@NonNull
	protected abstract Class<? extends CallActionSheetConfigDialogActivity> getCallActionSheetConfigDialogActivity();
}
