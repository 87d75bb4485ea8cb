// Stand-in for the SIP/VoIP engine.
package cz.dorvezo.libsoftphone.data;

/** The dial actions an account allows; only passed to CallHandlerAppInterface.alertForcedDialing, which reads nothing of it. */
public final class DialActionSet {
}
