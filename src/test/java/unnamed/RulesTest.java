/*
 * Checks the rules beneath the screens, played on the shipped data: strings, how stage 1 is pieced
 * together, the cell under a sprite, holes, jumps, scrolling held back by enemies, pickups,
 * weapons and damage. Each test starts a game through Phone and then sets the game's fields
 * directly, such as positions in enemyX and enemyY (slot 0 being the player) or rows read with
 * readRowPair. It then steps frames and checks the outcome.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The rules the jobs rest on, played on the shipped data. */
public class RulesTest {

	@Test
	public void stringsAreLookedUpAndWrappedToTheScreen() {
		Phone.toMenu();
		// An id with no string, here 1000, gives an empty string.
		assertEquals("", DerSchuhDesManitu.getString(1000));
		String text = DerSchuhDesManitu.getString(8);
		assertEquals("Starting a new game deletes the saved game.", text.replace('\n', ' '));
		String[] lines = text.split("\n");
		assertTrue(lines.length > 1);
		// Each wrapped line must fit the 176-pixel screen in the default font.
		for (String line : lines)
			assertTrue(line, Font.getDefaultFont().stringWidth(line) < 176);
	}

	@Test
	public void stageOneIsBuiltFromItsRunRandomPartsAndBonusStage() {
		DerSchuhDesManitu game = Phone.inGame().game;
		Set<Integer> lengths = new HashSet<Integer>();
		// Parts are chosen at random, so the layout is loaded forty times, and both lengths, 5 and
		// 6, must turn up; stageData[0][0] follows the exit part at n - 3, so it is 2 or 3.
		for (int i = 0; i < 40; i++) {
			game.stageId = 0;
			game.loadGameData();
			byte[] layout = game.stageLayout;
			int n = layout.length;
			lengths.add(n);
			assertEquals(0, layout[0]);
			for (int k = 1; k < n - 3; k++)
				assertTrue(layout[k] == 0 || layout[k] == 2);
			assertEquals("the exit part", 1, layout[n - 3]);
			assertEquals(2, layout[n - 2]);
			assertEquals(0, layout[n - 1]);
			assertEquals("the bonus stage moves with the run", n - 3, game.stageData[0][0]);
		}
		assertEquals(2, lengths.size());
		assertTrue(lengths.contains(5) && lengths.contains(6));

		game.chooseSequence(0);
		assertEquals(3, game.pathSequence[0]);
		assertEquals("the last part", 4, game.pathSequence[1]);
		assertEquals(2, game.pathSequence.length);
	}

	@Test
	public void cellsAreFoundUnderTheFeet() {
		DerSchuhDesManitu game = Phone.inGame().game;
		game.enemyX[0] = 20;
		game.enemyY[0] = 66;
		// Position (20, 66) gives cell 10 and (140, 94) gives cell 25; a scrollOffset of -16 turns
		// x 20 into cell 27.
		assertEquals(10, game.decodeCell(0));
		assertTrue(game.inTopHalf[0]);
		game.enemyX[0] = 140;
		game.enemyY[0] = 94;
		assertEquals(25, game.decodeCell(0));
		assertFalse("in the next part", game.inTopHalf[0]);
		game.scrollOffset = -16;
		game.enemyX[0] = 20;
		assertEquals(27, game.decodeCell(0));
	}

	@Test
	public void holesSwallowPlayerAndEnemies() {
		Phone phone = Phone.inGame();
		DerSchuhDesManitu game = phone.game;
		// Player and enemy 1 are both put over the hole of row pair 2; after thirteen frames the
		// player has lost a life and stands visible on a cell of type 0, and enemy 1 is counted
		// for a tenth of its max hp.
		game.readRowPair(2, game.rowPrevA, game.rowTopA);
		phone.enemyAt(0);
		game.enemyX[0] = 12; // over the hole in row 3, column 1
		game.enemyY[0] = 94;
		game.enemyX[1] = 12;
		game.enemyY[1] = 94;
		phone.frames(13);
		assertEquals(2, game.lives);
		assertTrue(game.enemyVisible[0]);
		assertEquals(0, game.getCellType(0));
		assertTrue(game.counted[1]);
		assertEquals(game.enemyMaxHp[1] / 10, game.score);
	}

	@Test
	public void aJumpClearsAHole() {
		Phone phone = Phone.inGame();
		DerSchuhDesManitu game = phone.game;
		game.readRowPair(2, game.rowPrevA, game.rowTopA);
		game.enemyX[0] = 0;
		game.enemyY[0] = 94;
		// With the hole row loaded, key 3 jumps right from x 0 and lands 28 pixels on, at the same
		// y, in state 0 and with no life lost.
		phone.tap('3');
		phone.frames(5);
		assertEquals(28, game.enemyX[0]);
		assertEquals(94, game.enemyY[0]);
		assertEquals(0, game.enemyState[0]);
		assertEquals(3, game.lives);
	}

