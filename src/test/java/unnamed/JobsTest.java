/*
 * Plays the MIDlet on the Phone emulator as a user would, one test per job: splashes, menu,
 * stages, bonus stage, pause, quitting, saving, highscore, settings, help and about. Phone.start,
 * toMenu and inGame wipe the record stores, but Phone.restart keeps them, so a test of what is
 * kept quits or changes something and then restarts. Screens are awaited by screen id. In play,
 * each step is one frame driven by tap or frames, after Phone.playing has stopped the canvas's own
 * loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Arrays;
import java.util.jar.Manifest;

import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.core.AppManager;

/** One test for each job of the game, played as on the phone. */
public class JobsTest {

	/**
	 * A saved stage lives in the record store ByteStorage0; listRecordStores gives null when no
	 * store exists, and that counts as not saved.
	 */
	static boolean saved() {
		return Arrays.asList(RecordStore.listRecordStores() == null ? new String[0]
				: RecordStore.listRecordStores()).contains("ByteStorage0");
	}

	/**
	 * Screens 1 and 2 are the splashes and 4 is the menu; a key on the second splash goes on to
	 * the menu.
	 */
	@Test
	public void startShowsBothSplashesThenTheMenu() {
		Phone phone = Phone.start();
		phone.showing(1);
		phone.showing(2).keyReleased(Phone.FIRE);
		phone.showing(4);
		assertEquals("Der Schuh des Manitu", phone.current().getTitle());
		assertEquals(Arrays.asList("Play", "Highscore", "Settings", "Help", "About", "Exit"), phone.labels());

		phone = Phone.restart();
		phone.showing(1).keyReleased(Phone.FIRE);
		// The loop checks screenId every millisecond until the menu shows, and fails if it ever
		// passes through screen 2.
		for (; phone.game.screenId != 4; Phone.pause(1))
			assertNotEquals("a key on the first splash skips the second", 2, phone.game.screenId);
		phone.showing(4);
	}

	@Test
	public void playStartsStageOneBehindItsNumber() {
		// A new game starts on stage 1 with 3 lives and no score; the first key only clears
		// introFlag and leaves enemyX[0], the player's x, unchanged.
		Phone phone = Phone.toMenu();
		phone.newGame();
		DerSchuhDesManitu game = phone.game;
		assertEquals(1, game.stageId);
		assertTrue(game.introFlag);
		assertEquals(3, game.lives);
		assertEquals(0, game.score);
		short x = game.enemyX[0];
		phone.tap(Phone.RIGHT);
		assertFalse(game.introFlag);
		assertEquals("the key only hides the stage number", x, game.enemyX[0]);
	}

	@Test
	public void punchingAnEnemyToDeathScores() {
		Phone phone = Phone.inGame();
		DerSchuhDesManitu game = phone.game;
		short x = game.enemyX[0];
		phone.tap(Phone.RIGHT);
		// One frame of RIGHT moves the player 4 pixels.
		assertEquals(x + 4, game.enemyX[0]);

		// an enemy of 100 points walks up in front of the player
		phone.enemyAt(14);
		// A max hp of 100 makes the kill worth a tenth, 10 points; sixteen frames let the punch
		// knock the enemy down and count it.
		game.enemyHp[1] = game.enemyMaxHp[1] = 100;
		phone.tap(Phone.FIRE);
		phone.frames(16);
		assertTrue(game.counted[1]);
		assertEquals(10, game.score);
	}

	@Test
	public void clearingTheLastStageEndsTheGame() {
		Phone phone = Phone.toMenu();
		phone.newGame();
		DerSchuhDesManitu game = phone.game;
		// finishStage walks right until stageId changes, and leaving stage 1 writes the save.
		phone.finishStage();
		assertEquals(2, game.stageId);
		assertTrue(game.introFlag);
		assertTrue("stage 2 is saved", saved());

		phone.finishStage();
		// Leaving stage 2 sets stageId to -1, the end of the game; FIRE after thirty frames
		// returns to the menu, deletes the save and makes the score the highscore.
		assertEquals(-1, game.stageId);
		phone.frames(30);
		phone.tap(Phone.FIRE);
		phone.showing(4);
		assertFalse(saved());
		assertTrue(game.score > 0);
		assertEquals(game.score, game.highScore);
	}

