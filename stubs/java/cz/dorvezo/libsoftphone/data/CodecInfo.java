// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.data;

public final class CodecInfo {

	public final String payloadNumber;
	public final String displayName;

	public CodecInfo(String payloadNumber, String displayName) {
		this.payloadNumber = payloadNumber;
		this.displayName = displayName;
	}
}
