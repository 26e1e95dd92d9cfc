/* Stand-in for the publisher's GlomoReg registration SDK: checks the MIDlet-1 entry for real and never registers. */
package GlomoReg;

import javax.microedition.midlet.MIDlet;

public class GlomoRegistrator {
    private final long startTime;

    public GlomoRegistrator(MIDlet midlet) {
        startTime = System.currentTimeMillis();
    }

    /** "" when the MIDlet's MIDlet-1 property is one of the entries, else the reason it is refused. */
    public static String CheckMidletsSecutiry(MIDlet midlet, String[] entries) {
        String entry = midlet.getAppProperty("MIDlet-1");
        if (entry == null) {
            return "MIDlet-1 missing";
        }
        for (int i = 0; i < entries.length; i++) {
            if (entry.trim().equals(entries[i])) {
                return "";
            }
        }
        return "MIDlet-1 mismatch";
    }

    /** Days the demo has run. */
    public int getDemoModeElapsed() {
        return (int) ((System.currentTimeMillis() - startTime) / 86400000L);
    }

    public boolean isRegistered() {
        return false;
    }
}
