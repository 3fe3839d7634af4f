/*
 * Runs a MIDP side-scrolling fighting game together with its menu screens. Menus, forms, lists and
 * alerts are built by buildScreen from the packed screenData table. Their commands carry a target
 * id in the command priority, which handleCommand turns into navigation with a history stack. Game
 * state lives in parallel arrays indexed by actor (0 is the player, at most 10 enemies), plus
 * fixed pools of 15 pickups and 5 shots. While screen 11 runs in state 200, tick drives updateGame
 * and paint draws paintGame into a 176×204 back buffer. Level rows come from resources, and
 * progress and options are kept in record stores.
 */
package unnamed;

import app.core.AppManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class DerSchuhDesManitu extends MIDlet implements CommandListener, ItemCommandListener {
	/**
	 * Pairs of ints, one pair per screen element. buildScreen scans every pair and keeps those
	 * whose second word has the requested screen number in its low 10 bits, so a screen's records
	 * must come in order: the screen record first, then its commands and entries.
	 */
	private int[] screenData;
	
	/**
	 * Number of the screen being shown. initialize sets -1 so that the first start() navigates to
	 * screen 1. Screens 11 (game) and 13 (loading text) get special handling in showCurrentScreen,
	 * paint and tick.
	 */
	public int screenId;
	
	/**
	 * Per-screen remembered values, each packed as id << 8 | value with the value in the low 8
	 * bits. showCurrentScreen uses them to restore a list's selected index.
	 */
	private Vector flagStore;
	/**
	 * Stack of screen numbers. handleCommand pushes the current screen for commands with bit 0x400
	 * and pops it for the back command 6; screen 4 clears it.
	 */
	private Vector history;
	
	/**
	 * First word of the last form, list or game view record built. Its low 4 bits (1 form, 2 list)
	 * tell leaveScreen what to tear down, and bits 4..7 hold the list type.
	 */
	private int screenFlags;
	
	/**
	 * Language table loaded by loadLanguage. Byte 0 selects the text encoding and a table of
	 * 16-bit little-endian offsets follows, read by getString.
	 */
	public static byte[] stringData;

	public boolean paused;
	
	private GameView gameScreen;
	
	public Image backBuffer;
	
	private Graphics backGraphics;
	
	/**
	 * When set, showCurrentScreen shows screen 13 and starts a GameThread after that screen is
	 * displayed. enterScreen sets it from its resetState argument.
	 */
	private boolean introPending;
	
	/**
	 * Resource number handed over by enterScreen and exposed through the static getLoadIndex and
	 * setLoadIndex accessors.
	 */
	private int loadIndex;
	
	/**
	 * Game sub-state. 200 runs the game in tick and keyPressed; 201 is the pause state, in which
	 * keys drive the cheat sequence and paintGame shows pause message 3.
	 */
	private int pendingState;
	
	/**
	 * Number of pauseApp calls to ignore before the game is actually paused. initialize and
	 * screens 1, 2 and 4 set it to 1.
	 */
	public byte pauseCounter;
	
	public static boolean[] vibrateFlags;
	
	private Displayable currentScreen;
	
	private List menuList;
	
	private Vector menuIds;
	
	private Form form;
	
	private Vector formItems;
	
	public byte frameTick; // Used for blinking
	/**
	 * Counts frames after the game is lost or the stage is cleared. paintGame increments it and
	 * updateGame caps it at 30; at 30 a key ends the game, or the next stage is loaded.
	 */
	public byte idleTicks;
	public byte stageId; // Current stage number, -1 when no further stage exists
	public boolean atStageEnd;
	/**
	 * Values: 1 enters a bonus path, 2 leaves it, 3 loads the next stage. All are consumed at the
	 * start of updateGame.
	 */
	public byte pendingAction; // Deferred stage change
	public byte lastCell;
	public boolean retryFlag;
	/**
	 * Index into stageLayout of the row pair shown in the right section; the left section shows
	 * the entry before it (see getStageRow).
	 */
	public short wallIndex;
	/**
	 * Same role as wallIndex, but indexes pathSequence while bonusMode is set.
	 */
	public short stepIndex;
	public boolean bonusMode;
	/**
	 * Bits: 1 walk left, 2 walk right, 4 step up, 8 step down, 0x10 attack, 0x20/0x40 jump
	 * left/right, 0x100 pause, 0x200 any other key. keyPressed sets them, keyReleased clears them,
	 * and updateGame acts only on the first set bit in that order.
	 */
	public int inputBits; // Bitmask for directional/action inputs
	/**
	 * Set when a player jump lands. The next updateGame resets the player to idle and reapplies
	 * terrain with action 6 before anything else.
	 */
	public boolean actionPending;
	public Random rng;
	/**
	 * Ranges from 2 to 11. resetGame sets 2 and updateGame raises it from score thresholds.
	 * spawnEnemies uses it for enemy count, hp and arming chance.
	 */
	public byte difficulty;
	public boolean loadingScreen;
	public short tilesetId;
	/**
	 * True while paintGame auto-scrolls 8 pixels per frame; tick skips updateGame during that
	 * time.
	 */
	public boolean scrolling;
	/**
	 * Allows the auto-scroll in paintGame. It is set whenever new rows are loaded and cleared once
	 * the player is no longer past the middle.
	 */
	public boolean redrawNeeded;
	/**
	 * Set when the player falls off the bottom with no lives left. This stops state 12 from
	 * handling that fall again.
	 */
	public boolean done;
	/**
	 * While set, the stage number box is drawn and tick does not call updateGame. The next key
	 * press in state 200 clears it.
	 */
	public boolean introFlag;
	/**
	 * Progress through the pause cheat sequence, 0 to 4.
	 */
	public byte cheatStep;
	public byte variant; // Random variant for messages
	/**
	 * At 11 or more the popup is hidden. countCoin resets it to 0, and drawCoinPopup counts it up
	 * once per drawn frame.
	 */
	public byte popupFrames; // Frames the coin popup has been shown
	public short popupX;
	public short popupY;
	/**
	 * Coins since the last extra life; reset to 0 when it reaches 10.
	 */
	public byte coinCount;
	public byte pickupCount;
	/**
	 * Pickup pool of 15 slots, of which the first pickupCount are used. x is relative to the level
	 * section, so drawing adds scrollOffset. pickupAmount is the ammo a weapon pickup gives.
	 */
	public short[] pickupX;
	public short[] pickupY;
	public byte[] pickupType;
	public short[] pickupAmount;
	/**
	 * Shot pool of 5 slots, of which the first effectCount are used. effKind is the height level
	 * (0 lower, 1 upper) a shot can hit. A shot marked done is removed on the next updateEffects
	 * pass once its timer is not negative.
	 */
	public boolean[] effectDone;
	public byte[] effectTimer;
	public int effectCount;
	public short[] effX;
	public short[] effY;
	public boolean[] effFacingLeft;
	public byte[] effKind;
	public SpriteAnimation weaponSprite;
	public SpriteAnimation weaponSpriteAlt;
	public Image shotImage;
	public Image shotImageAlt;
	public Image ammoImage;
	public Image shadowImage;
	public Image blockImage;
	public Image coinImage;
	public Image exitImage;
	public SpriteAnimation playerSprite;
	public SpriteAnimation playerSpriteAlt;
	/**
	 * Negative means the game is lost; paintGame then shows 0.
	 */
	public byte lives;
	public int highScore;
	public int score;
	public byte focusIndex; // Enemy whose health bar is shown
	/**
	 * Enemy sprite sheets indexed by enemyType; the Alt arrays hold the mirrored sheets used for
	 * actors facing left.
	 */
	public SpriteAnimation[] enemySprites;
	public SpriteAnimation[] enemySpritesAlt;
	public byte enemyCount; // Number of actors, index 0 is the player
	/**
	 * Set by checkPunchHit when an enemy punches the player face to face. If the player presses
	 * attack that frame, updateGame forces the player's attack state. The flag is cleared every
	 * frame.
	 */
	public boolean dropRequest;
	/**
	 * Set when the player gets up from a knock-back. For 5 frames it stops enemies in attack mode
	 * from starting an attack.
	 */
	public boolean starFlag;
	public byte starTimer;
	/**
	 * Enemies counted dead. A section is cleared when this reaches enemyCount - 1, because
	 * enemyCount includes the player.
	 */
	public byte killCount;
	/**
	 * Number of enemy sprite sheets found by loadAnimations; spawnEnemies picks types below it.
	 */
	public byte spriteTypes;
	/**
	 * Per-actor arrays of 11 slots each, allocated by initGameData. Slot 0 is the player, whose
	 * enemyType is -1.
	 */
	public byte[] enemyType;
	public short[] enemyHp;
	public short[] enemyMaxHp;
	public short[] enemyX;
	public short[] enemyY;
	public byte[] enemyCol;
	public byte[] enemyRow;
	public short[] enemyFrame;
	/**
	 * Ticks since the actor entered its current state. updateGame increments it before handling
	 * the state, so the first handled tick is 1, and caps it at 16.
	 */
	public byte[] stateTicks;
	/**
	 * Actor states: 0 idle, 1 walk left, 2 walk right, 3 step up, 4 step down, 5 attack, 6 jump, 7
	 * hit, 8 knocked back, 9 dying, 10 falling, 11 dropping into a type 2 or 10 cell, 12 falling
	 * below the play area.
	 */
	public byte[] enemyState;
	public boolean[] enemyFacingLeft;
	public boolean[] enemyVisible;
	public boolean[] enemyArmed;
	public byte[] ammo;
	public byte[] animStep;
	public byte[] animCounter;
	/**
	 * Holds a cell index, or the cell type under the actor once a jump, knock-back or death has
	 * been decided. In state 12 it holds the cell one row above the start.
	 */
	public byte[] enemyCell;
	/**
	 * canMove result cached at tick 1 of a jump, knock-back or death. It selects which movement
	 * arc the following ticks use.
	 */
	public boolean[] hitResult;
	/**
	 * Set by decodeCell. It is true when the actor's column lies in the left 128 pixels (cells in
	 * rowTopA) and false for the right 128 pixels (rowBottomA).
	 */
	public boolean[] inTopHalf;
	/**
	 * AI mode used by updateEnemyAI: 0 reassess, 2 chase, 3 keep distance while armed, 4 attack
	 * once, 5 walk sideways under a type 2, 5 or 10 cell, 6 run away for 30 ticks.
	 */
	public byte[] aiMode;
	/**
	 * Set while an enemy is circling past the player in chase mode, so that other enemies do not
	 * start circling too.
	 */
	public boolean[] blocked;
	/**
	 * False until an enemy has walked onto the visible screen. Until then updateEnemyAI only
	 * steers it inward and updateEnemy ignores terrain.
	 */
	public boolean[] spawned;
	/**
	 * Direction of the last hit: true pushes the actor right during knock-back and death.
	 */
	public boolean[] knockedRight;
	public boolean[] counted; // Marks if enemy has been counted in the kill total
	/**
	 * Foot line (y + 32) recorded when a jump starts. paintGame sorts jumping actors by it, so
	 * they keep their depth order in the air.
	 */
	public short[] groundY;
	/**
	 * Ticks spent in AI mode 6.
	 */
	public byte[] aiTimer;
	/**
	 * Tile sheets of the current tileset, where entry k comes from image k + 1. drawTiles indexes
	 * it by tile bytes and by overlay numbers.
	 */
	public SpriteAnimation[] tileSprites;
	/**
	 * Six 32-byte arrays describe three 128-pixel sections side by side, each with 4 rows of 8
	 * cells of 16×20 pixels. rowPrevA/rowTopA are the tile and cell-type bytes of the left
	 * section, rowPrevB/rowBottomA those of the right section, and rowNextA/rowNextB those of the
	 * section beyond it.
	 */
	public byte[] rowPrevA;
	public byte[] rowPrevB;
	public byte[] rowTopA;
	public byte[] rowBottomA;
	public byte[] rowNextA;
	public byte[] rowNextB;
	/**
	 * Per-pixel-column height thresholds for slope cells 4 and 6, one entry for each of a cell's
	 * 16 pixel columns.
	 */
	public byte[] stepThresholds;
	/**
	 * Sequence of row-pair numbers (records of resource /s) that makes up the stage, built by
	 * buildPath.
	 */
	public byte[] stageLayout;
	/**
	 * Row-pair sequence of the current bonus path, built by chooseSequence; loadGameData sets a
	 * 3-entry placeholder.
	 */
	public byte[] pathSequence;
	/**
	 * True when the screen may move on: not at stage end, all enemies of the section killed and
	 * rows left. Walking right past the middle then scrolls the level instead of moving the
	 * player.
	 */
	public boolean mayWalkOn;
	/**
	 * Horizontal pixel shift of the level, counting down from 0. It is a byte, so moving past -128
	 * wraps to a positive value, which paintGame takes as the cue to call advanceRow.
	 */
	public byte scrollOffset;
	/**
	 * Level file data. levelPattern is the fixed row sequence. patternRanges holds 4 bytes per
	 * random insert (position, min count, max count, tile count), with the candidate rows in
	 * patternTiles. stageData holds 6 bytes per bonus entry (layout position, tileset, min length,
	 * max length, last row, tile count), with candidate rows in stageTiles.
	 */
	public byte[] levelPattern;
	public byte[][] patternRanges;
	public byte[][] patternTiles;
	public byte[][] stageData;
	public byte[][] stageTiles;
	/**
	 * stageLayout index from which the player entered a bonus path; leaveBonusStage uses it to
	 * return.
	 */
	public byte startLevel;
	public Image topPanelImage;
	public Image bottomPanelImage;
	public Image titleImage;
	public Image splashImage;
	/**
	 * 71 image slots filled by loadImages. imageLoaded marks slots that are still wanted (true) or
	 * unavailable (false).
	 */
	public Image[] images;
	public boolean[] imageLoaded;

	/**
	 * Ensures initialize runs once even if start is called again.
	 */
	private boolean initialized;

	/**
	 * Opens the store named "ByteStorage" plus the number without creating it; any failure to open
	 * counts as absent.
	 */
	private boolean recordStoreExists(int storeId) {
		RecordStore store;

		try {
			store = RecordStore.openRecordStore(
					new StringBuffer().append("ByteStorage").append(storeId)
							.toString(), false);
		} catch (Exception e) {
			return false;
		}

		if (store != null)
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		
		return true;
	}

	/**
	 * Removes the single record if present and then the whole store; errors are swallowed.
	 */
	private void deleteStore(int storeId) {
		if (!recordStoreExists(storeId))
			return;
		
		try {
			RecordStore store = RecordStore
					.openRecordStore(
							new StringBuffer().append("ByteStorage").append(
									storeId).toString(), false);
			
			if (store.getNumRecords() == 1)
				store.deleteRecord(1);
			
			store.closeRecordStore();
			
			RecordStore.deleteRecordStore(new StringBuffer().append(
					"ByteStorage").append(storeId).toString());
		} catch (Exception e) {
		}
	}

	/**
	 * Returns record 1 of the numbered store. When the store or record cannot be read it returns a
	 * one-byte array holding 0, so callers must check the length.
	 */
	private byte[] readRecordStore(int storeId) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(new StringBuffer().append(
					"ByteStorage").append(storeId).toString(), false);
			return store.getRecord(1);
		} catch (Exception e) {
			byte[] ret = new byte[1];
			ret[0] = 0;
			return ret;
		} finally {
			if (store != null)
				try {
					store.closeRecordStore();
				} catch (Exception ex) {
				}
		}
	}

	/**
	 * Writes the data as record 1 of the numbered store; returns 0 on success and a nonzero code
	 * otherwise.
	 */
	private int saveStore(byte[] oldData, int storeId) {
		return saveStoreRecord(oldData, storeId, -1, false);
	}
	
	/**
	 * Record 1 must exist before setRecord, so an empty store first gets a one-byte placeholder.
	 * The write is skipped with code 2 when free space is below twice the data length, and the
	 * store created for it is then deleted again.
	 */
	private int saveStoreRecord(byte[] oldData, int storeId, int recordId,
			boolean appendService) {
		int ret = 0;
		RecordStore store = null;
		boolean created = false;
		
		try {
			store = RecordStore.openRecordStore(new StringBuffer().append(
					"ByteStorage").append(storeId).toString(), true);
			if (store.getNumRecords() < 1) {
				store.addRecord(oldData, 0, 1);
				created = true;
			}
			if (store.getSizeAvailable() < oldData.length * 2)
				ret = 2;
			else {
				store.setRecord(1, oldData, 0, oldData.length);
				created = false;
			}
		} catch (Exception e) {
			if ("javax/microeditions/rms/RecordStoreNotFoundException".equals(
					e.getMessage()))
				ret = 2;
			else
				ret = 1;
		}
		if (store != null) 
		try {
			store.closeRecordStore();

			// A freshly created store that could not be written is removed again
			if (created)
				deleteStore(storeId);
		} catch (Exception ex) {
		}
		
		return ret;
	}

	/**
	 * Reads a flag array from store "BooleanStorage" plus the number, where a stored 0 byte means
	 * true. The record read is the one numbered storeId. If anything fails, every flag defaults to
	 * true.
	 */
	private boolean[] readBooleanStore(int storeId, int size) {
		String name = new StringBuffer().append("BooleanStorage").append(
				storeId).toString();
		boolean[] data = new boolean[size];
		
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] oldData = store.getRecord(storeId);
			for (int i = 0; i < size; i++)
				if (oldData[i] == 0)
					data[i] = true;

			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			for (int i = 0; i < size; i++)
				data[i] = true;
			return data;
		}
	}

	/**
	 * Stores flags as bytes (true as 0, false as 1) in the record numbered storeId, first adding
	 * placeholder records until at least one exists.
	 */
	private void writeBooleanStore(boolean[] oldData, int storeId) {
		String name = new StringBuffer().append("BooleanStorage").append(
				storeId).toString();
		byte[] data = new byte[oldData.length];
		
		for (int i = 0; i < oldData.length; i++)
			data[i] = oldData[i] ? 0 : (byte) 1;

		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			while (store.getNumRecords() < 1)
				store.addRecord(data, 0, 1);
			
			store.setRecord(storeId, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The resource starts with its total size as a 16-bit little-endian value that includes those
	 * two bytes. The rest is loaded only if a single read returns all of it; otherwise stringData
	 * keeps its previous value. Example: header bytes 0x10, 0x02 give 0x0210 = 528, so 526 bytes
	 * follow.
	 */
	private void loadLanguage(String name) {
		try {
			InputStream idat = this.getClass().getResourceAsStream(
					new StringBuffer().append("/").append(name).append(".lng")
							.toString());
			byte[] size = new byte[2];
			idat.read(size, 0, 2);
			// (b + 256) % 256 turns a signed byte into 0..255 before the two bytes are combined.
			int lngSize = ((size[1] + 256) % 256 << 8 | (size[0] + 256) % 256) - 2;
			byte[] lngData = new byte[lngSize];
			if (idat.read(lngData) == lngSize)
				stringData = lngData;
			idat.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Inserts line breaks so each line fits within max - 2 pixels of the default font. It walks
	 * word boundaries (the next space or newline, whichever comes first) and adds each chunk to
	 * the current line. When the line would get too wide, or the chunk starts at a newline, the
	 * character at the chunk start becomes '\n' and measuring restarts. A chunk of exactly " =" is
	 * extended by two characters.
	 */
	private static String wrapText(String source, int max) {
		String chunk = "", fullText = "";
		int end = 0;
		int nextNewline = source.indexOf("\n");
		boolean exit = false;
		boolean newline = false;

		while (true) {
			int pos;
			if (exit) {
				chunk = "";
				end = 0;
				pos = -1;
			} else {
				fullText = new StringBuffer().append(fullText).append(chunk).toString();
				pos = end;
				if (end > -1)
					end = source.indexOf(' ', end + 1);
				if ((end > nextNewline && nextNewline != -1) || end == -1) {
					end = nextNewline;
					if (nextNewline > -1)
						nextNewline = source.indexOf('\n', nextNewline + 1);
				}
				// Past the last space and newline, the remaining text is the final chunk and the
				// loop ends after handling it.
				if (end == -1 && nextNewline == -1) {
					end = source.length();
					exit = true;
				}
				if (end > -1 && pos > -1)
					chunk = source.substring(pos, end);
				if (chunk.compareTo(" =") == 0) {
					end += 2;
					chunk = source.substring(pos, end);
				}
				if (!exit && source.charAt(pos) == '\n')
					newline = true;
				if (Font.getDefaultFont().stringWidth(
						new StringBuffer().append(fullText).append(chunk)
								.toString()) < max - 2 && !newline)
					continue;
			}
			// Break the line at the current word start
			String s1;
			// For pos > 0 the character at pos is swapped for a newline. The length stays the
			// same, so the later indices kept in end and nextNewline remain valid.
			if (pos > 0) {
				String head = source.substring(0, pos);
				s1 = new StringBuffer().append(head).append("\n").toString();
			} else {
				s1 = "";
			}
			String s2 = source.substring(pos + 1, source.length());
			source = new StringBuffer().append(s1).append(s2).toString();
			fullText = "";
			newline = false;
			if (exit)
				return source;
		}
	}
	
	/**
	 * Looks up string stringId in stringData. Its start and end are 16-bit little-endian offsets
	 * at bytes 2k+3 and 2k+5, so each string ends where the next one begins. Example: stringId 0
	 * gives sid2 2, start from bytes 3-4 and end from bytes 5-6. The text is decoded according to
	 * byte 0 and wrapped to 176 pixels.
	 */
	public static String getString(int stringId) {
		if (stringData == null)
			return "null";
		String s = null;
		int sid2 = (stringId + 1) * 2;
		if (sid2 >= 0 && sid2 < stringData.length) {
			int offEnd = ((stringData[sid2 + 4] + 256) % 256 << 8 | (stringData[sid2 + 3] + 256) % 256);
			int offStart = ((stringData[sid2 + 2] + 256) % 256 << 8 | (stringData[sid2 + 1] + 256) % 256);
			byte[] sData = new byte[offEnd - offStart];
			System.arraycopy(stringData, offStart, sData, 0, sData.length);
			switch (stringData[0]) {
			case 0: // Single byte characters
				s = new String();
				for (int i = 0; i < sData.length; i++)
					s = new StringBuffer().append(s).append(
							sData[i] < 0 ? (char) (sData[i] + 256)
									: (char) sData[i]).toString();
				break;
			case 1: { // UCS-2, little endian
				StringBuffer sb = new StringBuffer(sData.length / 2);
				for (int i = 0; i < sData.length - 1; i += 2) {
					sb.append((char) ((sData[i + 1] + 256) % 256 << 8 | (sData[i] + 256) % 256));
				}
				s = sb.toString().replace('\r', '\n');
				break;
			}
			case 2: { // UTF-8
				// readUTF expects a 2-byte big-endian length before the modified UTF-8 bytes, so
				// one is prepended.
				byte[] sTemp = new byte[sData.length + 2];
				sTemp[0] = (byte) (sData.length >>> 8);
				sTemp[1] = (byte) sData.length;
				System.arraycopy(sData, 0, sTemp, 2, sData.length);
				try {
					s = new DataInputStream(new ByteArrayInputStream(sTemp))
							.readUTF().replace('\r', '\n');
				} catch (Exception ex) {
				}
				break;
			}
			default:
				break;
			}
			return wrapText(s, 176);
		}
		
		return "";
	}
		
	/**
	 * Registers this MIDlet with AppManager so other code can reach it statically.
	 */
	public DerSchuhDesManitu() {
		AppManager.midlet = this;
	}

	/**
	 * Initializes on the first call and shows screen 1 when no screen has been shown yet.
	 */
	public void start() {
		if (!initialized) {
			initialized = true;
			initialize();
		}
		if (screenId == -1) {
			navigate(1);
		}
	}

	/**
	 * The first pauseApp call after certain screens is absorbed by pauseCounter. Otherwise, while
	 * a game view exists, the game switches to pause state 201 and the view's dirty flag is
	 * cleared.
	 */
	public void pauseApp() {
		if (pauseCounter > 0)
			pauseCounter--;
		else if (gameScreen != null) {
			paused = true;
			gameScreen.dirty = false;
			changeState(201);
		}
	}

	public void destroyApp(boolean flag) {
		AppManager.shutdown();
	}

	/**
	 * Ignores events from any screen other than the one last shown. A list selection, or a command
	 * with priority 500, uses the id stored for the selected entry; other commands carry the id in
	 * their priority. Of its low 14 bits, bits 0..9 are the target screen and 0x400 and 0x800 are
	 * the navigation flags.
	 */
	public void commandAction(Command c, Displayable currentScreen) {
		if (currentScreen != this.currentScreen)
			return;
		
		if (c == List.SELECT_COMMAND || c.getPriority() == 500) {
			if (menuList.getSelectedIndex() > -1)
				handleCommand(
						((Integer) menuIds.elementAt(menuList
								.getSelectedIndex())).intValue() & 0x3fff,
						false);
		} else {
			handleCommand(c.getPriority() & 0x3fff,
					c.getCommandType() == Command.BACK);
		}
	}

	/**
	 * Builds the screen from every record whose screen number matches, in table order. The first
	 * record creates the Displayable, and later ones add commands, entries and items to it. Fields
	 * come from the first word (kind in bits 0..3, string ids in 10-bit fields) and the second
	 * word (screen in bits 0..9, flags in bits 10..13, command type from bit 20). Returns null
	 * when no record matches.
	 */
	private Displayable buildScreen(int screen) {
		Displayable current = null;
		Item item = null;
		for (int rec = 0; rec < screenData.length; rec += 2) {
			int dataPart1 = screenData[rec];
			int dataPart2 = screenData[rec + 1];
			if (screen == (dataPart2 & 0x3ff)) {
				switch (dataPart1 & 0xf) {
				case 0:
					// The game view receives bits 14 and up, plus a 14-bit id made of the flag
					// bits and bits 4..13.
					current = new GameView(this,
							dataPart1 >>> 14,
							(dataPart2 & 0x3c00)
									| ((dataPart1 >> 4 & 0x3ff)));
					current.setCommandListener(this);
					screenFlags = dataPart1;
					break;
				case 1:
					form = new Form(getString(dataPart1 >> 4 & 0x3ff));
					current = form;
					current.setCommandListener(this);
					formItems = new Vector();
					screenFlags = dataPart1;
					break;
				case 2: {
					int listType;
					// List type codes: 1 implicit, 2 exclusive, 3 multiple.
					switch (dataPart1 >> 4 & 0xf) {
					case 1:
						listType = List.IMPLICIT;
						break;
					case 2:
						listType = List.EXCLUSIVE;
						break;
					case 3:
						listType = List.MULTIPLE;
						break;
					default:
						listType = 0;
						break;
					}
					menuList = new List(
							getString(dataPart1 >> 8 & 0x3ff), listType);
					menuIds = new Vector();
					current = menuList;
					current.setCommandListener(this);
					screenFlags = dataPart1;
					break;
				}
				case 3: {
					int commandType = Command.SCREEN;

					if (dataPart2 >>> 20 == 1) {
						commandType = Command.BACK;
					}

					// The priority carries the command's target: bits 14..23 of the first word
					// become bits 0..9, the second word keeps its flags in bits 10..13, and the
					// top byte of the first word moves to bit 13 and up. commandAction masks it
					// back with 0x3fff.
					current.addCommand(new Command(
							getString(dataPart1 >> 4 & 0x3ff),
							commandType,
							(dataPart1 >>> 24 << 13)
							| (dataPart2 & 0x3c00)
							| (dataPart1 >> 14 & 0x3ff)));
					break;
				}
				case 5:
					if (form != null) {
						form.append(getString(dataPart1 >> 4 & 0x3ff));
					} else if (menuList != null) {
						menuList.append(getString(dataPart1 >> 4 & 0x3ff),
								null);
						// List entries have no command of their own, so their target id is kept in
						// menuIds at the entry's index.
						menuIds.addElement(new Integer((dataPart2 & 0x3c00)
								| (dataPart1 >> 14 & 0x3ff)));
					}
					break;
				case 6: {
					Alert alr = new Alert(
							getString(dataPart1 >> 4 & 0x3ff));
					// Screen 8's alert text is built from two characters of a fixed string,
					// several language strings and the MIDlet-Version property.
					if (screen == 8) {
						/* Version info */
						char[] BUILD_DATE =
							(new String("08/12/05 11:46:32"))
								.toCharArray();
						alr.setString(new StringBuffer()
								.append("(c) 20").append(BUILD_DATE[6]).append(BUILD_DATE[7])
								.append(" ")
								.append(getString(dataPart1 >> 14 & 0x3ff))
								.append("\n")
								.append(getString(1))
								.append("\n")
								.append(this.getAppProperty(
										"MIDlet-Version"))
								.append("\n\n")
								.append(getString(51))
								.toString());
					} else {
						/* Default string */
						alr.setString(getString(dataPart1 >> 14 & 0x3ff));
					}
					// The top byte gives the timeout in 50 ms steps, and 0 keeps the alert until
					// it is dismissed. Example: 40 gives 2000 ms.
					int alrTime = ((dataPart1 >>> 24) * 50);
					alr.setTimeout(alrTime == 0 ? Alert.FOREVER : alrTime);
					current = alr;
					break;
				}
					
                case 7:
                    if (form != null) {
                        switch (dataPart1 >> 14 & 0x3ff) {
                        default: // ImageItem
                            item = new ImageItem(getString(dataPart1 >> 4 & 0x3ff), null, ImageItem.LAYOUT_DEFAULT, getString(dataPart2 >> 14 & 0x3ff));
                            form.append(item);
                            break;
                        }
                    }
                    break;
					
				case 8:
					if (form != null) {
						item = new StringItem(getString(dataPart1 >> 4 & 0x3ff), getString(dataPart2 >> 14 & 0x3ff), StringItem.PLAIN);
						form.append(item);
					}
					break;
					
                case 9:
                    if (item != null) {
                        int n2;
                        switch (dataPart2 >>> 20) {
                        case 1:
                            n2 = Command.BACK;
                            break;
                        case 2:
                            n2 = Command.OK;
                            break;
                        default:
                            n2 = Command.SCREEN;
                            break;
                        }
                        item.addCommand(new Command(getString(dataPart1 >> 4 & 0x3ff), n2, (dataPart1 >>> 24 << 13) | (dataPart2 & 0x3c00) | (dataPart1 >> 14 & 0x3ff)));
                    }
                    break;
                default:
                    break;
                }
				// Each item created so far gets this object as its item command listener, so item
				// commands reach commandAction(Command, Item).
				if (item != null) {
					item.setItemCommandListener(this);
				}
			}
		}
		return current;
	}
	
	/**
	 * Shows a screen without touching history or the teardown in leaveScreen; handleCommand uses
	 * it for flag 0x800.
	 */
	private void showScreen(int screen) {
		Display d = Display.getDisplay(this);
		AppManager.showScreen(d, buildScreen(screen));
	}

	/**
	 * Acts only while the current screen is a Form, checked by class name against two Form
	 * implementations. The command id comes from the priority, as in the other commandAction.
	 */
	public void commandAction(Command c, Item item) {
		if (!currentScreen.getClass().getName().equals(
				"javax.microedition.lcdui.Form")
				&& !currentScreen.getClass().getName().equals(
						"com.siemens.mp.lcdui.Form"))
			return;
		
		handleCommand(c.getPriority() & 0x3fff, false);
	}

	/**
	 * Linear search that compares the id held in the upper bits of each packed entry.
	 */
	private int findFlagIndex(int id) {
		for (int i = 0; i < flagStore.size(); i++)
			if (((Integer) flagStore.elementAt(i)).intValue() >>> 8 == id)
				return i;
		
		return -1;
	}

	/**
	 * Replaces an existing entry for the id or appends a new one. The value must fit in 8 bits,
	 * because getFlag masks with 0xff.
	 */
	private void setFlag(int id, int value) {
		int val = value | id << 8;
		int flagPos = findFlagIndex(id);
		if (flagPos == -1)
			flagStore.addElement(new Integer(val));
		else
			flagStore.setElementAt(new Integer(val), flagPos);
	}

	/**
	 * Returns 0 for ids that were never set.
	 */
	private int getFlag(int id) {
		int flagPos = findFlagIndex(id);
		if (flagPos == -1)
			return 0;
		else
			return ((Integer) flagStore.elementAt(flagPos)).intValue() & 0xff;
	}

	public void pushHistory(int screen) {
		history.addElement(new Integer(screen));
	}

	/**
	 * Removes and returns the most recent screen. The caller must have pushed one, since
	 * lastElement throws on an empty Vector.
	 */
	private int popHistory() {
		int screen = ((Integer) history.lastElement()).intValue();
		history.removeElementAt(history.size() - 1);
		return screen;
	}
	
	/**
	 * Order matters: leaveScreen still sees the old screenId and screenFlags, so it can save list
	 * selections and clear the old form before the new screen is built.
	 */
	public void navigate(int screen) {
		leaveScreen();

		screenId = screen;
		showCurrentScreen();
	}

	/**
	 * Like navigate, but also records the resource number and whether the loading screen with its
	 * GameThread should run first.
	 */
	public void enterScreen(int resource, boolean resetState) {
		leaveScreen();
		
		introPending = resetState;
		loadIndex = resource;
		screenId = resource;
		showCurrentScreen();
	}
	
	/**
	 * onLeave and onEnter have empty bodies, so this only sets pendingState.
	 */
	public void changeState(int newState) {
		onLeave();
		pendingState = newState;
		onEnter();
	}
	
	/**
	 * Allocates every per-actor array with 11 slots and sets up the player's slot: 1000 hp, type
	 * -1, visible, spawned. spawnEnemies fills the other slots.
	 */
	public void initGameData() {
		enemyCount = 0;
		enemyType = new byte[11];
		enemyType[0] = -1;
		enemyHp = new short[11];
		enemyHp[0] = 1000;
		enemyMaxHp = new short[11]; 
		enemyMaxHp[0] = 1000;
		enemyX = new short[11];
		enemyY = new short[11];
		enemyCol = new byte[11];
		enemyRow = new byte[11];
		enemyFrame = new short[11];
		enemyFrame[0] = 0;
		stateTicks = new byte[11];
		stateTicks[0] = 0;
		enemyState = new byte[11];
		enemyState[0] = 0;
		enemyFacingLeft = new boolean[11];
		enemyFacingLeft[0] = false;
		enemyVisible = new boolean[11];
		enemyVisible[0] = true;
		enemyArmed = new boolean[11];
		enemyArmed[0] = false;
		ammo = new byte[11];
		ammo[0] = 0;
		animStep = new byte[11];
		animStep[0] = 0;
		animCounter = new byte[11];
		animCounter[0] = 0;
		enemyCell = new byte[11];
		enemyCell[0] = 0;
		hitResult = new boolean[11];
		hitResult[0] = false;
		inTopHalf = new boolean[11];
		inTopHalf[0] = true;
		aiMode = new byte[11];
		blocked = new boolean[11];
		spawned = new boolean[11];
		spawned[0] = true;
		knockedRight = new boolean[11];
		knockedRight[0] = true;
		counted = new boolean[11];
		counted[0] = false;
		groundY = new short[11];
		groundY[0] = 0;
		aiTimer = new byte[11];
		aiTimer[0] = 0;
	}
	
	/**
	 * Decides whether a jump from cell `row` in the given direction reaches a cell of the other
	 * height level. From a lower cell (0, 4, 6) the target is the diagonal cell one row up and one
	 * column ahead, accepted when it is 3, 8 or 10. From an upper cell the target is one row down,
	 * accepted when it is 0, 2 or 6 (moving right) or 0, 2 or 4 (moving left). Otherwise the
	 * result is false.
	 */
	public boolean canMove(int row, int idx2, boolean left) {
		if (row >= 32)
			return false;

		decodeCell(idx2);
		if (!left) {
			byte type = getCellType(idx2);
			if (enemyX[idx2] + 12 > 160 && (type == 8 || type == 3 || type == 7))
				return false;

			boolean ok;
			if (inTopHalf[idx2]) {
				ok = (rowTopA[row] == 6 || rowTopA[row] == 4 || rowTopA[row] == 0);
			} else {
				ok = (rowBottomA[row] == 6 || rowBottomA[row] == 4 || rowBottomA[row] == 0);
			}	 
			
			if (ok) {
				// In the last column of a half, the next column is column 0 of the other half: row
				// - 15 = (r - 1) * 8. Example: cell 15 (row 1, column 7) checks cell 0 of the
				// other half.
				if (((row % 8) == 7) && (enemyX[idx2] < 144)) {
					if (inTopHalf[idx2]) {
						if (rowBottomA[row - 15] == 3 || rowBottomA[row - 15] == 8
								|| rowBottomA[row - 15] == 10)
							return true;
						else
							return false;
					} else {
						if (rowTopA[row - 15] == 3 || rowTopA[row - 15] == 8 
								|| rowTopA[row - 15] == 10)
							return true;
						else
							return false;
					}
				} else {
					// Within a half, row - 7 is one row up and one column right; for example, cell
					// 18 checks cell 11.
					if (inTopHalf[idx2]) {
						if (rowTopA[row - 7] == 3 || rowTopA[row - 7] == 8
								|| rowTopA[row - 7] == 10)
							return true;
						else
							return false;
					} else {
						if (rowBottomA[row - 7] == 3 || rowBottomA[row - 7] == 8
								|| rowBottomA[row - 7] == 10)
							return true;
						else
							return false;
					}
				}
			}

			if (inTopHalf[idx2] ? (rowTopA[row] == 7 || rowTopA[row] == 8) : (rowBottomA[row] == 7 || rowBottomA[row] == 8)) {
				// Mirror of the case above, moving down. From column 7, row + 1 is column 0 of the
				// next row in the other half; otherwise row + 9 is one row down and one column
				// right.
				if (((row % 8) == 7) && (enemyX[idx2] < 160)) {
					if (inTopHalf[idx2]) {
						if (rowBottomA[row + 1] == 6 || rowBottomA[row + 1] == 0
								|| rowBottomA[row + 1] == 2)
							return true;
						else
							return false;
					} else {
						if (rowTopA[row + 1] == 6 || rowTopA[row + 1] == 0
								|| rowTopA[row + 1] == 2)
							return true;
						else
							return false;
					}
				} else {
					if (inTopHalf[idx2]) {
						if (rowTopA[row + 9] == 6 || rowTopA[row + 9] == 0
								|| rowTopA[row + 9] == 2)
							return true;
						else
							return false;
					} else {
						if (rowBottomA[row + 9] == 6 || rowBottomA[row + 9] == 0
								|| rowBottomA[row + 9] == 2)
							return true;
						else
							return false;
					}
				}
			}
		} else {
			byte type = getCellType(idx2);
			if (enemyX[idx2] + 12 < 16 && (type == 8 || type == 3 || type == 7))
				return false;

			boolean ok;
			if (inTopHalf[idx2]) {
				ok = (rowTopA[row] == 4 || rowTopA[row] == 6 || rowTopA[row] == 0);
			} else {
				ok = (rowBottomA[row] == 4 || rowBottomA[row] == 6 || rowBottomA[row] == 0);
			}
						
			if (ok) {
				// Leaving column 0 to the left reads column 7 one row up in the other half (row -
				// 1). Otherwise row - 9 is one row up and one column left.
				if (((row % 8) == 0)) {
					if (inTopHalf[idx2]) {
						if (rowBottomA[row - 1] == 7 || rowBottomA[row - 1] == 8
								|| rowBottomA[row - 1] == 10)
							return true;
						else
							return false;
					} else {
						if (rowTopA[row - 1] == 7 || rowTopA[row - 1] == 8 
								|| rowTopA[row - 1] == 10)
							return true;
						else
							return false;
					}
				} else {
					if (inTopHalf[idx2]) {
						if (rowTopA[row - 9] == 7 || rowTopA[row - 9] == 8
								|| rowTopA[row - 9] == 10)
							return true;
						else
							return false;
					} else {
						if (rowBottomA[row - 9] == 7 || rowBottomA[row - 9] == 8
								|| rowBottomA[row - 9] == 10)
							return true;
						else
							return false;
					}
				}
			}
			
			ok = inTopHalf[idx2] ? (rowTopA[row] == 3 || rowTopA[row] == 8)
					: (rowBottomA[row] == 3 || rowBottomA[row] == 8);
			if (ok) {
				// In column 0 the left half refuses the jump, while the right half checks row +
				// 15, which is column 7 one row down in the left half. Elsewhere row + 7 is one
				// row down and one column left.
				if (((row % 8) == 0)) {
					if (inTopHalf[idx2]) {
						return false;
					} else {
						if (rowTopA[row + 15] == 4 || rowTopA[row + 15] == 0
								|| rowTopA[row + 15] == 2)
							return true;
						else
							return false;
					}
				} else {
					if (inTopHalf[idx2]) {
						if (rowTopA[row + 7] == 4 || rowTopA[row + 7] == 0
								|| rowTopA[row + 7] == 2)
							return true;
						else
							return false;
					} else {
						if (rowBottomA[row + 7] == 4 || rowBottomA[row + 7] == 0
								|| rowBottomA[row + 7] == 2)
							return true;
						else
							return false;
					}
				}
			}
		}

		return false;
	}
	
	// Computes the cell index (0..31) of an actor, plus its pixel offset inside the cell
	public byte decodeCell(int idx) {
		// Uses the actor's centre x (x + 12) and foot line (y + 32) on a grid that starts at y 62
		// with 16×20-pixel cells. Example: x 40, y 70 and scrollOffset 0 give column 52 / 16 = 3
		// and row 40 / 20 = 2. That is cell 19 in the left half, with pixel offsets 4 and 0.
		byte column = (byte) ((enemyX[idx] + 12 - scrollOffset) / 16);
		byte rowStart = (byte) (((enemyY[idx] + 32 - 62) / 20) * 8);
		// enemyCol and enemyRow keep the position inside the cell (0..15 and 0..19), clamped to 0
		// when the actor is left of or above the grid.
		enemyCol[idx] = (byte) ((enemyX[idx] + 12 - scrollOffset) % 16);
		enemyRow[idx] = (byte) ((enemyY[idx] + 32 - 62) % 20);

		if (enemyCol[idx] < 0)
			enemyCol[idx] = 0;

		if (enemyRow[idx] < 0)
			enemyRow[idx] = 0;

		if (rowStart >= 32)
			rowStart -= 10;

		// Columns 8..15 lie in the right section, stored in rowBottomA with the same 0..7 column
		// numbering.
		if (column >= 8) {
			inTopHalf[idx] = false;
			column -= 8;			
		} else {
			inTopHalf[idx] = true;
		}
	
		return (byte) (column + rowStart);
	}
	
	/**
	 * Returns the type of the cell under the actor's feet, or -1 outside 0..31. Through decodeCell
	 * it also updates enemyCol, enemyRow and inTopHalf.
	 */
	public byte getCellType(int idx) {
		byte row = decodeCell(idx);

		if ((row < 0 || row >= 32))
			return -1;
		
		if (inTopHalf[idx])
			return rowTopA[row];
		else
			return rowBottomA[row];
	}
	
	/**
	 * Type of the cell one row up in the same half; -1 on the top row.
	 */
	public byte getCellAbove(int idx) {
		byte row = decodeCell(idx);

		if ((row - 8) < 0)
			return -1;
		
		if (inTopHalf[idx])
			return rowTopA[row - 8];
		else
			return rowBottomA[row - 8];
	}
	
	/**
	 * Type of the cell one row down in the same half; -1 on the bottom row.
	 */
	public byte getCellBelow(int idx) {
		byte row = decodeCell(idx);

		if ((row + 8) >= 32)
			return -1;
		
		if (inTopHalf[idx])
			return rowTopA[row + 8];
		else
			return rowBottomA[row + 8];
	}
	
	/**
	 * At column 0, reads column 7 of the same row from the other half's array; otherwise reads the
	 * cell to the left.
	 */
	public byte getCellLeft(int idx) {
		byte row = decodeCell(idx);

		if ((row % 8) == 0)
			if (inTopHalf[idx])
				return rowBottomA[row + 7];
			else
				return rowTopA[row + 7];		
		else
			if (inTopHalf[idx])
				return rowTopA[row - 1];
			else
				return rowBottomA[row - 1];
	}
	
	/**
	 * At column 7, reads column 0 of the same row from the other half's array; otherwise reads the
	 * cell to the right.
	 */
	public byte getCellRight(int idx) {
		byte row = decodeCell(idx);

		if ((row % 8) == 7)
			if (inTopHalf[idx])
				return rowBottomA[row - 7];
			else
				return rowTopA[row - 7];		
		else
			if (inTopHalf[idx])
				return rowTopA[row + 1];
			else
				return rowBottomA[row + 1];
	}
	
	/**
	 * stageLayout index of the row pair the actor stands in: the left section holds entry
	 * wallIndex - 1 and the right one entry wallIndex.
	 */
	public byte getStageRow(int idx) {
		if (inTopHalf[idx])
			return (byte) (wallIndex - 1);
		else
			return (byte) wallIndex;
	}
		
	/**
	 * Applies the terrain under an actor after it has moved. action tells what just happened: 0 a
	 * step up, 1 a step down, 2 a step left, 3 a step right, 4 standing, 5 knocked back, 6
	 * landing, 7 falling. Depending on the cell type, the move is kept, the 4-pixel step is
	 * reversed, or the actor starts falling (10), dropping into a hole (11) or falling off the
	 * bottom (12).
	 */
	public void updateEnemy(int idx, int action) {
		lastCell = decodeCell(idx);
		byte type = getCellType(idx);
		boolean reset = false;
		
		// Enemies still walking in, and enemies dying for 4 ticks or more, skip terrain handling.
		if (idx > 0 && (!spawned[idx] || (enemyState[idx] == 9 && stateTicks[idx] >= 4)))
			reset = true;
		
		boolean noBonus = true;
		
		if (enemyY[idx] < 55) {
			enemyY[idx] = 55;
			reset = true;
		}
		
		short lastY = enemyY[idx];
		
		if (enemyY[idx] + 32 > 138 && enemyState[idx] != 6 && enemyState[idx] != 11 && enemyState[idx] != 12) {
			if (enemyY[idx] > 106)
				enemyY[idx] = 106;
			reset = true;
		}
		
		// A falling actor at the lower limit slides 4 pixels off slope cells 4 and 6; otherwise it
		// stops falling.
		if (action == 7 && lastY >= 106) {
			type = getCellType(idx);
			if (type == 4 && enemyCol[idx] + 12 >= 8) {
				enemyX[idx] -= 4;
			} else if (enemyState[idx] != 0) {
				enemyState[idx] = 0;
				stateTicks[idx] = 0;
			}
			if (type == 6 && enemyCol[idx] <= 8) {
				enemyX[idx] += 4;
			} else if (enemyState[idx] != 0) {
				enemyState[idx] = 0;
				stateTicks[idx] = 0;
			}
		}
		
		if (reset)
			return;
		
		switch (type) {
		case 1:
			break;
		case 2:
		case 10:
			// Hole cells (2, 10). While the level is mid-scroll (offset modulo 16 between -11 and
			// -3), only the right-edge test applies; otherwise the centre must lie between 3 and
			// 176. The actor then enters state 11.
			if ((scrollOffset % 16 > -12) && (scrollOffset % 16 < -2)) {
				if ((enemyX[idx] + 12 < 176) && (enemyState[idx] != 11)) {
					enemyState[idx] = 11;
					stateTicks[idx] = 0;
				}
				return;
			}

			if ((enemyX[idx] + 12 < 176) && (enemyX[idx] + 12 > 3) && (enemyState[idx] != 11)) {
				enemyState[idx] = 11;
				stateTicks[idx] = 0;
			}
			return;
		case 3:
			// Type 3: once the foot is at or below the threshold for its pixel column, any action
			// other than 0, 3 and 5 starts a fall. The exception is one player position at the
			// left edge over a type 4 cell mid-scroll. Actions 0, 3 and 5 push the actor 4 px down
			// (enemies also 4 px left) when deep in the cell, and 4 px left near the cell's right
			// side.
			if (enemyRow[idx] >= stepThresholds[enemyCol[idx]]) {
				if (action != 3 && action != 0 && action != 5) {
					if ((enemyX[0] != -11 && enemyX[0] != -15 || getCellBelow(0) != 4
							|| scrollOffset % 16 != -12) && enemyState[idx] != 10) {
						enemyState[idx] = 10;
						stateTicks[idx] = 0;
					}
					return;
				}
				if (enemyRow[idx] >= 16) { 
					enemyY[idx] += 4;
					if (idx > 0)
						enemyX[idx] -= 4;
				}
				if (enemyCol[idx] >= 12) {
					enemyX[idx] -= 4;
					return;
				}
			}
			return;
		case 4:
			// Slope 4: above the threshold line for its pixel column, a step up is undone by
			// moving 4 px back down and a step right is reverted; other actions start a fall, or a
			// bottom-row drop (state 12) for one mid-scroll player position. Right-facing enemies
			// then jump, while left-facing ones move 4 px left. Example: at pixel column 8 the
			// threshold is 10, so row offsets 0..10 count.
			if (enemyRow[idx] <= stepThresholds[enemyCol[idx]]) {
				if (enemyState[idx] != 8 && enemyState[idx] != 9) {
					switch (action) {
					case 0:
						enemyY[idx] += 4;
						break;
					case 3: 
						enemyX[idx] -= 4;
						break;
					default:
						if (enemyX[0] == -11 && scrollOffset % 16 == -12) {
							if ((lastCell / 8) >= 3) {
								if (enemyState[idx] != 12) {
									enemyState[idx] = 12;
									stateTicks[idx] = 0;
								}
								break;
							}
							if (enemyState[idx] != 10) {
								enemyState[idx] = 10;
								stateTicks[idx] = 0;
							}
							break;
						}

						if (enemyState[idx] != 10) {
							enemyState[idx] = 10;
							stateTicks[idx] = 0;
						}
						break;
					}
					
					if (idx > 0) {
						if (!enemyFacingLeft[idx]) {
							if (enemyState[idx] != 6) {
								enemyState[idx] = 6;
								stateTicks[idx] = 0;
							}
							return;
						}
						enemyX[idx] -= 4;
					}
					return;
				}
				enemyX[idx] -= 4;
				return;
			}

			// Below the line, a falling actor on a slope becomes idle again.
			if (enemyState[idx] == 10 && enemyState[idx] != 0) {
				enemyState[idx] = 0;
				stateTicks[idx] = 0;
			}
			return;
		case 5:
			// Type 5 blocks movement while the centre is on screen: steps up, left and right are
			// reversed. Standing or stepping down on it starts a fall, or a drop off the bottom
			// (12) from the bottom row (cells 24 and up).
			if (enemyX[idx] + 12 < 176) {
				switch (action) {
				case 0:
					enemyY[idx] += 4;
					return;
				case 1:
				case 4:
					if ((lastCell / 8) >= 3) {
						if (enemyState[idx] != 12) {
							enemyState[idx] = 12;
							stateTicks[idx] = 0;
						}
						return;
					}
					if (enemyState[idx] != 10) {
						enemyState[idx] = 10;
						stateTicks[idx] = 0;
					}
					return;
				case 2:
					enemyX[idx] += 4;
					return;
				case 3:
					// When the screen may advance, the right step is kept and mayWalkOn is cleared
					// instead of undoing the step.
					if (mayWalkOn) {
						mayWalkOn = false;
						return;
					}
					enemyX[idx] -= 4;
					return;
				default:
					return;
				}
			}
			return;
		case 6:
			// Slope 6 mirrors slope 4. The threshold is read at the mirrored column 15 - enemyCol,
			// left steps are reverted, and left-facing enemies jump.
			if (enemyRow[idx] <= stepThresholds[15 - enemyCol[idx]]) {
				if (enemyState[idx] != 8 && enemyState[idx] != 9) {
					switch (action) {
					case 0:
						enemyY[idx] += 4;
						break;
					case 2: 
						enemyX[idx] += 4;
						break;
					default:
						if (enemyState[idx] != 10) {
							enemyState[idx] = 10;
							stateTicks[idx] = 0;
						}
						break;
					}
					
					if (idx > 0) {
						if (enemyFacingLeft[idx]) {
							if (enemyState[idx] != 6) {
								enemyState[idx] = 6;
								stateTicks[idx] = 0;
							}
							return;
						}
						enemyX[idx] += 4;
					}
					return;
				}
				enemyX[idx] += 4;
				return;
			}

			if (enemyState[idx] == 10 && enemyState[idx] != 0) {
				enemyState[idx] = 0;
				stateTicks[idx] = 0;
			}
			return;
		case 7:
			// Type 7 mirrors type 3 using the mirrored threshold column; actions other than 0, 2
			// and 5 start a fall.
			if (enemyRow[idx] >= stepThresholds[15 - enemyCol[idx]]) {
				if (action != 2 && action != 0 && action != 5) {
					if (enemyState[idx] != 10) {
						enemyState[idx] = 10;
						stateTicks[idx] = 0;
					}
					return;
				}
				
				if (enemyRow[idx] >= 16) {
					enemyY[idx] += 4;
					if (idx > 0)
						enemyX[idx] += 4;
				}
				
				if (enemyCol[idx] <= 4) {
					enemyX[idx] -= 4;
					return;
				}
			}
			return;
		case 9:
			// Exit cell: the player enters or leaves a bonus stage
			if (idx == 0) {
				switch (action) {
				case 0:
				case 1:
				case 2:
				case 3: {
					// On a bonus path, any step on the exit returns to the stage. Otherwise the
					// player enters the bonus, unless that row's bonus is already used
					// (stageData[i][5] == -1); then the step is undone below like a wall.
					if (bonusMode) {
						pendingAction = 2;
						break;
					}
					
					byte srow = getStageRow(0);
					// buildPath turned stageData[i][0] into a stageLayout index, so it can be
					// compared with getStageRow.
					for (int i = 0; i < stageData.length; i++) {
						if (srow == stageData[i][0] && stageData[i][5] == -1) {
							noBonus = false;
							break;
						}
					}
					
					if (noBonus)
						pendingAction = 1;
					break;
				}
				default:
					if (enemyState[idx] == 10 && enemyState[idx] != 0) {
						enemyState[idx] = 0;
						stateTicks[idx] = 0;
					}
					break;
				}
				if (noBonus)
					return;
			}

			// Enemies never use exits; their step is undone as on a wall.
			if (idx > 0) {
				switch (action) {
				case 0:
					enemyY[idx] += 4;
					if (idx > 0) {
						if (enemyFacingLeft[idx]) {
							enemyX[idx] -= 4;
							return;
						}
						enemyX[idx] += 4;
					}
					return;
				case 1:
					enemyY[idx] -= 4;
					return;
				case 2:
					enemyX[idx] += 4;
					return;
				case 3:
					if (mayWalkOn) {
						mayWalkOn = false;
						return;
					}
					enemyX[idx] -= 4;
					return;
				default:
					return;
				}	
			}
			break;
		default:
			return;
		}
		
		// Undoes the 4-pixel step for blocking cells (type 1, and exits once the bonus is used),
		// so the actor stays where it was. Example: walking left moved x by -4, and action 2 adds
		// 4 back.
		switch (action) {
		case 0:
			enemyY[idx] += 4;
			if (idx > 0) {
				if (enemyFacingLeft[idx]) {
					enemyX[idx] -= 4;
					break;
				}
				enemyX[idx] += 4;
			}
			break;
		case 1:
			enemyY[idx] -= 4;
			break;
		case 2:
			enemyX[idx] += 4;
			break;
		case 3:
			if (mayWalkOn) {
				mayWalkOn = false;
				break;
			}
			enemyX[idx] -= 4;
			break;
		default:
			break;
		}
	}

	/**
	 * For each of the 32 cells, draws the three sections: the tile picked by the tile byte, then
	 * an overlay sprite chosen from the cell type. Each section sits 128 pixels right of the
	 * previous one, shifted by scrollOffset. Cells outside x -16..176 are skipped.
	 */
	public void drawTiles(Graphics g) {
		byte[] rowA = null, rowB = null;
		int y, x;

		for (int r = 0; r < 4; r++) {
			for (int c = 0; c < 8; c++) {
				int st = ((r * 8) + c);
				x = (c * 16) + scrollOffset;
				y = 62 + (r * 20);
				
				for (int i = 0; i < 3; i++) {
					switch (i) {
					case 0:
						if (rowPrevA != null)
							rowA = rowPrevA;
						else
							rowA = null;
						
						if (rowTopA != null)
							rowB = rowTopA;
						else
							rowB = null;
						break;
					case 1:
						if (rowPrevB != null)
							rowA = rowPrevB;
						else
							rowA = null;
						
						if (rowBottomA != null)
							rowB = rowBottomA;
						else
							rowB = null;
						break;
					case 2:
						if (rowNextA != null)
							rowA = rowNextA;
						else
							rowA = null;
						
						if (rowNextB != null)
							rowB = rowNextB;
						else
							rowB = null;
						break;
					default:
						break;
					}
					if (x >= -16 && x <= 176 && rowA != null && rowB != null) {
						if (tileSprites[rowA[st]] != null) {
							tileSprites[rowA[st]].setPosition(x, y);
							tileSprites[rowA[st]].drawFrame(g);
						}

						// Cell types map to overlay sheets: 2 and 10 use sheet 0 and 3..7 use
						// sheets 1..5. Type 9 maps to the exit marker, and other types have no
						// overlay.
						int ttype;
						switch (rowB[st]) {
						case 2:
						case 10:
							ttype = 1;
							break;
						case 3:
							ttype = 2;
							break;
						case 4:
							ttype = 3;
							break;
						case 5:
							ttype = 4;
							break;
						case 6:
							ttype = 5;
							break;
						case 7:
							ttype = 6;
							break;
						case 9:
							ttype = 10;
							break;
						default:
							ttype = 0;
							break;
						}
						
						if (ttype > 0 && ttype < 10 && tileSprites[ttype - 1] != null) {
							tileSprites[ttype - 1].setPosition(x, y);
							tileSprites[ttype - 1].drawFrame(g);
						}
						
						// Blinking exit marker
						if (ttype == 10 && frameTick > 3)
							g.drawImage(exitImage, x + 4, y + 2, 0);
					}
					
					// The next section is one full section width (8 cells × 16 px) further right.
					x += (8 * 16);
				}
			}
		}
	}

	/**
	 * Draws one game frame and also performs the horizontal scrolling. Order: scroll, tiles,
	 * shadows, actors and pickups merged by depth, shots, bottom panel with health bars and
	 * portraits, score and lives, ammo, coin popup, then the messages.
	 */
	public void paintGame(Graphics g) {
		String htext;

		if (mayWalkOn) {			
			// Auto-scrolls 8 pixels per frame while the player's centre is past x 88 after new
			// rows were loaded. Actors and shots move with the level, so they stay in place on the
			// ground.
			if (enemyX[0] + 12 > 88 && redrawNeeded && !atStageEnd) {
				// Scroll level screen while the player is past the middle
				scrolling = true;
				scrollOffset -= 8;
				for (int i = 0; i < enemyCount; i++) {
					enemyX[i] -= 8;
				}
				for (int i = 0; i < effectCount; i++) {
					effX[i] -= 8;
				}
			} else {
				scrolling = false;
				redrawNeeded = false;
			}

			// While the screen may advance, walking right (or the first ticks of a right jump) at
			// the middle moves the level instead of the player. The shift matches the player's own
			// step: 4 for walking, 9 for a jump up, 6 for a jump down, 7 for a plain hop.
			if (!scrolling
					&& (enemyState[0] == 2 || ((enemyState[0] == 6) && !enemyFacingLeft[0] && stateTicks[0] < 5))
					&& enemyX[0] + 12 >= 88) {
				popupX -= 4;
				if (enemyState[0] != 6) {
					enemyX[0] -= 4;
					scrollOffset -= 4;
				} else if (hitResult[0]) {
					switch (enemyCell[0]) {
					case 0:
					case 4:
					case 6:
						// While scrollOffset stays at or below 0, subtracting the same amount from
						// the player cancels the jump's own move.
						scrollOffset -= 9;
						if (scrollOffset <= 0)
							enemyX[0] -= 9;
						break;
					case 3:
					case 7:
					case 8:
						scrollOffset -= 6;
						if (scrollOffset <= 0)
							enemyX[0] -= 6;
						break;
					default:
						break;
					}
				} else {
					scrollOffset -= 7;
					if (scrollOffset <= 0)
						enemyX[0] -= 7;
				}
								
				// scrollOffset is a byte, so going below -128 wraps to a positive value. Example
				// when walking: 0, -4, ..., -128, then -132 is stored as 124, which triggers
				// advanceRow and resets the offset to 0.
				if (scrollOffset <= 0) {
					for (int i = 1; i < enemyCount; i++) {
						if (enemyState[0] != 6) {
							enemyX[i] -= 4;
						} else if (hitResult[0]) {
							switch (enemyCell[0]) {
							case 0:
							case 4:
							case 6:
								enemyX[i] -= 9;
								break;
							case 3:
							case 7:
							case 8:
								enemyX[i] -= 6;
								break;
							default:
								break;
							}
						} else {
							enemyX[i] -= 7;
						}
					}
				} else {
					// advanceRow shifts the rows and pickups and resets scrollOffset; spawnEnemies
					// then puts enemies into the new section.
					advanceRow();
					spawnEnemies();
				}
			}
		}
		
		if (!loadingScreen)
			drawTiles(g);
		
		drawShadows(g);

		int otherBottom, actorPos, pickupPos, bottom;
		// Index arrays into the actor and pickup pools, sorted below so that things lower on
		// screen are drawn later and appear in front.
		byte[] z = new byte[enemyCount]; // Actor draw order
		byte[] z1 = new byte[pickupCount]; // Pickup draw order

		for (int i = 0; i < z.length; i++)
			z[i] = (byte) i;
		for (int i = 0; i < z1.length; i++)
			z1[i] = (byte) i;
		
		bottom = 0;
		otherBottom = 0;
		// Sort pickups by their bottom edge
		if (pickupCount > 0) {
			// Bubble sort by bottom edge: pickupY plus a per-type offset (block, weapon 16, coin).
			for (int i = 0; i < pickupCount; i++)
				for (int j = 0; j < pickupCount - 1; j++) {
					switch (pickupType[z1[j]]) {
					case 0:
						bottom = blockImage.getWidth() - 4;
						break;
					case 1:
						bottom = 16;
						break;					
					case 2:
						bottom = coinImage.getHeight() - 4;
						break;
					default:
						break;
					}
					switch (pickupType[z1[j + 1]]) {
					case 0:
						otherBottom = blockImage.getWidth() - 4;
						break;
					case 1:
						otherBottom = 16;
						break;					
					case 2:
						otherBottom = coinImage.getHeight() - 4;
						break;
					default:
						break;
					}
					if (pickupY[z1[j]] + bottom > pickupY[z1[j + 1]] + otherBottom) {
						byte te = z1[j + 1];
						z1[j + 1] = z1[j];
						z1[j] = te;
					}
				}
		}

		// Sort actors by their bottom edge
		if (enemyCount > 1) {
			// Actor bottom edge: the take-off foot line for jumpers, y + 14 for actors knocked
			// down or dying, otherwise the foot line y + 32.
			for (int i = 0; i < enemyCount; i++)
				for (int j = 0; j < enemyCount - 1; j++) {
					if (enemyState[z[j]] == 6) {
						bottom = groundY[z[j]];
					} else if (enemyState[z[j]] != 9 && enemyState[z[j]] != 8) {
						bottom = enemyY[z[j]] + 32;
					} else {
						bottom = enemyY[z[j]] + 14;
					}
					if (enemyState[z[j + 1]] == 6) {
						otherBottom = groundY[z[j + 1]];
					} else if (enemyState[z[j + 1]] != 9 && enemyState[z[j + 1]] != 8) {
						otherBottom = enemyY[z[j + 1]] + 32;
					} else {
						otherBottom = enemyY[z[j + 1]] + 14;
					}
					if (bottom > otherBottom) {
						byte te = z[j + 1];
						z[j + 1] = z[j];
						z[j] = te;
					}
				}
		}

		actorPos = 0;
		pickupPos = 0;
		g.drawImage(topPanelImage, 0, 0, 0);

		// Merges the two sorted lists as in a merge sort: at each step the item with the smaller
		// bottom edge is drawn first. A pointer set to -1 means that list is used up, and the rest
		// of the other list is drawn.
		if (pickupCount > 0) {
			for (int i = 0; i < enemyCount + pickupCount && (actorPos != -1 || pickupPos != -1); i++) {
				if (actorPos == -1) {
					for (int j = pickupPos; j < z1.length; j++) {
						drawPickup(g, z1[j]);
					}		
					break;
				}
				
				if (pickupPos == -1) {
					for (int j = actorPos; j < z.length; j++) {
						drawEnemy(g, z[j]);
					}
					break;
				}
				
				switch (pickupType[z1[pickupPos]]) {
				case 0:
					bottom = blockImage.getWidth() - 4;
					break;
				case 1:
					bottom = 16;
					break;
				case 2:
					bottom = coinImage.getHeight() - 4;
					break;
				default:
					break;
				}
				
				if (enemyState[z[actorPos]] == 6) {
					otherBottom = groundY[z[actorPos]];
				} else if (enemyState[z[actorPos]] != 8 && enemyState[z[actorPos]] != 9) {
					otherBottom = enemyY[z[actorPos]] + 32;
				} else {
					otherBottom = enemyY[z[actorPos]] + 14;
				}
				
				// On a tie the actor is drawn first, so a pickup at the same depth appears on top.
				if (otherBottom <= pickupY[z1[pickupPos]] + bottom) {
					drawEnemy(g, z[actorPos]);
					if (actorPos < z.length - 1)
						actorPos++;
					else
						actorPos = -1;
				} else {
					drawPickup(g, z1[pickupPos]);
					if (pickupPos < z1.length - 1)
						pickupPos++;
					else
						pickupPos = -1;
				}
			}
		} else {
			for (int i = 0; i < z.length; i++) {
				drawEnemy(g, z[i]);
			}
		}
		
		for (int i = 0; i < effectCount; i++)
			if (effFacingLeft[i])
				g.drawImage(shotImageAlt, effX[i], effY[i], 0);
			else
				g.drawImage(shotImage, effX[i], effY[i], 0);

		g.drawImage(bottomPanelImage, 0, 142, 0);
		// drawHealthBar sets the colour and returns the width; the bar is then filled in that
		// colour.
		g.fillRect(4, 192, drawHealthBar(g, enemyHp[0], enemyMaxHp[0]), 2);
		if (focusIndex != -1)
			g.fillRect(90, 192, drawHealthBar(g, enemyHp[focusIndex], enemyMaxHp[focusIndex]), 2);
		
		// Portraits in the bottom panel: the player at (9, 151) and the enemy last hit at (145,
		// 151).
		if (enemyVisible[0]) {
			if (enemyFacingLeft[0]) {
				playerSpriteAlt.setPosition(9, 151);
				playerSpriteAlt.drawFrame(g);
			} else {
				playerSprite.setPosition(9, 151);
				playerSprite.drawFrame(g);				
			}
		
			if (enemyArmed[0])
				drawWeapon(g, enemyFacingLeft[0], (short) 9, (short) 151, (byte) enemyFrame[0], enemyType[0]);
		}
		
		if (focusIndex > -1 && enemyVisible[focusIndex]) {
			if (enemyFacingLeft[focusIndex]) {
				enemySpritesAlt[enemyType[focusIndex]].setPosition(145, 151);
				enemySpritesAlt[enemyType[focusIndex]].drawFrame(g);
			} else {
				enemySprites[enemyType[focusIndex]].setPosition(145, 151);
				enemySprites[enemyType[focusIndex]].drawFrame(g);				
			}
		
			if (enemyArmed[focusIndex])
				drawWeapon(g, enemyFacingLeft[focusIndex], (short) 145, (short) 151, (byte) enemyFrame[focusIndex], enemyType[focusIndex]);
		}
		
		htext = lives >= 0 ? new StringBuffer().append("").append(lives).toString() : "0";
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0x000000);
		// Each text is drawn twice, first black one pixel down-right and then yellow, giving a
		// shadow.
		g.drawString(new StringBuffer().append(score).append("")
				.toString(), 61, 24, Graphics.TOP | Graphics.RIGHT);
		g.drawString(new StringBuffer().append("").append(htext).toString(), 46, 4, Graphics.TOP
				| Graphics.LEFT);
		g.setColor(0xfcf302);
		g.drawString(new StringBuffer().append(score).append("")
				.toString(), 60, 23, Graphics.TOP | Graphics.RIGHT);
		g.drawString(new StringBuffer().append("").append(htext).toString(), 45, 3, Graphics.TOP
				| Graphics.LEFT);

		drawAmmo(g);
		
		if (!paused)
			drawCoinPopup(g);

		// Counts while the game is lost, or while the section is cleared at stage end; updateGame
		// caps it at 30 and acts on it.
		if (lives < 0 || (atStageEnd && !bonusMode 
				&& (killCount >= (enemyCount - 1))))
			idleTicks++;
		
		if (introFlag) {
			drawMessageBox(new StringBuffer().append(getString(36)).append(" ")
					.append(stageId).toString(), Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_PLAIN, Font.SIZE_SMALL), g);
		} else {
			// A new high score at game end, or after the last stage, shows string 48 in a box.
			if ((lives < 0 || stageId == -1) && score > highScore)
				drawMessageBox(getString(48), Font.getFont(Font.FACE_SYSTEM,
						Font.STYLE_PLAIN, Font.SIZE_SMALL), g);
			
			// Panel message priority: pause, then a pending stage change, then blinking texts
			// (frameTick above 3) for game over, stage end, or the prompt while the screen may
			// advance.
			if (pendingState == 201) {
				drawMessage(3, g);
			} else if (pendingAction > 0) {
				drawMessage(0, g);
			} else if (frameTick > 3) {
				if (lives < 0)
					drawMessage(2, g);
				else if (idleTicks > 0) {
					if (stageId == -1)
						drawMessage(5, g);
					else
						drawMessage(6, g);
				} else if (mayWalkOn && !scrolling) {
					drawMessage(1, g);
				}
			}
		}
	}

	/**
	 * Draws text centred on (88, 102) in a black box with a yellow border and padding of 6 px
	 * horizontally and 4 px vertically. Width and height are rounded up to even values so that
	 * halving them is exact. Example: a string width of 51 gives w 50, box left 88 - 25 - 6 = 57
	 * and box width 62.
	 */
	public void drawMessageBox(String text, Font fnt, Graphics g) {
		g.setFont(fnt);
		int w = fnt.stringWidth(text) - 2, h = (fnt.getBaselinePosition());
		if ((w & 1) == 1)
			w += 1;
		if ((h & 1) == 1)
			h += 1;
		int dx = 88 - (w / 2) - 6, dy = 102 - (h / 2) - 4;
		g.setColor(0);
		g.fillRect(dx, dy, w + 12, h + 8);
		g.setColor(0xfcf302);
		g.drawRect(dx - 1, dy - 1, w + 1 + 12, h + 1 + 8);
		g.drawString(text, dx + 6, dy + 4, Graphics.TOP | Graphics.LEFT);
	}
	
	// Draws the weapon held by an actor
	public void drawWeapon(Graphics g, boolean mirrored, short posX, short posY, byte frame,
			byte kind) {
		// Maps the actor's sprite frame to a weapon frame: 0 to 2, 1 to 1, 2 to 3, and 5 to 1 for
		// kind 4 or to 3 otherwise (case 5 falls into case 2). Other frames leave -1, and nothing
		// is drawn.
		int weaponFrame = -1;

		switch (frame) {
		case 0:
			weaponFrame = 2;
			break;
		case 1:
			weaponFrame = 1;
			break;
		case 5:
			if (kind == 4) {
				weaponFrame = 1;
				break;
			}
		case 2:
			weaponFrame = 3;
			break;
		default:
			break;
		}

		// Per actor type, offsets from the actor's top-left for frames 0, 1, 2 and 5 (x/y, x2/y2,
		// x3/y3, x4/y4); unknown types use the default set.
		int x, y, x2, y2, x3, y3, x4, y4;
		switch (kind) {
		case 0:
			x = 3;
			y = 15;
			x2 = 7;
			y2 = 8;
			x3 = -2;
			y3 = 15;
			x4 = 2;
			y4 = 8;
			break;
		case 1:
			x = -2;
			y = 10;
			x2 = 6;
			y2 = 9;
			x3 = 1;
			y3 = 12;
			x4 = 0;
			y4 = 9;
			break;
		case 2:
			x = 5;
			y = 10;
			x2 = 3;
			y2 = 13;
			x3 = 5;
			y3 = 12;
			x4 = 0;
			y4 = 10;
			break;
		case 3:
			x = -3;
			y = 11;
			x2 = 9;
			y2 = 11;
			x3 = -8;
			y3 = 10;
			x4 = 0;
			y4 = 8;
			break;
		case 4:
			x = 3;
			y = 14;
			x2 = 8;
			y2 = 13;
			x3 = -1;
			y3 = 15;
			x4 = -3;
			y4 = 7;
			break;
		default:
			x = 3;
			y = 15;
			x2 = 7;
			y2 = 8;
			x3 = -3;
			y3 = 12;
			x4 = -7;
			y4 = 10;
			break;
		}

		// Mirrored sprites subtract the x offset instead of adding it.
		if (mirrored) {
			weaponSpriteAlt.setFrame(weaponFrame);
			switch (frame) {
			case 0:
				weaponSpriteAlt.setPosition(posX - x, posY + y);
				break;
			case 1:
				weaponSpriteAlt.setPosition(posX - x2, posY + y2);
				break;
			case 2:
				weaponSpriteAlt.setPosition(posX - x3, posY + y3);
				break;
			case 5:
				weaponSpriteAlt.setPosition(posX - x4, posY + y4);
				break;
			default:
				break;
			}
			
			if (weaponFrame != -1)
				weaponSpriteAlt.drawFrame(g);
		} else {
			weaponSprite.setFrame(weaponFrame);
			switch (frame) {
			case 0:
				weaponSprite.setPosition(posX + x, posY + y);
				break;
			case 1:
				weaponSprite.setPosition(posX + x2, posY + y2);
				break;
			case 2:
				weaponSprite.setPosition(posX + x3, posY + y3);
				break;
			case 5:
				weaponSprite.setPosition(posX + x4, posY + y4);
				break;
			default:
				break;
			}
			
			if (weaponFrame != -1)
				weaponSprite.drawFrame(g);
		}
	}

	/**
	 * Draws a shadow under each actor before the actors themselves. The offset depends on the
	 * sprite frame and facing, and ticks 1..3 of knock-back or death override it. No shadow is
	 * drawn while falling or dropping into a hole, in frame 6, or in mid-jump (state 6 with a
	 * frame other than 0).
	 */
	public void drawShadows(Graphics g) {
		int x;
		
		for (int i = 0; i < enemyCount; i++) {
			x = 5;
			int y = 31;
			
			switch (enemyFrame[i]) {
			case 1:
				if (enemyFacingLeft[i]) {
					x = 3;
				} else {
					x = 7;
				}
				break;
			case 2:
				if (enemyFacingLeft[i]) {
					x = 7;
				} else {
					x = 3;
				}
				break;
			case 3:
				if (enemyFacingLeft[i]) {
					x = 6;
				} else {
					x = 4;
				}
				break;
			case 4:
				if (enemyFacingLeft[i]) {
					x = 9;
				} else {
					x = 1;
				}
				break;
			case 5:
				x = 1;
				y = 37;
				break;
			case 7:
				if (enemyFacingLeft[i]) {
					x = 6;
				} else {
					x = 6;
				} 	
				break;
			default:
				break;
			}
			
			if (enemyState[i] == 9 || enemyState[i] == 8) {
				switch (stateTicks[i]) {
				case 1:
					x = 1;
					y = 37;
					break;
				case 2:
					x = 3;
					y = 34;
					break;
				case 3:
					x = 5;
					y = 30;
					break;
				default:
					break;
				}
			}
			
			if ((enemyState[i] != 10) && (enemyState[i] != 11)) {
				if (enemyFrame[i] != 6 && (enemyState[i] != 6 || enemyFrame[i] == 0))
					g.drawImage(shadowImage, enemyX[i] + x, enemyY[i] + y, 0);
			}
		}
	}

	/**
	 * Draws actor pd from the player sheets for type -1 and from the enemy sheet of its type
	 * otherwise, using the mirrored sheets when it faces left. In state 11 the clipped draw
	 * receives stateTicks * 5, which grows by 5 each tick, and the weapon is hidden.
	 */
	public void drawEnemy(Graphics et, int pd) {
		if (!enemyVisible[pd])
			return;
		
		if (enemyFacingLeft[pd]) {
			if (enemyType[pd] == -1) { // The player
				playerSpriteAlt.setFrame(enemyFrame[pd]);
				playerSpriteAlt.setPosition(enemyX[pd], enemyY[pd]);
				if (enemyState[pd] != 11)
					playerSpriteAlt.drawFrame(et);
				else
					playerSpriteAlt.drawFrameClipped(et, stateTicks[pd] * 5);
			} else {
				enemySpritesAlt[enemyType[pd]].setFrame(enemyFrame[pd]);
				enemySpritesAlt[enemyType[pd]].setPosition(enemyX[pd], enemyY[pd]);
				if (enemyState[pd] != 11)
					enemySpritesAlt[enemyType[pd]].drawFrame(et);
				else
					enemySpritesAlt[enemyType[pd]].drawFrameClipped(et, stateTicks[pd] * 5);
			}
		} else {
			if (enemyType[pd] == -1) { // The player
				playerSprite.setFrame(enemyFrame[pd]);
				playerSprite.setPosition(enemyX[pd], enemyY[pd]);
				if (enemyState[pd] != 11)
					playerSprite.drawFrame(et);
				else 
					playerSprite.drawFrameClipped(et, stateTicks[pd] * 5);
			} else {
				enemySprites[enemyType[pd]].setFrame(enemyFrame[pd]);
				enemySprites[enemyType[pd]].setPosition(enemyX[pd], enemyY[pd]);
				if (enemyState[pd] != 11)
					enemySprites[enemyType[pd]].drawFrame(et);
				else 
					enemySprites[enemyType[pd]].drawFrameClipped(et, stateTicks[pd] * 5);
			}
		}
		
		if (enemyArmed[pd] && enemyState[pd] != 11)
			drawWeapon(et, enemyFacingLeft[pd], enemyX[pd], enemyY[pd],
					(byte) enemyFrame[pd], enemyType[pd]);
	}
	
	/**
	 * Pickup x is in section coordinates, so scrollOffset is added. Weapon pickups reuse frame 0
	 * of the weapon sheet.
	 */
	public void drawPickup(Graphics g, int idx) {
		int x = pickupX[idx] + scrollOffset;
		
		switch (pickupType[idx]) {
		case 0:
			g.drawImage(blockImage, x, pickupY[idx], 0);
			break;
		case 1:
			weaponSprite.setPosition(x, pickupY[idx]);
			weaponSprite.setFrame(0);
			weaponSprite.drawFrame(g);
			break;
		case 2:
			g.drawImage(coinImage, x, pickupY[idx], 0);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Records where the popup starts. The popup shows the coin count, or string 46 when this coin
	 * completed a set of ten.
	 */
	public void countCoin(int x, int y) {
		popupX = (short) x;
		popupY = (short) y;
		popupFrames = 0;
		coinCount++;
		// Every tenth coin gives an extra life
		if (coinCount == 10) {
			lives++;
			coinCount = 0;
		}
	}
	
	public void drawCoinPopup(Graphics g) {
		// Shown for 11 frames, rising one pixel per frame, as white text over a black shadow.
		if (popupFrames < 11) {
			g.setColor(0);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			popupY--;
			if (coinCount == 0) {
				g.drawString(getString(46), popupX + 1, popupY + 1,
						Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString(getString(46), popupX, popupY,
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString(new StringBuffer().append("x ").append(coinCount)
						.toString(), popupX + 1, popupY + 1,
						Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString(new StringBuffer().append("x ").append(coinCount)
						.toString(), popupX, popupY,
						Graphics.TOP | Graphics.LEFT);
			}
			popupFrames++;
		}
	}
		
	/**
	 * One ammo icon per shot, stacked upward 5 px apart from y 132.
	 */
	public void drawAmmo(Graphics g) {
		if (ammo[0] > 0)
			for (int b = 0; b < ammo[0]; b++)
				g.drawImage(ammoImage, 2, 132 - (b * 5), 0);
	}
	
	/**
	 * Chooses the panel text for a message code (code 1 picks one of three strings by variant) and
	 * draws it centred at x 88 with a one-pixel black shadow. Code -1 draws nothing.
	 */
	public void drawMessage(int message, Graphics g) {
		if (message != -1) {
			String text = "";
			
			switch (message) {
			case 0:
				text = getString(44);
				break;
			case 1:
				switch (variant) {
				case 0:
					text = getString(40);
					break;
				case 1:
					text = getString(41);
					break;
				case 2:
					text = getString(42);
					break;
				default:
					break;
				}
				break;
			case 2:
				text = getString(38);
				break;
			case 3:
				text = getString(45);
				break;
			case 5:
				text = getString(39);
				break;
			case 6:
				text = getString(43);
				break;
			default:
				break;
			}
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			g.setColor(0);
			g.drawString(text, 89, 167, Graphics.HCENTER | Graphics.TOP);
			g.setColor(0xfcf302);			
			g.drawString(text, 88, 166, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Mixes two 0xRRGGBB colours channel by channel: cColor percent of the first plus the
	 * remainder of the second. Example: blendColor(0x00ff00, 0xfcf302, 50) gives red 0 + 126,
	 * green 127 + 121 = 248 and blue 0 + 1, that is 0x7ef801.
	 */
	public int blendColor(int numm, int n, int cColor) {
		short red1 = (short) ((numm / 65536) % 256);
		short green1 = (short) ((numm / 256) % 256);
		short blue1 = (short) (numm % 256);

		short red2 = (short) ((n / 65536) % 256);
		short green2 = (short) ((n / 256) % 256);
		short blue2 = (short) (n % 256);

		return (short) ((red1 * cColor) / 100) * 65536
				+ (short) ((green1 * cColor) / 100) * 256
				+ (short) ((blue1 * cColor) / 100)
				+ (short) ((red2 * (100 - cColor)) / 100) * 65536
				+ (short) ((green2 * (100 - cColor)) / 100) * 256
				+ (short) ((blue2 * (100 - cColor)) / 100);
	}

	/**
	 * The width is hp as a share of 82 pixels. The colour runs from green to yellow above half and
	 * from yellow to red below. Example: 600 of 1000 hp gives 60 %, width 49, and a mix of 20 %
	 * green with 80 % yellow.
	 */
	public byte drawHealthBar(Graphics g, short hp, short maxHp) {
		byte percent = (byte) ((hp * 100) / maxHp);
		byte width = (byte) ((percent * 82) / 100);

		if (percent >= 50)
			g.setColor(blendColor(0x00ff00, 0xfcf302, (percent - 50) * 2));
		else
			g.setColor(blendColor(0xfcf302, 0xff0000, percent * 2));

		return width;
	}

	/**
	 * Called when a full section has scrolled away. The right section becomes the left one, the
	 * section beyond becomes the right one, and the next row pair from the layout (or bonus path)
	 * is read into the freed section. variant picks a new prompt text.
	 */
	public void advanceRow() {
		mayWalkOn = false;
		scrollOffset = 0;
		redrawNeeded = true;
		variant = (byte) (Math.abs(rng.nextInt()) % 3);
		shiftPickupsAndShots();
	
		for (int i = 0; i < 32; i++) {
			rowPrevA[i] = rowPrevB[i];
			rowTopA[i] = rowBottomA[i];
			rowPrevB[i] = rowNextA[i];
			rowBottomA[i] = rowNextB[i];
		}
		
		if (bonusMode) {
			// Near the end, the index is stepped once without loading. Example: with 10 entries,
			// index 8 becomes 9 and stays there, so the right section matches the last entry and
			// updateGame can detect the stage end.
			if (stepIndex == pathSequence.length - 2)
				stepIndex++;
			if (stepIndex < pathSequence.length - 2) {
				stepIndex++;
				// Pickups are placed for each new section except near the end of the sequence.
				readRowPair(pathSequence[stepIndex + 1], rowNextA, rowNextB);
				if (stepIndex < pathSequence.length - 3)
					placePickups(2);
			}
		} else {
			if (wallIndex == stageLayout.length - 2)
				wallIndex++;
			if (wallIndex < stageLayout.length - 2) {
				wallIndex++;
				readRowPair(stageLayout[wallIndex + 1], rowNextA, rowNextB);
				if (wallIndex < stageLayout.length - 3)
					placePickups(2);
			}
		}
	}
	
	/**
	 * Switches to a bonus path for the row under the player. It loads that entry's tileset, builds
	 * pathSequence, loads the first three row pairs and enemies, and marks the entry used by
	 * setting stageData[m][5] to -1, which the exit check in updateEnemy reads. startLevel keeps
	 * the row to return to.
	 */
	public void enterBonusStage() {
		scrollOffset = 0;
		bonusMode = true;
		stepIndex = 0;
		popupFrames = 11;
		startLevel = getStageRow(0);
		
		effectCount = 0;
		pickupCount = 0;
		
		byte row = getStageRow(0);
		for (int m = 0; m < stageData.length; m++)
			if (row == stageData[m][0]) {
				tileSprites = null;

				try {
					loadTileSprites(stageData[m][1]);
				} catch (Exception ex) {
				}
				
				chooseSequence(m);
				
				readRowPair((pathSequence[stepIndex]), rowPrevA,
						rowTopA);
				placePickups(0);

				if (stepIndex < pathSequence.length - 1) {
					readRowPair((pathSequence[stepIndex + 1]),
							rowPrevB, rowBottomA);
					placePickups(1);
				}

				if (stepIndex < pathSequence.length - 2) {
					readRowPair(pathSequence[stepIndex + 2], rowNextA,
							rowNextB);
					placePickups(2);
				}
				
				spawnEnemies();
				
				// Mark bonus as completed
				stageData[m][5] = -1;
				break;
			}
		
		placePlayer();
		redrawNeeded = true;
	}
	
	/**
	 * Returns from a bonus path to the stage row saved in startLevel, reloading the stage tileset
	 * and three sections.
	 */
	public void leaveBonusStage() {
		scrollOffset = 0;
		stepIndex = 0;
		bonusMode = false;
		popupFrames = 11;
		wallIndex = (short) startLevel;
		tileSprites = null;
		effectCount = 0;
		pickupCount = 0;

		try {
			loadTileSprites(tilesetId);
		} catch (Exception ex) {
		}
		
		readRowPair(stageLayout[wallIndex], rowPrevA, rowTopA);
		placePickups(0);

		if (wallIndex < stageLayout.length - 1) {
			readRowPair(stageLayout[wallIndex + 1], rowPrevB,
					rowBottomA);
			placePickups(1);
		}

		if (wallIndex < stageLayout.length - 2) {
			readRowPair(stageLayout[wallIndex + 2], rowNextA,
					rowNextB);
			placePickups(2);
		}
		
		// Place the player on the first exit cell and clear the exit markers
		boolean dontGo = false;
		// Exit cells in the left section are turned into type 1, which does not trigger the exit;
		// the player is placed on the first of them.
		for (int k = 0; k < rowTopA.length; k++) {
			if (rowTopA[k] == 9) {
				if (!dontGo) {
					enemyX[0] = (short) (16 * (k % 8));
					enemyY[0] = (short) (62 + (20 * (k / 8)));
					dontGo = true;
				}
				
				rowTopA[k] = 1;
			}
		}
		
		// wallIndex again names the right section, as after loadGameData.
		wallIndex++;
		spawnEnemies();

		redrawNeeded = true;
	}

	// True when the level file for the current stage cannot be read
	public boolean levelFileMissing() {
		// loadGameData has already advanced stageId, so this probes the file of the following
		// stage; only one byte is read.
		InputStream is = null;
		try {
			is = this.getClass().getResourceAsStream(
					new StringBuffer().append("/").append(stageId).append(
							".slv").toString());
			is.read();
		} catch (Exception ex) {
			return true;
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (Exception e) {
				}
		}
		
		return false;
	}

	/**
	 * Loads stage file "/<stageId>.slv". It holds four header bytes (tileset, fixed row count,
	 * random insert count, bonus count), then the fixed rows, 4 bytes per insert, each insert's
	 * candidate rows, 6 bytes per bonus entry and each bonus entry's candidate rows. The method
	 * then builds the layout, loads three sections, spawns enemies, places the player, saves
	 * progress for later stages and advances stageId.
	 */
	public void loadGameData() {
		InputStream is = null;
		
		inputBits = 0;
		
		enemyFacingLeft[0] = false;
		enemyVisible[0] = true;
		
		try {
			is = this.getClass()
					.getResourceAsStream(
							new StringBuffer().append("/")
									.append(stageId).append(".slv")
									.toString());
			tilesetId = (byte) is.read();
			levelPattern = new byte[is.read()];
			patternRanges = new byte[is.read()][];
			stageData = new byte[is.read()][];
			patternTiles = new byte[patternRanges.length][];
			stageTiles = new byte[stageData.length][];
			
			for (int i = 0; i < levelPattern.length; i++)
				levelPattern[i] = (byte) is.read();			

			for (int p = 0; p < patternRanges.length; p++) {
				patternRanges[p] = new byte[4];
				is.read(patternRanges[p], 0, 4);
				patternTiles[p] = new byte[patternRanges[p][3]];
			}			

			for (int pl = 0; pl < patternTiles.length; pl++) {
				is.read(patternTiles[pl], 0, patternTiles[pl].length);
			}
			
			for (int s = 0; s < stageData.length; s++) {
				stageData[s] = new byte[6];
				is.read(stageData[s], 0, 6);
			}			
			
			for (int st = 0; st < stageTiles.length; st++) {
				stageTiles[st] = new byte[stageData[st][5]];
				is.read(stageTiles[st], 0, stageData[st][5]);
			}			
		} catch (Exception ex) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		
		wallIndex = 0;
		stepIndex = 0;
		idleTicks = 0;
		
		loadTileSprites(tilesetId);
		buildPath();
		// A 3-entry placeholder, so the pathSequence length checks in updateGame work outside
		// bonus mode.
		pathSequence = new byte[3];
		readRowPair(stageLayout[wallIndex], rowPrevA, rowTopA);
		placePickups(0);
		
		if (wallIndex < stageLayout.length - 1) {
			readRowPair(stageLayout[wallIndex + 1], rowPrevB,
					rowBottomA);
			placePickups(1);
		}
		if (wallIndex < stageLayout.length - 2) {
			readRowPair(stageLayout[wallIndex + 2], rowNextA,
					rowNextB);
			placePickups(2);
		}
		wallIndex++;
		spawnEnemies();

		// Pickups placed while loading the sections are discarded, so a stage starts without any.
		pickupCount = 0;

		scrollOffset = 0;
		placePlayer();
		enemyState[0] = 0;
		
		// The save stores the number of the stage just loaded, before the increment.
		if (stageId > 0)
			saveState();
		
		stageId++;
		
		redrawNeeded = true;
		introFlag = true;
	}

	/**
	 * Loads the tileset's image bundle and creates one 16×20 sprite sheet per consecutive image
	 * from slot 1 up. Example: images 1..5 present and slot 6 empty give i = 7 after the count
	 * loop, so the array has 6 entries: entries 0..4 come from images 1..5 and entry 5 stays null.
	 */
	public void loadTileSprites(int resid) {
		boolean more = true;
		int i = 1;

		clearImages();
		loadImages(new StringBuffer().append(resid).append(".ts")
				.toString());

		try {
			while (more) {
				if (images[i] == null)
					more = false;

				i++;
			}
		} catch (Exception ex) {
		}

		tileSprites = new SpriteAnimation[i - 1];

		try {
			for (i = 1; i < tileSprites.length; i++)
				tileSprites[i - 1] = new SpriteAnimation(
						images[i], 16, 20);
		} catch (Exception io) {
			io.printStackTrace();
		}
	}

	/**
	 * Record `row` of resource "/s" is 64 bytes: 32 tile bytes, then 32 cell-type bytes. Errors
	 * are swallowed.
	 */
	public void readRowPair(int row, byte[] tiles, byte[] cells) {
		InputStream idat = null;
		
		try {
			idat = this.getClass().getResourceAsStream("/s");
			idat.skip(row * 64);
			idat.read(tiles, 0, 32);
			idat.read(cells, 0, 32);
		} catch (Exception ex) {
		} finally {
			if (idat != null)
				try {
					idat.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Builds stageLayout from levelPattern with random runs inserted. Each insert picks a count in
	 * [min, max]; when the walk reaches the insert's position, that many random candidate rows are
	 * placed first. Bonus positions are translated into layout positions. Example: pattern A B C
	 * with one insert at position 1 and count 2 gives A x y B C, and a bonus at position 2 moves
	 * to 4.
	 */
	public void buildPath() {
		byte pathLength = (byte) levelPattern.length;
		byte[] patternSlots = new byte[patternRanges.length];

		for (int i = 0; i < patternRanges.length; i++) {
			// Example: min 2 and max 4 give abs(r) % 3 + 2, that is 2, 3 or 4.
			byte count = (byte) ((byte) (Math.abs(rng.nextInt())
					% (patternRanges[i][2] + 1 - patternRanges[i][1])) + patternRanges[i][1]);
			patternSlots[i] = count;
			pathLength += count;
		}

		byte pos = 0, runPos = 0, range = 0, bonus = 0;
		stageLayout = new byte[pathLength];
		while (pos < pathLength) {
			// Inserts and bonus entries must be sorted by position, because each list is only
			// checked at its next index.
			if (range < patternRanges.length && patternRanges[range][0] == runPos) {
				for (int i = 0; i < patternSlots[range]; i++) {
					stageLayout[pos] = (patternTiles[range][Math
							.abs(rng.nextInt())
							% patternTiles[range].length]);
					pos++;
				}
				range++;
				continue;
			}
			if (bonus < stageData.length && stageData[bonus][0] == runPos) {
				stageData[bonus][0] = pos;
				bonus++;
			}
			stageLayout[pos] = levelPattern[runPos];
			runPos++;
			pos++;
		}
	}

	/**
	 * The bonus path length is a random value in [min, max] plus one. All entries but the last are
	 * random candidate rows, and the last is the entry's fixed final row. Example: min 2 and max 3
	 * give 3 or 4 entries.
	 */
	public void chooseSequence(int idx) {
		byte length = (byte) ((byte) (Math.abs(rng.nextInt())
				% (stageData[idx][3] + 1 - stageData[idx][2]) + stageData[idx][2]) + 1);
		
		pathSequence = new byte[length];
		for (int i = 0; i < length - 1; i++)
			pathSequence[i] = stageTiles[idx][Math.abs(rng
					.nextInt())
					% stageData[idx][5]];
		
		pathSequence[length - 1] = stageData[idx][4];
	}
	
	/**
	 * One game step. Order: difficulty, deferred stage changes, input mapped to a player state,
	 * game-over and stage-end checks, shot movement, then each actor's AI, state handling and shot
	 * hits.
	 */
	public void updateGame() {
		// Keeps lives at 126 or below, so the lives++ in countCoin cannot wrap the byte to -128.
		if (lives == 127)
			lives--;
		
		boolean jumpLeft = false;
		int hitKey = 0;
		
		// Difficulty follows the score
		if (score > 500)
			difficulty = 3;
		if (score > 1000)
			difficulty = 4;
		if (score > 1800)
			difficulty = 5;
		if (score > 3000)
			difficulty = 6;
		if (score > 5500)
			difficulty = 7;
		if (score > 8000)
			difficulty = 8;
		if (score > 12000)
			difficulty = 9;
		if (score > 18000)
			difficulty = 10;
		if (score > 26000)
			difficulty = 11;
		
		// Stage changes requested by updateEnemy and by the stage-clear check are applied here, at
		// the start of a frame, and then cleared.
		if (pendingAction > 0) {
			switch (pendingAction) {
			case 1:
				enterBonusStage();
				break;
			case 2:
				leaveBonusStage();
				break;
			case 3:
				loadGameData();
				break;
			default:
				break;
			}
			pendingAction = 0;
		}
		
		int st = 0;
		
		// Only the first set input bit counts, in the order left, right, up, down, attack, jump
		// left, jump right, weapon toggle, pause. st is the player state it asks for.
		if (hasInput(1)) {
			st = 1;
			hitKey = 1;
		} else if (hasInput(2)) {
			st = 2;
			hitKey = 2;
		} else if (hasInput(4)) {
			st = 3;
		} else if (hasInput(8)) {
			st = 4;
		} else if (hasInput(16)) {
			st = 5;
		} else if (hasInput(32)) {
			jumpLeft = true;
			st = 6;
		} else if (hasInput(64)) {
			jumpLeft = false;
			st = 6;
		} else if (hasInput(128)) {
			if (enemyArmed[0])
				enemyArmed[0] = false;
			else if (ammo[0] > 0)
				enemyArmed[0] = true;
		} else if (hasInput(256)) {
			changeState(201);
		}

		if (idleTicks > 30)
			idleTicks = 30;
		
		// After the game is lost or the last stage is done, once 30 frames have passed any held
		// input deletes the save and ends the game.
		if ((lives < 0 || stageId == -1) && inputBits > 0 && idleTicks >= 30) {
			if (recordStoreExists(0))
				deleteStore(0);
			gameOver();
		}
		
		if (starFlag) {
			starTimer++;
			if (starTimer == 5) {
				starFlag = false;
				starTimer = 0;
			}
		}
		
		// The input state replaces the player's state only when the player is not busy: not
		// attacking with a weapon, jumping, hit, knocked back, dying, falling or dropping.
		if ((enemyState[0] != 5 || !enemyArmed[0]) && (enemyState[0] != 6) && (enemyState[0] != 9)
				&& (enemyState[0] != 8) && (enemyState[0] != 7) && (enemyState[0] != 10)
				&& (enemyState[0] != 11) && (enemyState[0] != 12)) {
			if (enemyState[0] != st) {
				enemyState[0] = (byte) st;
				stateTicks[0] = 0;
			}
		
			if (enemyState[0] == 6)
				enemyFacingLeft[0] = jumpLeft;
		}
		
		if (actionPending) {
			if (enemyState[0] != 0) {
				enemyState[0] = 0;
				stateTicks[0] = 0;
			}
			updateEnemy(0, 6);
			actionPending = false;
		}
		
		// Pressing attack while being punched face to face forces the player's attack state.
		if (st == 5 && dropRequest && enemyState[0] != 5) {
			enemyState[0] = 5;
			stateTicks[0] = 0;
		}
		
		dropRequest = false;
		
		// dlimit is 1 for paths longer than 3 and 2 otherwise. The stage end is reached at that
		// distance from the last entry once the section has scrolled 72 pixels. Example: a layout
		// of 10 entries with the placeholder path needs wallIndex 8 and scrollOffset at most -72.
		int dlimit;
		if (pathSequence.length > 3)
			dlimit = 1;
		else
			dlimit = 2;
		
		if (bonusMode)
			atStageEnd = ((stepIndex == pathSequence.length - dlimit)
					&& (-scrollOffset >= 72));
		else
			atStageEnd = ((wallIndex == stageLayout.length - dlimit)
					&& (-scrollOffset >= 72));
		
		// While idleTicks is still 0 at the end of a normal stage, the following stage's file is
		// probed. If it is absent, stageId becomes -1, which paintGame and updateGame treat as the
		// end of all stages.
		if (atStageEnd && (idleTicks == 0) && !bonusMode && levelFileMissing())
			stageId = -1;

		mayWalkOn = (!atStageEnd
				&& (killCount >= (enemyCount - 1)) && (wallIndex <= stageLayout.length - 1) && (stepIndex <= (pathSequence.length - 1)));

		// Once the stage is cleared and 30 frames have passed, the next stage is loaded at the
		// start of the next frame.
		if (lives >= 0 && stageId != -1 && idleTicks >= 30
				&& !bonusMode && killCount >= enemyCount - 1)
			pendingAction = 3;
		
		// Refreshes the player's cell fields (enemyCol, enemyRow, inTopHalf) before the actors use
		// them.
		decodeCell(0);
		
		updateEffects();
		
		for (int i = 0; i < enemyCount; i++) {
			
			// Enemies that are not hit, knocked back or dying can be punched; those in busy states
			// also skip the AI.
			if (i > 0 && (enemyState[i] != 7) && (enemyState[i] != 8)
					&& enemyState[i] != 9) {					
				if ((enemyState[i] != 6) && (enemyState[i] != 5) 
						&& (enemyState[i] != 12) && (enemyState[i] != 11)
						&& (enemyState[i] != 10))
					updateEnemyAI(i);

				// Check if this enemy was hit by the unarmed player
				if (enemyState[0] == 5 && stateTicks[0] == 1 && !enemyArmed[0]) {
					// The punch lands on tick 1 of an unarmed player attack when the enemy's
					// centre is within 20 px ahead and the foot lines are less than 5 px apart.
					// The enemy enters state 7, and in about 1 of 12 cases it starts fleeing.
					if (enemyFacingLeft[0]) {
						if ((enemyX[i] + 12 < enemyX[0] + 12)
								&& (enemyX[i] + 12 > (enemyX[0] + 12 - 20))
								&& (enemyY[i] + 32 < enemyY[0] + 32 + 5)
								&& (enemyY[i] + 32 > enemyY[0] + 32 - 5)) {

							if (enemyState[i] != 7) {
								enemyState[i] = 7;
								stateTicks[i] = 0;
							}
							knockedRight[i] = false;
							if (rng.nextInt() % 12 == 0) {
								aiMode[i] = 6; 
								aiTimer[i] = 0;
							}
							focusIndex = (byte) i;
							stateTicks[i] = 0;
						}
					} else if ((enemyX[i] + 12 > enemyX[0] + 12) 
							&& (enemyX[i] + 12 < enemyX[0] + 12 + 20)
							&& (enemyY[i] + 32 < enemyY[0] + 32 + 5)
							&& (enemyY[i] + 32 > enemyY[0] + 32 - 5)) {

						if (enemyState[i] != 7) {
							enemyState[i] = 7;
							stateTicks[i] = 0;
						}
						knockedRight[i] = true;
						if (rng.nextInt() % 12 == 0) {
							aiMode[i] = 6; 
							aiTimer[i] = 0;
						}
						focusIndex = (byte) i;
						stateTicks[i] = 0;
					}
				}
			}
			
			// The cap at 16 keeps the byte from overflowing while an actor stays in one state.
			if (stateTicks[i] < 16)
				stateTicks[i]++;

			// Walk animation
			switch (enemyState[i]) {
			case 1:
			case 2:
			case 3:
			case 4:
				// Walking cycles through frames 1, 0, 2, 0 over four ticks.
				animStep[i]++;
				switch (animStep[i]) {
				case 1:
					enemyFrame[i] = 1;
					break;
				case 2:
					enemyFrame[i] = 0;
					break;
				case 3:
					enemyFrame[i] = 2;
					break;
				case 4:
					enemyFrame[i] = 0;
					animStep[i] = 0;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			
			// The step states move 4 px and call updateEnemy with the matching action, so blocked
			// steps are undone. The player's facing follows the walking direction.
			switch (enemyState[i]) {
			case 0:
				enemyFrame[i] = 0;
				animStep[i] = 0;
				enemyVisible[i] = true;
				updateEnemy(i, 4);
				collectPickups();
				break;
			case 1:
				enemyX[i] -= 4;
				updateEnemy(i, 2);
				collectPickups();
				if (i == 0)
					enemyFacingLeft[i] = true;
				break;
			case 2:
				// Actors step right only while the screen cannot advance or the player is at or
				// left of x 88; otherwise paintGame scrolls the level.
				if (!mayWalkOn || (mayWalkOn && enemyX[0] <= 88))
					enemyX[i] += 4;
				updateEnemy(i, 3);
				collectPickups();
				if (i == 0)
					enemyFacingLeft[i] = false;
				break;
			case 3:
				enemyY[i] -= 4;
				updateEnemy(i, 0);
				collectPickups();
				break;
			case 4:
				enemyY[i] += 4;
				updateEnemy(i, 1);
				collectPickups();
				break;
			case 5:
				// Attack: shoot when armed, otherwise punch
				if (stateTicks[i] == 1) {
					// On tick 1 an armed actor fires a shot from just in front of itself at its
					// cell's height level (0 or 1). An unarmed one shows a random punch frame, 3
					// or 4, and enemies test for a hit on the player.
					if (enemyArmed[i]) {
						enemyFrame[i] = 7;
						
						byte cellType = getCellType(i);
						int level = -1;
						switch (cellType) {
						case 0:
						case 4:
						case 6:
							level = 0;
							break;
						case 3:
						case 7:
						case 8:
							level = 1;
							break;
						default:
							break;
						}
				
						if (enemyFacingLeft[i])
							addEffect(enemyX[i] - 9, enemyY[i] + 10,
								enemyFacingLeft[i], level);
						else
							addEffect(enemyX[i] + 26, enemyY[i] + 10,
								enemyFacingLeft[i], level);
						
						// The weapon is lost with the last shot.
						ammo[i]--;
						if (ammo[i] == 0)
							enemyArmed[i] = false;
					} else {
						enemyFrame[i] = (short) ((rng.nextInt() & 1) + 3);
						if (i > 0 && enemyState[0] != 9 && enemyState[0] != 8
								&& enemyState[0] != 6) {
							checkPunchHit(i);
						}
					}
				}
				
				if (stateTicks[i] == 3) {
					enemyFrame[i] = 0;
				}
								
				// The player's attack ends after 4 ticks, an enemy's after 8.
				if (stateTicks[0] == 4 && i == 0 && enemyState[0] != 0) {
					enemyState[0] = 0;
					stateTicks[0] = 0;
				}
				
				if (stateTicks[i] == 8 && enemyState[i] != 0) {
					enemyState[i] = 0;
					stateTicks[i] = 0;
				}
				break;
			case 6: // Jump
				// Tick 1 fixes the jump: the foot line for the draw order, canMove for the target,
				// and then the cell type under the actor, which picks the arc.
				if (stateTicks[i] == 1) {
					groundY[i] = (short) (enemyY[i] + 32);
					enemyCell[i] = decodeCell(i);

					if (i == 0) {
						hitResult[i] = canMove(enemyCell[i], i,
								jumpLeft);
					}
					
					if (i > 0)
						hitResult[i] = canMove(enemyCell[i], i,
							enemyFacingLeft[i]);
					
					enemyCell[i] = getCellType(i);
				}
				
				// Jump up onto the upper level: 9 px forward each tick with y -12, -12, +4. That
				// is 20 px up (one cell row) and 27 px forward, landing on tick 3.
				if (hitResult[i]) {
					if ((enemyCell[i] == 0 || enemyCell[i] == 4 || 
							enemyCell[i] == 6)) {
						if (enemyFacingLeft[i])
							enemyX[i] -= 9;
						else
							enemyX[i] += 9;
						
						switch (stateTicks[i]) {
						case 1:
							enemyFrame[i] = 1;
							enemyY[i] -= 12;
							break;
						case 2:
							enemyY[i] -= 12;
							break;
						case 3:
							enemyFrame[i] = 2;
							enemyY[i] += 4;
							if (i > 0 && (enemyState[i] != 0)) {
								enemyState[i] = 0;
								stateTicks[i] = 0;
							}
							if (i == 0) {
								actionPending = true;
							}
							updateEnemy(i, 4);
							break;
						default:
							break;
						}
					}
					
					// Jump down from an upper cell: 6 px forward per tick for 4 ticks with y -6,
					// +6, +10, +10. That is 20 px down and 24 px forward.
					if (enemyCell[i] != 8 && enemyCell[i] != 3
							&& enemyCell[i] != 7)
						break;
					
					switch (stateTicks[i]) {
					case 1:
						enemyFrame[i] = 1;
						if (enemyFacingLeft[i])
							enemyX[i] -= 6;
						else
							enemyX[i] += 6;
						enemyY[i] -= 6;
						break;
					case 2:
						if (enemyFacingLeft[i])
							enemyX[i] -= 6;
						else
							enemyX[i] += 6;
						enemyY[i] += 6;
						break;
					case 3:
						enemyFrame[i] = 2;
						if (enemyFacingLeft[i])
							enemyX[i] -= 6;
						else
							enemyX[i] += 6;
						enemyY[i] += 10;
						break;
					case 4:
						if (enemyFacingLeft[i])
							enemyX[i] -= 6;
						else
							enemyX[i] += 6;
						enemyY[i] += 10;
						if (i > 0 && (enemyState[i] != 0)) {
							enemyState[i] = 0;
							stateTicks[i] = 0;
						}
						if (i == 0) {
							actionPending = true;
						}							
						updateEnemy(i, 6);
						break;
					default:
						break;
					}
					break;
				}
				
				// Failed jump: a hop of 7 px forward per tick with y -7, -7, +7, +7, landing at
				// the same height after 4 ticks.
				if (enemyFacingLeft[i])
					enemyX[i] -= 7;
				else
					enemyX[i] += 7;

				switch (stateTicks[i]) {
				case 1:
				case 2:
					enemyFrame[i] = 1;
					enemyY[i] -= 7;
					break;
				case 3:
					enemyFrame[i] = 2;
					enemyY[i] += 7;
					break;
				case 4:
					enemyY[i] += 7;
					if (i > 0 && (enemyState[i] != 0)) {
						enemyState[i] = 0;
						stateTicks[i] = 0;
					}
					if (i == 0) {
						actionPending = true;
					}							
					updateEnemy(i, 4);
					break;
				default:
					break;
				}
				break;
			case 7: // Hit
				if (stateTicks[i] == 1)
					enemyFrame[i] = 5;

				// A hit player may turn around with the walk keys.
				if (i == 0) {
					if (hasInput(1))
						enemyFacingLeft[0] = true;
					if (hasInput(2))
						enemyFacingLeft[0] = false;
				}
				
				// Each hit costs 100 hp. Half the time the actor is also knocked back, and at 0 hp
				// it starts dying instead.
				if (stateTicks[i] == 1) {
					enemyHp[i] -= 100;
					
					if ((rng.nextInt() & 1) == 0 && enemyState[i] != 8) {
						enemyState[i] = 8;
						stateTicks[i] = 0;
					}
					
					if (enemyHp[i] <= 0 && enemyState[i] != 9) {
						enemyState[i] = 9;
						stateTicks[i] = 0;
					}
				}
				
				if (stateTicks[i] == 3)
					enemyFrame[i] = 0;
				
				if (stateTicks[i] == 4 && enemyState[i] != 0) {
					enemyState[i] = 0;
					stateTicks[i] = 0;
				}
				break;
				
			case 8: // Knocked back
				// A knock-back from an upper cell (3, 7, 8) onto a free lower cell follows a 24 px
				// arc down one row. Otherwise the actor slides 4 px per tick for 3 ticks with a
				// small bump.
				if (stateTicks[i] == 1) {
					enemyFrame[i] = 5;
					enemyCell[i] = decodeCell(i);
					hitResult[i] = canMove(enemyCell[i], i,
							!knockedRight[i]);
					enemyCell[i] = getCellType(i);
					if (enemyCell[i] != 8 && enemyCell[i] != 3
							&& enemyCell[i] != 7)
						hitResult[i] = false;
				}
				
				if (hitResult[i]) {
					switch (stateTicks[i]) {
					case 1:
						if (!knockedRight[i])
							enemyX[i] -= 6;
						else if (!mayWalkOn || (mayWalkOn
								&& enemyX[0] <= 88))
							enemyX[i] += 6;
						enemyY[i] -= 6;
						break;
					case 2:
						if (!knockedRight[i])
							enemyX[i] -= 6;
						else if (!mayWalkOn || (mayWalkOn
								&& enemyX[0] <= 88))
							enemyX[i] += 6;
						enemyY[i] += 6;
						break;
					case 3:
						if (!knockedRight[i])
							enemyX[i] -= 6;
						else if (!mayWalkOn || (mayWalkOn
								&& enemyX[0] <= 88))
							enemyX[i] += 6;
						enemyY[i] += 10;
						break;
					case 4:
						if (!knockedRight[i])
							enemyX[i] -= 6;
						else if (!mayWalkOn || (mayWalkOn
								&& enemyX[0] <= 88))
							enemyX[i] += 6;
						enemyY[i] += 10;
						break;
					default:
						break;
					}
				} else {
					if (stateTicks[i] < 4) {
						enemyFrame[i] = 5;
						if (!knockedRight[i])
							enemyX[i] -= 4; 
						else
							enemyX[i] += 4;
					}
					
					switch (stateTicks[i]) {
					case 1:
						enemyY[i] -= 3;
						break;
					case 3:
						enemyY[i] += 3;
						break;
					default:
						break;
					}
				}
					
				updateEnemy(i, 5);
				
				// A knocked-down player may choose its facing when getting up.
				if (i == 0 && hitKey > 0 && stateTicks[i] >= 4) {
					enemyFacingLeft[0] = hitKey == 1;
				}

				// Frame 6 from tick 4 on. At tick 15 the actor stands up, and the player gets 5
				// frames of starFlag.
				switch (stateTicks[i]) {
				case 4:
					enemyFrame[i] = 6;
					break;
				case 15:
					if (i == 0)
						starFlag = true;
					if (enemyState[i] != 0) {
						enemyState[i] = 0;
						stateTicks[i] = 0;
					}
					updateEnemy(i, 6);
					break;
				default:
					break;
				}
				break;
			
			case 9: // Dying
				// Tick 1 settles the death. The player loses a life (with vibration if enabled).
				// An enemy adds maxHp / 10 to the score (300 hp gives 30) and counts once towards
				// killCount, and an armed enemy leaves a weapon pickup holding its remaining ammo.
				if (stateTicks[i] == 1) {
					enemyFrame[i] = 5;
					enemyCell[i] = decodeCell(i);
					hitResult[i] = canMove(enemyCell[i], i,
							!knockedRight[i]);
					
					if (i == 0) {
						if (vibrateFlags[0]) {
							Display.getDisplay(this).vibrate(300);
						}
						lives--;
					}
					
					if (i > 0) {
						score += (short) (enemyMaxHp[i] / 10);
						if (!counted[i]) {
							counted[i] = true;
							killCount++;
						}
						// A killed armed enemy drops its weapon
						if (enemyArmed[i]) {
							enemyArmed[i] = false;
							addPickup(enemyX[i] + 12, enemyY[i] + 16,
								1, ammo[i]);
						}
					}
					
					// Converts the stored cell index into the cell type, which decides whether the
					// death arc down one row applies.
					enemyCell[i] = inTopHalf[i] ? rowTopA[enemyCell[i]]
							: rowBottomA[enemyCell[i]];
					if (enemyCell[i] != 8 && enemyCell[i] != 3
							&& enemyCell[i] != 7)
						hitResult[i] = false;
				}
				
				if (hitResult[i]) {
					switch (stateTicks[i]) {
					case 1:
						if (!knockedRight[i])
							enemyX[i] -= 6;
						else if (!mayWalkOn || (mayWalkOn
								&& enemyX[0] <= 88))
							enemyX[i] += 6;
						enemyY[i] -= 6;
						break;
					case 2:
						if (!knockedRight[i])
							enemyX[i] -= 6;
						else if (!mayWalkOn || (mayWalkOn
								&& enemyX[0] <= 88))
							enemyX[i] += 6;
						enemyY[i] += 6;
						break;
					case 3:
						if (!knockedRight[i])
							enemyX[i] -= 6;
						else if (!mayWalkOn || (mayWalkOn
								&& enemyX[0] <= 88))
							enemyX[i] += 6;
						enemyY[i] += 10;
						break;
					case 4:
						if (!knockedRight[i])
							enemyX[i] -= 6;
						else if (!mayWalkOn || (mayWalkOn
								&& enemyX[0] <= 88))
							enemyX[i] += 6;
						enemyY[i] += 10;
						break;
					default:
						break;
					}
				} else {
					if (stateTicks[i] < 4) {
						enemyFrame[i] = 5;
						if (knockedRight[i]) {
							enemyX[i] += 4; 
						} else
							enemyX[i] -= 4;
						updateEnemy(i, 5);
					}
					
					switch (stateTicks[i]) {
					case 1:
						enemyY[i] -= 3;
						break;
					case 3:
						enemyY[i] += 3;
						break;
					default:
						break;
					}
				}
					
				if (stateTicks[i] >= 4) {
					// Blink while dying
					if (stateTicks[i] % 2 == 0 && stateTicks[i] < 15)
						enemyVisible[i] = true;
					else
						enemyVisible[i] = false;
					
					updateEnemy(i, 5);
				}
				
				// At tick 15 the body disappears; a player with lives left reappears at once, idle
				// and with full hp.
				switch (stateTicks[i]) {
				case 4:
					enemyFrame[i] = 6;
					break;
				case 15:
					enemyVisible[i] = false;
					if (i == 0) {
						enemyVisible[0] = true;
						if (lives >= 0) {
							if (enemyState[0] != 0) {
								enemyState[0] = 0;
								stateTicks[0] = 0;
							}
							updateEnemy(0, 4);
							enemyHp[0] = 1000;
						}
					}
					break;
				default:
					break;
				}
				break;
			
			case 10: // Falling down
				{
					enemyFrame[i] = 5;
					// Falls 7 px per tick until the foot reaches a free or hole cell (0, 8, 2,
					// 10).
					enemyY[i] += 7;
					updateEnemy(i, 7);
					byte cellType = getCellType(i);
					if ((cellType == 0 || cellType == 8 || cellType == 2 || cellType == 10)
							&& enemyState[i] != 0) {
						enemyState[i] = 0;
						stateTicks[i] = 0;
					}
					break;
				}
				
			case 11:
				enemyFrame[i] = 0;
				// Tick 1 snaps the actor to its cell: x = column * 16 + scrollOffset - 3 (plus 128
				// in the right section) and y = cell row * 20 + 47. Example: cell 19 in the left
				// section at offset 0 gives x 45, y 87. The actor then sinks 5 px per tick and
				// vanishes at tick 6.
				if (stateTicks[i] == 1) {
					if (i == 0 && vibrateFlags[0]) {
						Display.getDisplay(this).vibrate(300);
					}
					
					byte cell = decodeCell(i);
					if (inTopHalf[i]) {						
						enemyX[i] = (short) (((cell % 8) * 16) +
								scrollOffset - 3);
					} else {
						enemyX[i] = (short) (((cell % 8) * 16) +
								scrollOffset - 3 + 128);
					}
					enemyY[i] = (short) (((cell / 8) * 20) + 62 - 20 + 5);
				}
				
				if (stateTicks[i] <= 6) {
					enemyY[i] += 5;
				}
				
				if (stateTicks[i] == 6) {
					enemyVisible[i] = false;
				}
				
				// At tick 12 an enemy is counted dead and scored. The player loses a life and, if
				// any remain, is put back 30 px higher and moved to a free neighbour cell (above,
				// below, right, left), or else to the first free cell of its section.
				if (stateTicks[i] == 12) {
					boolean deathBlock = true;
					
					if (i > 0) {
						enemyVisible[i] = false;
						enemyHp[i] = 0;

						score += (short) (enemyMaxHp[i] / 10);
						if (!counted[i]) {
							counted[i] = true;
							killCount++;
						}
					}					
					
					if (i == 0) {
						lives--;
						if (lives >= 0) {
							// Respawn the player on a free cell nearby
							enemyVisible[i] = true;
							enemyY[0] -= 30;
							enemyHp[0] = 1000;
							byte cell = getCellAbove(0);
							if (cell == 0 || cell == 8) {
								deathBlock = false;
								enemyY[0] -= 20;
							}
							if (deathBlock) {
								cell = getCellBelow(0);
								if (cell == 0 || cell == 8) {
									deathBlock = false;
									enemyY[0] += 19;
								}
							}
							if (deathBlock) {
								cell = getCellRight(0);
								if ((cell == 0 || cell == 8) && enemyX[0] < 144) {
									deathBlock = false;
									enemyX[0] += 16;
								}
							}
							if (deathBlock) {
								cell = getCellLeft(0);
								if ((cell == 0 || cell == 8) && enemyX[0] > 32) {
									deathBlock = false;
									enemyX[0] -= 16;
								}
							}
							
							if (deathBlock) {
								byte[] cells = inTopHalf[0] ? rowTopA : rowBottomA;
								for (int m = 0; m < 32; m++) {
									if (inTopHalf[0]) {
										if ((cells[m] == 0 || cells[m] == 8)
												&& ((m % 8) * 16) + scrollOffset - 3 > 0) {
											enemyX[0] = (short) (((m % 8) * 16) + 
													scrollOffset - 3);
											enemyY[0] = (short) (((m / 8) * 20) + 62 - 20 + 5);
											break;
										}
									} else if ((cells[m] == 0 || cells[m] == 8)
											&& (((m % 8) * 16) + scrollOffset - 3 + 128) < 128) {
										enemyX[0] = (short) (16 *
												(m % 8) - 3 + 128 + scrollOffset);
										enemyY[0] = (short) (((m / 8) * 20) + 62 - 20 + 5);
										break;
									}
								}
							}
							
							if (enemyState[0] != 0) {
								enemyState[0] = 0;
								stateTicks[0] = 0;
							}
						}
					}					
				}
				break;
				
			case 12: 
				// Tick 1 remembers the cell one row above the start (index - 8) for the respawn
				// position, and scores an enemy.
				if (stateTicks[i] == 1) {
					enemyFrame[i] = 0;
					enemyCell[i] = (byte) (decodeCell(i) - 8);
										
					if (i > 0) {
						score += (short) (enemyMaxHp[i] / 10);
						if (!counted[i]) {
							counted[i] = true;
							killCount++;
						}
					}					
				}
				
				// Drops 10 px per tick. Below y 158 the player loses a life and is put back on the
				// remembered cell, or done is set when no lives remain.
				enemyY[i] += 10;
					
				if (enemyY[i] > 158 && !done) {
					if (stateTicks[i] == 1) {
						enemyFrame[i] = 0;
						enemyCell[i] = decodeCell(i);
					}
					
					if (i == 0) {
						lives--;
						if (lives >= 0) {
							enemyHp[0] = 1000;
							
							if (inTopHalf[0]) {							
								enemyX[i] = (short) (((enemyCell[i] % 8) * 16) +
										scrollOffset - 3);
							} else {
								enemyX[0] = (short) (((enemyCell[0] % 8) * 16) +
										scrollOffset - 3 + 128);
							}
							
							enemyY[0] = (short) (((enemyCell[0] / 8) * 20) + 62 - 20 + 5);

							if (enemyState[0] != 0) {
								enemyState[0] = 0;
								stateTicks[0] = 0;
							}
						} else {
							done = true;
						}
					}
					
					if (i > 0) {
						enemyVisible[i] = false;
					}
				}
				break;
			default:
				break;
			}

			// Keep actors inside the screen
			if (spawned[i]) {
				// A centre x at or below 0 is pulled back to 1 (x -11), and one at or above 176 to
				// 175 (x 163). At stage end the right limit is 172 (x 160). Dying enemies may
				// leave to the left.
				if (i > 0 && enemyState[i] != 9 && 
						enemyX[i] + 12 <= 0)
					enemyX[i] = -11;
			
				if (i == 0 && enemyX[0] + 12 <= 0)
					enemyX[0] = -11;

				if (enemyX[i] + 12 >= 176)
					enemyX[i] = 163;
				if (atStageEnd && enemyX[i] + 12 >= 172)
					enemyX[i] = 160;
			}
		
			// Shots are tested against every actor after it has moved this frame.
			checkShotHits(i);
		}
	}
	
	/**
	 * True only when every bit of flag is set in inputBits.
	 */
	public boolean hasInput(int flag) {
		if ((inputBits & flag) == flag)
			return true;

		return false;
	}

	// Checks shots hitting the given actor
	public void checkShotHits(int idx) {
		// A live shot hits when it overlaps a box about 19 px wide and 17 px high from the actor's
		// top-left, and its level equals the level of the actor's cell. The player loses 200 hp
		// per hit, while enemies die at once. Hit, knocked-back and dying actors are skipped.
		for (int k = 0; k < effectCount; k++) {
			if (!effectDone[k] && enemyState[idx] != 9 && enemyState[idx] != 8
					&& enemyState[idx] != 7
					&& (effX[k] < enemyX[idx] + 24 - 5)
					&& (effX[k] + 7 - 5 > enemyX[idx]) && (effY[k] > enemyY[idx])
					&& (effY[k] < enemyY[idx] + 32 - 15)) {
				byte cellType = getCellType(idx);
				int level = -1;
				switch (cellType) {
				case 0:
				case 4:
				case 6:
					level = 0;
					break;
				case 3:
				case 7:
				case 8:
					level = 1;
					break;
				default:
					break;
				}
				
				if (effKind[k] == level) {
					knockedRight[idx] = !effFacingLeft[k];
					
					if (idx == 0) {
						enemyHp[0] -= 200;
						if (enemyHp[0] <= 0) {
							if (enemyState[0] != 9) {
								enemyState[0] = 9;
								stateTicks[0] = 0;
							}
						} else if (enemyState[0] != 7) {
							enemyState[0] = 7;
							stateTicks[0] = 0;
						}
					} else {
						enemyHp[idx] = 0;
						if (enemyState[idx] != 9) {
							enemyState[idx] = 9;
							stateTicks[idx] = 0;
						}
					}
					
					effectDone[k] = true;
					k--;
				}
			}
		}
	}
	
	/**
	 * Chooses an enemy's next state. An enemy not yet on screen first walks in. In modes 0, 2 and
	 * 3 it faces the player, compares the height levels of both cells, and jumps toward the
	 * player's level or over holes. The selected mode then sets the walking state, and a final
	 * check near cell edges steers around holes.
	 */
	public void updateEnemyAI(int idx) {
		short playerX = (short) (enemyX[0] + 12);
		short playerY = (short) (enemyY[0] + 32);

		short enemyX_ = (short) (enemyX[idx] + 12);
		short enemyY_ = (short) (enemyY[idx] + 32);
		
		boolean setNewState = false;
		boolean sameLevel = false;
		int lobby = 0;

		if (!spawned[idx]) {
			if (enemyX[idx] < enemyX[0])
				enemyFacingLeft[idx] = false; 
			else
				enemyFacingLeft[idx] = true;

			// Walk into the screen before starting to act
			if (enemyX[idx] < scrollOffset) {
				if (enemyState[idx] != 2) {
					enemyState[idx] = 2;
					stateTicks[idx] = 0;
				}
			} else if (enemyX[idx] + 24 > 176 + scrollOffset) {
				if (enemyState[idx] != 1) {
					enemyState[idx] = 1;
					stateTicks[idx] = 0;
				}
			} else {
				if (enemyState[idx] != 0) {
					enemyState[idx] = 0;
					stateTicks[idx] = 0;
				}
				spawned[idx] = true;
			}
			return;
		}
		
		byte playerCell = getCellType(0);
		byte ownCell = getCellType(idx);

		if (aiMode[idx] == 0 || aiMode[idx] == 3 || aiMode[idx] == 2) {
			if (enemyX[idx] < enemyX[0]) {
				enemyFacingLeft[idx] = false; 
			} else {
				enemyFacingLeft[idx] = true;
			}
			
			if (enemyState[idx] != 0) {
				enemyState[idx] = 0;
				stateTicks[idx] = 0;
			}
			
			int ownLevel = -1, playerLevel = -1;
			
			// Height level of a cell: 0, 2, 4 and 6 are lower (0); 3, 7, 8 and 10 are upper (8);
			// other types have no level.
			switch (ownCell) {
			case 0:
			case 2:
			case 4:
			case 6:
				ownLevel = 0;
				break;
			case 3:
			case 7:
			case 8:
			case 10:
				ownLevel = 8;
				break;
			default:
				break;
			}
			
			if (ownCell != -1 && playerCell != -1) {
				switch (playerCell) {
				case 0:
				case 2:
				case 4:
				case 6:
					playerLevel = 0;
					break;
				case 3:
				case 7:
				case 8:
				case 10:
					playerLevel = 8;
					break;
				default:
					break;
				}
				
				// On the same level, armed enemies keep their distance and shoot (mode 3) unless
				// the player is jumping; otherwise they chase (mode 2). A -1 cell on either side
				// resets the enemy to mode 0.
				if (ownLevel == playerLevel) {
					sameLevel = true;
					if (enemyArmed[idx] && enemyState[0] != 6) {
						aiMode[idx] = 3;
					} else
						aiMode[idx] = 2;
				} else {
					aiMode[idx] = 2;
				}
			} else {
				aiMode[idx] = 0;
			}
			
			// On different levels, an enemy on a type 3 or 6 cell facing left, or on a type 4 or 7
			// cell facing right, jumps.
			if (!sameLevel) {
				switch (ownCell) {
				case 3:
				case 6:
					if (enemyFacingLeft[idx]) {
						if (enemyState[idx] != 6) {
							enemyState[idx] = 6;
							stateTicks[idx] = 0;
						}
						setNewState = true;
					}
					break;
				case 4:
				case 7:
					if (!enemyFacingLeft[idx]) {
						if (enemyState[idx] != 6) {
							enemyState[idx] = 6;
							stateTicks[idx] = 0;
						}
						setNewState = true;
					}
					break;
				default:
					break;
				}
			}

			// A hole cell ahead, while the enemy is in the leading half of its cell, makes it
			// jump.
			if (enemyFacingLeft[idx]) {
				if (enemyCol[idx] < 8 && (getCellLeft(idx) == 2
						|| getCellLeft(idx) == 10)) {
					if (enemyState[idx] != 6) {
						enemyState[idx] = 6;
						stateTicks[idx] = 0;
					}
					setNewState = true;
				}
			} else if (enemyCol[idx] > 8 && (getCellRight(idx) == 2
					|| getCellRight(idx) == 10)) {
				if (enemyState[idx] != 6) {
					enemyState[idx] = 6;
					stateTicks[idx] = 0;
				}
				setNewState = true;
			}
		}

		// Both at the same screen border
		int reach = enemyArmed[idx] ? 15 : 10;
		if (enemyX_ < reach && playerX < reach) {
			if (enemyState[idx] != 2) {
				enemyState[idx] = 2;
				stateTicks[idx] = 0;
			}
			setNewState = true;
		}
		
		if (enemyX_ > (176 - reach) && playerX > (176 - reach)) {
			if (enemyState[idx] != 1) {
				enemyState[idx] = 1;
				stateTicks[idx] = 0;
			}
			setNewState = true;				
		}
		
		if (!setNewState) {
			switch (aiMode[idx]) {
			case 2: { // Chasing
				int vertical = 0, horizontal = 0;
				
				// vertical and horizontal give the direction the enemy must move in. Foot lines
				// within 3 px and centres within 15 px count as aligned.
				if (enemyY_ < playerY - 3)
					vertical = 1;
				if (enemyY_ > playerY + 3)
					vertical = 2;
				if (enemyX_ < playerX - 15)
					horizontal = 1;
				if (enemyX_ > playerX + 15)
					horizontal = 2;
				
				// With at least two enemies alive and the player away from the edges, an enemy may
				// circle around (lobby 2 to the right, 1 to the left). This happens when every
				// other enemy is on the same side and none is already circling.
				if (playerX > 16 && playerX < 160) {
					if (enemyX_ <= playerX && enemyCount - killCount > 2) {
						lobby = 2;
						for (int k = 1; k < enemyCount; k++) {
							if (k != idx && (enemyX[k] + 12 > playerX || blocked[k]))
								lobby = 0;
						}
					}
				
					if (enemyX_ >= playerX && enemyCount - killCount > 2) {
						lobby = 1;
						for (int k = 1; k < enemyCount; k++) {
							if (k != idx && (enemyX[k] + 12 < playerX || blocked[k]))
								lobby = 0;
						}
					}
				}
				
				if (lobby == 0) {
					blocked[idx] = false;
					if (horizontal == 1 && enemyState[idx] != 2) {
						enemyState[idx] = 2;
						stateTicks[idx] = 0;
					}
					if (horizontal == 2 && enemyState[idx] != 1) {
						enemyState[idx] = 1;
						stateTicks[idx] = 0;
					}
				
					if (enemyState[0] != 6) {
						if (vertical == 1 && enemyState[idx] != 4) {
							enemyState[idx] = 4;
							stateTicks[idx] = 0;
						}
						if (vertical == 2 && enemyState[idx] != 3) {
							enemyState[idx] = 3;
							stateTicks[idx] = 0;
						}
					}

					// On flat cells an enemy closer than 10 px backs off, so it ends up standing
					// 10 to 15 px from the player.
					byte cellType = getCellType(idx);
					if (cellType < 3 || cellType > 7) {
						if (enemyX_ < playerX) {
							if (enemyX_ > playerX - 10 && enemyState[idx] != 1) {
								enemyState[idx] = 1;
								stateTicks[idx] = 0;
							}
						} else if (enemyX_ < playerX + 10 && enemyState[idx] != 2) {
							enemyState[idx] = 2;
							stateTicks[idx] = 0;
						}
					}
				
					// When aligned, it attacks with chance 1 in 5 (1 in 10 when armed) unless the
					// player is down, and with chance 1 in 3 it returns to mode 0 to reassess.
					if ((vertical | horizontal) == 0) {
						if (rng.nextInt() % (enemyArmed[idx] ? 10 : 5) == 0
								&& enemyState[0] != 8 && enemyState[0] != 9) {
							aiMode[idx] = 4;
						}
						if (rng.nextInt() % 3 == 0) {									
							aiMode[idx] = 0;
						}
					}
					break;
				}
				
				// Wait for the player in the wall
				blocked[idx] = true;
				// j is the vertical margin the circling enemy keeps from the player's foot line.
				// It is 0 at the bottom of the area and under type 1 or 5 cells, so the enemy then
				// walks straight past.
				int j = 10;
				if (enemyY[idx] + 32 >= 134)
					j = 0;
				
				if ((getCellAbove(idx) == 1 || getCellAbove(idx) == 5)
						&& enemyRow[idx] < 10)
					j = 0;
						
				if ((enemyY_ > playerY - j) && (enemyY_ < playerY)) {
					if (enemyState[idx] != 3) {
						enemyState[idx] = 3;
						stateTicks[idx] = 0;
					}
					break;
				}
				if ((enemyY_ < playerY + j) && (enemyY_ > playerY)) {
					if (enemyState[idx] != 4) {
						enemyState[idx] = 4;
						stateTicks[idx] = 0;
					}
					break;
				}
				if (lobby == 2) {
					if (enemyState[idx] != 2) {
						enemyState[idx] = 2;
						stateTicks[idx] = 0;
					}
					break;
				}
				if (enemyState[idx] != 1) {
					enemyState[idx] = 1;
					stateTicks[idx] = 0;
				}
				break;
			}
			case 3: { // Climbing
				// Armed enemies match the player's foot line to within 3 px and back off to 15 px
				// horizontally. When level, they attack with chance 1 in 10 or wander up or down.
				boolean moveup = enemyY_ < playerY - 3;
				boolean movedown = enemyY_ > playerY + 3;
				
				if (moveup && enemyState[idx] != 4) {
					enemyState[idx] = 4;
					stateTicks[idx] = 0;
				}				
				if (movedown && enemyState[idx] != 3) {
					enemyState[idx] = 3;
					stateTicks[idx] = 0;
				}
				
				if (enemyArmed[idx] && sameLevel) {
					if (enemyX_ < playerX) {
						if (enemyX_ > playerX - 15 && enemyState[idx] != 1) {
							enemyState[idx] = 1;
							stateTicks[idx] = 0;
						}
					} else if (enemyX_ < playerX + 15 && enemyState[idx] != 2) {
						enemyState[idx] = 2;
						stateTicks[idx] = 0;
					}
				}
				
				if (!moveup && !movedown) {
					if (rng.nextInt() % 10 == 0 && enemyState[0] != 8 && enemyState[0] != 9) {
						aiMode[idx] = 4;
					}
					if (rng.nextInt() % 3 == 0) {									
						if ((rng.nextInt() & 1) == 0) {
							if (enemyState[idx] != 3) {
								enemyState[idx] = 3;
								stateTicks[idx] = 0;
							}
							break;
						}
						if (enemyState[idx] != 4) {
							enemyState[idx] = 4;
							stateTicks[idx] = 0;
						}
					}
				}
				break;
			}
			case 4: // Attacking
				// Attacks once, unless the player has just got up (starFlag), and then returns to
				// mode 0.
				if (!starFlag && (enemyState[idx] != 5)) {
					enemyState[idx] = 5;
					stateTicks[idx] = 0;
				}
				
				aiMode[idx] = 0;
				break;
			case 5:
				// Keeps walking sideways while the cell above is 2, 5 or 10, turning around at x
				// 16 and 160; any other cell ends the mode.
				switch (getCellAbove(idx)) {
				case 2:
				case 5:
				case 10:
					if (enemyFacingLeft[idx]) {
						if (enemyState[idx] != 1) {
							enemyState[idx] = 1;
							stateTicks[idx] = 0;
						}
						if (enemyX_ < 16) 
							enemyFacingLeft[idx] = false;
						break;
					}
					if (enemyState[idx] != 2) {
						enemyState[idx] = 2;
						stateTicks[idx] = 0;
					}
					if (enemyX_ > 160) 
						enemyFacingLeft[idx] = true;
					break;
				default:
					aiMode[idx] = 0;
					break;
				}
				break;
			case 6: { // Running from player
				// Walks away from the player horizontally for 30 ticks.
				int dir = 0;
				
				if (enemyX_ < playerX - 15)
					dir = 1;
				if (enemyX_ > playerX + 15)
					dir = 2;
				
				if (dir == 1 && enemyState[idx] != 1) {
					enemyState[idx] = 1;
					stateTicks[idx] = 0;
				}				
				if (dir == 2 && enemyState[idx] != 2) {
					enemyState[idx] = 2;
					stateTicks[idx] = 0;
				}
				
				aiTimer[idx]++;
				if (aiTimer[idx] >= 30)
					aiMode[idx] = 0;
				break;
			}
			default:
				break;
			}
		}

		// Edge corrections for the chosen step. Walking sideways toward a hole near the cell edge
		// becomes a vertical step toward the player's foot line. A step up under a 2, 5 or 10 cell
		// switches to walking (mode 5), and a step down near the cell bottom above a hole switches
		// to walking.
		stateSwitch: switch (enemyState[idx]) {
		case 1:
			if (enemyCol[idx] <= 4) {
				switch (getCellLeft(idx)) {
				case 2:
				case 10:
					if (enemyY_ < playerY) {
						if (enemyState[idx] != 4) {
							enemyState[idx] = 4;
							stateTicks[idx] = 0;						
						}
					} else if (enemyState[idx] != 3) {
						enemyState[idx] = 3;
						stateTicks[idx] = 0;
					}
					break;
				default:
					break;
				}
			}
			break;
		case 2:
			if (enemyCol[idx] >= 12) {
				switch (getCellRight(idx)) {
				case 2:
				case 10:
					if (enemyY_ < playerY) {
						if (enemyState[idx] != 4) {
							enemyState[idx] = 4;
							stateTicks[idx] = 0;						
						}
					} else if (enemyState[idx] != 3) {
						enemyState[idx] = 3;
						stateTicks[idx] = 0;
					}
					break;
				default:
					break;
				}
			}
			break;
		case 3:
			if (enemyRow[idx] <= 4) {
				switch (getCellAbove(idx)) {
				case 2:
				case 5:
				case 10:
					aiMode[idx] = 5;
					if (enemyFacingLeft[idx]) {
						if (enemyState[idx] != 1) {
							enemyState[idx] = 1;
							stateTicks[idx] = 0;
						}
					} else if (enemyState[idx] != 2) {
						enemyState[idx] = 2;
						stateTicks[idx] = 0;
					}
					break;
				default:
					break;
				}
			}
			break;
		case 4:
			if (enemyRow[idx] >= 16) {
				switch (getCellBelow(idx)) {
				case 2:
				case 10:
					break;
				case 5:
					if (decodeCell(idx) / 8 != 2)
						break stateSwitch;
					break;
				default:
					break stateSwitch;
				}
				if (enemyFacingLeft[idx]) {
					if (enemyState[idx] != 1) {
						enemyState[idx] = 1;
						stateTicks[idx] = 0;
					}
				} else if (enemyState[idx] != 2) {
					enemyState[idx] = 2;
					stateTicks[idx] = 0;
				}
			}
			break;
		default:
			break;
		}
	}	
	
	// Removes a shot that hits a wall
	public void checkShotWall(int idx) {
		// Only lower-level shots hit walls. The probe point is x + 15 for left-moving and x - 7
		// for right-moving shots, at y + 20, decoded into a cell as in decodeCell. Types 3, 7 and
		// 8 always stop the shot. Slopes 4 and 6 stop it in one direction only, when its pixel row
		// is at most the column's threshold.
		if (effKind[idx] == 0) {
			boolean inTopHalf = true;
			int front = effFacingLeft[idx] ? 15 : -7;
			byte offsetX = (byte) ((effX[idx] + front - scrollOffset) % 16);
			byte offsetY = (byte) ((effY[idx] + 20 - 62) % 20);
			byte column = (byte) ((effX[idx] + front - scrollOffset) / 16);
			byte rowStart = (byte) (((effY[idx] + 20 - 62) / 20) * 8);
			
			if (rowStart >= 32)
				rowStart -= 10;
			
			if (column > 7) {
				column -= 8;
				inTopHalf = false;
			}
			
			byte cell = (byte) (column + rowStart);
			if (cell > 0 && cell < 32) {
				if (inTopHalf) {
					switch (rowTopA[cell]) {
					case 3:
					case 7:
					case 8:
						removeEffect(idx);
						break;
					case 4:
						if (!effFacingLeft[idx] && offsetY <= stepThresholds[offsetX]) {
							removeEffect(idx);
						}
						break;
					case 6:
						if (effFacingLeft[idx] && offsetY <= stepThresholds[15 - offsetX]) {
							removeEffect(idx);
						}
						break;
					default:
						break;
					}
				} else {
					switch (rowBottomA[cell]) {
					case 3:
					case 7:
					case 8:
						removeEffect(idx);
						break;
					case 4:
						if (!effFacingLeft[idx] && offsetY <= stepThresholds[offsetX]) {
							removeEffect(idx);
						}
						break;
					case 6:
						if (effFacingLeft[idx] && offsetY <= stepThresholds[15 - offsetX]) {
							removeEffect(idx);
						}
						break;
					default:
						break;
					}
				}
			}
		}
	}

	// Collects pickups touched by the player
	public void collectPickups() {
		// The player picks up nothing while jumping, knocked back or dying. A pickup is collected
		// when the player's foot point (centre x, y + 32) lies inside its rectangle. A block
		// restores full hp, a weapon adds its ammo up to 10 and arms an unarmed player, and a coin
		// counts towards an extra life; blocks and coins each add 10 points.
		if ((enemyState[0] != 6) && (enemyState[0] != 9) && (enemyState[0] != 8)) {
			for (int i = 0; i < pickupCount; i++) {
				switch (pickupType[i]) {
				case 0:
					if ((pickupX[i] + blockImage.getWidth() + scrollOffset >= enemyX[0] + 12) &&
							(pickupX[i] + scrollOffset <= enemyX[0] + 12) &&
								(pickupY[i] + blockImage.getHeight() >= enemyY[0] + 32) &&
									(pickupY[i] <= enemyY[0] + 32)) {
						removePickup(i);
						enemyHp[0] = 1000;
						score += 10;
					}
					break;
				case 1: // Weapon
					if ((pickupX[i] + 24 + scrollOffset >= enemyX[0] + 12) &&
							(pickupX[i] + scrollOffset <= enemyX[0] + 12) &&
								(pickupY[i] + 16 >= enemyY[0] + 32) &&
									(pickupY[i] <= enemyY[0] + 32)) {
						if (ammo[0] == 0) {
							enemyArmed[0] = true;
						}
						
						ammo[0] += pickupAmount[i];
						if (ammo[0] > 10)
							ammo[0] = 10;
						
						removePickup(i);
					}
					break;					
				case 2: // Coin
					if ((pickupX[i] + coinImage.getWidth() + scrollOffset >= enemyX[0] + 12) &&
							(pickupX[i] + scrollOffset <= enemyX[0] + 12) &&
								(pickupY[i] + coinImage.getHeight() >= enemyY[0] + 32) &&
									(pickupY[i] <= enemyY[0] + 32)) {
						countCoin(pickupX[i] + scrollOffset, pickupY[i]);
						removePickup(i);
						score += 10;
					}
					break;
				default:
					break;
				}		
			}
		}
	}
	
	/**
	 * Shifts later entries down one slot in the fixed 15-slot arrays; the last slot keeps its old
	 * values, which now lie beyond pickupCount.
	 */
	public void removePickup(int index) {		
		if (pickupCount > 0) {
			for (int i = index; i < 14; i++) {
				pickupX[i] = pickupX[i + 1];
				pickupY[i] = pickupY[i + 1];
				pickupType[i] = pickupType[i + 1];
				pickupAmount[i] = pickupAmount[i + 1];
			}
			pickupCount--;
		}
	}
	
	/**
	 * Ignored when all 15 slots are in use.
	 */
	public void addPickup(int x, int y, int type, int amount) {
		if (pickupCount < 15) { 
			pickupX[pickupCount] = (short) x;
			pickupY[pickupCount] = (short) y;
			pickupType[pickupCount] = (byte) type;
			pickupAmount[pickupCount] = (short) amount;
			pickupCount++;
		}
	}

	/**
	 * Entries left of x 128 belong to the section that just scrolled out and are removed; the rest
	 * move 128 px left to match the new section numbering. After a removal index i is checked
	 * again, because later entries have shifted down.
	 */
	public void shiftPickupsAndShots() {
		for (int i = 0; i < pickupCount; i++) {
			if (pickupX[i] < 128) {
				removePickup(i);
				i--;
			} else {
				pickupX[i] -= 128;
			}
		}
		for (int i = 0; i < effectCount; i++) {
			if (effX[i] < 128) {
				removeEffect(i);
				i--;
			} else {
				effX[i] -= 128;
			}
		}
	}
	
	// Places random pickups on free cells of a freshly loaded row
	public void placePickups(int rowId) {
		// rowId 0, 1 and 2 select the left, right and following sections, at 0, 128 and 256 px.
		byte[] cells = null;
		int offsetX = 0;
		
		switch (rowId) {
		case 0:
			cells = rowTopA;
			break;
		case 1:
			cells = rowBottomA;
			offsetX = 128;
			break;
		case 2:
			cells = rowNextB;
			offsetX = 128 * 2;
			break;
		default:
			break;
		}
		
		// With chance 1 in 3 (always in bonus mode), 4 to 7 placements are tried, each a block
		// with chance 1 in 5 and a coin otherwise. Each pass counts free cells (0, 8) and places
		// on the cell numbered target. Outside bonus mode target is always 1, so only the second
		// free cell gets a pickup: later passes find it taken and count past it.
		if ((rng.nextInt() % 3 == 0) || bonusMode) {
			int freeCells = 0;
			byte[] placed = new byte[Math.abs(rng.nextInt()) % 4 + 4];
			for (int n = 0; n < placed.length; n++)
				placed[n] = -1;
			for (int i = 0; i < 32; i++) {
				if (cells[i] == 0 || cells[i] == 8)
					freeCells++;
			}
			
			for (int n = 0; n < placed.length; n++) {
				byte target;
				if (bonusMode) {
					// In bonus mode the target is a random free-cell number starting at 1.
					target = (byte) (Math.abs(rng.nextInt()) % (freeCells + 1 - 1) + 1);
				} else {
					target = 1;
				}
				freeCells = 0;
				for (int i = 0; i < 32; i++) {
					if (cells[i] == 0 || cells[i] == 8) {
						boolean canPlace = true;
						for (int k = 0; k < placed.length; k++)
							if (placed[k] == i)
								canPlace = false;
						
						if (canPlace && freeCells == target) {
							// Pickup y is the cell top, 62 + row * 20. The random amount of 200 to
							// 400 is stored with the pickup.
							addPickup((i % 8) * 16 + offsetX,
								62 + ((i / 8) * 20),
								rng.nextInt() % 5 == 0 ? 0 : 2,
								(short) (Math.abs(rng.nextInt()) % 201 + 200));
							placed[n] = (byte) i;
							break;
						}
						freeCells++;
					}
				}
			}
		}
	}

	/**
	 * Moves live shots 8 px per frame, then removes shots that hit a wall or were marked done, and
	 * finally those outside x -7..176. Each removal checks the same index again.
	 */
	public void updateEffects() {
		for (int i = 0; i < effectCount; i++) {
			if (!effectDone[i]) {
				if (effFacingLeft[i])	
					effX[i] -= 8;
				else
					effX[i] += 8;
			}
		}
		
		for (int i = 0; i < effectCount; i++) {
			checkShotWall(i);
			
			if (effectDone[i]) {
				if (effectTimer[i] < 0)
					effectTimer[i]++;
				else {
					removeEffect(i);
					i--;
				}
			}
		}
		
		// Remove shots that left the screen
		for (int i = 0; i < effectCount; i++) {
			if (effX[i] < -7 || effX[i] > 176) {
				removeEffect(i);
				i--;
			}
		}
	}

	/**
	 * An enemy's punch reaches the player when the player's x is within 20 px ahead of the enemy
	 * and the y values differ by less than 5. The player is hit (state 7) and pushed away from the
	 * enemy.
	 */
	public void checkPunchHit(int idx) {
		if (enemyFacingLeft[idx]) {
			if ((enemyX[0] < enemyX[idx])
					&& (enemyX[0] > (enemyX[idx] - 20))
					&& (enemyY[0] < enemyY[idx] + 5)
					&& (enemyY[0] > enemyY[idx] - 5)) {
				if (enemyState[0] != 7) { 
					enemyState[0] = 7;
					stateTicks[0] = 0;
				}
				knockedRight[0] = false;
				
				if (enemyFacingLeft[idx] != enemyFacingLeft[0]) {
					dropRequest = true;
				}
			}
		} else if ((enemyX[0] > enemyX[idx])
				&& (enemyX[0] < (enemyX[idx] + 20))
				&& (enemyY[0] < enemyY[idx] + 5)
				&& (enemyY[0] > enemyY[idx] - 5)) {
			if (enemyState[0] != 7) { 
				enemyState[0] = 7;
				stateTicks[0] = 0;
			}
			knockedRight[0] = true;
			
			if (enemyFacingLeft[idx] != enemyFacingLeft[0]) {
				dropRequest = true;
			}
		}
	}
	
	/**
	 * Ignored when all 5 shot slots are in use.
	 */
	public void addEffect(int x, int y, boolean facingLeft, int kind) {
		if (effectCount < 5) { 
			effX[effectCount] = (short) x;
			effY[effectCount] = (short) y;
			effFacingLeft[effectCount] = facingLeft;
			effKind[effectCount] = (byte) kind;
			effectDone[effectCount] = false;
			effectTimer[effectCount] = 0;
			effectCount++;		
		}
	}
	
	/**
	 * Shifts later shots down over the fixed 5 slots.
	 */
	public void removeEffect(int index) {
		if (effectCount > 0) {
			for (int i = index; i < 4; i++) {
				effX[i] = effX[i + 1];
				effY[i] = effY[i + 1];
				effFacingLeft[i] = effFacingLeft[i + 1];
				effKind[i] = effKind[i + 1];
				effectDone[i] = effectDone[i + 1];
				effectTimer[i] = effectTimer[i + 1];
			}
			effectCount--;
		}
	}
	
	/**
	 * Counts the leading non-empty slots among images 0..9 as the number of enemy types. Images
	 * 0..n-1 give the right-facing and 10..10+n-1 the left-facing 24×32 sheets.
	 */
	public void loadAnimations() {
		int i = 0;
		try {
			while (i < 10 && images[i] != null)
				i++;
		} catch (Exception ex) {
		}
		
		enemySprites = new SpriteAnimation[i];
		enemySpritesAlt = new SpriteAnimation[i];
		spriteTypes = (byte) i;
		
		try {
			for (i = 0; i < enemySprites.length; i++) {
				enemySprites[i] = new SpriteAnimation(images[i], 24, 32);
			}
			for (i = 10; i < enemySpritesAlt.length + 10; i++) {
				enemySpritesAlt[i - 10] = new SpriteAnimation(images[i], 24, 32);
			}			
		} catch (Exception io) {
			io.printStackTrace();
		}
	}

	/**
	 * Fills slots 1 and up of the actor arrays for a new section. enemyCount includes the player;
	 * for example, difficulty 4 gives 2 or 3 enemies (enemyCount 3 or 4), each armed with chance 1
	 * in 20. Enemies start off screen on a side with a free entry cell, on a random free entry
	 * row.
	 */
	public void spawnEnemies() {
		int chanceArmed;
		
		switch (difficulty) {
		case 2:
			enemyCount = (byte) ((byte) (Math.abs(rng.nextInt()) % 2 + 1) + 1);
			chanceArmed = 0;
			break;
		case 3:
			enemyCount = (byte) ((byte) (Math.abs(rng.nextInt()) % 2 + 1) + 1);
			chanceArmed = 30;
			break;
		case 4:
			enemyCount = (byte) ((byte) (Math.abs(rng.nextInt()) % 2 + 2) + 1);
			chanceArmed = 20;
			break;
		case 5:
			enemyCount = (byte) ((byte) (Math.abs(rng.nextInt()) % 2 + 2) + 1);
			chanceArmed = 16;
			break;
		case 6:
			enemyCount = (byte) ((byte) (Math.abs(rng.nextInt()) % 3 + 2) + 1);
			chanceArmed = 14;
			break;
		case 7:
			enemyCount = (byte) ((byte) (Math.abs(rng.nextInt()) % 3 + 2) + 1);
			chanceArmed = 12;
			break;
		case 8:
			enemyCount = (byte) ((byte) (Math.abs(rng.nextInt()) % 2 + 3) + 1);
			chanceArmed = 10;
			break;
		case 9:
			enemyCount = (byte) ((byte) (Math.abs(rng.nextInt()) % 2 + 3) + 1);
			chanceArmed = 9;
			break;
		case 10:
			enemyCount = (byte) ((byte) (Math.abs(rng.nextInt()) % 3 + 3) + 1);
			chanceArmed = 6;
			break;
		case 11:
			enemyCount = (byte) ((byte) (Math.abs(rng.nextInt()) % 2 + 4) + 1);
			chanceArmed = 4;
			break;
		default:
			enemyCount = 2;
			chanceArmed = 0;
			break;
		}
		
		killCount = 0;
		focusIndex = -1;
		int i = 1;
		while (i < enemyCount) {
			enemyType[i] = (byte) (Math.abs(rng.nextInt()) % spriteTypes);
			// Max hp by difficulty is one of two values 100 apart, from 100/200 up to 500/600. It
			// also sets the score for the kill, maxHp / 10.
			switch (difficulty) {
			case 2:
				enemyHp[i] = (rng.nextInt() & 1) == 0 ? (short) 100 : (short) 200;
				break;
			case 3:
				enemyHp[i] = (rng.nextInt() & 1) == 0 ? (short) 200 : (short) 300;
				break;
			case 4:
				enemyHp[i] = (rng.nextInt() & 1) == 0 ? (short) 200 : (short) 300;
				break;
			case 5:
				enemyHp[i] = (rng.nextInt() & 1) == 0 ? (short) 300 : (short) 400;
				break;
			case 6:
				enemyHp[i] = (rng.nextInt() & 1) == 0 ? (short) 300 : (short) 400;
				break;
			case 7:
				enemyHp[i] = (rng.nextInt() & 1) == 0 ? (short) 300 : (short) 400;
				break;
			case 8:
				enemyHp[i] = (rng.nextInt() & 1) == 0 ? (short) 400 : (short) 500;
				break;
			case 9:
				enemyHp[i] = (rng.nextInt() & 1) == 0 ? (short) 400 : (short) 500;
				break;
			case 10:
				enemyHp[i] = (rng.nextInt() & 1) == 0 ? (short) 400 : (short) 500;
				break;
			case 11:
				enemyHp[i] = (rng.nextInt() & 1) == 0 ? (short) 500 : (short) 600;
				break;
			default:
				break;
			}
			
			enemyMaxHp[i] = enemyHp[i];
			
			int bits = 0, bit = 0, found = 0;

			// Find on which side free cells allow an enemy to enter
			byte sides = 0;
			// Entry cells are column 0 of rows 1..3 on the left (rowTopA 8, 16, 24) and column 2
			// of rows 1..3 in the right section (rowBottomA 10, 18, 26). With no free entry cell,
			// enemyCount becomes 1 and no enemies spawn.
			if (canMoveSide(rowTopA[8]) || canMoveSide(rowTopA[16]) 
					|| canMoveSide(rowTopA[24])) {
				sides = 1;
			}
			if (canMoveSide(rowBottomA[10]) 
				|| canMoveSide(rowBottomA[18]) 
				|| canMoveSide(rowBottomA[26])) {
				sides += 2;
			}
			
			int side;
			switch (sides) {
			case 1:
				side = 1;
				break;
			case 2:
				side = 0;
				break;
			case 3:
				side = (rng.nextInt() & 1) == 0 ? 1 : 0;
				break;
			default:
				enemyCount = 1;
				side = 1;
				break;
			}
			
			// The left entry x is -112..-72 and the right one 176..264, so enemies start off
			// screen and walk in.
			if (side != 0) {
				enemyX[i] = (short) (Math.abs(rng.nextInt()) % 41 - 88 - 24);
				
				if (canMoveSide(rowTopA[8]))
					bits = 1;
				if (canMoveSide(rowTopA[16]))
					bits |= 2;
				if (canMoveSide(rowTopA[24]))
					bits |= 4;
			} else {
				enemyX[i] = (short) (Math.abs(rng.nextInt()) % 89 + 176);

				if (canMoveSide(rowBottomA[10]))
					bits = 1;
				if (canMoveSide(rowBottomA[18]))
					bits |= 2;
				if (canMoveSide(rowBottomA[26]))
					bits |= 4;
			}
			
			// choice is first the number of free entry rows, then a random one of them from 1 to
			// that count; the loop finds the matching set bit.
			int choice = (bits & 1) + (bits >> 1 & 1) + (bits >> 2 & 1);

			if (choice > 1)
				choice = Math.abs(rng.nextInt()) % (choice + 1 - 1) + 1;
			
			while (bit < 3) {
				if (((bits >> bit) & 1) == 1 && ++found == choice) {
					// y = 62 + 20 * bit + 2..7, so the foot line y + 32 falls in cell row bit + 1.
					// Example: bit 0 gives y 64..69 and foot 96..101, which is row (96 - 62) / 20
					// = 1.
					switch (bit) {
					case 0:
						enemyY[i] = (short) (62 + 
							(short) (Math.abs(rng.nextInt()) % 6 + 2));
						break;
					case 1:
						enemyY[i] = (short) (82 + 
							(short) (Math.abs(rng.nextInt()) % 6 + 2));
						break;
					case 2:
						enemyY[i] = (short) (102 + 
							(short) (Math.abs(rng.nextInt()) % 6 + 2));
						break;
					default:
						break;
					}
					
					if (chanceArmed == 0)
						enemyArmed[i] = false;
					else
						enemyArmed[i] = rng.nextInt() % chanceArmed == 0;
					
					enemyFrame[i] = 0;
					stateTicks[i] = 0;
					enemyState[i] = 0;
					enemyFacingLeft[i] = (rng.nextInt() & 1) == 0;
					enemyVisible[i] = true;
					ammo[i] = enemyArmed[i] ? (byte) 5 : (byte) 0; 
					animStep[i] = 0;
					animCounter[i] = 0;
					enemyCell[i] = 0;
					hitResult[i] = false;
					aiMode[i] = 0;
					blocked[i] = false;
					spawned[i] = false;
					knockedRight[i] = true;
					counted[i] = false;
					groundY[i] = 0;
					aiTimer[i] = 0;			
					i++;
					break;
				}
				bit++;
			}
		}
	}
	
	/**
	 * Only cell types 0 and 8 count as free.
	 */
	public boolean canMoveSide(byte cel) {
		if (cel != 0 && cel != 8)
			return false;
		
		return true;
	}
	
	/**
	 * Puts the player on the first free cell of the left section from row 1 on, with y = 46 + row
	 * * 20 so the foot lies 16 px into that row. Example: cell 9 gives x 16, y 66.
	 */
	public void placePlayer() {
		for (int i = 8; i < 32; i++)
			if (rowTopA[i] == 0 || rowTopA[i] == 8) {
				enemyX[0] = (short) (i % 8 * 16);
				enemyY[0] = (short) (46 + ((i / 8) * 20));
				break;
			}		

		enemyFrame[0] = 0;
	}
	
	/**
	 * Little-endian: lowest byte first.
	 */
	public void writeIntBytes(int ih, byte[] po, int id) {
		po[id] = (byte) (ih & 0xff);
		po[id + 1] = (byte) ((ih >>> 8) & 0xff);
		po[id + 2] = (byte) ((ih >>> 16) & 0xff);
		po[id + 3] = (byte) ((ih >>> 24) & 0xff);
	}

	public void writeShortBytes(short mh, byte[] ps, int id) {
		ps[id] = (byte) (mh & 0xff);
		ps[id + 1] = (byte) ((mh >>> 8) & 0xff);
	}
	
	/**
	 * Save record of 13 bytes in store 0: score (bytes 0..3), player hp (4..5), lives, stageId,
	 * coins and ammo (6..9). The last 3 bytes stay 0.
	 */
	public void saveState() {
		byte[] idat = new byte[13];
		writeIntBytes(score, idat, 0);
		writeShortBytes(enemyHp[0], idat, 4);
		idat[6] = lives;
		idat[7] = stageId;
		idat[8] = coinCount;
		idat[9] = ammo[0];
		saveStore(idat, 0);
	}
	
	/**
	 * Reverses saveState. Without a saved record, readRecordStore returns a single byte, so
	 * indexing it throws; resetGame calls this inside a try.
	 */
	public void loadState() {
		byte[] idat = readRecordStore(0);
		score = (((((idat[3] + 256) % 256) << 24) | 
			(((idat[2] + 256) % 256) << 16) | 
			(((idat[1] + 256) % 256) << 8) | 
			(((idat[0] + 256) % 256))));
		enemyHp[0] = (short) (((((idat[5] + 256) % 256) << 8) | 
				(((idat[4] + 256) % 256))));
		lives = idat[6];
		stageId = idat[7];
		coinCount = idat[8];
		ammo[0] = idat[9];
	}

	/**
	 * A big-endian 16-bit count, followed by that many big-endian 16-bit values.
	 */
	public short[] readShortArray(InputStream ist) throws Exception {
		byte[] shortt = new byte[2];
		ist.read(shortt, 0, 2);
		short len = (short) ((shortt[0] << 8) & 0xff00 | (shortt[1] & 0xff));
		short[] shoz = new short[len];
		
		for (int i = 0; i < len; i++) {
			ist.read(shortt, 0, 2);
			shoz[i] = (short) ((shortt[0] << 8) & 0xff00 | (shortt[1] & 0xff));
		}
		
		return shoz;
	}
	
	/**
	 * Marks all 71 slots as wanted and empty before a new bundle is loaded.
	 */
	public void clearImages() {
		for (int i = 0; i < 71; i++) {
			imageLoaded[i] = true;
			images[i] = null;
		}

		System.gc();
	}
	
	/**
	 * Bundle format: a length table (see readShortArray), then the image data in slot order. Slots
	 * not wanted are set to null. Wanted empty slots up to the last one are decoded and the others
	 * skipped; a zero length marks a slot unavailable. Nothing is read when no slot is wanted.
	 */
	public void loadImages(String resName) {
		byte[] idat;
		InputStream ist = null;
		int k = -1;
		
		for (int i = 0; i < 71; i++) {
			if (!imageLoaded[i])
				images[i] = null;
			else if (images[i] == null)
				k = i;
		}
		
		try {
			if (k >= 0) {
				ist = this.getClass().getResourceAsStream(resName);
				if (ist != null) {
					short[] lengths = readShortArray(ist);
					for (int i = 0; i <= k && i < lengths.length; i++) {
						if (imageLoaded[i] && images[i] == null) {
							short len = lengths[i];
							if (len > 0) {
								idat = new byte[len];
								ist.read(idat, 0, len);
								images[i] = Image.createImage(idat, 0, len);
							} else
								imageLoaded[i] = false;
						} else {
							ist.skip(lengths[i]);
							imageLoaded[i] = false;
						}
					}
				}
			}
		} catch (Exception ex) {
		} finally {
			if (ist != null)
				try {
					ist.close();
				} catch (Exception e) {
				}
		}
	}
	
	/**
	 * Drops references to all images and sprite sheets.
	 */
	public void releaseResources() {
		for (int i = 0; i < images.length; i++)
			images[i] = null;
		
		shadowImage = null;
		weaponSprite = null;
		weaponSpriteAlt = null;
		
		playerSprite = null;
		playerSpriteAlt = null;
		
		topPanelImage = null;
		bottomPanelImage = null;
		
		shotImage = null;	
		shotImageAlt = null;
		blockImage = null;
		coinImage = null;
		exitImage = null;
		
		if (enemySprites != null)
		for (int i = 0; i < enemySprites.length; i++) {
			enemySprites[i] = null;
			enemySpritesAlt[i] = null;
		}		
	}
	
	/**
	 * Starts a game: reloads the assets and resets per-game state. With old set it continues from
	 * the save in store 0; otherwise it starts at stage 0 with 3 lives. loadGameData then loads
	 * the stage, and state 200 starts play.
	 */
	public void resetGame(boolean old) {
		loadAssets();
		done = false;
		wallIndex = 0;
		stepIndex = 0;
		bonusMode = false;
		difficulty = 2;
		pendingAction = 0;
		idleTicks = 0;
		atStageEnd = false;
		if (enemyState[0] != 0) {
			enemyState[0] = 0;
			stateTicks[0] = 0;
		}
		scrollOffset = 0;
		focusIndex = -1;
		effectCount = 0;
		
		try {
			if (old) { // Reload game state
				loadState();
				if (ammo[0] == 0) 
					enemyArmed[0] = false;
			} else {
				enemyHp[0] = 1000;
				stageId = 0;
				score = 0;
				lives = 3;
				ammo[0] = 0;
				enemyArmed[0] = false;
				pickupCount = 0;
				coinCount = 0;
				popupFrames = 11;
			}
		} catch (Exception ex) {
		}
		loadGameData();
		changeState(200);
	}	
	
	/**
	 * Ends a game: stops the game view, frees the images, stores the high score as 4 little-endian
	 * bytes in store 1 and shows screen 4.
	 */
	public void gameOver() {
		gameScreen.dirty = false;
		gameScreen.running = false;
		gameScreen = null;

		releaseResources();
		
		tileSprites = null;
		
		if (score > highScore) {
			highScore = score;
		}
		
		byte[] oldData = new byte[4];
		oldData[0] = (byte) (highScore & 0xff);
		oldData[1] = (byte) ((highScore >>> 8) & 0xff);
		oldData[2] = (byte) ((highScore >>> 16) & 0xff);
		oldData[3] = (byte) ((highScore >>> 24) & 0xff);
		saveStore(oldData, 1);

		navigate(4);
	}
	
	/**
	 * Loads the shared bundle "/i" and takes fixed slots: 70 shadow, 20/21 weapon sheets (24×16),
	 * 30/31 player sheets, 50/51 panels, 18/19 shots, 22 block, 23 coin, 32 exit marker, 24 ammo
	 * icon. loadAnimations takes the enemy sheets from slots 0..19.
	 */
	public void loadAssets() {
		try {
			clearImages();
			loadImages("/i");

			shadowImage = images[70];
				
			weaponSprite = new SpriteAnimation(images[20], 24, 16);
			weaponSpriteAlt = new SpriteAnimation(images[21], 24, 16);
			
			playerSprite = new SpriteAnimation(images[30], 24, 32);
			playerSpriteAlt = new SpriteAnimation(images[31], 24, 32);

			topPanelImage = images[50];
			bottomPanelImage = images[51];
			
			shotImage = images[18];	
			shotImageAlt = images[19];
			
			blockImage = images[22];
			coinImage = images[23];
			exitImage = images[32];
			ammoImage = images[24];			
	
			loadAnimations();
			initGameData();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Game initialisation.
	 */
	public void initialize() {
		// Packed screen descriptions read by buildScreen, two ints per element.
		screenData = new int[]{49152032, 1025, 49152064, 1026, 274, 4, -16743515, 4, -16695099, 1028, -16678107, 1028,
				-16662363, 1028, -16646139, 1028, -16759963, 4, 8192899, 4, 14866, 9, -16695179, 9, -16514315, 1033,
				1661009987, 1033, 8192899, 9, 193, 5, 65603, 1029, 16941155, 1029, 97, 16, 97, 10, -16777179, 10,
				16892947, 10, 82707, 1034, 16974867, 16, 148243, 1040, 12850, 6, -16776251, 6, 65603, 1030, 161, 7,
				65603, 1031, 1, 8, 65603, 1049608, 0, 4107, 865, 12, -16777179, 12, 1661125395, 1036, 1661076499, 12, 0,
				4109};
		pauseCounter = 1;
		frameTick = 0;
		idleTicks = 0;
		stageId = 0;
		atStageEnd = false;
		lastCell = 0;
		wallIndex = 0;
		stepIndex = 0;
		inputBits = 0;
		actionPending = false;
		rng = new Random();
		loadingScreen = false;
		tilesetId = 1;
		scrolling = false;
		redrawNeeded = true;
		done = false;
		introFlag = true;
		cheatStep = 0;
		variant = 0;
		popupFrames = 11;
		popupX = 0;
		popupY = 0;
		coinCount = 0;
		pickupX = new short[15];
		pickupY = new short[15];
		pickupType = new byte[15];
		pickupAmount = new short[15];
		effectDone = new boolean[5];
		effectTimer = new byte[5];
		effectCount = 0;
		effX = new short[5];
		effY = new short[5];
		effFacingLeft = new boolean[5];
		effKind = new byte[5];
		lives = 3;
		highScore = 0;
		score = 0;
		focusIndex = -1;
		enemyCount = 0;
		dropRequest = false;
		starFlag = false;
		starTimer = 0;
		killCount = 0;
		spriteTypes = 0;
		tileSprites = null;
		rowPrevA = new byte[32];
		rowPrevB = new byte[32];
		rowTopA = new byte[32];
		rowBottomA = new byte[32];
		rowNextA = new byte[32];
		rowNextB = new byte[32];
		// One threshold per pixel column of a 16 px cell, used by the slope cells.
		stepThresholds = new byte[]{0, 0, 0, 0, 5, 7, 8, 9, 10, 12, 13, 14, 18, 18, 18, 18};
		mayWalkOn = false;
		scrollOffset = 0;
		images = new Image[71];
		imageLoaded = new boolean[71];
		System.out.println("Compiled on 08/12/05 11:46:32");
		loadLanguage("en");
		screenId = -1;
		pendingState = 200;
		history = new Vector();
		flagStore = new Vector();
		vibrateFlags = readBooleanStore(1, 3);
		try {
			// Every game frame is drawn into this 176×204 image and copied to the screen in paint.
			backBuffer = Image.createImage(176, 204);
		} catch (Exception e) {
		}
		backGraphics = backBuffer.getGraphics();
		// The title and splash images are taken from the shared bundle; all other images are
		// released again until a game starts.
		clearImages();
		loadImages("/i");
		titleImage = images[60];
		splashImage = images[61];
		releaseResources();
		focusIndex = -1;
		difficulty = 2;
		pendingAction = 0;
		effectCount = 0;
		pickupCount = 0;
		highScore = 0;
		// The high score is stored in store 1 as 4 little-endian bytes.
		if (recordStoreExists(1)) {
			byte[] bs = readRecordStore(1);
			if (bs.length >= 3) {
				highScore = (bs[3] + 256) % 256 << 24 | (bs[2] + 256) % 256 << 16 | (bs[1] + 256) % 256 << 8
						| (bs[0] + 256) % 256;
			} else {
				highScore = 0;
			}
		}
	}
	
	private void onLeave() {
	}
	
	private void onEnter() {
	}
	
	/**
	 * Builds and shows the screen for screenId. With introPending, loading screen 13 is shown and
	 * a GameThread is started once it is on display. Screen 11 reuses the existing game view,
	 * creating it only once; other screens get extra content by number.
	 */
	private void showCurrentScreen() {
		Displayable displayable = null;
		Thread thread = null;
		if (introPending) {
			thread = new GameThread(this);
			screenId = 13;
			displayable = buildScreen(screenId);
			((GameView) displayable).startLoop(false, true);
		} else if (screenId != 11) {
			displayable = buildScreen(screenId);
		}
		switch (screenId) {
		case 1:
			pauseCounter = 1;
			((GameView) displayable).startLoop(true, true);
			break;
		case 2:
			pauseCounter = 1;
			((GameView) displayable).startLoop(true, true);
			break;
		case 4:
			pauseCounter = 1;
			// Screen 4 drops the title images and the history.
			titleImage = null;
			splashImage = null;
			if (history != null) {
				history.removeAllElements();
			}
			break;
		case 5:
			System.gc();
			((Form) displayable).append(new StringBuffer().append(" ").append(getString(12)).append(":\n  ")
					.append(highScore).toString());
			break;
		case 6:
			// The vibration option list shows the stored flags.
			menuList.setSelectedFlags(vibrateFlags);
			break;
		case 7:
			System.gc();
			((Form) displayable)
					.append(new StringBuffer().append(getString(11)).append("\n\n").append(getString(16)).append(",\n")
					.append(getString(26)).append(": ").append(getString(3)).append("\n\n").append(getString(18)).append(",\n")
					.append(getString(25)).append(": ").append(getString(62)).append("\n\n").append(getString(19)).append(",\n")
					.append(getString(27)).append(": ").append(getString(63).substring(0, getString(63).indexOf(46)))
					.append("\n\n").append(getString(20)).append(",\n").append(getString(23)).append(": ").append(getString(64))
					.append("\n\n").append(getString(17)).append(",\n").append(getString(29)).append(": ").append(getString(61))
					.append("\n\n").append(getString(22)).append(": ").append(getString(13)).append("\n\n").append(getString(24))
					.append(": ").append(getString(14)).append("\n\n").append(getString(28)).append(":\n").append(getString(5))
					.append("\n\n").append(getString(21)).append(": ").append(getString(52)).append("\n\n").append(getString(35))
					.append(": ").append(getString(55)).toString());
			break;
		case 8: {
			System.gc();
			Form infoForm = (Form) displayable;
			// The info form appends two characters of a fixed string after "(c) 20", followed by
			// language strings and the MIDlet-Version property.
			char[] cs = new String("08/12/05 11:46:32").toCharArray();
			infoForm.append(new StringBuffer().append("(c) 20").append(cs[6]).append(cs[7]).append("\n")
					.append(getString(59)).append("\n").append(getString(1)).append("\n")
					.append(this.getAppProperty("MIDlet-Version")).append("\n\n").append(getString(51))
					.toString());
			break;
		}
		case 11:
			// The game view survives pauses and menu visits; returning to it only resumes drawing.
			if (gameScreen == null) {
				loadingScreen = true;
				gameScreen = (GameView) buildScreen(screenId);
				gameScreen.startLoop(true, true);
				loadingScreen = false;
			} else {
				paused = false;
				gameScreen.dirty = true;
			}
			paused = false;
			displayable = gameScreen;
			break;
		case 16:
			((Form) displayable).append(new StringBuffer().append(getString(2)).append(" ").append(getString(8)).toString());
			break;
		default:
			break;
		}
		if (displayable != null) {
			// Restore the remembered selection of exclusive lists
			if (displayable instanceof List && (screenFlags >> 4 & 0xf) == 1 && ((List) displayable).size() > 0) {
				int selected = getFlag(screenId);
				if (selected >= ((List) displayable).size()) {
					selected = ((List) displayable).size() - 1;
				}
				try {
					((List) displayable).setSelectedIndex(selected, true);
				} catch (Exception e) {
				}
			}
			// currentScreen is updated only after the screen is shown; commandAction ignores
			// events from any other screen.
			AppManager.showScreen(Display.getDisplay(this), displayable);
			currentScreen = displayable;
		}
		if (thread != null) {
			thread.start();
		}
	}

	/**
	 * Runs before screenId changes. It saves the vibration options of screen 6 to BooleanStorage1,
	 * empties and drops the old form, or stores an implicit list's selection and drops the list.
	 */
	private void leaveScreen() {
		switch (screenId) {
		case 6:
			menuList.getSelectedFlags(vibrateFlags);
			writeBooleanStore(vibrateFlags, 1);
			break;
		default:
			break;
		}
		switch (screenFlags & 0xf) {
		case 1:
			if (formItems != null) {
				formItems.removeAllElements();
				formItems.trimToSize(); 
			}
            if (form != null) {
                int size = form.size();
                for (int i = 0; i < size; i++) {
                	form.delete(0);
                }
                form.setTitle(null);
            }
            formItems = null;
            form = null;
			break;
		case 2:
			if ((screenFlags >> 4 & 0xf) == 1)
				setFlag(screenId, menuList.getSelectedIndex());
			
			menuList = null;
			menuIds = null;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Dispatches a command id. Bit 0x400 navigates and remembers the current screen, bit 0x800
	 * shows a screen on top, and 6 goes back. Other ids: 1 exits, 2 goes to screen 9 when a save
	 * exists and otherwise enters the game, 5 enters with retryFlag set, 7 clears the high score,
	 * 8 ends the game, and 12 deletes the save and enters.
	 */
	public void handleCommand(int commandId, boolean isBack) {
		byte[] oldData = new byte[4];
		
		// Navigate to another screen and remember the current one
		if ((commandId & 0x400) != 0) {
			pushHistory(screenId);
			navigate(commandId & 0x3ff);
			return;
		}
		
		if ((commandId & 0x800) != 0) {
			showScreen(commandId & 0x3ff);
			return;
		}
		
		// Back
		if ((commandId & 0x3ff) == 6) {
			// Back clears the remembered selection and the list type bits, so leaveScreen does not
			// store the selection again.
			setFlag(screenId, 0);
			screenFlags &= ~0xf0;
			navigate(popHistory());
			return;
		}		
		
		switch (commandId & 0x3ff) {
		case 1:
			destroyApp(true);
			break;
		case 2:
			if (recordStoreExists(0)) {
				retryFlag = true;
				navigate(9);
				break;
			}
			retryFlag = false;
			enterScreen(11, true);
			break;
		case 5:
			retryFlag = true;
			enterScreen(11, true);
			break;		
		case 7:
			highScore = 0;
			oldData[0] = (byte) (highScore & 0xff);
			oldData[1] = (byte) ((highScore >>> 8) & 0xff);
			oldData[2] = (byte) ((highScore >>> 16) & 0xff);
			oldData[3] = (byte) ((highScore >>> 24) & 0xff);
			saveStore(oldData, 1);
			navigate(5);
			break;
		case 8:
			gameOver();
			navigate(4);
			break;
		case 12:
			deleteStore(0);
			retryFlag = false;
			enterScreen(11, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Called once per frame. It advances the blink counter through 0..7 and runs a game step while
	 * the game is running, not scrolling and not showing the stage number.
	 */
	public void tick() {
		frameTick++;		
		if (frameTick > 7)
			frameTick = 0;
		
		switch (screenId) {
		case 11:
			switch (pendingState) {
			case 200:
				if (!scrolling && !introFlag)
					updateGame();
				return;
			default:
				return;
			}
		default:
			break;
		}
	}
	
	/**
	 * Digit keys arrive as their character codes (48 for '0' up to 57 for '9'); codes 1, 2, 5, 6
	 * and 20 set the same bits as keys 2, 4, 6, 8 and 5. Key code 22 leaves for screen 12. During
	 * play key 7 toggles the weapon directly and key 0 pauses.
	 */
	public void keyPressed(int dm) {
		if (loadingScreen)
			return;
		
		if (dm == 22) {
			gameScreen.dirty = false;
			navigate(12);
			return;
		}

		switch (screenId) {
		case 11:
			switch (pendingState) {
			case 200:
				if (introFlag) {
					// Any key hides the stage number
					introFlag = false;
					break;
				}
				switch (dm) {
				case 1:				
				case 50:
					inputBits |= 4;
					break;
				case 2:
				case 52:
					inputBits |= 1;
					break;
				case 5:
				case 54:
					inputBits |= 2;
					break;
				case 6:
				case 56:
					inputBits |= 8;
					break;
				case 20:
				case 53:
					inputBits |= 0x10;
					break;
				case 48:
					inputBits |= 0x100;
					paused = true;
					changeState(201);
					break;
				case 49:
					inputBits |= 0x20;
					break;
				case 51:
					inputBits |= 0x40;
					break;
				case 55:
					if (enemyArmed[0]) {
						enemyArmed[0] = false;
						break;
					}
					if (ammo[0] > 0)
						enemyArmed[0] = true;						
					break;
				default:
					if (dm > 0)
						inputBits |= 0x200;
					break;
				}
				break;
			case 201:
				paused = true;
				// Key sequence 2-8-5-5-9 while paused gives 99 lives
				switch (dm) {
				// Each correct key advances cheatStep by one, and any other key resets it to 0.
				case 50:
					if (cheatStep == 0) cheatStep++; else cheatStep = 0;
					break;
				case 53:
					if (cheatStep != 2 && cheatStep != 3) cheatStep = 0; else cheatStep++;
					break;
				case 56:
					if (cheatStep == 1) cheatStep++; else cheatStep = 0;
					break;
				case 57:
					if (cheatStep == 4) {
						cheatStep = 0;
						lives = 99;
						if (vibrateFlags[0]) {
							Display.getDisplay(this).vibrate(300);
						}
					} else
						cheatStep = 0; 
					break;
				default:
					cheatStep = 0;
					break;
				}
				
				// Key 0 resumes play and resets the sequence.
				if (dm == 48) { // Resume game
					paused = false;
					changeState(200);
					cheatStep = 0;
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
		
	/**
	 * Clears the bit the key set; code 0 clears the any-key bit.
	 */
	public void keyReleased(int dm) {
		switch (dm) {
		case 1:				
		case 50:
			inputBits &= ~4;
			break;
		case 2:
		case 52:
			inputBits &= ~1;
			break;
		case 5:
		case 54:
			inputBits &= ~2;
			break;
		case 6:
		case 56:
			inputBits &= ~8;
			break;
		case 20:
		case 53:
			inputBits &= ~0x10;
			break;
		case 48:
			inputBits &= ~0x100;
			break;
		case 49:
			inputBits &= ~0x20;
			break;
		case 51:
			inputBits &= ~0x40;
			break;
		case 55:
			inputBits &= ~0x80;
			break;
		default:
			if (dm == 0)
				inputBits &= ~0x200;
			break;
		}
	}
	
	/**
	 * Draws the game into the back buffer while screen 11 is shown.
	 */
	public void renderFrame() {	
		switch (screenId) {
		case 11:	
			paintGame(backGraphics);
			break;
		default:
			break;
		}
	}

	/**
	 * Screens 1 and 2 show the title and splash images centred, screen 11 draws a frame and copies
	 * the back buffer, and screen 13 shows the loading text centred.
	 */
	public void paint(Graphics g) {
		String text;
		
		switch (screenId) {
		case 1:
			g.drawImage(titleImage, 89, 102,
					Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 2:
			g.setColor(0xffe803);
			g.fillRect(0, 0, 176, 204);
			g.drawImage(splashImage, 88, 102,
					Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 11:
			switch (pendingState) {
			case 200:
			case 201:
				renderFrame();
				g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
				return;
			default:
				return;
			}
		case 13:
			text = getString(53);
			g.setColor(0);
			g.drawString(text, 88 - Font.getDefaultFont().stringWidth(text)
					/ 2, 102 - (Font.getDefaultFont().getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Static accessors that let other classes read and set the private loadIndex and introPending
	 * fields.
	 */
	public static int getLoadIndex(DerSchuhDesManitu obj) {
		return obj.loadIndex;
	}

	public static boolean setIntroPending(DerSchuhDesManitu obj, boolean arg) {
		obj.introPending = arg;
		return arg;
	}

	public static int setLoadIndex(DerSchuhDesManitu obj, int arg) {
		obj.loadIndex = arg;
		return arg;
	}

	/**
	 * Delegates the MIDlet start to AppManager.
	 */
	public void startApp() {
		AppManager.instance.startApp();
	}
}
