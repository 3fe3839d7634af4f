package app.core;

/**
 * Hands the MIDlet's life cycle, as AppManager receives it, on to the game.
 */
public class GameLifecycle {

	public static void start() {
		AppManager.instance.tickGame();
	}

	// the game pauses itself in pauseApp; nothing more is stopped here
	public static void stop() {
	}

	/**
	 * Only tells the platform the MIDlet is finished; this call does not run destroyApp.
	 */
	public static void shutdown() {
		AppManager.midlet.notifyDestroyed();
	}
}
