/*
 * Builds and posts the app's Android status-bar notifications for incoming messages, call states,
 * missed calls, voicemail and calls put on hold, and builds a status notification that callers
 * post themselves. The public doNotification overloads and show methods each pick a title, text,
 * icons, actions and a fixed notification id, then pass them to showNotification, which assembles
 * a NotificationCompat.Builder and posts it. Each id names one slot, so a new notification of the
 * same kind replaces the old one and cancelNotification clears it. Message notifications rely on
 * getUnreadMessagesCount running first, because it refills the unread list and the conversation
 * fields that the builder reads. Terminal call states cancel the call notifications, then call
 * tryNotifyOtherCall to re-post one for any call still active.
 */
package cz.dorvezo.softphone.app;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.RemoteInput;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.ContactDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.util.Types;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NotificationHandler
{
	/**
	 * Fixed notification ids, one slot per kind; posting again with the same id replaces that
	 * notification instead of adding one.
	 */
	public static final int ID_MESSAGE           = 100;
	public static final int ID_MESSAGE_AUTOHIDE  = 101;
	public static final int ID_MISSED_CALL       = 200;
	public static final int ID_MISSED_CALL_PUSH  = 201;
	public static final int ID_CALL_IN_PROGRESS  = 300;
	public static final int ID_CALL_PUT_ON_HOLD  = 301;
	public static final int ID_CALL_INCOMING     = 302;
	public static final int ID_VOICEMAIL         = 400;

	/**
	 * Shared by every method that posts or cancels, so an id posted by one method can be cancelled
	 * by another.
	 */
	private NotificationManager mNotificationManager = (NotificationManager)AndroidUtil.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Refilled by each getUnreadMessagesCount call with every received message newer than its
	 * stream's last-seen time; read when building inbox lines and the mark-as-read keys.
	 */
	private List<MessageEvent> mUnreadMessageList;
	/**
	 * Holds at most as many missed calls as the missed count in SoftphoneGuiContext; the oldest
	 * entries are trimmed first.
	 */
	private List<CallEvent> mUnreadMissedCallList;
	private CallEvent mCallEvent;
	/**
	 * Number of distinct stream keys in mUnreadMissedCallList, recomputed each time a missed or
	 * rejected call is handled.
	 */
	private int mCallerCount;
	/**
	 * Number of streams with at least one unread received message, as counted by the last
	 * getUnreadMessagesCount call.
	 */
	private int mConversationCount;
	/**
	 * Stays true unless two unread messages come from streams whose first party has different
	 * transport URIs.
	 */
	private boolean isOnlyOneConversationUnread;
	/**
	 * Given as the sound of the on-hold notification, so showNotification takes its custom-sound
	 * branch and drops the default sound and vibration.
	 */
	private Uri dummySoundUri = Uri.parse("android.resource://"+AndroidUtil.getContext().getPackageName()+ "/" +"empty.wav");

	/**
	 * Marks the defaults parameter of showNotification as a mask of Notification.DEFAULT_* flags;
	 * with SOURCE retention it is dropped at compile time.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface Defaults {}

	public NotificationHandler()
	{
		// Clears every notification of this app before the lists start empty, so the tray and the
		// in-memory lists agree.
		mNotificationManager.cancelAll();

		mUnreadMessageList = new ArrayList<>();
		mUnreadMissedCallList = new ArrayList<>();
	}

	/**
	 * Dispatches by event type; events that are neither calls nor messages are ignored, and
	 * callState is used only for calls.
	 */
	public void doNotification(Event event, Call.State callState)
	{
		if (event instanceof CallEvent)
		{
			doNotification((CallEvent)event, callState);
		}
		else if (event instanceof MessageEvent)
		{
			doNotification((MessageEvent)event);
		}
	}

	public void doNotification(MessageEvent event)
	{
		// The first party's transport URI is what getUnreadMessagesCount compares other unread
		// messages against.
		String stream = event.getStream().getStreamParty(0).currentTransportUri;

		// Must run before any notification is built, because it refills mUnreadMessageList,
		// mConversationCount and isOnlyOneConversationUnread.
		int unreadMessagesCount = getUnreadMessagesCount(stream);

		final Activity activity = Activity.getLast();

		// The auto-hide path is taken only when the most recent activity is active and is a
		// message detail screen showing this same stream.
		if (activity != null &&
				activity.getState() == Instance.State.Active &&
				activity instanceof MessageDetailActivity &&
				((MessageDetailActivity)activity).getEventStream() != null &&
				((MessageDetailActivity)activity).getEventStream().key.equals(event.getStream().key))
		{
			// Uses the separate id 101, so the brief notification and its cancellation leave any
			// notification under id 100 untouched.
			doNotification(event, unreadMessagesCount, ID_MESSAGE_AUTOHIDE);
			// Removes the brief notification 1500 ms later on the shared handler.
			AndroidUtil.handler.postDelayed(()->{
				mNotificationManager.cancel(ID_MESSAGE_AUTOHIDE);
			}, 1500);
		}
		else
		{
			doNotification(event, unreadMessagesCount);
		}
	}

	private void doNotification(MessageEvent messageEvent, int unreadMessagesCount)
	{
		doNotification(messageEvent, unreadMessagesCount, ID_MESSAGE);
	}

	private void doNotification(MessageEvent messageEvent, int unreadMessagesCount, int id)
	{
		// A stream with notify set to false posts nothing; a missing attribute counts as true. The
		// unread counts have already been refreshed by then.
		boolean notify = Types.toBool(messageEvent.getStream().getAttribute("notify"), true);
		if (!notify)
			return;

		Context ctx = AndroidUtil.getContext();
		Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
		String title;
		String contentText;
		int priority = NotificationCompat.PRIORITY_DEFAULT;

		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		StreamParty streamParty = messageEvent.getRemoteUser(0).toStreamParty();
		String genericUri = streamParty.currentTransportUri;

		// With unread messages in several streams, the title is the app name and the text gives
		// both counts; for 3 unread in 2 streams it is lbl_msg_conversation with 3 and 2.
		// Otherwise the sender's address is the title.
		if(mConversationCount>1)
		{
			title = AndroidUtil.getString(R.string.app_name);
			contentText = AndroidUtil.getString(R.string.lbl_msg_conversation, unreadMessagesCount, mConversationCount);
		}
		else
		{
			title = MessageUtil.getEventAddress(messageEvent);
			contentText = AndroidUtil.getString(R.plurals.messages, unreadMessagesCount);

			// A contact photo is used only when one conversation is unread; the display name then
			// replaces the URI handed to getNotificationBitmap below.
			if (streamParty.contactId != null)
			{
				largeIcon = DrawableUtil.getContactPhoto(largeIcon, streamParty.contactId);
				genericUri = streamParty.displayName;
			}
		}

		largeIcon = ContactDrawable.getNotificationBitmap(largeIcon, AndroidUtil.getResources(), streamParty.contactId, genericUri, streamParty.genericUri, Units.dp(40.0F));

		// One inbox line per unread message across all streams; the flag tells getMessage whether
		// several conversations are shown.
		for (MessageEvent msg : mUnreadMessageList)
		{
			inboxStyle.addLine(MessageUtil.getMessage(msg, mConversationCount>1));
		}

		inboxStyle.setSummaryText(contentText);

		// Opens the home screen with the message action; the single-conversation branch later adds
		// the stream key so the tap can target that conversation.
		Intent intent = new Intent(ctx, HomeActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.setAction("cz.dorvezo.softphone.MESSAGE");

		ArrayList<NotificationCompat.Action> actions = new ArrayList<>();
		// The brief auto-hide notification gets no actions and keeps default priority.
		if (id != ID_MESSAGE_AUTOHIDE)
		{
			// Add method MARK AS READ:

			Intent brIntent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_MARK_AS_READ", null, ctx, NotificationBroadcastReceiver.class);
			Bundle extras = new Bundle();
			extras.putString("streamKey", messageEvent.getStreamKey());
			// One key per unread message, so a stream with several unread messages appears several
			// times in the list.
			ArrayList<String> streamKeys = new ArrayList<>();
			for(MessageEvent unreadEvent : mUnreadMessageList)
			{
				streamKeys.add(unreadEvent.getStreamKey());
			}
			extras.putStringArrayList("streamKey", streamKeys);

			brIntent.putExtras(extras);

			// Request code 0 with FLAG_UPDATE_CURRENT means each new message notification reuses
			// this broadcast and replaces its extras with the latest keys.
			NotificationCompat.Action markAsReadAction = new NotificationCompat.Action(
					R.drawable.ic_reply_white_24dp,
					AndroidUtil.getString(R.string.mark_as_read),
					PendingIntent.getBroadcast(ctx, 0, brIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			actions.add(markAsReadAction);
			priority = NotificationCompat.PRIORITY_HIGH;


			if (isOnlyOneConversationUnread) // Only Add Method Reply to sender (By Intent/Direct) if there is only one unread stream
			{
				// Add Method Reply to Sender:
				intent.putExtra("streamKey", messageEvent.getStreamKey());
				Intent allIntent = new Intent(intent); // Copy so the keyboard extra only goes to the reply action
				allIntent.putExtra("showKeyboard", 0);

				NotificationCompat.Action replyAction = null;
				// Below API 24 the reply opens the app through an activity intent. From API 24 on,
				// the text is entered inline and delivered by broadcast.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				{
					// FLAG_ONE_SHOT lets this reply intent be used only once.
					replyAction = new NotificationCompat.Action(
							R.drawable.ic_reply_white_24dp,
							AndroidUtil.getString(R.string.reply),
							PendingIntent.getActivity(AndroidUtil.getContext(), 0, allIntent, PendingIntent.FLAG_ONE_SHOT));
				}
				else
				{
					String replyLabel = AndroidUtil.getString(R.string.reply);

					// The typed text comes back to the receiver's broadcast under this RemoteInput
					// key.
					RemoteInput remoteInput = new RemoteInput.Builder("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT")
							.setLabel(replyLabel)
							.build();

					Intent broadcastIntent = new Intent("cz.dorvezo.gui.ACTION_MESSAGE_REPLY", null, ctx, NotificationBroadcastReceiver.class);
					final Bundle replyExtras = new Bundle();
					replyExtras.putString("streamKey", messageEvent.getStreamKey());
					replyExtras.putInt("cz.dorvezo.gui.EXTRA_MESSAGE_REPLY_TEXT", id);
					broadcastIntent.putExtras(replyExtras);

					replyAction = new NotificationCompat.Action.Builder(
							R.drawable.ic_reply_white_24dp,
							AndroidUtil.getString(R.string.reply),
							PendingIntent.getBroadcast(ctx, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT))
							.addRemoteInput(remoteInput)
							.build();
				}

				actions.add(replyAction);
			}
			else // Add method "View" to display all inbox
			{
				// Opens the home screen without a stream key, since the unread messages span
				// several conversations.
				actions.add(new NotificationCompat.Action(
						R.drawable.ic_view_stream_white_24dp,
						AndroidUtil.getString(R.string.view),
						PendingIntent.getActivity(AndroidUtil.getContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT)));
			}
		}

		boolean vibrate = Types.toBool(messageEvent.getStream().getAttribute("vibrate"), true);
		// A stream-specific sound URI; when absent, soundUri stays null and the default sound
		// flags are left as chosen.
		String sound = Types.toString(messageEvent.getStream().getAttribute("notification"));
		Uri soundUri = sound == null ? null : Uri.parse(sound);

		// With vibrate off, defaults is ~DEFAULT_VIBRATE, all bits but 2, so sound and lights stay
		// on; if a sound URI is also set, showNotification clears bit 1 too, leaving only lights.
		showNotification(
				intent,
				title,
				contentText,
				contentText,
				inboxStyle,
				actions,
				vibrate ? Notification.DEFAULT_ALL : ~Notification.DEFAULT_VIBRATE,
				soundUri,
				id,
				largeIcon,
				R.drawable.ic_notification_message,
				false,
				true,
				priority,
				null,
				null);
	}

	/**
	 * Starts from a default of an ongoing in-progress notification with id 300 that opens the call
	 * screen. Each state then adjusts these values, and only states that set doShowNotification
	 * post anything.
	 */
	public void doNotification(CallEvent callEvent, Call.State state)
	{
		StreamParty streamParty;
		NotificationCompat.Style style = null;
		ArrayList<NotificationCompat.Action> actions = null;

		String contentText = "";
		String contentTextForTicker = "";

		Context ctx = AndroidUtil.getContext();
		String title = ctx.getString(R.string.app_name);
		Class<?> clazz = CallActivity.class;
		String action = Intent.ACTION_MAIN;
		int id = ID_CALL_IN_PROGRESS;
		int icon = R.drawable.ic_notification_call;
		Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
		boolean doShowNotification = false;
		boolean ongoing = true;
		boolean autoCancel = false;
		int priority = NotificationCompat.PRIORITY_DEFAULT;
		Bundle extras = new Bundle();
		Uri sound = null;
		PendingIntent fullScreenIntent = null;
		String category = null;

		streamParty = callEvent.getRemoteUser().toStreamParty();
		String genericUri = streamParty.currentTransportUri;

		switch (state)
		{
			// An outgoing call being set up shows the outgoing label and a hang-up action.
			case Trying:
				contentText = ctx.getString(R.string.outgoing_call_label);
				contentTextForTicker = contentText;
				doShowNotification = true;

				actions = new ArrayList<>();
				actions.add(createHangupAction(ctx, callEvent.getEventId()));
				break;

			// Once the call is answered, the ringing notification is cancelled; the in-progress
			// one stays ongoing even with auto-cancel set.
			case Established:
				contentText = ctx.getString(R.string.call_in_progress);
				contentTextForTicker = contentText;
				doShowNotification = true;
				autoCancel = true;

				actions = new ArrayList<>();
				actions.add(createHangupAction(ctx, callEvent.getEventId()));

				cancelNotification(NotificationHandler.ID_CALL_INCOMING);
				break;

			case IncomingRinging:
				String accountTitle = "";

				// The account title is added only with more than one enabled account and the
				// setting on. It names the ringing call's account.
				if (Instance.Registration.getEnabledAccounts().length > 1 && GuiContext.instance().showAccountTitleInNotification.get())
				{
					String accountId = callEvent.getAccountId();
					String account = Util.getAccountName(accountId);
					accountTitle = AndroidUtil.getString(R.string.notification_template_string, account);
				}

				String appTitle = "";
				// Below API 24 the app name is put into the incoming-call text; from 24 on it is
				// left empty.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				{
					appTitle = AndroidUtil.getString(R.string.notification_template_string, AndroidUtil.getString(R.string.app_name));
				}

				// Either part may be empty, for example with one enabled account or the
				// account-title setting off.
				contentText = AndroidUtil.getString(R.string.incoming_call_format, appTitle, accountTitle);
				contentTextForTicker = contentText;
				title = MessageUtil.getEventAddress(callEvent);
				id = ID_CALL_INCOMING;
				doShowNotification = true;
				autoCancel = true;
				actions = new ArrayList<>();

				// The event id goes into the content intent's extras, so tapping opens the call
				// screen for this call.
				long cId = callEvent.getEventId();
				extras.putLong("event_id", cId);

				// Contact Info
				if (streamParty.contactId != null)
				{
					largeIcon = ContactDrawable.getNotificationBitmap(largeIcon, AndroidUtil.getResources(), streamParty.contactId, streamParty.displayName, streamParty.genericUri, Units.dp(40.0F));
					genericUri = streamParty.displayName;
				}

				// A video offer gets answer-with-video, answer-voice-only and dismiss actions,
				// three in all; otherwise answer and dismiss, two.
				if (Instance.Calls.offersIncomingVideo(callEvent))
				{
					contentText = AndroidUtil.getString(R.string.incoming_video_call, appTitle, accountTitle);
					contentTextForTicker = contentText;

					NotificationCompat.Action actionAnswerVideo = createAnswerVideoAction(ctx, cId);
					actions.add(actionAnswerVideo);
					NotificationCompat.Action actionAnswerVoice = createAnswerNoVideoAction(ctx, cId);
					actions.add(actionAnswerVoice);
				}
				else
				{
					NotificationCompat.Action actionAnswer = createAnswerAction(ctx, cId);
					actions.add(actionAnswer);
				}

				NotificationCompat.Action actionDismiss = createDismissAction(ctx, cId);
				actions.add(actionDismiss);

				priority = NotificationCompat.PRIORITY_HIGH;
				category = NotificationCompat.CATEGORY_CALL;

				// A full-screen intent is attached only when the setting is on and the keyguard is
				// not restricting input; FLAG_CANCEL_CURRENT replaces any earlier one for the call
				// screen.
				if (SoftphoneGuiContext.instance().incomingCallAsNotification.get())
				{
					KeyguardManager keyguardManager = (KeyguardManager)ctx.getSystemService(Context.KEYGUARD_SERVICE);
					if (!keyguardManager.inKeyguardRestrictedInputMode())
					{
						Intent fullscreenIntent = new Intent(ctx, CallActivity.class);
						Bundle extrasFullscreen = new Bundle();
						extrasFullscreen.putLong("event_id", cId);
						fullscreenIntent.putExtras(extrasFullscreen);
						fullScreenIntent = PendingIntent.getActivity(ctx, 0, fullscreenIntent, PendingIntent.FLAG_CANCEL_CURRENT);
					}
				}
				break;

			case IncomingMissed:
			case IncomingRejected:
				// With a count of zero or less, nothing is shown and control falls through to the
				// clean-up below.
				int missed = SoftphoneGuiContext.instance().missedCount.get();

				if (missed > 0)
				{
					// The list keeps the missed calls that the count covers, and their callers are counted.
					if (state == Call.State.IncomingMissed)
						mUnreadMissedCallList.add(callEvent);
					// Trims the oldest entries until the list fits the count; with a count of 2
					// and three stored calls, index 0 is removed once. A rejected call is not
					// added but still triggers the trim.
					while (mUnreadMissedCallList.size() > missed)
						mUnreadMissedCallList.remove(0);
					// Callers are distinct stream keys; calls from A, A and B give a caller count
					// of 2.
					HashSet<String> callers = new HashSet<>();
					for (CallEvent event : mUnreadMissedCallList)
						callers.add(event.getStreamKey());
					mCallerCount = callers.size();

					clazz = HomeActivity.class;
					action = "cz.dorvezo.softphone.MISSED_CALL";
					id = ID_MISSED_CALL;
					doShowNotification = true;
					ongoing = false;

					icon = R.drawable.ic_notification_call_missed;
					autoCancel = true;

					// Contact Info
					if (streamParty.contactId != null && (mCallerCount == 1))
					{
						largeIcon = DrawableUtil.getContactPhoto(largeIcon, streamParty.contactId);
						genericUri = streamParty.displayName;
					}

					// Title
					title = AndroidUtil.getString(R.plurals.lbl_missed_calls, missed);

					// Content
					contentTextForTicker = ctx.getString(R.string.lbl_missed_call_msg, MessageUtil.getEventAddress(callEvent));

					// With several missed calls the text repeats the plural count and the inbox
					// lists each kept call's address; a single missed call shows just that
					// caller's address.
					if (missed > 1)
						contentText = AndroidUtil.getString(R.plurals.lbl_missed_calls, missed);
					else
						contentText = MessageUtil.getEventAddress(callEvent);

					// Style & Content
					if (missed > 1)
					{
						NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
						for (CallEvent event : mUnreadMissedCallList)
						{
							inboxStyle.addLine(MessageUtil.getEventAddress(event));
						}
						style = inboxStyle;
					}

					cancelNotification(ID_CALL_INCOMING);
				}
				// Missed calls also clear the call notifications below

			case IncomingAnsweredElsewhere:
			case IncomingForwarded:
			case Unauthorized:
			case Error:
			case Terminated:

				// Clears ids 300 and 302 but not the missed-call id 200, so a missed-call
				// notification set up above is still posted at the end, after any other call is
				// re-notified.
				cancelRunningNotifications();
				cancelNotification(ID_CALL_INCOMING);

				tryNotifyOtherCall();
				break;

			default:
				break;
		}

		if (doShowNotification)
		{
			// Built once from whichever photo and display URI the chosen state left.
			largeIcon = ContactDrawable.getNotificationBitmap(largeIcon, AndroidUtil.getResources(), streamParty.contactId, genericUri, streamParty.genericUri, Units.dp(40.0F));
			Intent intent = new Intent(ctx, clazz);
			intent.setAction(action)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtras(extras);

			// The stream key is added unless several different callers are behind missed calls, so
			// a tap opens a specific conversation only when it is unambiguous. Rejected calls
			// always get it.
			if(state != Call.State.IncomingMissed || mCallerCount == 1)
				intent.putExtra("streamKey", callEvent.getStreamKey());

			// Call notifications pass defaults 0 and no sound, so the builder adds no default
			// sound, vibration or lights.
			showNotification(
					intent,
					title,
					contentText,
					contentTextForTicker,
					style,
					actions,
					0,
					sound,
					id,
					largeIcon,
					icon,
					ongoing,
					autoCancel,
					priority,
					fullScreenIntent,
					category);
		}
	}

	/**
	 * Runs after a call ends. It re-posts a notification for a call still in progress, looking
	 * only at the first call of each conference.
	 */
	private void tryNotifyOtherCall()
	{
		if(Instance.Calls.getNonTerminalCount() > 0)
		{
			CallEvent established = null;
			CallEvent trying = null;

			for(String conference: Instance.Calls.Conferences.list())
			{
				CallEvent[] calls = Instance.Calls.Conferences.getCalls(conference);
				if(calls.length == 0)
					continue;
				Call.State state = Instance.Calls.getState(calls[0]);
				// A conference whose first call has ended is skipped.
				if(state.isTerminal())
					continue;
				// Each ringing call is re-notified at once under id 302, so with several the last
				// one in list order stays shown.
				if(state == Call.State.IncomingRinging)
					doNotification(calls[0], state);
				else if(state == Call.State.Established)
					established = calls[0];
				else if(state == Call.State.Trying)
					trying = calls[0];
			}
			// An outgoing call being set up takes precedence over an established one; both post
			// under id 300, and among several of one state the last one in the list wins.
			if(trying != null)
			{
				doNotification(trying, Call.State.Trying);
			}
			else if(established != null)
			{
				doNotification(established, Call.State.Established);
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////// MISSED PUSH NOTIFICATION /////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////

	// Missed Call Notification for Push Notification only.
	public void doNotification(String address)
	{
		// Posts with the fixed id 201, so each new push-reported missed call replaces the previous
		// one. The text is only the given address, with no contact lookup.
		Context ctx = AndroidUtil.getContext();
		String title = ctx.getString(R.string.app_name);
		String text = address;

		Class<?> clazz = HomeActivity.class;
		String action = "cz.dorvezo.softphone.MISSED_CALL";
		int id = ID_MISSED_CALL_PUSH;
		int icon = R.drawable.ic_notification_call_missed;
		boolean autoCancel = false;

		Intent intent = new Intent(ctx, clazz)
				.setAction(action)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
		// No contact id or URI is given, so the bitmap comes only from the default icon.
		largeIcon = ContactDrawable.getNotificationBitmap(largeIcon, AndroidUtil.getResources(), null, "", "", Units.dp(40.0F));

		showNotification(
				intent,
				title,
				text,
				text,
				null,
				null,
				0,
				null,
				id,
				largeIcon,
				icon,
				false,
				autoCancel,
				NotificationCompat.PRIORITY_DEFAULT,
				null,
				null);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////// VOICE MAIL /////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////////
	public void showVoiceMailNotification(@NonNull AccountXml account, @NonNull Voicemail.Record voicemail)
	{
		// Uses the fixed id 400, so a newer voicemail status replaces the older one. The text
		// combines the account title with the new and old message counts.
		Context ctx = AndroidUtil.getContext();
		String title = ctx.getString(R.string.app_name);
		String text = AndroidUtil.getString(R.string.voice_mail_notification, account.getString("title"), voicemail.newMessages , voicemail.oldMessages);

		Class<?> clazz = HomeActivity.class;
		int id = ID_VOICEMAIL;
		int icon = R.drawable.ic_voicemail_black_36dp;
		int defaults = 0;
		boolean autoCancel = true;

		Intent intent = new Intent(ctx, clazz)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Big-text style lets the full voicemail line show when expanded.
		NotificationCompat.BigTextStyle notificationBigTextStyle = new NotificationCompat.BigTextStyle().bigText(text);

		showNotification(
				intent,
				title,
				text,
				text,
				notificationBigTextStyle,
				null,
				defaults,
				null,
				id,
				null,
				icon,
				false,
				autoCancel,
				NotificationCompat.PRIORITY_DEFAULT,
				null,
				null);
	}

	public void showCallOnHoldNotification()
	{
		// Uses id 301 with high priority and opens the call screen; it is neither ongoing nor
		// auto-cancelled.
		Context ctx = AndroidUtil.getContext();
		Intent intent = new Intent(ctx, CallActivity.class)
				.setAction(Intent.ACTION_MAIN)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Bitmap largeIcon = AndroidUtil.getBitmap(R.drawable.icon_notification);
		largeIcon = ContactDrawable.getNotificationBitmap(largeIcon, AndroidUtil.getResources(), null, "", "", Units.dp(40.0F));

		String text = AndroidUtil.getString(R.string.on_hold_automatically);

		showNotification(
				intent,
				AndroidUtil.getString(R.string.app_name),
				text,
				text,
				null,
				null,
				0,
				dummySoundUri,
				ID_CALL_PUT_ON_HOLD,
				largeIcon,
				R.drawable.ic_notification_call,
				false,
				false,
				NotificationCompat.PRIORITY_HIGH,
				null,
				null);
	}

	protected void showNotification(Intent intent,
	                                String title,
	                                String text,
	                                String ticker,
	                                NotificationCompat.Style style,
	                                ArrayList<NotificationCompat.Action> actions,
	                                @Defaults int defaults,
	                                Uri sound,
	                                int id,
	                                Bitmap largeIcon,
	                                int icon,
	                                boolean ongoing,
	                                boolean autoCancel,
	                                int priority,
	                                PendingIntent fullScreenIntent,
	                                String category)
	{
		Context ctx = AndroidUtil.getContext();
		// The content intent uses request code 0 with FLAG_UPDATE_CURRENT. Notifications whose
		// intents share a component and action therefore share one PendingIntent, whose extras are
		// replaced by the latest ones.
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(ctx)
						.setContentIntent(PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
						.setContentText(text)
						.setContentTitle(title)
						.setLargeIcon(largeIcon)
						.setSmallIcon(icon)
						.setTicker(ticker)
						.setPriority(priority);

		if (category != null)
			builder.setCategory(category);

		if (fullScreenIntent != null)
			builder.setFullScreenIntent(fullScreenIntent, true);

		if (autoCancel)
			builder.setAutoCancel(true);

		if (style != null)
			builder.setStyle(style);

		if (actions != null)
		{
			for (NotificationCompat.Action action : actions)
			{
				builder.addAction(action);
			}
		}

		if (ongoing)
			builder.setOngoing(true); // force ongoing

		if (sound != null) // a custom sound replaces the default sound and vibration
		{
			builder.setSound(sound);
			// For example DEFAULT_ALL with a sound becomes all bits except DEFAULT_SOUND, keeping
			// lights; vibration is cleared separately on the line below.
			defaults &= ~Notification.DEFAULT_SOUND;
			builder.setVibrate(null);
		}

		builder.setDefaults(defaults);

		Notification notification = builder.build();

		// Posting under an id already shown replaces that notification in place.
		mNotificationManager.notify(id, notification);
	}

	/**
	 * @param address - address the other unread messages are compared with; taken from the first unread message when empty
	 * @return number of unread received messages
	 */
	private int getUnreadMessagesCount(String address)
	{
		// Fetches every stream, then for each stream its received message events, so the cost
		// grows with the whole history.
		StreamFetchResult streams = Instance.Events.fetch(new StreamQuery());

		// The three fields are reset here, so callers always see the counts of this pass only.
		mUnreadMessageList.clear();
		mConversationCount = 0;
		isOnlyOneConversationUnread = true;

		for (EventStream stream : streams.streams)
		{
			EventQuery q = new EventQuery();
			q.streamKey = stream.key;
			q.directionMask = 1; // received
			q.eventType = MessageEvent.class;

			EventFetchResult events = Instance.Events.fetch(q);

			boolean streamCounted = false;

			for (Event event : events.events)
			{
				// A message is unread when its timestamp is newer than its stream's last-seen
				// timestamp.
				if (event.getStream().getLastSeenTimestamp().value < event.getTimestamp().value)
				{
					mUnreadMessageList.add((MessageEvent)event);

					// With an empty address, the first unread message's URI becomes the reference
					// for the rest.
					if(TextUtils.isEmpty(address))
						address =  event.getStream().getStreamParty(0).currentTransportUri;

					// The comparison is by transport URI, not stream key. For example, unread
					// messages in streams X and Y with address X give three list entries, a count
					// of 2 and a false flag.
					if(!address.equals(event.getStream().getStreamParty(0).currentTransportUri))
						isOnlyOneConversationUnread = false;

					streamCounted = true;
				}
			}

			if (streamCounted)
				mConversationCount++;
		}

		return mUnreadMessageList.size();
	}

	public void cancelNotification(int id)
	{
		mNotificationManager.cancel(id);
	}

	public void cancelRunningNotifications()
	{
		// Cancels only id 300; the on-hold and ringing notifications are cancelled separately.
		cancelNotification(ID_CALL_IN_PROGRESS);
	}

	public void cancelAllNotifications()
	{
		mNotificationManager.cancelAll();
	}

	/**
	 * Broadcast to NotificationBroadcastReceiver carrying the call's event id. Request code 0 with
	 * FLAG_UPDATE_CURRENT means one PendingIntent per action string, whose event id is updated to
	 * the latest call.
	 */
	private static PendingIntent createCallNotificationPendingIntent(Context context, String action, long callId)
	{
		Intent intent = new Intent(action, null, context, NotificationBroadcastReceiver.class);
		Bundle extras = new Bundle();
		extras.putLong("event_id", callId);
		intent.putExtras(extras);

		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private NotificationCompat.Action createDismissAction(Context context, long callId)
	{
		PendingIntent pendingIntent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_DECLINE_INCOMING_CALL", callId);

		return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, AndroidUtil.getString(R.string.dismiss), pendingIntent);
	}

	private NotificationCompat.Action createAnswerAction(Context context, long callId)
	{
		PendingIntent pendingIntent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL", callId);

		return new NotificationCompat.Action(R.drawable.ic_call_black_24dp, AndroidUtil.getString(R.string.answer), pendingIntent);
	}

	private NotificationCompat.Action createAnswerVideoAction(Context context, long callId)
	{
		PendingIntent pendingIntent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL_VIDEO", callId);

		return new NotificationCompat.Action(R.drawable.ic_videocam_black_24dp, AndroidUtil.getString(R.string.lbl_answer_video_short), pendingIntent);
	}

	private NotificationCompat.Action createAnswerNoVideoAction(Context context, long callId)
	{
		// Uses the same broadcast action as the plain answer action, so answering without video
		// goes through the ordinary voice-answer path.
		PendingIntent pendingIntent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_ANSWER_VOICE_INCOMING_CALL", callId);

		return new NotificationCompat.Action(R.drawable.ic_videocam_off_black, AndroidUtil.getString(R.string.lbl_answer_audio_short), pendingIntent);
	}

	private NotificationCompat.Action createHangupAction(Context context, long callId)
	{
		PendingIntent pendingIntent = createCallNotificationPendingIntent(context, "cz.dorvezo.gui.ACTION_HANG_UP_ONGOING_CALL", callId);

		// The hang-up-all label appears when more than one conference exists.
		int label = Instance.Calls.Conferences.count() > 1 ? R.string.lbl_hang_up_all : R.string.lbl_hang_up;
		return new NotificationCompat.Action(R.drawable.ic_call_end_black_24dp, AndroidUtil.getString(label), pendingIntent);
	}

	/**
	 * Builds a notification that opens the home screen but does not post it; the caller posts it
	 * with its own id.
	 */
	public static Notification createStatusNotification(Context context,
	                                                    @NonNull String contextTitle,
	                                                    @NonNull String contentText,
	                                                    @DrawableRes int smallIconResource,
	                                                    int priority,
	                                                    boolean closeOnStatus)
	{
		Intent intent = new Intent(AndroidUtil.getContext(), HomeActivity.class).setAction(Intent.ACTION_MAIN).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentText(contentText);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setTicker(contentText);
		builder.setContentTitle(contextTitle);
		builder.setSmallIcon(smallIconResource);
		builder.setLargeIcon(AndroidUtil.getBitmap(R.mipmap.icon));
		builder.setPriority(priority);

		// When requested, an exit action is added that broadcasts the exit request; below Lollipop
		// a different icon is used.
		if (closeOnStatus)
		{
			// Exit action handled by the broadcast receiver
			Intent exitIntent = new Intent("cz.dorvezo.gui.ACTION_EXIT_APP_REQUEST", null, context, NotificationBroadcastReceiver.class);
			int iconResource = R.drawable.ic_exit;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				iconResource = R.drawable.ic_exit_app_white_24dp;

			NotificationCompat.Action exitAction = new NotificationCompat.Action(iconResource, AndroidUtil.getString(R.string.exit), PendingIntent.getBroadcast(context, 0, exitIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			builder.addAction(exitAction);
		}

		return builder.build();
	}
}
