// Stand-in for the SIP/VoIP engine (not the real library): where the remote party or the network acts, runs and tests call these.
package cz.dorvezo.libsoftphone;


import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.support.Listeners;

public final class Remote {

	private Remote() {
	}

	/** A call comes in on the account (the default one when null) and rings. */
	public static CallEvent incomingCall(String accountId, String number, String displayName,
			boolean video) {
		String account = accountId != null ? accountId : Instance.Registration.getDefaultAccountId();
		Instance.LiveCall call = Instance.newCall(account, number, displayName != null ? displayName : "", 1, video);
		call.transients.put("notifyUser", new Json(true));
		for (Listeners.OnNewCall listener : Listeners.get(Listeners.OnNewCall.class))
			listener.onNewCall(call);
		Instance.changeState(call, Call.State.IncomingRinging, 0);
		return call;
	}

	/** The far end picks up an outgoing call, with video when the call offered it. */
	public static void answered(CallEvent event) {
		Instance.LiveCall call = Instance.live(event);
		if (call.mState != Call.State.Trying)
			return;
		call.mVideo = call.mVideoOffered;
		Instance.changeState(call, Call.State.Established, Instance.RESULT_ANSWERED);
	}

	/** The far end puts an established call on hold or resumes it; the call's state stays. */
	public static void held(CallEvent event, boolean held) {
		Instance.LiveCall call = Instance.live(event);
		if (call.mState != Call.State.Established)
			return;
		call.mRemoteHold = held ? Call.HoldState.Held : Call.HoldState.None;
		Instance.log((held ? "HOLD by remote call " : "RESUME by remote call ") + call.getEventId());
	}

	/** The far end hangs up: a ringing incoming call is missed, any other running call ends. */
	public static void hungUp(CallEvent event) {
		Instance.LiveCall call = Instance.live(event);
		if (call.mState == Call.State.IncomingRinging)
			Instance.changeState(call, Call.State.IncomingMissed, Instance.RESULT_MISSED);
		else if (!call.mState.isTerminal())
			Instance.changeState(call, Call.State.Terminated,
					call.mState == Call.State.Established ? Instance.RESULT_ANSWERED : Instance.RESULT_NOT_ANSWERED);
	}

	public static void busy(CallEvent event) {
		if (Instance.live(event).mState == Call.State.Trying)
			Instance.changeState(Instance.live(event), Call.State.Busy, Instance.RESULT_BUSY);
	}

	public static MessageEvent incomingMessage(String accountId, String from, String text) {
		Instance.Stream stream = Instance.stream(from, "");
		String account = accountId != null ? accountId : Instance.Registration.getDefaultAccountId();
		Instance.Message message = new Instance.Message(Instance.sNextEventId++, stream, 1, account, text);
		stream.mEvents.add(message);
		Instance.log("MESSAGE from " + from + ": " + text);
		for (Listeners.OnNewMessage listener : Listeners.get(Listeners.OnNewMessage.class))
			listener.onNewMessage(message);
		return message;
	}

	/** The user's own setting for the conversation with from ("notify", "vibrate", "notification"), as another client of the account sets it. */
	public static void conversationAttribute(String from, String name, Json value) {
		Instance.stream(from, "").setAttribute(name, value);
	}

	public static void registrationState(String accountId, RegistrationState state) {
		Instance.setRegistrationState(accountId, state);
	}

	public static void voicemail(String accountId, int newMessages, int oldMessages) {
		Instance.log("VOICEMAIL " + accountId + " new=" + newMessages + " old=" + oldMessages);
		Voicemail.Record record = new Voicemail.Record(newMessages, oldMessages);
		for (Listeners.OnVoicemail listener : Listeners.get(Listeners.OnVoicemail.class))
			listener.onVoicemail(accountId, record);
	}

	public static void pushTestScheduled(String accountId, PushTestScheduleResult result) {
		Instance.log("PUSH test " + accountId + " " + result);
		for (Listeners.OnPushTestScheduled listener : Listeners.get(Listeners.OnPushTestScheduled.class))
			listener.onPushTestScheduled(accountId, result);
	}

	public static void pushTestArrived(String accountId) {
		Instance.log("PUSH test " + accountId + " arrived");
		for (Listeners.OnPushTestArrived listener : Listeners.get(Listeners.OnPushTestArrived.class))
			listener.onPushTestArrived(accountId);
	}

	/** A server's certificate does not verify; true when an exception trusts it, else the app is asked. */
	public static boolean certificateFailure(String hostname, String hash) {
		if (Instance.certificateTrusted(hostname, hash)) {
			Instance.log("CERTIFICATE " + hostname + " " + hash + " trusted by exception");
			return true;
		}
		Instance.fireCertificateFailure(hostname, hash);
		return false;
	}

	/** Connectivity comes or goes: listeners hear of it, enabled accounts register again or fail. */
	public static void networkChanged(boolean available) {
		Instance.sNetworkAvailable = available;
		Instance.sNetworkType = available ? Instance.activeNetworkType() : "";
		Instance.log("NETWORK " + (available ? "up " + Instance.sNetworkType : "down"));
		Network network = new Network(available, Instance.sNetworkType);
		for (Listeners.OnNetworkChangeDetected listener : Listeners.get(Listeners.OnNetworkChangeDetected.class))
			listener.onNetworkChangeDetected(network);
		if (available) {
			Instance.Registration.updateAll();
			return;
		}
		for (AccountXml account : Instance.Registration.getEnabledAccounts())
			Instance.setRegistrationState(account.getString("id"), RegistrationState.Error);
	}

	/** The ZRTP exchange of a call: an empty SAS while keys are exchanged; cacheFlags as in SecurityStatus.Cache, -1 for a party with no cache entry yet. */
	public static void zrtp(CallEvent event, String sas, int cacheFlags, boolean mitm) {
		Instance.LiveCall call = Instance.live(event);
		call.mSas = sas;
		call.mCacheFlags = cacheFlags;
		call.mMitm = mitm;
		Instance.log("ZRTP call " + call.getEventId() + (sas.isEmpty() ? " key exchange" : " SAS " + sas) + (mitm ? " via PBX" : ""));
	}

	public static void statistics(CallEvent event, float avgJitter, float maxJitter, int lossPercent, int rttMs) {
		Instance.live(event).mStatistics = new Call.Statistics(avgJitter, maxJitter, lossPercent, rttMs);
	}
}
