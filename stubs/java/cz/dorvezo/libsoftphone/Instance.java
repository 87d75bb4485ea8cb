// Stand-in for the SIP/VoIP engine (not the real library): plain in-memory state that plays the engine's part; Remote plays the far side.
package cz.dorvezo.libsoftphone;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.CallHandlerAppInterface;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.AudioRoute;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.CodecInfo;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.SecurityStatus;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.libsoftphone.event.Timestamp;
import cz.dorvezo.libsoftphone.event.history.EventFetchResult;
import cz.dorvezo.libsoftphone.event.history.EventQuery;
import cz.dorvezo.libsoftphone.event.history.StreamFetchResult;
import cz.dorvezo.libsoftphone.event.history.StreamQuery;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

public final class Instance {

	public static Preferences preferences;

	static final int MAX_CALLS = 4;
	static final int RESULT_ANSWERED = 1, RESULT_MISSED = 2, RESULT_REJECTED = 3, RESULT_BUSY = 4, RESULT_FORWARDED = 5,
			RESULT_NOT_ANSWERED = 6;
	private static final String ACCOUNTS_STORE = "libsoftphone_accounts";
	private static final String RESET_MARKER = "libsoftphone.reset";
	private static final String[] ACCOUNT_KEYS = {"id", "title", "username", "host", "enabled", "displayCacheMismatchInMitm", "zrtpCallerId"};
	private static final int STATUS_NOTIFICATION_ID = 1;
	private static final CodecInfo[] AUDIO_CODECS = {new CodecInfo("111", "Opus"), new CodecInfo("9", "G.722"),
			new CodecInfo("8", "PCMA"), new CodecInfo("0", "PCMU")};
	private static final CodecInfo[] VIDEO_CODECS = {new CodecInfo("99", "H.264"), new CodecInfo("96", "VP8")};

	static State sState = State.Inactive;
	static Context sContext;
	static CallHandlerAppInterface sCallHandler;
	static final Map<String, AccountXml> sAccounts = new LinkedHashMap<>();
	static final Map<String, RegistrationState> sRegistration = new HashMap<>();
	static final List<LiveCall> sCalls = new ArrayList<>();
	static final Map<String, Stream> sStreams = new LinkedHashMap<>();
	static final Set<String> sCertificateExceptions = new HashSet<>();
	/** Remote number -> the caller id remembered when its SAS was verified. */
	static final Map<String, String> sZrtpNames = new HashMap<>();
	static final StringBuilder sLog = new StringBuilder();
	static long sNextEventId = 1;
	static boolean sNetworkAvailable;
	static String sNetworkType = "";
	static AudioRoute sAudioRoute = AudioRoute.Receiver;
	static boolean sMuted;

	private Instance() {
	}

	/** Starts a new engine: every earlier state is dropped (Robolectric keeps classes between tests). */
	public static void createContext(Context app, Object xml) {
		sContext = app;
		sCallHandler = null;
		sAccounts.clear();
		sRegistration.clear();
		sCalls.clear();
		sStreams.clear();
		sCertificateExceptions.clear();
		sZrtpNames.clear();
		sLog.setLength(0);
		sNextEventId = 1;
		sAudioRoute = AudioRoute.Receiver;
		sMuted = false;
		Listeners.clear();
		Preferences.sListeners.clear();
		preferences = new Preferences(PreferenceManager.getDefaultSharedPreferences(app));
		sNetworkType = activeNetworkType();
		sNetworkAvailable = !sNetworkType.isEmpty();
		sState = State.Active;
		loadAccounts();
		if (xml != null)
			applyProvisioning((Xml) xml);
		log("START accounts=" + sAccounts.size() + " network=" + (sNetworkAvailable ? sNetworkType : "none"));
	}

