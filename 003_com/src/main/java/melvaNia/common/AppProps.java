/*
 * Returns the MIDlet application property for a name, or null when it is absent or the lookup
 * throws.
 */
package melvaNia.common;

import javax.microedition.midlet.MIDlet;

public final class AppProps {
    public static final String readAppProperty(MIDlet midlet, String name) {
        String s = null;
        try {
            s = midlet.getAppProperty(name);
        } catch (Exception exc) {
            exc.printStackTrace();
        }        
        return s;
    }
}
