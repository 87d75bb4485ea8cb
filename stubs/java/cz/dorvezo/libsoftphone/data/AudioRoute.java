// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.data;

public enum AudioRoute {
	Receiver, Speaker, Headset, Bluetooth
}
