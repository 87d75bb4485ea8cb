package cz.dorvezo.cloudsoftphone;

import android.support.annotation.NonNull;

import cz.dorvezo.ali.Xml;

/**
 * The configuration of the screen shown when the app first opens, as assets/initialScreen.xml
 * gives it.
 */
public class InitialScreen {

    private final Xml mXml;

    public InitialScreen(@NonNull Xml xml) {
        mXml = xml;
    }
}