	/** Applies the accounts and settings of a provisioning file; false when it is missing or does not parse. */
	public static boolean reprovision(File file) {
		Xml xml = null;
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				xml = Xml.parse(in);
			} catch (IOException e) {
				log("PROVISION " + file + " failed: " + e);
			}
		}
		if (xml == null) {
			log("PROVISION " + file + " not applied");
			return false;
		}
		applyProvisioning(xml);
		Registration.updateAll();
		accountsChanged();
		return true;
	}

	public static void requestReset() {
		try {
			if (!resetMarker().createNewFile())
				log("RESET already requested");
		} catch (IOException e) {
			log("RESET request failed: " + e);
		}
	}

	public static void resetIfRequested() {
		File marker = resetMarker();
		if (!marker.exists())
			return;
		Context context = AndroidUtil.getApplicationContext();
		context.getSharedPreferences(ACCOUNTS_STORE, Context.MODE_PRIVATE).edit().clear().commit();
		PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
		sAccounts.clear();
		sRegistration.clear();
		marker.delete();
		log("RESET accounts and preferences cleared");
	}

	public static void setCallHandler(CallHandlerAppInterface handler) {
		sCallHandler = handler;
	}

	public static CallHandlerAppInterface getCallHandler() {
		return sCallHandler;
	}

	/** Shuts down: ends every call and unregisters every account. */
	public static void terminate() {
		sState = State.Terminating;
		log("TERMINATE");
		for (LiveCall call : new ArrayList<>(sCalls)) {
			if (!call.mState.isTerminal())
				Calls.hangup(call);
		}
		for (String id : new ArrayList<>(sAccounts.keySet())) {
			if (Registration.getRegistrationState(id) != RegistrationState.None) {
				setRegistrationState(id, RegistrationState.Unregistering);
				setRegistrationState(id, RegistrationState.None);
			}
		}
	}

	public enum State {
		Inactive, Active, Terminating;

		public static boolean isTerminating() {
			return sState == Terminating;
		}
	}

	public static final class Registration {

		public static int getAccountCount() {
			return sAccounts.size();
		}

		public static void updateAll() {
			for (AccountXml account : new ArrayList<>(sAccounts.values()))
				register(account);
		}

		public static AccountXml getAccount(String accountId) {
			return sAccounts.get(accountId);
		}

		/** The first enabled account, else the first account. */
		public static String getDefaultAccountId() {
			AccountXml[] enabled = getEnabledAccounts();
			return enabled.length > 0 ? enabled[0].getString("id") : sAccounts.keySet().stream().findFirst().orElse(null);
		}

		public static RegistrationState getRegistrationState(String accountId) {
			RegistrationState state = sRegistration.get(accountId);
			return state == null ? RegistrationState.None : state;
		}

		public static RegistrationState getRegistrationState(int accountIndex) {
			List<String> ids = new ArrayList<>(sAccounts.keySet());
			return getRegistrationState(accountIndex >= 0 && accountIndex < ids.size() ? ids.get(accountIndex) : null);
		}

		public static int getAccountIndex(String accountId) {
			return new ArrayList<>(sAccounts.keySet()).indexOf(accountId);
		}

		public static int[] getEnabledAccountIndexes() {
			return indexes(true);
		}

		public static int[] getDisabledAccountIndexes() {
			return indexes(false);
		}

		public static AccountXml[] getEnabledAccounts() {
			return sAccounts.values().stream().filter(Instance::isEnabled).toArray(AccountXml[]::new);
		}

		/** Adds or replaces the account (a missing "id" is made up), stores it and registers it when enabled. */
		public static String saveAccount(AccountXml account) {
			String id = putAccount(account);
			storeAccounts();
			log("ACCOUNT saved " + id);
			register(account);
			accountsChanged();
			return id;
		}

		public static void deleteAccount(String accountId) {
			if (sAccounts.remove(accountId) == null)
				return;
			storeAccounts();
			log("ACCOUNT deleted " + accountId);
			if (getRegistrationState(accountId) != RegistrationState.None) {
				setRegistrationState(accountId, RegistrationState.Unregistering);
				setRegistrationState(accountId, RegistrationState.None);
			}
			sRegistration.remove(accountId);
			accountsChanged();
		}

		private static int[] indexes(boolean enabled) {
			List<AccountXml> accounts = new ArrayList<>(sAccounts.values());
			return IntStream.range(0, accounts.size()).filter(i -> isEnabled(accounts.get(i)) == enabled).toArray();
		}
	}

	public static final class Calls {

		public static void close(CallEvent event) {
			sCalls.remove(live(event));
		}

		public static Call.State getState(CallEvent event) {
			return live(event).mState;
		}

		public static boolean offersIncomingVideo(CallEvent event) {
			return event.getDirection() == 1 && live(event).mVideoOffered;
		}

		public static int getNonTerminalCount() {
			return (int) sCalls.stream().filter(call -> !call.mState.isTerminal()).count();
		}

		public static Call.Statistics getStatistics(CallEvent event) {
			return live(event).mStatistics;
		}

		public static Call.HoldStates isHeld(CallEvent event) {
			return new Call.HoldStates(live(event).mLocalHold, live(event).mRemoteHold);
		}

		public static Call.RecordingStatus isRecording(CallEvent event) {
			return live(event).mRecording;
		}

		public static CallEvent[] list() {
			return sCalls.toArray(new CallEvent[0]);
		}

		public static CallEvent getCall(long eventId) {
			return sCalls.stream().filter(call -> call.getEventId() == eventId).findFirst().orElse(null);
		}

		/**
		 * Voice, video and auto calls go out over VoIP and are shown through the call handler; the other actions go to
		 * the handler. Null when no VoIP call was placed.
		 */
		public static CallEvent dial(String number, String accountId, DialAction action) {
			CallHandlerAppInterface handler = sCallHandler;
			String account = accountId != null ? accountId : Registration.getDefaultAccountId();
			if (action == null)
				action = DialAction.AutoCall;
			log("DIAL " + number + " " + action + " account=" + account);
			switch (action) {
				case ShowOptions:
					handler.presentDialActionSheet(new CallActionSheetConfig(number, account, handler.canPlaceGsmCalls()
							? new DialAction[]{DialAction.VoiceCall, DialAction.VideoCall, DialAction.GsmCall, DialAction.Text}
							: new DialAction[]{DialAction.VoiceCall, DialAction.VideoCall, DialAction.Text}));
					return null;
				case GsmCall:
					handler.dialGsm(number, account != null ? account : "");
					return null;
				case WebCallback:
					handler.showWebCallbackAlert();
					return null;
				case CallThrough:
					handler.showCallThroughAlert();
					return null;
				case Text:
					Stream stream = sStreams.get(number);
					handler.composeMessage(new Message(sNextEventId++, stream != null ? stream : new Stream(number, ""), 2,
							account, ""));
					return null;
				default:
					break;
			}
			if (!sNetworkAvailable) {
				handler.showNoNetworkAlert();
				return null;
			}
			if (account == null || Registration.getRegistrationState(account) != RegistrationState.Registered) {
				handler.showRegistrationAlert();
				return null;
			}
			if (getNonTerminalCount() >= MAX_CALLS) {
				handler.showMaxCallAlert(MAX_CALLS);
				return null;
			}
			// In this stub, no INVITE leaves the device. The call is only added to sCalls and set
			// to Trying, and it moves on only through later changeState calls. A real SIP engine
			// sends the INVITE and advances the call from the far side's responses.
			LiveCall call = newCall(account, number, "", 2, action == DialAction.VideoCall);
			call.transients.put("notifyUser", new Json(false));
			for (Listeners.OnNewCall listener : Listeners.get(Listeners.OnNewCall.class))
				listener.onNewCall(call);
			changeState(call, Call.State.Trying, 0);
			handler.showCallWithId(call);
			return call;
		}

		public static void answer(CallEvent event, boolean video) {
			LiveCall call = live(event);
			if (call.mState != Call.State.IncomingRinging)
				return;
			call.mVideo = video && call.mVideoOffered;
			changeState(call, Call.State.Established, RESULT_ANSWERED);
		}

		public static void reject(CallEvent event) {
			if (live(event).mState == Call.State.IncomingRinging)
				changeState(live(event), Call.State.IncomingRejected, RESULT_REJECTED);
		}

		/** Silences a ringing call; it stays ringing until answered or the caller gives up. */
		public static void ignore(CallEvent event) {
			LiveCall call = live(event);
			if (call.mState != Call.State.IncomingRinging)
				return;
			call.transients.put("notifyUser", new Json(false));
			log("IGNORE call " + call.getEventId());
		}

		public static void hangup(CallEvent event) {
			LiveCall call = live(event);
			if (call.mState == Call.State.IncomingRinging)
				reject(call);
			else if (!call.mState.isTerminal())
				changeState(call, Call.State.Terminated, call.mState == Call.State.Established ? RESULT_ANSWERED : RESULT_NOT_ANSWERED);
		}

		public static void setHeld(CallEvent event, boolean held) {
			LiveCall call = live(event);
			if (call.mState != Call.State.Established)
				return;
			call.mLocalHold = held ? Call.HoldState.Held : Call.HoldState.None;
			log((held ? "HOLD call " : "RESUME call ") + call.getEventId());
		}

		public static void setRecording(CallEvent event, boolean recording) {
			LiveCall call = live(event);
			if (call.mState != Call.State.Established)
				return;
			call.mRecording = recording ? Call.RecordingStatus.Recording : Call.RecordingStatus.Stopped;
			log((recording ? "RECORD start call " : "RECORD stop call ") + call.getEventId());
		}

		/** Blind transfer: the call goes to the number and ends here. */
		public static void transfer(CallEvent event, String number) {
			LiveCall call = live(event);
			if (call.mState != Call.State.Established)
				return;
			log("REFER call " + call.getEventId() + " to " + number);
			// A blind transfer here only logs the REFER and ends the call. No REFER request is
			// sent. A real SIP engine sends one and learns from the far side whether the transfer
			// went through.
			changeState(call, Call.State.Terminated, RESULT_ANSWERED);
		}

		/** Connects the two parties with each other; both calls end here. */
		public static void attendedTransfer(CallEvent event, CallEvent target) {
			LiveCall call = live(event), other = live(target);
			if (call.mState != Call.State.Established || other.mState != Call.State.Established)
				return;
			log("REFER call " + call.getEventId() + " to call " + other.getEventId());
			changeState(call, Call.State.Terminated, RESULT_ANSWERED);
			changeState(other, Call.State.Terminated, RESULT_ANSWERED);
		}

		public static void forward(CallEvent event, String number) {
			LiveCall call = live(event);
			if (call.mState != Call.State.IncomingRinging)
				return;
			log("FORWARD call " + call.getEventId() + " to " + number);
			changeState(call, Call.State.IncomingForwarded, RESULT_FORWARDED);
		}

		public static void sendDtmf(CallEvent event, char digit) {
			if (live(event).mState == Call.State.Established)
				log("DTMF call " + event.getEventId() + " " + digit);
		}

		/** Every call starts as a conference of its own; join puts calls into one. */
		public static final class Conferences {

			public static String[] list() {
				return sCalls.stream().map(call -> call.mConference).distinct().toArray(String[]::new);
			}

			public static CallEvent[] getCalls(String conference) {
				return sCalls.stream().filter(call -> call.mConference.equals(conference)).toArray(CallEvent[]::new);
			}

			public static int count() {
				return list().length;
			}

			public static String getConference(CallEvent event) {
				return live(event).mConference;
			}

			/** The first conference with an established call that is not on hold; null when all are held. */
			public static String getActive() {
				return sCalls.stream().filter(call -> call.mState == Call.State.Established && call.mLocalHold != Call.HoldState.Held)
						.map(call -> call.mConference).findFirst().orElse(null);
			}

			/** The calls are mixed together, so none stays on hold. */
			public static void join(CallEvent... calls) {
				if (calls.length == 0)
					return;
				String conference = live(calls[0]).mConference;
				for (CallEvent event : calls) {
					live(event).mConference = conference;
					live(event).mLocalHold = Call.HoldState.None;
				}
				log("JOIN " + calls.length + " calls into " + conference);
			}

			public static void split(String conference) {
				for (LiveCall call : sCalls) {
					if (call.mConference.equals(conference))
						call.mConference = "conf" + call.getEventId();
				}
				log("SPLIT " + conference);
			}
		}
	}

	public static final class Audio {

		public static AudioRoute[] getAvailableCallAudioRoutes() {
			AudioManager audio = audioManager();
			List<AudioRoute> routes = new ArrayList<>();
			routes.add(AudioRoute.Receiver);
			routes.add(AudioRoute.Speaker);
			if (audio.isWiredHeadsetOn())
				routes.add(AudioRoute.Headset);
			if (audio.isBluetoothScoOn() || audio.isBluetoothA2dpOn())
				routes.add(AudioRoute.Bluetooth);
			return routes.toArray(new AudioRoute[0]);
		}

		public static AudioRoute getCallAudioRoute() {
			return sAudioRoute;
		}

		public static void setCallAudioRoute(AudioRoute route) {
			sAudioRoute = route;
			audioManager().setSpeakerphoneOn(route == AudioRoute.Speaker);
			log("AUDIO route " + route);
		}

		public static boolean isMuted() {
			return sMuted;
		}

		public static void setMuted(boolean muted) {
			sMuted = muted;
			audioManager().setMicrophoneMute(muted);
			log(muted ? "AUDIO mute" : "AUDIO unmute");
		}

		private static AudioManager audioManager() {
			return (AudioManager) sContext.getSystemService(Context.AUDIO_SERVICE);
		}
	}

	public static final class Events {

		public static StreamFetchResult fetch(StreamQuery query) {
			return new StreamFetchResult(sStreams.values().toArray(new EventStream[0]));
		}

		/** The events of the query's stream (all streams when null) of its type and directions, oldest first. */
		public static EventFetchResult fetch(EventQuery query) {
			return new EventFetchResult(sStreams.values().stream()
					.filter(stream -> query.streamKey == null || query.streamKey.equals(stream.key))
					.flatMap(stream -> stream.mEvents.stream())
					.filter(event -> query.eventType.isInstance(event) && (query.directionMask & event.getDirection()) != 0)
					.sorted(Comparator.comparingLong(event -> event.getTimestamp().value)).toArray(Event[]::new));
		}
	}

	public static final class Messages {

		/** Sends a text to the stream with that key, else to that number; the call handler hears whether it went. */
		public static MessageEvent send(String streamKeyOrNumber, String text) {
			Stream stream = stream(streamKeyOrNumber, "");
			String account = Registration.getDefaultAccountId();
			Message message = new Message(sNextEventId++, stream, 2, account, text);
			stream.mEvents.add(message);
			// In this stub, success is decided only from the network and the default account's
			// registration. Nothing is sent to a server, and the call handler hears the result
			// before send returns. A real engine learns it later from the server's reply.
			boolean sent = sNetworkAvailable && account != null
					&& Registration.getRegistrationState(account) == RegistrationState.Registered;
			log("MESSAGE to " + stream.key + (sent ? " sent" : " failed") + ": " + text);
			if (sCallHandler != null)
				sCallHandler.messageSendingComplete(String.valueOf(message.getEventId()), sent);
			return message;
		}

		public static void markRead(String streamKey) {
			Stream stream = sStreams.get(streamKey);
			if (stream != null)
				stream.markRead();
		}
	}

	public static final class Notifications {

		public static void update(Notification notification) {
			NotificationManager manager = (NotificationManager) sContext.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(STATUS_NOTIFICATION_ID, notification);
		}
	}

	public static final class Network {

		public static final class Certificates {

			public static void addException(String hostname, String hash) {
				sCertificateExceptions.add(hostname + " " + hash);
				log("CERTIFICATE exception " + hostname + " " + hash);
			}
		}
	}

	public static final class Security {

		/** ZRTP as Remote.zrtp reported it for each call; cache flags as in SecurityStatus.Cache, negative for no cache entry. */
		public static final class ZRTP {

			public static SecurityStatus getSecurityStatus(CallEvent event) {
				LiveCall call = live(event);
				if (call.mSas == null)
					return null;
				SecurityStatus.Zrtp zrtp = call.mSas.isEmpty() ? null : new SecurityStatus.Zrtp(!call.mMitm,
						call.mMitm ? "" : call.mSas, call.mMitm ? call.mSas : "", call.mMitm, call.mMitm,
						call.mCacheFlags < 0 ? null : new SecurityStatus.Cache(call.mCacheFlags));
				return new SecurityStatus(new SecurityStatus.Stream(SecurityStatus.KeyExchange.ZRTP,
						zrtp == null ? SecurityStatus.State.KeyExchange : SecurityStatus.State.Secured, zrtp));
			}

			/** A verified party's name is remembered as its caller id for later calls. */
			public static void setSasVerified(CallEvent event, boolean verified) {
				LiveCall call = live(event);
				String number = call.getRemoteUser().getTransportUri();
				call.mCacheFlags = verified ? Math.max(call.mCacheFlags, 0) | 0x20 : call.mCacheFlags & ~0x20;
				if (verified) {
					String name = call.getRemoteUser().getDisplayName();
					sZrtpNames.put(number, name.isEmpty() ? number : name);
				} else {
					sZrtpNames.remove(number);
				}
				log("ZRTP call " + call.getEventId() + (verified ? " SAS verified" : " SAS not verified"));
			}

			public static boolean isSasDismissed(CallEvent event) {
				return live(event).mSasDismissed;
			}

			public static void dismissSas(CallEvent event) {
				live(event).mSasDismissed = true;
			}

			public static void toggleEnrollment(CallEvent event) {
				LiveCall call = live(event);
				boolean enrolled = call.mCacheFlags >= 0 && (call.mCacheFlags & 0x18) == 0x18;
				call.mCacheFlags = enrolled ? call.mCacheFlags & ~0x18 : Math.max(call.mCacheFlags, 0) | 0x18;
				log("ZRTP call " + call.getEventId() + (enrolled ? " enrollment left" : " enrolled"));
			}

			public static boolean isEnrollmentDismissed(CallEvent event) {
				return live(event).mEnrollmentDismissed;
			}

			public static void dismissEnrollment(CallEvent event) {
				live(event).mEnrollmentDismissed = true;
			}

			public static String getCallerId(CallEvent event) {
				String name = sZrtpNames.get(event.getRemoteUser().getTransportUri());
				return name != null ? name : "";
			}
		}
	}

	public static final class System {

		public static CodecInfo[] getAudioCodecs() {
			return AUDIO_CODECS.clone();
		}

		public static CodecInfo[] getVideoCodecs() {
			return VIDEO_CODECS.clone();
		}
	}

	/** What the engine did: registrations, calls and messages, one line each. */
	public static final class SipLog {

		public static String getText() {
			return sLog.toString();
		}

		public static void clear() {
			sLog.setLength(0);
		}
	}

	// ---- engine internals, shared with Remote ----

	static void log(String line) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
		sLog.append(time).append(' ').append(line).append('\n');
	}

	static LiveCall live(CallEvent event) {
		return (LiveCall) event;
	}

	static boolean isEnabled(AccountXml account) {
		return !"0".equals(account.getString("enabled"));
	}

	static String activeNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "";
		return info.getTypeName() != null ? info.getTypeName() : info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
	}

	/**
	 * In this stub, registration is settled at once. Registering is followed straight away by
	 * Registered if a network is up and the account has a host, and by Error otherwise. No SIP
	 * REGISTER request goes out. A real SIP engine sends one to the account's server and reports
	 * the outcome only when the server answers.
	 */
	static void register(AccountXml account) {
		String id = account.getString("id");
		if (!isEnabled(account) || sState == State.Terminating) {
			if (Registration.getRegistrationState(id) != RegistrationState.None)
				setRegistrationState(id, RegistrationState.None);
			return;
		}
		setRegistrationState(id, RegistrationState.Registering);
		boolean reachable = sNetworkAvailable && !TextUtils.isEmpty(account.getString("host"));
		setRegistrationState(id, reachable ? RegistrationState.Registered : RegistrationState.Error);
	}

	static void setRegistrationState(String accountId, RegistrationState state) {
		sRegistration.put(accountId, state);
		AccountXml account = sAccounts.get(accountId);
		log("REGISTER " + accountId + (account != null ? " " + account.getString("username") + "@" + account.getString("host") : "")
				+ " " + state);
		for (Listeners.OnRegistrationStateChanged listener : Listeners.get(Listeners.OnRegistrationStateChanged.class))
			listener.onRegistrationStateChanged(accountId, state);
	}

	static Stream stream(String key, String displayName) {
		Stream stream = sStreams.get(key);
		if (stream == null) {
			stream = new Stream(key, displayName);
			sStreams.put(key, stream);
		}
		return stream;
	}

	static LiveCall newCall(String accountId, String number, String displayName, int direction, boolean video) {
		AccountXml account = sAccounts.get(accountId);
		String title = account != null ? account.getString("title") : null;
		Stream stream = stream(number, displayName);
		LiveCall call = new LiveCall(sNextEventId++, stream, direction, accountId,
				title != null ? title : accountId != null ? accountId : "", displayName);
		call.mVideoOffered = video;
		call.transients.put("netInterfaceName", new Json(sNetworkType));
		sCalls.add(call);
		stream.mEvents.add(call);
		log("INVITE " + (direction == 1 ? "from " : "to ") + number + " call " + call.getEventId() + (video ? " video" : ""));
		return call;
	}

	/** result 0 keeps the call's result. */
	static void changeState(LiveCall call, Call.State state, int result) {
		call.setState(state, result);
		if (state == Call.State.Established) {
			Map<String, Object> codecs = new HashMap<>();
			// In this stub, an established call always gets the first entry of each codec list, in
			// both directions. A real engine uses the codec agreed with the far side in the SDP
			// offer and answer.
			codecs.put("audio", direction(AUDIO_CODECS[0].payloadNumber));
			if (call.mVideo)
				codecs.put("video", direction(VIDEO_CODECS[0].payloadNumber));
			call.transients.put("codecs", new Json(codecs));
		}
		log("CALL " + call.getEventId() + " " + state);
		for (Listeners.OnCallStateChanged listener : Listeners.get(Listeners.OnCallStateChanged.class))
			listener.onCallStateChanged(call, state);
	}

	private static Map<String, Object> direction(String payload) {
		Map<String, Object> both = new HashMap<>();
		both.put("in", payload);
		both.put("out", payload);
		return both;
	}

	static boolean certificateTrusted(String hostname, String hash) {
		return sCertificateExceptions.contains(hostname + " " + hash);
	}

	static void fireCertificateFailure(String hostname, String hash) {
		log("CERTIFICATE " + hostname + " " + hash + " not trusted");
		for (Listeners.OnCertificateVerification listener : Listeners.get(Listeners.OnCertificateVerification.class))
			listener.onCertificateVerificationFailed(hostname, new X509Certificate[0], hash);
	}

	/** The app is told when the set of accounts changed. */
	private static void accountsChanged() {
		((cz.dorvezo.app.Application) sContext).checkAccounts();
	}

	private static File resetMarker() {
		return new File(AndroidUtil.getApplicationContext().getFilesDir(), RESET_MARKER);
	}

	/** Each <account> adds or replaces an account; each <setting name= value=> sets the preference of that name. */
	private static void applyProvisioning(Xml xml) {
		for (Xml child : xml.getChildren()) {
			if ("setting".equals(child.getName())) {
				new Preferences.Key<>(child.getAttribute("name"), null).set(settingValue(child.getAttribute("value")));
				log("PROVISION setting " + child.getAttribute("name"));
			}
			if (!"account".equals(child.getName()))
				continue;
			AccountXml account = new AccountXml();
			for (String key : ACCOUNT_KEYS)
				account.set(key, child.getAttribute(key));
			log("PROVISION account " + putAccount(account));
		}
		storeAccounts();
	}

	/** The type the setting's key reads: true/false a boolean, a whole number an int, anything else text. */
	private static Object settingValue(String value) {
		if ("true".equals(value) || "false".equals(value))
			return Boolean.valueOf(value);
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			return value;
		}
	}

	/** Adds or replaces the account by its "id"; a missing one is made up. */
	private static String putAccount(AccountXml account) {
		String id = account.getString("id");
		if (TextUtils.isEmpty(id)) {
			int n = sAccounts.size() + 1;
			while (sAccounts.containsKey("a" + n))
				n++;
			account.set("id", id = "a" + n);
		}
		sAccounts.put(id, account);
		return id;
	}

	private static void loadAccounts() {
		String stored = sContext.getSharedPreferences(ACCOUNTS_STORE, Context.MODE_PRIVATE).getString("accounts", "[]");
		try {
			JSONArray array = new JSONArray(stored);
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				AccountXml account = new AccountXml();
				for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
					String key = keys.next();
					account.set(key, object.getString(key));
				}
				sAccounts.put(account.getString("id"), account);
			}
		} catch (JSONException e) {
			log("ACCOUNT store unreadable: " + e);
		}
	}

	private static void storeAccounts() {
		JSONArray array = new JSONArray();
		try {
			for (AccountXml account : sAccounts.values()) {
				JSONObject object = new JSONObject();
				for (String key : account.keys())
					object.put(key, account.getString(key));
				array.put(object);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		SharedPreferences store = sContext.getSharedPreferences(ACCOUNTS_STORE, Context.MODE_PRIVATE);
		store.edit().putString("accounts", array.toString()).apply();
	}

	static final class Stream extends EventStream {

		final List<Event> mEvents = new ArrayList<>();

		Stream(String number, String displayName) {
			super(number, new StreamParty(number, null, displayName, number));
		}

		void markRead() {
			mLastSeen = Timestamp.now();
		}

		void setAttribute(String name, Json value) {
			mAttributes.put(name, value);
		}
	}

	static final class Message extends MessageEvent {

		Message(long eventId, Stream stream, int direction, String accountId, String body) {
			super(eventId, stream, direction, accountId, new RemoteUser(stream.key, stream.getStreamParty(0).displayName), body);
		}
	}

	static final class LiveCall extends CallEvent {

		Call.State mState = Call.State.Trying;
		Call.HoldState mLocalHold = Call.HoldState.None;
		Call.HoldState mRemoteHold = Call.HoldState.None;
		Call.RecordingStatus mRecording = Call.RecordingStatus.Stopped;
		Call.Statistics mStatistics = new Call.Statistics(0, 0, 0, -1);
		String mConference;
		boolean mVideoOffered;
		boolean mVideo;
		/** Null until Remote.zrtp; empty while the key exchange runs. */
		String mSas;
		int mCacheFlags;
		boolean mMitm;
		boolean mSasDismissed;
		boolean mEnrollmentDismissed;

		LiveCall(long eventId, Stream stream, int direction, String accountId, String accountName, String displayName) {
			super(eventId, stream, direction, accountId, accountName, new RemoteUser(stream.key, displayName));
			mConference = "conf" + eventId;
		}

		void setState(Call.State state, int result) {
			mState = state;
			if (result != 0)
				mResult = result;
			long now = java.lang.System.currentTimeMillis();
			if (state == Call.State.Established)
				mEstablishedAt = now;
			if (state.isTerminal())
				mEndedAt = now;
		}
	}
}
