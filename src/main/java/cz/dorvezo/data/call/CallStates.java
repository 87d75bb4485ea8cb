package cz.dorvezo.data.call;

/**
 * Which call-screen controls apply to a call in its present state. The call views show, hide or
 * enable their buttons from these flags.
 */
public class CallStates {
    public boolean main;
    public boolean mute;
    public boolean speaker;
    public boolean video;
    public boolean hold;
    public boolean record;
    public boolean conference;
    public boolean transfer;
    public boolean answer;
    public boolean answer_video;
    public boolean hangup;
    public boolean ignore;
    public boolean reject;
    public boolean forward;
    public boolean retry;
    public boolean close;
    public boolean switchButton;
}
