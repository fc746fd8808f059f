/*
 * Reports startup progress to a splash screen by writing "key=value" lines to an OutputStream,
 * which it fetches as an OSGi service through the requirements plugin's bundle context. The first
 * successful update also sends a one-time layout: maximum, foreground colour, and message and
 * progress rectangles. The layout comes from the first source that has both rectangles: product
 * properties, then product preferences, then provisioning preferences, then system properties, and
 * finally built-in defaults. Static flags control output: if a stream is ever missing, every later
 * update is skipped, and while suspension is set, updates are silent. complete sends a final value
 * of 100 and then leaves progress suspended.
 */
package com.ibm.rcp.provisioning.internal.utils;

import com.ibm.rcp.provisioning.internal.requirements.RequirementsPlugin;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class SplashHandler {
	private static final String CLASS_NAME = SplashHandler.class.getName();
	private static final String PKG_NAME = SplashHandler.class.getPackage().getName();
	private static Logger _logger = Logger.getLogger(PKG_NAME);

	private static final String FOREGROUND = "startupForegroundColor";
	private static final String PROGRESS_RECT = "startupProgressRect";
	private static final String MESSAGE_RECT = "startupMessageRect";

	/**
	 * Parsed as hex later, so the default foreground sent is 0.
	 */
	private static final String DEFAULT_FOREGROUND = "000000";
	private static final String DEFAULT_MESSAGE_RECT = "6,30,400,20";
	private static final String DEFAULT_PROGRESS_RECT = "6,6,400,20";
	/**
	 * The right-to-left defaults move the x coordinate from 6 to 106 and keep the same width and
	 * height.
	 */
	private static final String DEFAULT_MESSAGE_RECT_RTL = "106,30,400,20";
	private static final String DEFAULT_PROGRESS_RECT_RTL = "106,6,400,20";

	/**
	 * Set after the first layout is written and never reset, so the layout lines are sent at most
	 * once.
	 */
	private static boolean initialized = false;
	/**
	 * Cleared for good when no stream is found; nothing sets it back to true.
	 */
	private static boolean splashProgressAvailable = true;
	private static boolean splashProgressSuspended = false;

	public static void update(String message, String value) {
		// Returns before the service lookup, so a suspended or unavailable splash costs nothing.
		if (splashProgressSuspended || !splashProgressAvailable) {
			return;
		}
		PrintStream ps = null;
		ServiceReference sr = null;
		BundleContext bc = RequirementsPlugin.getDefault().getContext();
		sr = bc.getServiceReference(OutputStream.class.getName());
		if (sr != null) {
			OutputStream os = (OutputStream) bc.getService(sr);
			if (os != null) {
				ps = new PrintStream(os);
			}
		}
		// A missing reference or a null service both end splash output for the rest of the run; no
		// later call retries.
		if (ps == null) {
			splashProgressAvailable = false;
		}
		if (ps != null) {
			// The layout goes out before the first message or value, so the splash receives
			// maximum=100 before any progress value.
			if (!initialized) {
				initSplashConfiguration(ps);
				initialized = true;
			}
			if (message != null) {
				ps.print("message=" + message + "\n");
			}
			if (value != null) {
				ps.print("value=" + value + "\n");
			}
			ps.flush();
		}
		// Releases the reference taken above on every path where one was found, even when the
		// service itself was null.
		if (sr != null) {
			bc.ungetService(sr);
		}
	}

	private static void initSplashConfiguration(PrintStream ps) {
		Map map = SplashHandler.getSplashCustomizationInfo();
		String messageRect = (String) map.get(MESSAGE_RECT);
		String progressRect = (String) map.get(PROGRESS_RECT);
		String foregroundColor = (String) map.get(FOREGROUND);

		// Stays 0 when the colour is null, empty or not hex, because parseInt throws and the error
		// is only logged; for example "FF0000" gives 16711680, while an empty preference value
		// gives 0.
		int foregroundColorInt = 0;
		try {
			foregroundColorInt = Integer.parseInt(foregroundColor, 16);
		} catch (Throwable t) {
			_logger.logp(Level.FINE, CLASS_NAME, "initSplashConfiguration", "The supplied foreground color "
					+ foregroundColor + " was not valid.", t);
		}
		ps.print("maximum=100\n");
		ps.print("foreground=" + foregroundColorInt + "\n");
		// Rectangle strings are passed through exactly as the source stored them.
		ps.print("messageRect=" + messageRect + "\n");
		ps.print("progressRect=" + progressRect + "\n");
		ps.flush();

	}

	/**
	 * Returns a map with the three keys. A source counts only when both rectangles are non-empty,
	 * and its foreground is used even if that value is null or empty.
	 */
	private static Map getSplashCustomizationInfo() {
		_logger.entering(CLASS_NAME, "getSplashCustomizationInfo");
		Map result = new HashMap();
		String lang = Locale.getDefault().getLanguage();
		boolean found = false;

		// Check to see if there is a product defined
		IProduct product = Platform.getProduct();
		if (product != null) {
			_logger.logp(Level.FINEST, CLASS_NAME, "getSplashCustomizationInfo", "Found product " + product.getName()
					+ ". Checking for customization settings.");
			String messageRect = product.getProperty(MESSAGE_RECT);
			String progressRect = product.getProperty(PROGRESS_RECT);
			found = (messageRect != null) && (messageRect.length() > 0) && (progressRect != null)
					&& (progressRect.length() > 0);
			if (found) {
				String foreground = product.getProperty(FOREGROUND);
				result.put(PROGRESS_RECT, progressRect);
				result.put(MESSAGE_RECT, messageRect);
				result.put(FOREGROUND, foreground);
				_logger.logp(Level.FINEST, CLASS_NAME, "getSplashCustomizationInfo", "Using product settings: "
						+ result.toString());
			}
		}

		// Try the product id on the command line
		if (!found) {
			String[] args = Platform.getCommandLineArgs();
			String productName = null;
			// The scan does not stop at the first match, so the last "-product" wins; a "-product"
			// at the very end has no value and is ignored.
			for (int i = 0; i < args.length; i++) {
				if ("-product".equals(args[i])) {
					if (i < (args.length - 1)) {
						productName = args[i + 1];
					}
				}
			}
			// If we have a product, check the preferences
			if (productName != null) {
				String[] rects = getPreferenceValues(productName, lang);
				found = (rects != null);
				if (found) {
					// Preference values found
					result.put(PROGRESS_RECT, rects[0]);
					result.put(MESSAGE_RECT, rects[1]);
					result.put(FOREGROUND, rects[2]);
					_logger.logp(Level.FINEST, CLASS_NAME, "getSplashCustomizationInfo",
							"Using product preference settings: " + result.toString());
				}

			}
		}

		// No luck - check the provisioning preferences
		if (!found) {
			// Searches the fixed provisioning node the same way: first the node for the language,
			// then the node itself.
			String[] rects = getPreferenceValues("com.ibm.rcp.provisioning", lang);
			found = (rects != null);
			if (found) {
				// Preference values found
				result.put(PROGRESS_RECT, rects[0]);
				result.put(MESSAGE_RECT, rects[1]);
				result.put(FOREGROUND, rects[2]);
				_logger.logp(Level.FINEST, CLASS_NAME, "getSplashCustomizationInfo",
						"Using provisioning preference settings: " + result.toString());
			}
		}

		// Nothing else has worked, so let's look at the system properties
		if (!found) {
			String[] rects = getPropertyValues(lang);
			found = (rects != null);
			if (found) {
				// Preference values found
				result.put(PROGRESS_RECT, rects[0]);
				result.put(MESSAGE_RECT, rects[1]);
				result.put(FOREGROUND, rects[2]);
				_logger.logp(Level.FINEST, CLASS_NAME, "getSplashCustomizationInfo",
						"Using system property settings: " + result.toString());
			}
		}
		//Still nothing?, then we will check if we are RTL, and if so use the proper default format.
		if (!found) {
			// Only the language is checked here, so any locale whose language is "ar" gets the
			// right-to-left defaults.
			if ("rtl".equals(SplashHandler.getOrientation(lang))) {
				result.put(PROGRESS_RECT, DEFAULT_PROGRESS_RECT_RTL);
				result.put(MESSAGE_RECT, DEFAULT_MESSAGE_RECT_RTL);
			} else {
				result.put(PROGRESS_RECT, DEFAULT_PROGRESS_RECT);
				result.put(MESSAGE_RECT, DEFAULT_MESSAGE_RECT);
			}
			result.put(FOREGROUND, DEFAULT_FOREGROUND);
			_logger.logp(Level.FINEST, CLASS_NAME, "getSplashCustomizationInfo", "Using default settings: "
					+ result.toString());
		}
		_logger.exiting(CLASS_NAME, "getSplashCustomizationInfo", result);
		return result;
	}

	private static String[] getPreferenceValues(String nodeName, String lang) {
		String[] results = null;
		IPreferencesService prefs = Platform.getPreferencesService();
		if (prefs != null) {
			// Tries the node for the language first, for example "com.ibm.rcp.provisioning/ar",
			// then the plain node; the loop stops at the first node that has both rectangles.
			String[] searches = { nodeName + "/" + lang, nodeName };
			boolean found = false;
			for (int i = 0; i < searches.length && !found; i++) {
				// The "" default turns an absent key into an empty string, which the check below
				// treats as not found.
				String messageRect = prefs.getString(searches[i], MESSAGE_RECT, "", null);
				String progressRect = prefs.getString(searches[i], PROGRESS_RECT, "", null);
				found = (messageRect != null) && (messageRect.length() > 0) && (progressRect != null)
						&& (progressRect.length() > 0);
				if (found) {
					// Preference values found
					results = new String[3];
					results[0] = progressRect;
					results[1] = messageRect;
					String foreground = prefs.getString(searches[i], FOREGROUND, "", null);
					results[2] = foreground;

				}
			}

		}
		return results;
	}

	private static String[] getPropertyValues(String lang) {
		String[] results = null;
		// Builds names such as "startupMessageRect/ar" first, then the plain "startupMessageRect".
		String[] searches = { "/" + lang, "" };
		boolean found = false;
		for (int i = 0; i < searches.length && !found; i++) {
			String messageRect = System.getProperty(MESSAGE_RECT + searches[i], "");
			String progressRect = System.getProperty(PROGRESS_RECT + searches[i], "");
			found = (messageRect != null) && (messageRect.length() > 0) && (progressRect != null)
					&& (progressRect.length() > 0);
			if (found) {
				// Preference values found
				results = new String[3];
				results[0] = progressRect;
				results[1] = messageRect;
				String foreground = System.getProperty(FOREGROUND + searches[i], "");
				results[2] = foreground;

			}
		}
		return results;
	}

	/**
	 * This allows the splash progress reporting to be temporarily suspended.
	 */
	public static void setSplashProgressSuspended(boolean splashProgressSuspended) {
		SplashHandler.splashProgressSuspended = splashProgressSuspended;
	}

	public static void complete(String message) {
		// Suspension is cleared so the final 100 is written even if progress was paused. It is set
		// again afterwards so that later updates cannot replace the completed state.
		setSplashProgressSuspended(false);
		update(message, "100");
		setSplashProgressSuspended(true);

	}

	/**
	 * Only "ar" maps to "rtl"; every other value, null included, gives "ltr".
	 */
	public static String getOrientation(String lang) {
		String dir = null;
		if ("ar".equals(lang)) {
			dir = "rtl";
		} else {
			dir = "ltr";
		}
		return dir;
	}
}