	@Test
	public void enemiesHoldTheViewUntilBeaten() throws InterruptedException {
		Phone phone = Phone.inGame();
		final DerSchuhDesManitu game = phone.game;
		game.readRowPair(0, game.rowPrevB, game.rowBottomA); // no hole for them to fall into
		game.lives = 99;
		phone.press(Phone.RIGHT);
		// Forty frames of RIGHT leave scrollOffset at 0 while the enemies stand; it goes below 0
		// only once walk has beaten them.
		phone.frames(40);
		assertEquals(0, game.scrollOffset);
		phone.walk(Phone.RIGHT, () -> game.scrollOffset < 0);

		// a part with no free cell to enter by on either side brings no enemies
		for (int row = 8; row < 32; row += 8)
			game.rowTopA[row] = game.rowBottomA[row + 2] = 1;
		// Joining a daemon thread for five seconds turns an endless spawn loop into a failure
		// rather than a hang; an enemyCount of 1 means only the player's slot is in use.
		Thread spawn = new Thread(game::spawnEnemies);
		spawn.setDaemon(true);
		spawn.start();
		spawn.join(5000);
		assertFalse("spawning never ends", spawn.isAlive());
		assertEquals(1, game.enemyCount);
	}

	@Test
	public void coinsScoreAndEveryTenthGivesALife() {
		Phone phone = Phone.inGame();
		DerSchuhDesManitu game = phone.game;
		for (int coin = 1; coin <= 10; coin++) {
			assertEquals(3, game.lives);
			// A type 2 pickup placed 6 right and 24 below the player is taken in one frame for 10
			// points; the tenth also adds a life and sets coinCount back to 0.
			game.addPickup(game.enemyX[0] + 6, game.enemyY[0] + 24, 2, 0);
			phone.frame();
			assertEquals(10 * coin, game.score);
		}
		assertEquals(4, game.lives);
		assertEquals(0, game.coinCount);

		game.enemyHp[0] = 300;
		// A type 0 pickup raises health from 300 to 1000 and adds 10 points, for 110 in all.
		game.addPickup(game.enemyX[0] + 6, game.enemyY[0] + 24, 0, 0);
		phone.frame();
		assertEquals(1000, game.enemyHp[0]);
		assertEquals(110, game.score);
	}

	@Test
	public void aPickedUpWeaponShoots() {
		Phone phone = Phone.inGame();
		DerSchuhDesManitu game = phone.game;
		// A type 1 pickup of 3 arms the player with three shots, and key 7 toggles the weapon; one
		// shot at an enemy 40 pixels off uses a round and counts the enemy within four frames.
		game.addPickup(game.enemyX[0], game.enemyY[0] + 24, 1, 3);
		phone.frame();
		assertEquals(3, game.ammo[0]);
		assertTrue(game.enemyArmed[0]);
		phone.tap('7');
		assertFalse(game.enemyArmed[0]);
		phone.tap('7');
		assertTrue(game.enemyArmed[0]);

		phone.enemyAt(40);
		phone.tap(Phone.FIRE);
		assertEquals(2, game.ammo[0]);
		phone.frames(4);
		assertTrue(game.counted[1]);
	}

	@Test
	public void aKilledArmedEnemyDropsItsWeapon() {
		Phone phone = Phone.inGame();
		DerSchuhDesManitu game = phone.game;
		phone.enemyAt(14);
		game.enemyHp[1] = 100;
		game.enemyArmed[1] = true;
		game.ammo[1] = 5;
		// An armed enemy with 5 shots, punched to death, leaves a type 1 pickup of 5 as the last
		// entry.
		phone.tap(Phone.FIRE);
		phone.frames(2);
		assertEquals(1, game.pickupType[game.pickupCount - 1]);
		assertEquals(5, game.pickupAmount[game.pickupCount - 1]);
	}

	@Test
	public void punchesCostHealthThenLivesThenTheGame() {
		Phone phone = Phone.inGame();
		DerSchuhDesManitu game = phone.game;
		game.enemyHp[0] = 100;
		phone.enemyAt(14);
		game.enemyFacingLeft[1] = true;
		// Enemy 1 faces left, 14 pixels right of the player, in state 5 with stateTicks at 0;
		// within three frames it takes the last 100 health and a life, and fifteen frames later
		// health is 1000 again.
		game.enemyState[1] = 5;
		game.stateTicks[1] = 0;
		phone.frames(3);
		assertEquals(2, game.lives);
		phone.frames(15);
		assertEquals(1000, game.enemyHp[0]);

		game.lives = 0;
		game.score = 50;
		game.enemyHp[0] = 100;
		phone.enemyAt(14);
		game.enemyState[1] = 5;
		game.stateTicks[1] = 0;
		phone.frames(40);
		// With no lives left, the same hit drives lives to -1; FIRE then returns to the menu with
		// the score of 50 as highscore.
		assertEquals(-1, game.lives);
		assertEquals("Game over", DerSchuhDesManitu.getString(38));
		phone.tap(Phone.FIRE);
		phone.showing(4);
		assertEquals(50, game.highScore);
	}
}