	@Test
	public void exitCellLeadsIntoTheBonusStageAndBack() {
		Phone phone = Phone.inGame();
		final DerSchuhDesManitu game = phone.game;
		// Walking right with the enemies beaten turns bonusMode on, and walking on turns it off
		// again back in stage 1.
		phone.walk(Phone.RIGHT, () -> game.bonusMode);
		assertTrue("coins lie about", game.pickupCount > 0);
		phone.walk(Phone.RIGHT, () -> !game.bonusMode);
		assertEquals(1, game.stageId);
		// back below the exit, which is closed now
		phone.tap(Phone.LEFT);
		// Six rounds of beating the enemies and stepping up must not leave row 2; decodeCell
		// divided by eight gives the row.
		for (int i = 0; i < 6; i++) {
			phone.beatEnemies();
			phone.tap(Phone.UP);
		}
		assertEquals("held in the row below", 2, game.decodeCell(0) / 8);
	}

	@Test
	public void pauseHoldsTheGameAndTakesTheCheat() {
		Phone phone = Phone.inGame();
		DerSchuhDesManitu game = phone.game;
		// Key 0 toggles pause; while paused, the cheat keys set 99 lives and RIGHT does not move
		// the player.
		phone.tap('0');
		assertTrue(game.paused);
		for (int key : new int[] {'2', '8', '5', '5', '9'})
			phone.tap(key);
		assertEquals(99, game.lives);
		short x = game.enemyX[0];
		phone.tap(Phone.RIGHT);
		assertEquals(x, game.enemyX[0]);
		phone.tap('0');
		assertFalse(game.paused);
		phone.tap(Phone.RIGHT);
		assertEquals(x + 4, game.enemyX[0]);

		// The platform's pauseApp, reached through MicroEmulator's bridge, pauses the game as key
		// 0 does.
		MIDletBridge.getMIDletAccess(game).pauseApp();
		assertTrue(game.paused);
		phone.tap(Phone.RIGHT);
		assertEquals(x + 4, game.enemyX[0]);
	}

	@Test
	public void quittingAsksFirst() {
		Phone phone = Phone.inGame();
		GameView view = (GameView) phone.current();
		DerSchuhDesManitu game = phone.game;
		game.score = 120;
		// The right soft key opens the Exit question, screen 12; No brings back the same canvas
		// with the score kept.
		phone.release(Phone.MENU);
		phone.showing(12);
		assertEquals("Exit", phone.current().getTitle());
		assertEquals("Are you sure?", phone.text());
		phone.choose("No");
		assertSame(view, phone.showing(11));
		assertEquals(120, game.score);
		phone.tap('0'); // it was paused while the question showed
		short x = game.enemyX[0];
		phone.tap(Phone.RIGHT);
		assertEquals("the game goes on", x + 4, game.enemyX[0]);

		// quit answers Yes, so the test ends back at the menu.
		phone.quit();
	}

	@Test
	public void continueResumesTheSavedStageAfterARestart() {
		Phone phone = Phone.toMenu();
		phone.newGame();
		DerSchuhDesManitu game = phone.game;
		// Unusual ammo and health values tell the restored game apart from a fresh one.
		game.ammo[0] = 4;
		game.enemyHp[0] = 700;
		phone.finishStage();
		int score = game.score;
		byte lives = game.lives;
		short health = game.enemyHp[0];
		phone.quit();

		// restart keeps the record stores, so Play offers Continue on screen 9, and Continue
		// brings back stage 2 with its score, lives, health and ammo.
		phone = Phone.restart().skipSplash();
		phone.choose("Play");
		phone.showing(9);
		assertEquals(Arrays.asList("Continue", "New game"), phone.labels());
		phone.choose("Continue");
		phone.playing();
		assertEquals(2, phone.game.stageId);
		assertEquals(score, phone.game.score);
		assertEquals(lives, phone.game.lives);
		assertEquals(health, phone.game.enemyHp[0]);
		assertEquals(4, phone.game.ammo[0]);
	}

