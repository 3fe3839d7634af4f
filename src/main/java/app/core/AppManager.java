/*
 * Holds the app's static state (the MIDlet, config, started/exiting flags) along with shared
 * helpers. Lifecycle calls go to GameLifecycle. Screens are shown at once or queued on a stack,
 * depending on stackDepth, and popScreen restores them later. Byte-stream readers and base64
 * tables are built once, when the class loads.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.DerSchuhDesManitu;

public class AppManager {
	
	public static MIDlet midlet = null;
	
	public static int version = 1341;

	public static Config config = null;
	
	private static Stack screenStack = new Stack();
	public static AppManager instance = new AppManager();
	
	public static boolean started = false;
	public static boolean exiting = false;

	private static Displayable currentDisplayable;
	
	private static int stackDepth;
	private static boolean screenShown;
	private static byte skipBuffer[] = new byte[32];
	private static boolean isSonyEricsson;
	
	static {
		String s = System.getProperty("microedition.platform");
		if (s != null)
			if (s.startsWith("SonyEricsson"))
				isSonyEricsson = true;
	}	
	
	public static void startGame() {
		GameLifecycle.start();
	}
	
	public static void stopGame() {
		GameLifecycle.stop();
	}
	
	/**
	 * Synchronized and guarded so GameLifecycle.shutdown runs at most once, and only after
	 * startApp has set started.
	 */
	public static synchronized void shutdown() {
		if (started && !exiting) {
			exiting = true;
			GameLifecycle.shutdown();
		}
	}
		
	public static void showScreen(Display display, Displayable d) {
		screenShown = true;
		// With a depth of 0 the screen is shown immediately; otherwise it is queued until
		// popScreen takes it.
		if (stackDepth == 0) {
			AppManager.currentDisplayable = d;
			Display.getDisplay(AppManager.midlet).setCurrent(AppManager.currentDisplayable);
		} else
			screenStack.push(d);
	}

	public static void resetScreens() {
		stackDepth = 0;
		currentDisplayable = null;
		screenStack.removeAllElements();
	}
	
	public static void popScreen() {
		Display display = Display.getDisplay(midlet);
		Alert error = null;
		currentDisplayable = null;
		if (!screenStack.empty()) {
			AppManager.currentDisplayable = (Displayable)AppManager.screenStack.pop();
			if (AppManager.currentDisplayable instanceof Alert) {
				// an alert is shown in front of the screen below it
				error = (Alert) AppManager.currentDisplayable;
				// An Alert must never be the bottom stack entry, or this second pop throws
				// EmptyStackException.
				AppManager.currentDisplayable = (Displayable)AppManager.screenStack.pop();
				display.setCurrent(error, currentDisplayable);
			} else 
				display.setCurrent(AppManager.currentDisplayable);
		}
		if (stackDepth > 0)
			--stackDepth;
	}
	
	public static boolean enableFullScreen(Canvas canvas) {
		String s = System.getProperty("microedition.platform");
		// Both the Nokia6600 platform check and any Throwable from setFullScreenMode make this
		// return false.
		if (s != null && s.indexOf("Nokia6600") != -1)
			return false;
		try {
			canvas.setFullScreenMode(true);
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
	
	public static boolean launchUrl(String url) {
		try {
			boolean success = midlet.platformRequest(url);
			// platformRequest returning true means the MIDlet must exit for the request to
			// proceed, and Sony Ericsson devices are exited in either case. The method returns
			// true even when no exit happens, and false only if an exception was thrown.
			if (success || isSonyEricsson)
				midlet.notifyDestroyed();
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	public static void showError(String message, Throwable t) {
		Alert alert = new Alert("error", message, null, AlertType.ERROR);
		// -2 is Alert.FOREVER, so the alert stays until the user dismisses it.
		alert.setTimeout(-2);
		Display.getDisplay(midlet).setCurrent(alert);
		
	}
		
	public static DataInputStream createDataStream(byte b[], int ofs, int len) {
		return new DataInputStream(new ByteArrayInputStream(b, ofs, len));
	}

	public void startApp() {
		if (!started) {
			started = true;
			startGame();
		}
		
	}

	public void tickGame() {
		((DerSchuhDesManitu)midlet).start();
	}

	
	
	/**
	 * Reads and discards x bytes through the shared 32-byte buffer, so x=70 reads 32, 32, then 6.
	 * An x of zero or less reads nothing, and an early end of stream makes readFully throw.
	 */
	public static final void skipFully(DataInput din, int x) throws IOException {
		while (x > 0) {
			final int y = Math.min(x, skipBuffer.length);
			din.readFully(skipBuffer, 0, y);
			x -= y;
		}
	}	
	
	public static final char base64Chars[];
	public static final byte base64Lookup[];
	
	static {
		base64Chars = new char[64];
		int k = 0;
		for (char c = 'A'; c <= 'Z'; ++c)
			base64Chars[k++] = c;
		for (char c = 'a'; c <= 'z'; ++c)
			base64Chars[k++] = c;
		for (char c = '0'; c <= '9'; ++c)
			base64Chars[k++] = c;
		base64Chars[k++] = '+';
		base64Chars[k++] = '/';

		base64Lookup = new byte[128];
		for (int i = 0; i < base64Lookup.length; ++i)
			base64Lookup[i] = -1;
		// Maps an ASCII code to its base64 value, so 'a' (97) maps to 26, and leaves every other
		// code below 128 at -1. Callers must not index with chars of 128 or more.
		for (int i = 0; i < 64; ++i)
			base64Lookup[base64Chars[i]] = (byte) i;
	}	
}
