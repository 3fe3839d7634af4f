package app.core;

/**
 * Hands the MIDlet's life cycle, as AppManager receives it, on to the game.
 */
public class GameLifecycle {

	public static void start() {
		AppManager.instance.tickGame();
	}

	// AppManager.startApp stops right after starting; the game keeps running
	public static void stop() {
	}

	public static void shutdown() {
		AppManager.midlet.notifyDestroyed();
	}
}