	@Test
	public void newGameOverASaveAsksFirst() {
		Phone phone = Phone.toMenu();
		phone.newGame();
		phone.finishStage();
		// quit keeps the save, so New game asks first on screen 16; No goes back to screen 9, and
		// Yes starts stage 1 afresh and deletes the save.
		phone.quit();

		phone.choose("Play");
		phone.showing(9);
		phone.choose("New game");
		phone.showing(16);
		assertEquals("Are you sure? Starting a new game deletes the saved game.", phone.text().replace('\n', ' '));
		phone.choose("No");
		phone.showing(9);
		phone.choose("New game");
		phone.showing(16);
		phone.choose("Yes");
		phone.playing();
		assertEquals(1, phone.game.stageId);
		assertEquals(0, phone.game.score);
		assertFalse(saved());
	}

	@Test
	public void highscoreIsKeptUntilReset() {
		Phone phone = Phone.toMenu();
		phone.choose("Highscore");
		phone.showing(5);
		assertEquals(" Highscore:\n  0", phone.text());
		phone.choose("Back");
		phone.showing(4);
		phone.newGame();
		phone.game.score = 70000;
		// Quitting with 70000 points stores them as the highscore, which survives the restart;
		// Reset asks on screen 10, and only Yes sets it back to 0.
		phone.quit();

		phone = Phone.restart().skipSplash();
		phone.choose("Highscore");
		phone.showing(5);
		assertEquals(" Highscore:\n  70000", phone.text());
		phone.choose("Reset");
		phone.showing(10);
		assertEquals("Are you sure?", phone.text());
		phone.choose("No");
		phone.showing(5);
		assertEquals(" Highscore:\n  70000", phone.text());
		phone.choose("Reset");
		phone.showing(10);
		phone.choose("Yes");
		phone.showing(5);
		assertEquals(" Highscore:\n  0", phone.text());
	}

	@Test
	public void vibrationSettingIsKept() {
		Phone phone = Phone.toMenu();
		phone.choose("Settings");
		phone.showing(6);
		List list = (List) phone.current();
		assertEquals("Vibration", list.getString(0));
		assertTrue(list.isSelected(0));
		// Vibration starts on; turned off and left with Back, it stays off after a restart, both
		// in vibrateFlags[0] and in the list.
		list.setSelectedIndex(0, false);
		phone.choose("Back");
		phone.showing(4);

		phone = Phone.restart().skipSplash();
		assertFalse(DerSchuhDesManitu.vibrateFlags[0]);
		phone.choose("Settings");
		phone.showing(6);
		assertFalse(((List) phone.current()).isSelected(0));
	}

	@Test
	public void helpNamesTheKeysTheGameReads() {
		Phone phone = Phone.toMenu();
		phone.choose("Help");
		phone.showing(7);
		assertEquals("Help", phone.current().getTitle());
		// The whole help text is compared, line breaks included.
		assertEquals("Controls\n\n"
				+ "Joystick up,\nkey 2: walk up\n\n"
				+ "Joystick down,\nkey 8: walk down\n\n"
				+ "Joystick left,\nkey 4: walk left\n\n"
				+ "Joystick right,\nkey 6: walk right\n\n"
				+ "Joystick press,\nkey 5: punch / shoot\n\n"
				+ "Key 1: jump left\n\n"
				+ "Key 3: jump right\n\n"
				+ "Key 7:\nweapon on/off\n\n"
				+ "Key 0: pause / resume\n\n"
				+ "Right soft key: quit the game", phone.text());
	}

	@Test
	public void aboutShowsTheVersionOfTheManifest() throws Exception {
		// The version comes from the same manifest that Phone passes to MicroEmulator as its JAD
		// properties.
		String version = new Manifest(new FileInputStream("target/classes/META-INF/MANIFEST.MF"))
				.getMainAttributes().getValue("MIDlet-Version");
		Phone phone = Phone.toMenu();
		phone.choose("About");
		phone.showing(8);
		assertEquals("(c) 2005\nThe Manitu team\nDer Schuh des Manitu\n" + version + "\n\nThanks for playing!",
				phone.text());
		phone.choose("Back");
		phone.showing(4);

		// popping the empty screen stack leaves screens to be shown
		AppManager.popScreen();
		phone.choose("About");
		phone.showing(8);
	}

	@Test
	public void exitEndsTheMidlet() {
		Phone phone = Phone.toMenu();
		phone.choose("Exit");
		// After Exit, the game is no longer MicroEmulator's current MIDlet.
		assertNotSame(phone.game, MIDletBridge.getCurrentMIDlet());
	}
}
