// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.data;

public enum PushTestScheduleResult {
	Success, NotRegistered, Failed
}
