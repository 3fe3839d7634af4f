package unnamed;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import app.core.AppManager;

import static org.junit.Assert.assertTrue;

/**
 * The phone for the tests: MicroEmulator without a window, running the MIDlet
 * with the attributes of its manifest. Keys go to the shown canvas, commands to
 * the shown screen, and the game canvas is driven frame by frame.
 */
final class Phone {
	/**
	 * Key codes as the canvas receives them. Digit keys are sent as their characters, such as '0'.
	 */
	static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 20, MENU = 22;

	private static Common emulator;

	final DerSchuhDesManitu game;

	private Displayable shown;

	private GameView view;

	/**
	 * Frames drawn by frame() go here. It is 176 wide, the width text is wrapped to.
	 */
	private final Graphics frameGraphics = Image.createImage(176, 204).getGraphics();

	private Phone(DerSchuhDesManitu game) {
		this.game = game;
	}

	/** Switches the phone on with empty record stores and starts the MIDlet. */
	static Phone start() {
		// The emulator is built once per JVM. Later starts reuse it and only empty the record
		// stores.
		if (emulator == null) {
			emulator = new Common(new EmulatorContext() {
				private final DisplayComponent displayComponent = new NoUiDisplayComponent();
				private final InputMethod inputMethod = new J2SEInputMethod();
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private final FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() { return displayComponent; }
				public InputMethod getDeviceInputMethod() { return inputMethod; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fontManager; }
				// Resources come from the jar of the running MIDlet's class.
				public InputStream getResourceAsStream(String name) {
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}
				public boolean platformRequest(String url) { return false; }
			});
			// With --rms memory, deleteStores can empty the stores between tests. --propertiesjad
			// takes the MIDlet attributes from the built manifest.
			emulator.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", "--rms", "memory", "--propertiesjad",
					"target/classes/META-INF/MANIFEST.MF", DerSchuhDesManitu.class.getName())),
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
		}
		((MemoryRecordStoreManager) emulator.getRecordStoreManager()).deleteStores();
		return restart();
	}

	/** Starts the MIDlet anew, as after switching the phone off and on: the record stores stay. */
	static Phone restart() {
		// the phone's VM starts afresh, and with it the static state
		AppManager.started = false;
		// The tests share one JVM, so the static state a real phone would lose has to be reset by
		// hand.
		AppManager.exiting = false;
		AppManager.resetScreens();
		emulator.initMIDlet(true);
		return new Phone((DerSchuhDesManitu) MIDletBridge.getCurrentMIDlet());
	}

	/** Starts the MIDlet and skips the splash screens. */
	static Phone toMenu() {
		return start().skipSplash();
	}

	/** Starts a new game from the menu and hides its stage number. */
	static Phone inGame() {
		Phone phone = toMenu();
		phone.newGame();
		phone.tap(FIRE);
		return phone;
	}

	/** A key on the title skips the splash screens. */
	Phone skipSplash() {
		showing(1).keyReleased(FIRE);
		showing(4);
		return this;
	}

	Displayable current() {
		return Display.getDisplay(game).getCurrent();
	}

	/** Waits until the game has built the screen, the phone shows it and has handled all events. */
	GameView showing(int screen) {
		// The wait gives up after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		// The screen must also differ from the one the previous call saw. So the same displayable
		// cannot be awaited twice in a row.
		while (game.screenId != screen || DerSchuhDesManitu.getLoadIndex(game) == 11 || current() == shown
				|| current() != field("currentScreen")) {
			assertTrue("screen " + screen + " not shown, at " + game.screenId, System.currentTimeMillis() < end);
			pause(10);
		}
		settle();
		shown = current();
		return current() instanceof GameView ? (GameView) current() : null;
	}

	/** Waits until the phone has handled all events sent so far. */
	void settle() {
		final CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events queued before it. Once it has run, those events are
		// handled.
		Display.getDisplay(game).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			assertTrue(done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The labels of the shown list, or the commands of the shown screen. */
	List<String> labels() {
		List<String> labels = new ArrayList<String>();
		if (current() instanceof javax.microedition.lcdui.List) {
			javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
			for (int i = 0; i < list.size(); i++)
				labels.add(list.getString(i));
		} else {
			for (Object c : commands(current()))
				labels.add(((Command) c).getLabel());
		}
		return labels;
	}

	/**
	 * Reads a private field of the MIDlet.
	 */
	private Object field(String name) {
		try {
			Field f = DerSchuhDesManitu.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Vector commands(Displayable d) {
		try {
			// getCommands is not public in Displayable, so it is reached by reflection.
			Method m = Displayable.class.getDeclaredMethod("getCommands");
			m.setAccessible(true);
			return (Vector) m.invoke(d);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Chooses an entry of the shown list, or presses the soft key of a command of the shown screen. */
	void choose(String label) {
		Displayable d = current();
		// The game is the command listener, so a list entry is chosen by selecting it and sending
		// SELECT_COMMAND straight to commandAction.
		if (d instanceof javax.microedition.lcdui.List && labels().contains(label)) {
			javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
			list.setSelectedIndex(labels().indexOf(label), true);
			game.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, d);
			return;
		}
		for (Object c : commands(d))
			if (((Command) c).getLabel().equals(label)) {
				game.commandAction((Command) c, d);
				return;
			}
		throw new AssertionError("no " + label + " in " + labels());
	}

	/** The text of the shown form. */
	String text() {
		Form form = (Form) current();
		StringBuilder text = new StringBuilder();
		// Every item of the form must be a StringItem, or the cast fails.
		for (int i = 0; i < form.size(); i++)
			text.append(((StringItem) form.get(i)).getText());
		return text.toString();
	}

	/** Starts a new game from the menu and takes over its frames. */
	GameView newGame() {
		choose("Play");
		return playing();
	}

	/** Waits for the game canvas until its own loop moves the game on, then stops it: frames come from {@link #frame()}. */
	GameView playing() {
		view = showing(11);
		// A change of frameTick proves the canvas loop runs. Then the loop is stopped, and 300 ms
		// let its thread end so that only frame() ticks the game.
		byte tick = game.frameTick;
		for (long end = System.currentTimeMillis() + 5000; game.frameTick == tick; pause(10))
			assertTrue("the canvas does not run the game", System.currentTimeMillis() < end);
		view.running = false;
		pause(300);
		return view;
	}

	/** One turn of the game loop, drawn as the canvas draws it. */
	void frame() {
		// Tick first, then paint, in the order the canvas uses.
		game.tick();
		game.paint(frameGraphics);
	}

	void frames(int n) {
		for (int i = 0; i < n; i++)
			frame();
	}

	/** Puts enemy 1 on the screen, dx pixels right of the player. */
	void enemyAt(int dx) {
		game.enemyX[1] = (short) (game.enemyX[0] + dx);
		game.enemyY[1] = game.enemyY[0];
		game.spawned[1] = true;
	}

	/** Knocks out every enemy still standing, as a shot does. */
	void beatEnemies() {
		// Starts at 1 because index 0 is the player. Enemies already counted or in state 9 are
		// left alone, so each is knocked out once.
		for (int i = 1; i < game.enemyCount; i++)
			if (game.spawned[i] && !game.counted[i] && game.enemyState[i] != 9) {
				game.enemyHp[i] = 0;
				game.enemyState[i] = 9;
				game.stateTicks[i] = 0;
			}
	}

	/** Holds a key, beating the enemies, until the condition holds. */
	void walk(int key, BooleanSupplier until) {
		press(key);
		for (int f = 0; !until.getAsBoolean(); f++) {
			// Fails after 1000 frames rather than walking forever.
			assertTrue("still walking after " + f + " frames", f < 1000);
			beatEnemies();
			frame();
		}
		release(key);
	}

	/** Walks along the middle row, away from exit and holes, until the stage is left. */
	void finishStage() {
		final int stage = game.stageId;
		if (game.introFlag)
			tap(FIRE);
		// Two steps down reach the middle row.
		tap(DOWN);
		tap(DOWN);
		walk(RIGHT, () -> game.stageId != stage);
	}

	/** Quits the running game from its menu key, back to the main menu. */
	void quit() {
		// The menu key acts on release.
		release(MENU);
		showing(12);
		choose("Yes");
		showing(4);
	}

	void press(int key) {
		view.keyPressed(key);
	}

	void release(int key) {
		view.keyReleased(key);
	}

	/** Presses a key for one frame. */
	void tap(int key) {
		// The key is held for one whole frame.
		press(key);
		frame();
		release(key);
	}
}
