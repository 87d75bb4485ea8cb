// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.data;

public enum RegistrationState {
	None, Registering, Registered, Unregistering, Error
}
