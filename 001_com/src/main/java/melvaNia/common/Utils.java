package melvaNia.common;

import javax.microedition.midlet.MIDlet;

public final class Utils {
	/**
	 * Host of the WAP gateway proxy that every Communicator sends its requests through. The JAD
	 * or manifest attribute WapProxy replaces it once a fee manager reads its properties.
	 */
	public static String wapProxy = "10.0.0.172";

	/**
	 * Returns the JAD or manifest attribute, or null when it is absent or the lookup throws.
	 */
	public static String getJarPropertyValue(MIDlet main, String key) {
		String value = null;
		try {
			String proxy = main.getAppProperty("WapProxy");
			if (proxy != null) {
				wapProxy = proxy;
			}
			value = main.getAppProperty(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	private Utils() {
	}
}
