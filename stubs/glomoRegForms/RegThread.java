/* Stand-in for the GlomoReg SDK's registration screens: they are not rebuilt, the thread shows nothing. */
package glomoRegForms;

import GlomoReg.GlomoRegistrator;

import javax.microedition.midlet.MIDlet;

public class RegThread extends Thread {
    private final MIDlet midlet;
    private final GlomoRegistrator registrator;

    public RegThread(MIDlet midlet, GlomoRegistrator registrator) {
        this.midlet = midlet;
        this.registrator = registrator;
    }

    public void run() {
    }
}
