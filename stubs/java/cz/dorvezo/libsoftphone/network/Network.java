// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.network;

public final class Network {

	public final boolean available;
	/** The connectivity type name ("WIFI", "MOBILE", ...), empty when unavailable. */
	public final String type;

	public Network(boolean available, String type) {
		this.available = available;
		this.type = type;
	}
}
