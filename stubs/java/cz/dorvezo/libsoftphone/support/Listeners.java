// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.support;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.PushTestScheduleResult;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.libsoftphone.network.Network;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The engine calls every registered object that implements an interface below, synchronously. */
public final class Listeners {

	private static final List<Object> sListeners = new CopyOnWriteArrayList<>();

	private Listeners() {
	}

	public interface OnCallStateChanged {
		void onCallStateChanged(@NonNull CallEvent event, @NonNull Call.State state);
	}

	public interface OnCertificateVerification {
		void onCertificateVerificationFailed(@NonNull String hostname, @NonNull X509Certificate[] chain, @NonNull String hash);
	}

	public interface OnNewCall {
		void onNewCall(@NonNull CallEvent event);
	}

	public interface OnNewMessage {
		void onNewMessage(@NonNull MessageEvent event);
	}

	public interface OnPushTestArrived {
		void onPushTestArrived(@Nullable String accountId);
	}

	public interface OnPushTestScheduled {
		void onPushTestScheduled(@Nullable String accountId, @NonNull PushTestScheduleResult result);
	}

	public interface OnRegistrationStateChanged {
		void onRegistrationStateChanged(@Nullable String accountId, @NonNull RegistrationState state);
	}

	public interface OnVoicemail {
		void onVoicemail(@Nullable String accountId, @NonNull Voicemail.Record voicemail);
	}

	public interface OnNetworkChangeDetected {
		void onNetworkChangeDetected(@NonNull Network network);
	}

	public static void register(@NonNull Object listener) {
		if (!sListeners.contains(listener))
			sListeners.add(listener);
	}

	public static void unregister(@NonNull Object listener) {
		sListeners.remove(listener);
	}

	/** The registered listeners of one interface, in registration order (a copy). */
	public static <T> List<T> get(@NonNull Class<T> type) {
		return sListeners.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
	}

	/** Drops every listener; Instance.createContext starts a new engine with none. */
	public static void clear() {
		sListeners.clear();
	}
}
