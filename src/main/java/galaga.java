/*
 * Runs a fixed-shooter arcade game on a full-screen MIDP Canvas. onResume builds one GameView and
 * starts its thread. run() then waits for the real screen size, lets the player pick a language if
 * none was configured, sizes the menus, loads images, a bit-packed data file and sounds, and then
 * requests a repaint about every 55 ms. Each paint() call is one whole game tick: it reads the
 * held-key bits, advances the mode machine kept in state[2], moves the ship, shots, enemies and
 * enemy bullets, and draws the frame and a softkey bar. Nearly all game state lives in numbered
 * slots of the int array state and in one levelData row per enemy, and the key handlers and
 * command handler also change these. A small static byte array holds the sound setting, high
 * score, stage and language, and is kept in a record store.
 */
import com.cyreria.core.GameMidlet;
import com.cyreria.core.ModuleBase;

import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Owns the single GameView, the localized strings, the sound player and the menu tables. GameView
 * reads and writes these fields directly through its game reference.
 */
public class galaga extends ModuleBase {
	/**
	 * Static, so onResume creates the view and its thread only once; later resumes find it
	 * non-null and do nothing.
	 */
	static GameView gameView;
	protected LocalizedStrings strings;
	SoundPlayer music;

	/**
	 * Creates and shows the game view on the first call and starts its thread
	 */
	public final void onResume() {
		System.gc();
		if (gameView == null) {
			GameMidlet.instance.getDisplay();
			gameView = new GameView(this);

			// The size before full-screen mode is stored first, because run() spins until getWidth
			// or getHeight differs from these values. These stores must therefore come before
			// setFullScreenMode.
			gameView.state[16] = gameView.getHeight();
			gameView.state[15] = gameView.getWidth();

			gameView.setFullScreenMode(true);
			GameMidlet.instance.showDisplayable(gameView);
			// open loader thread
			new Thread(gameView).start();
		}
	}

	/**
	 * Pauses a running stage and opens the pause menu
	 */
	public final void onPause() {

		// Only gameplay modes (negative values) and the results screen (mode 2) are paused. The
		// interrupted mode is saved in state[4] so that Continue in the pause menu can restore it.
		if ((gameView.state[2] < 0 || gameView.state[2] == 2) && gameView.state[2] != 0) {
			gameView.state[4] = gameView.state[2];
			// currentScreen 1 selects the pause menu. languageIndex serves as the highlighted row
			// of whichever menu is shown, so 0 highlights Continue.
			currentScreen = 1;
			languageIndex = 0;
			gameView.state[2] = 0;
			// Shows command slot 6 (title) on the left and slot 3 (resume) on the right, the slots
			// that loadLanguage fills.
			gameView.setSoftKeys(6, 3);
			music.pause();
		}
	}

	/**
	 * Canvas that is both game loop and renderer. Its thread loads data and paces repaints,
	 * paint() runs one tick of logic and drawing, and the key handlers set bits in keyFlags or
	 * switch modes.
	 */
	private final class GameView extends Canvas implements Runnable {
		boolean finished;
		/**
		 * Numbered slots shared by all methods. For example, [2] is the current mode, [13]/[14]
		 * the play-area offset on screen, [15]/[16] its width and height, [25]/[26] the ship
		 * position, [39] the score, [41] the high score, [42] the spare ships and [66] the stage
		 * counter.
		 */
		private int[] state;
		/**
		 * One 34-int row per enemy slot, created at each stage start. [0] is the type, [2] the
		 * behaviour state (values of zero and below mean in formation, dying or gone), [3]/[4] the
		 * position, [6] the sprite frame, and [9]/[10] the path and step. Slot k+40 acts as a
		 * companion of slot k, such as a captured ship riding under a boss.
		 */
		private int[][] levelData;
		private short[][] typeData;
		/**
		 * Per enemy slot: [0] chooses between a path and its mirrored twin, followed by 30 x/y
		 * pairs on a line between two formation positions. state[91] picks the pair, so the whole
		 * formation drifts in step.
		 */
		private short[][] curvePoints;
		/**
		 * Each row holds [0] x, [1] y (negative when the slot is free), [2] frames left to live,
		 * [3] the divisor that spaces sideways steps, and [4] the target x.
		 */
		private short[][] enemyBullets;
		/**
		 * Short-lived overlay sprites: [0] frames left (drawn while not negative), [1] frame
		 * index, [2]/[3] position. The tick uses them for score popups.
		 */
		private short[][] explosions;
		private Image[] images;
		/**
		 * Sprite table: [0] image index, [1]/[2] source x/y, [3]/[4] width and height inside that
		 * image.
		 */
		private short[][] frames;
		/**
		 * Like frames but with no size columns; drawSmall always cuts a 16x16 region.
		 */
		private short[][] smallFrames;
		/**
		 * Each star holds x, y and a 24-bit colour inside the play area; drawScreen(-1) scrolls
		 * and blinks them.
		 */
		private int[][] stars;
		/**
		 * Frame indices of the stage badges drawn at the bottom right. Zero entries are gaps that
		 * keep room for wider badges.
		 */
		private int[] bonusTypes;
		/**
		 * One row per difficulty level, selected by state[67]. Columns are read by index: [0..3]
		 * shots per attacker, [4] entry shots, [5]/[6] enemies per row pair, [12] the late-stage
		 * threshold and [15] the cap on simultaneous attackers.
		 */
		private int[][] levelStats;
		/**
		 * Entries [0..10] hold data tables 6 to 16. Entry [11] is a working copy of the current
		 * stage's layout, whose columns get shuffled in place.
		 */
		private int[][][] formations;
		private Random random;
		private int[][] attackTable;
		/**
		 * Per path, each row holds a pixel step dx, dy and a heading frame 1..24. Odd indices hold
		 * the mirror image of the even index before them.
		 */
		private short[][][] trajectories;
		/**
		 * Row a holds a unit direction scaled by 10000 in [0]/[1] and, in [2], a slope key that is
		 * compared with |10000*dx/dy| to pick the nearest heading.
		 */
		private int[][] angles;
		private int scrollOffset;
		private int helpIndex;
		private Command[] menuCommands;
		private Command leftCommand;
		private Command rightCommand;
		private Font smallFont;
		private Font boldFont;
		/**
		 * Bits of keys held now: 1 left, 2 right, 0x10 fire, 0x20 star, 0x200 key 7, 0x400 key 9.
		 * paint samples it once per tick.
		 */
		private int keyFlags;
		private Image splashImage;
		private String errorText;
		/**
		 * Target of the off-screen demo run in playIntro; null otherwise.
		 */
		Graphics offscreen;
		/**
		 * While true, paint covers the frame with the progress bar and onCommand ignores all
		 * commands.
		 */
		boolean showingSplash;
		boolean splashDone;
		/**
		 * Time at which playIntro ended; the progress screen stays up for one more second after
		 * it.
		 */
		long splashStartTime;
		/**
		 * Height of the softkey bar that drawHud paints under the play area: the small font height
		 * plus one pixel.
		 */
		private int softkeyHeight;
		private Font baseFont;
		/**
		 * Softkey commands in display order; drawHud draws the first at the left and the last at
		 * the right, and keyPressed maps codes -6 and -7 to them.
		 */
		private Vector commands;

		/**
		 * Set in the constructor to the enclosing instance, not to the constructor argument.
		 */
		private final galaga game;

		/**
		 * Builds the strings for one language and everything that depends on them: help wrapping,
		 * command labels, menu item and heading arrays. It needs smallFont and menuCommands to
		 * exist already. It ends in mode 3, the loading screen, with progress reset to 0.
		 */
		protected final void loadLanguage(String languageCode) {
			game.strings = new LocalizedStrings(languageCode);
			game.strings.wrapHelpText(smallFont, getWidth());
			try {
				String key = "NAMCO-HISCORE";
				// A missing or non-numeric property makes parseInt throw; the empty catch leaves
				// hiScore unchanged.
				String hiscore = GameMidlet.instance.getGameProperty(key, 1);
				game.hiScore = Integer.parseInt(hiscore);
			} catch (Exception exception) {
			}
			// state[65] gates the title-screen stage skip on keys 7 and 9 and the stage number
			// display; 0 turns both off.
			state[65] = 0;
			// The array indices are the numbers that setSoftKeys takes. Slot 7 is a blank label
			// for an unused side, and setSoftKeys maps 0 to it as well.
			menuCommands[1] = new Command(game.strings.softkeyEnd, Command.SCREEN, 10);
			menuCommands[2] = new Command(game.strings.softkeyPause, Command.SCREEN, 10);
			menuCommands[3] = new Command(game.strings.softkeyResume, Command.SCREEN, 10);
			menuCommands[6] = new Command(game.strings.softkeyTitle, Command.SCREEN, 10);
			menuCommands[5] = new Command(game.strings.softkeyMenu, Command.SCREEN, 10);
			menuCommands[4] = new Command(game.strings.softkeyBack, Command.SCREEN, 10);
			menuCommands[7] = new Command("", Command.SCREEN, 10);
			setSoftKeys(1, 0);
			// The row order matters: the fire handler for currentScreen 0 switches on the row
			// index, with 0..2 opening help pages, 3 starting a game and 4 quitting.
			game.menuItems[0] = (new String[] {
				game.strings.helpCommandsItem, game.strings.helpRulesItem, game.strings.aboutItem, game.strings.startItem, game.strings.quitItem
			});
			// Pause menu: the fire handler for mode 0 treats row 0 as continue and row 1 as going
			// to the main menu.
			game.menuItems[1] = (new String[] {
				game.strings.continueItem, game.strings.menuItem
			});
			// Confirmation menu for leaving to the title; row 0 confirms.
			game.menuItems[2] = (new String[] {
				game.strings.yesItem, game.strings.noItem
			});
			// Entry [0] of each menuHelp array is the heading drawn above the items; any further
			// entries are drawn as extra lines below it.
			game.menuHelp[0] = (new String[] {
				game.strings.menuHeading
			});
			game.menuHelp[1] = (new String[] {
				game.strings.pauseHeading
			});
			game.menuHelp[2] = game.strings.gotoTitleLines;
			state[2] = 3;
			state[11] = 0;
			// state[72] only records the low loading priority; mode 7 later sets it to 10 and
			// applies it to the thread.
			state[72] = 1;
		}

		/**
		 * The canvas being hidden takes the same pause path as the platform pause.
		 */
		public final void hideNotify() {
			game.onPause();
		}

		/**
		 * Loader and pacing thread. It runs entirely at minimum priority until the splash screen
		 * ends.
		 */
		public final void run() {
			Thread thread = Thread.currentThread();
			thread.setPriority(1);
			// wait until the full screen size is known
			while (getHeight() == state[16] && getWidth() == state[15]) {
			}
			// Height excludes the softkey bar that drawHud paints along the bottom.
			state[16] = getHeight() - softkeyHeight;
			state[15] = getWidth();
			// The play area is capped at 226x290 and centred. For example, a width of 240 gives an
			// x offset state[13] of (240-226)/2 = 7 and a play width of 226.
			if (state[15] > 226) {
				state[13] = (state[15] - 226) / 2;
				state[15] = 226;
			}

			// Same for height: an available height of 300 gives a y offset of 5 and a play height
			// of 290.
			if (state[16] > 290) {
				state[14] = (state[16] - 290) / 2;
				state[16] = 290;
			}

			// Strings are still null only when the constructor found no usable language, so the
			// player must pick one first.
			if (game.strings == null) {
				String key = "NAMCO-AVAILABLE-LANGUAGES";
				String languageList = GameMidlet.instance.getGameProperty(key, 1);
				if (languageList != null && languageList.length() > 0) {
					String languageNames[] = {
						"en", "English", "de", "Deutsch", "es", "Espa\361ol", "fr", "Fran\347ais", "it", "Italiano",
						"nl", "Nederlands", "da", "Dansk", "zh", "\u4E2D\u6587", "ja", "\u65E5\u672C\u8A9E"
					};
					// The list holds two-letter codes one character apart. For example, "en,de,fr"
					// has length 8, giving (8+1)/3 = 3 codes taken from offsets 0, 3 and 6.
					game.languageCodes = new String[(languageList.length() + 1) / 3];
					game.menuItems[3] = new String[game.languageCodes.length];
					game.menuHelp[3] = (new String[] {
						""
					});
					game.menuFonts[3] = smallFont;
					// Default menu width is two thirds of the play width minus 12, for example
					// 226*2/3 - 12 = 138; longer names widen it below.
					game.menuWidths[3] = (state[15] << 1) / 3 - 12;
					for (int lang = 0; lang < game.languageCodes.length; lang++) {
						game.languageCodes[lang] = languageList.substring(lang * 3, 2 + lang * 3);
						int nameIndex;
						// languageNames alternates code and display name, so the search steps by 2
						// and the name is the next entry.
						for (nameIndex = 0; !languageNames[nameIndex].equals(game.languageCodes[lang]); nameIndex += 2) {
						}
						game.menuItems[3][lang] = languageNames[nameIndex + 1];
						if (smallFont.stringWidth(game.menuItems[3][lang]) + 12 > game.menuWidths[3]) {
							game.menuWidths[3] = smallFont.stringWidth(game.menuItems[3][lang]) + 12;
						}
					}
					// The saved language index is only used as the starting row when it is inside
					// the list.
					if (getSaveData()[8] < game.languageCodes.length) {
						game.languageIndex = getSaveData()[8];
					}
				}
				// currentScreen 3 is the language menu and mode 6 shows menus. The loop polls
				// until the fire handler for that menu switches to mode 3 and stores the chosen
				// row in save byte 8.
				game.currentScreen = 3;
				state[2] = 6;
				while (state[2] == 6) {
					repaint();
					try {
						Thread.sleep(100L);
					} catch (Exception exception) {
					}
				}

				state[11] = 3;
				repaint();
				// Stores the chosen language before loading it, so later starts can use it.
				saveRecord();
				loadLanguage(game.languageCodes[getSaveData()[8]]);
			}

			// Sizes every other menu to its widest item plus 12 pixels. Menu 0 uses the bold font,
			// the others the small one.
			for (int i = 0; i < game.menuItems.length; i++) {
				if (i != 3) {
					game.menuFonts[i] = i != 0 ? smallFont : boldFont;
					game.menuWidths[i] = (state[15] << 1) / 3 - 12;
					for (int j = 0; j < game.menuItems[i].length; j++) {
						int width;
						if ((width = game.menuFonts[i].stringWidth(game.menuItems[i][j]) + 12) > game.menuWidths[i]) {
							game.menuWidths[i] = width;
						}
					}
				}
			}
			// Runs on this thread while paint shows the progress in state[11]; reaching 100 lets
			// mode 3 move on to the splash.
			loadResources();
			while (!finished) {
				if (isShown()) {
					// state[0] is the next frame deadline, 55 ms ahead, kept to 28 bits so it
					// stays positive. The sleep below waits for whatever is left of it; a negative
					// wait throws and is caught by the empty handler.
					state[0] = 55 + (0xfffffff & (int) System.currentTimeMillis());
					repaint();
				}

				try {
					Thread.sleep(state[0] - (0xfffffff & (int) System.currentTimeMillis()));
				} catch (Exception e) {
				}
			}
		}

		public final void loadResources() {
			// The ship's start x is centred for a 16-pixel sprite, and its y sits 32 pixels above
			// the bottom; with 226x290 this gives (105, 258).
			state[23] = (state[15] - 16) / 2;
			state[24] = state[16] - 16 * 2;
			// Enemies may only aim shots while above this line, 176/290 of the play height (176 on
			// a full-size area).
			state[54] = state[16] * 176 / 290;
			// An empty array lets the score bar draw before any stage creates badges.
			bonusTypes = new int[0];
			// The saved high score is stored big-endian in save bytes 2..5; for example, bytes
			// 0,0,0x4E,0x20 give 20000. The property value wins if it is larger.
			state[41] = (getSaveData()[2] & 0xff) << 24 | (getSaveData()[3] & 0xff) << 16 |
					(getSaveData()[4] & 0xff) << 8 | getSaveData()[5] & 0xff;
			if (state[41] < game.hiScore) {
				state[41] = game.hiScore;
			}
			random = new Random();
			stars = new int[128][3];
			for (int j = 0; j < stars.length; j++) {
				stars[j][0] = Math.abs(random.nextInt()) % state[15];
				stars[j][1] = Math.abs(random.nextInt()) % state[16];
				stars[j][2] = random.nextInt() & 0xffffff;
			}

			// Progress steps from 5 to 11 while the three sprite sheets /0.png, /1.png and /2.png
			// load.
			state[11] = 5;
			repaint();
			images = new Image[3];
			int i = 0;
			try {
				for (; i < 3; i++) {
					images[i] = GameMidlet.instance.loadImage("/" + i + ".png", 1);
					state[11] = 5 + 3 * i;
					repaint();
				}
			} catch (Exception exception) {
				// Error 10200 marks an image failure. The return leaves progress below 100, and
				// paint shows the error screen ahead of everything else.
				showError(10200);
				return;
			}

			try {
				splashImage = GameMidlet.instance.loadImage("/splash_namco_logo.png", 1);
			} catch (Exception exception) {
				showError(10200);
				return;
			}

			state[11] = 14;
			repaint();
			// The buffer has a fixed size; the loop reads until end of stream or until the buffer
			// is full.
			byte data[] = new byte[17842];
			InputStream inputstream = null;
			try {
				inputstream = GameMidlet.instance.openResource("/galaga_nosound.dat", 1);
				int offset = 0;
				int read;
				do {
					read = inputstream.read(data, offset, data.length - offset);
					offset += read;
				} while (read != -1 && offset < data.length);
			} catch (Exception exception) {
				showError(10400);
				return;
			} finally {
				// The close runs even when opening failed; the resulting exception on a null
				// stream is swallowed.
				try { inputstream.close(); } catch (Exception exception) {}
			}
			// the data file holds bit-packed tables
			int pos = 0;
			// The format is a 2-byte table count. Each table then has 2-byte rows and columns, one
			// bit-width byte per column, and the values packed most significant bit first, running
			// on across rows without a break.
			int tableCount = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
			for (int tableIndex = 0; tableIndex < tableCount; tableIndex++) {
				// The << 8 & 0xff00 form drops the sign extension of the high byte so the count
				// stays in 0..65535.
				int rows = data[pos++] << 8 & 0xff00 | data[pos++] & 0xff;
				int cols = data[pos++] << 8 & 0xff00 | data[pos++] & 0xff;
				int table[][] = new int[rows][cols];
				int bitWidths[] = new int[cols];
				int bitOffset = 0;
				for (int col = 0; col < cols; col++) {
					bitWidths[col] = data[pos++];
				}

				for (int row = 0; row < table.length; row++) {
					for (int col = 0; col < table[row].length; col++) {
						// Shift binds tighter than &, so this keeps only the bits of the current
						// byte not yet consumed. With bitOffset 3 the mask is 0x1F.
						table[row][col] = data[pos] & 255 >> bitOffset;
						if (bitOffset + bitWidths[col] <= 8) {
							// The field ends inside this byte: shift its bits down to the bottom.
							// For example, bitOffset 3 and width 4 give a shift of 1, leaving byte
							// bits 4..1.
							table[row][col] >>= 8 - bitOffset - bitWidths[col];
						} else {
							// The field runs past this byte: make room for the bits still needed.
							// The following lines fill those bits from the next four bytes.
							table[row][col] <<= (bitOffset + bitWidths[col]) - 8;
						}
						if (8 - bitOffset - bitWidths[col] < 0) {
							// The next 32 bits are shifted right so that only the missing bits
							// remain. For example, bitOffset 6 and width 10 keep 2 bits here
							// shifted left by 8, and take the top 8 bits of the next byte through
							// >>> 24.
							table[row][col] |= ((data[pos + 1] & 0xff) << 24 | (data[pos + 2] & 0xff) << 16
									| (data[pos + 3] & 0xff) << 8 | data[pos + 4] & 0xff) >>> 40 - bitOffset - bitWidths[col];
						}
						// Advances by the whole bytes crossed and keeps the remainder as the new
						// bit offset; 6 + 10 = 16 moves two bytes and resets the offset to 0.
						pos += (bitOffset + bitWidths[col]) / 8;
						bitOffset = (bitOffset + bitWidths[col]) % 8;
					}
				}

				// Each table starts on a byte boundary, so a partly used last byte is skipped.
				if (bitOffset > 0) {
					pos++;
				}
				switch (tableIndex) {
				case 0:
					frames = new short[table.length][5];
					for (int r = 0; r < table.length; r++) {
						frames[r][0] = (short) (0xffff & table[r][0]);
						frames[r][1] = (short) (0xffff & table[r][1]);
						frames[r][2] = (short) (0xffff & table[r][2]);
						frames[r][3] = (short) (0xffff & table[r][3]);
						frames[r][4] = (short) (0xffff & table[r][4]);
					}
					break;

				case 1:
					smallFrames = new short[table.length][3];
					for (int r = 0; r < table.length; r++) {
						smallFrames[r][0] = (short) (0xffff & table[r][0]);
						smallFrames[r][1] = (short) (0xffff & table[r][1]);
						smallFrames[r][2] = (short) (0xffff & table[r][2]);
					}
					break;

				case 2:
					// typeData row layout as used below: [0] first sprite frame of the type, [1]
					// and [2] point values, [3] and [4] offsets for attack targets.
					typeData = new short[table.length][5];
					for (int r = 0; r < table.length; r++) {
						typeData[r][0] = (short) (0xffff & table[r][0]);
						typeData[r][1] = (short) (0xffff & table[r][1]);
						typeData[r][2] = (short) (0xffff & table[r][2]);
						typeData[r][3] = (short) (0xffff & table[r][3]);
						typeData[r][4] = (short) (0xffff & table[r][4]);
					}
					break;

				case 3: {
					// The y shift to apply is the height lost below 290, but it is lowered to the
					// smallest start y so that no start point goes negative. For example, height
					// 250 gives 40, and a row starting at y 30 brings it down to 30.
					int shift = 290 - state[16];
					for (int r = 0; r < table.length; r++) {
						if (table[r][2] - shift < 0) {
							shift = table[r][2];
						}
					}

					// 61 entries: the side flag, the start pair, 28 interpolated pairs and the end
					// pair.
					curvePoints = new short[table.length][61];
					for (int r = 0; r < table.length; r++) {
						curvePoints[r][0] = (short) table[r][0];
						curvePoints[r][1] = (short) table[r][1];
						curvePoints[r][2] = (short) (table[r][2] - shift);
						curvePoints[r][curvePoints[r].length - 2] = (short) table[r][3];
						curvePoints[r][curvePoints[r].length - 1] = (short) (table[r][4] - shift);
						// Per-step increments in thousandths of a pixel. An x running from 10 to
						// 40 gives 1000, so the interpolated pair at p = 3 gets x 11 and the one
						// at p = 57 gets x 38, before the stored end point 40.
						int stepX = (1000 * (table[r][3] - table[r][1])) / 30;
						int stepY = (1000 * (table[r][4] - table[r][2])) / 30;
						for (int p = 3; p < curvePoints[r].length - 2; p += 2) {
							curvePoints[r][p] = (short) ((curvePoints[r][1] * 1000 + (p / 2) * stepX) / 1000);
							curvePoints[r][p + 1] = (short) ((curvePoints[r][2] * 1000 + (p / 2) * stepY) / 1000);
						}
					}
					break;
				}

				case 4:
					angles = table;
					break;

				case 5:
					levelStats = table;
					break;

				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				// Formation rows: [0] entry path index, [2] first fire delay, [3]/[4] position,
				// [5] pairing flag, [6] enemy type, and slot numbers from column 7 on.
				case 16: {
					int maxY = state[24] - 16;
					int xScale = (1000 * state[15]) / 226;
					int yScale = (1000 * state[16]) / 290;
					for (int r = 0; r < table.length; r++) {
						// Positions are rescaled from the 226x290 design size in thousandths; an x
						// value of exactly 1 is kept as is.
						table[r][3] = table[r][3] == 1 ? 1 : (table[r][3] * xScale) / 1000;
						table[r][4] = (table[r][4] * yScale) / 1000;
						if (maxY < table[r][4]) {
							maxY = table[r][4];
						}
					}

					// If any scaled row would sit lower than 16 pixels above the ship line, the
					// whole table moves up by the excess. For example, a lowest y of 236 against a
					// limit of 226 lifts every row by 10.
					if (maxY > state[24] - 16) {
						for (int r = 0; r < table.length; r++) {
							table[r][4] -= maxY - (state[24] - 16);
						}
					}
					formations[tableIndex - 6] = table;
					break;
				}

				case 17:
					attackTable = table;
					break;

				default: {
					// Path points become fixed point with 9 fraction bits, scaled to the play
					// area. At width 226 the factor is 512, so x 100 becomes 51200.
					int xScale = (512 * state[15]) / 226;
					int yScale = (512 * state[16]) / 290;
					for (int r = 0; r < table.length; r++) {
						table[r][0] = table[r][0] * xScale;
						table[r][1] = table[r][1] * yScale;
					}

					int pathIndex;
					// The first 12 paths are refined until neighbouring points are at most 1 pixel
					// apart. Later paths use a tolerance of 7% of an attackTable entry, which is
					// why table 17 must come before them; an entry of 50 gives 3 pixels.
					if ((pathIndex = (tableIndex - 18) * 2) < 24) {
						state[75] = 1;
					} else {
						state[75] = (7 * attackTable[(pathIndex - 24) / 4][(pathIndex - 24) % 4 / 2]) / 100;
					}
					// refine the path until no two points lie too far apart
					int maxGap;
					// Each pass keeps every point and inserts a curve midpoint where a gap is at
					// least the tolerance. Passes repeat until the largest gap, measured as the
					// larger of |dx| and |dy|, is within it. The table needs at least three rows.
					do {
						maxGap = 0;
						Vector vector = new Vector(128);
						int last = table.length - 2;
						for (int p = 0; p <= last; p++) {
							vector.addElement(new int[] {
								table[p][0], table[p][1], table[p][2]
							});
							int gap;
							if (p == 0) {
								// For the first segment, point 0 stands in for the missing point
								// before it.
								gap = addCurvePoint(vector, table[0][0], table[0][1], table[0][0], table[0][1], table[1][0],
										table[1][1], table[2][0], table[2][1], table[0][2], table[1][2]);
							} else if (p == last) {
								// For the last segment, the final point stands in for the missing
								// point after it, and it is appended after the midpoint.
								gap = addCurvePoint(vector, table[last - 1][0], table[last - 1][1], table[last][0], table[last][1],
										table[last + 1][0], table[last + 1][1], table[last + 1][0], table[last + 1][1], table[last][2], table[last + 1][2]);
								vector.addElement(new int[] {
									table[last + 1][0], table[last + 1][1], table[last + 1][2]
								});
							} else {
								gap = addCurvePoint(vector, table[p - 1][0], table[p - 1][1], table[p][0], table[p][1],
										table[p + 1][0], table[p + 1][1], table[p + 2][0], table[p + 2][1], table[p][2], table[p + 1][2]);
							}
							if (gap > maxGap) {
								maxGap = gap;
							}
						}

						// The refined points replace the table for the next pass.
						table = new int[vector.size()][3];
						for (int r = 0; r < table.length; r++) {
							table[r][0] = ((int[]) vector.elementAt(r))[0];
							table[r][1] = ((int[]) vector.elementAt(r))[1];
							table[r][2] = ((int[]) vector.elementAt(r))[2];
						}
					} while (maxGap > state[75] * 512);

					// Paths 10 and 12 decide how far an attacker dives. The target y in typeData
					// is set so that the lowest point of the path ends 8 pixels below the ship
					// line.
					if ((pathIndex = (tableIndex - 18) * 2) == 10 || pathIndex == 12) {
						int maxPathY = 0;
						for (int r = 0; r < table.length; r++) {
							if (maxPathY < table[r][1]) {
								maxPathY = table[r][1];
							}
						}

						if (pathIndex == 10) {
							// maxPathY/512 converts the deepest point to pixels. With a ship line
							// of 258 and a deepest point of 200, the target y becomes 258+16+8-200
							// = 82.
							typeData[2][4] = (short) (state[24] + 16 + 8 - maxPathY / 512);
						}
						if (pathIndex == 12) {
							typeData[12][4] = (short) (state[24] + 16 + 8 - maxPathY / 512);
						}
					}
					// Paths are stored as per-step pixel deltas. Each position is floored before
					// subtracting, so summed deltas always land on the exact pixel of the refined
					// point and rounding never accumulates.
					trajectories[pathIndex] = new short[table.length - 1][3];
					trajectories[pathIndex + 1] = new short[table.length - 1][3];
					for (int r = 1; r < table.length; r++) {
						trajectories[pathIndex][r - 1][0] = (short) (table[r][0] / 512 - table[r - 1][0] / 512);
						trajectories[pathIndex][r - 1][1] = (short) (table[r][1] / 512 - table[r - 1][1] / 512);
						trajectories[pathIndex][r - 1][2] = (short) table[r][2];
						trajectories[pathIndex + 1][r - 1][0] = (short) -trajectories[pathIndex][r - 1][0];
						trajectories[pathIndex + 1][r - 1][1] = trajectories[pathIndex][r - 1][1];
						// The mirror negates dx and reflects the heading with (25-f)%24+1.
						// Headings 1 and 13 stay the same, and 7 becomes 19.
						trajectories[pathIndex + 1][r - 1][2] = (short) ((25 - trajectories[pathIndex][r - 1][2]) % 24 + 1);
					}
					break;
				}
				}
				// Table loading moves progress from 14 towards 80 in proportion to tables done.
				if (tableIndex > 0) {
					state[11] = 14 + (66 * tableIndex) / tableCount;
					repaint();
				}
				if (tableIndex % 10 == 0) {
					System.gc();
				}
			}

			// Save byte 1 set to zero means sound on.
			game.music = new SoundPlayer(getSaveData()[1] == 0, false);
			int soundModes[] = new int[20];
			int soundPriorities[] = {
				8, 8, 1, 8, 8, 8, 6, 6, 6, 6,
				2, 3, 4, 5, 2, 5, 7, 6, 5, 5
			};
			String soundFiles[] = new String[20];
			for (i = 0; i < 20; i++)
				soundFiles[i] = new StringBuffer().append("s").append(i).append(".mid").toString();

			for (i = 0; i < 20; i++)
				soundModes[i] = -1;

			// Sounds are s0.mid to s19.mid with the priorities above. Sound 2, the player shot,
			// gets mode -2 instead of 0 when the player type is 1 or less.
			soundModes[2] = game.music.getType() <= 1 ? -2 : 0;
			try {
				game.music.load(soundFiles, soundModes, soundPriorities, null);
			} catch (Exception exception) {
			}
			// Adds each count reported by the player to the progress until it reports 0; a throw
			// just repeats the poll.
			do {
				try {
					int loaded;
					if ((loaded = game.music.getSoundCount()) == 0) {
						break;
					}
					state[11] += loaded;
					repaint();
				} catch (Exception exception) {
				}
			} while (true);
			System.gc();
			// Reaching 100 lets mode 3 move on to the splash screen.
			state[11] = 100;
			repaint();
		}

		/**
		 * Puts the game at the start of a demo run. Mode -7 makes the next tick build stage one,
		 * ship state -6 waits for placement, both shot slots are freed, and the ship is a single
		 * 15-pixel fighter.
		 */
		protected final void resetStage() {
			for (int slot = 0; slot < explosions.length; slot++) explosions[slot][0] = -1;
			state[2] = -7;
			state[25] = state[23];
			state[26] = state[24];
			// Mode 4 draws the ship through the 16x16 smallFrames table.
			state[46] = 4;
			state[27] = -6;
			state[29] = 0;
			state[30] = -1;
			state[31] = -1;
			state[34] = -1;
			state[37] = 0;
			state[38] = 15;
			state[39] = 0;
			state[40] = 0;
			// 999 spare ships, so the off-screen demo cannot reach game over. This is the only
			// value that differs from resetGame.
			state[42] = 999;
			state[43] = 0;
			state[44] = 0;
			state[55] = 0;
			state[56] = 0;
			state[59] = -1;
			state[61] = 0;
			state[21] = 0;
			state[64] = 0;
			state[68] = -1;
			state[102] = 0;
			state[103] = 0;
			bonusTypes = new int[1];
			setSoftKeys(6, 2);
			state[31] = -1;
			state[32] = -1;
			state[33] = -1;
			state[34] = -1;
			state[35] = -1;
			state[36] = -1;
			game.music.play(0, false);
		}

		/**
		 * Ends the demo: no ships left, mode 9 (loading bar), ship parked at its start point,
		 * score and stage counter cleared, and sounds reset.
		 */
		public final void stopStage() {
			state[42] = 0;
			state[2] = 9;
			state[27] = -4;
			state[66] = 0;
			state[68] = -1;
			state[25] = state[23];
			state[26] = state[24];
			state[39] = 0;
			state[37] = 0;
			game.music.reset();
		}

		/**
		 * Plays one minute of game off screen, with sound muted, before the first real game. It
		 * also runs only once per view because of splashDone. During the run the screen shows a
		 * progress bar, and about one progress update in five makes the demo fire.
		 */
		public final void playIntro() {
			if (splashDone)
				return;
			showingSplash = true;
			// A 1x1 target makes every draw call of the demo clip to almost nothing while the
			// logic runs in full.
			offscreen = Image.createImage(1, 1).getGraphics();
			boolean soundWasOn = getSaveData()[1] == 0;
			game.music.disableSound();
			state[2] = 9;
			long elapsed = 0L;
			boolean progressDue = false;
			// resetStage replaces mode 9 with -7, so the first off-screen paint builds a stage.
			// paint is synchronized, and this thread already holding the lock when called from
			// paint is allowed.
			resetStage();
			long millis;
			// run the demo off screen for a minute while showing progress
			do {
				long frameStart = System.currentTimeMillis();
				// Every 500 ms of counted time, repaint the real screen. The showingSplash overlay
				// in paint draws the bar at elapsed/600 percent, reaching 100 at 60 s.
				if (progressDue) {
					setSoftKeys(0, 0);
					state[11] = (int) elapsed / 600;
					repaint();
					serviceRepaints();
					progressDue = false;
					if (Math.abs(random.nextInt() % 5) == 0) {
						state[45] = 1;
					}
				}
				paint(offscreen);
				Thread.yield();
				// A frame measured as 0 ms or over 1 s counts as 1 ms, so a stall cannot skip the
				// rest of the minute.
				if ((millis = System.currentTimeMillis() - frameStart) == 0L || millis > 1000L) {
					millis = 1L;
				}
				if (elapsed / 500L != (elapsed + millis) / 500L) {
					progressDue = true;
				}
			} while ((elapsed += millis) < 60000L);
			// stopStage clears the score and stage counter, so the real game starts from zero.
			stopStage();
			game.music.stopAll();
			if (soundWasOn) {
				game.music.enableSound();
			}
			offscreen = null;
			System.gc();
			// Progress 100 releases the callers' waits. splashStartTime keeps the overlay up for
			// another second.
			state[11] = 100;
			splashDone = true;
			splashStartTime = System.currentTimeMillis();
		}

		/**
		 * Same reset as resetStage except that the player gets 2 spare ships; used when a real
		 * game starts.
		 */
		protected final void resetGame() {
			for (int slot = 0; slot < explosions.length; slot++) explosions[slot][0] = -1;
			state[2] = -7;
			state[25] = state[23];
			state[26] = state[24];
			state[46] = 4;
			state[27] = -6;
			state[29] = 0;
			state[30] = -1;
			state[31] = -1;
			state[34] = -1;
			state[37] = 0;
			state[38] = 15;
			state[39] = 0;
			state[40] = 0;
			state[42] = 2;
			state[43] = 0;
			state[44] = 0;
			state[55] = 0;
			state[56] = 0;
			state[59] = -1;
			state[61] = 0;
			state[21] = 0;
			state[64] = 0;
			state[68] = -1;
			state[102] = 0;
			state[103] = 0;
			bonusTypes = new int[1];
			setSoftKeys(6, 2);
			state[31] = -1;
			state[32] = -1;
			state[33] = -1;
			state[34] = -1;
			state[35] = -1;
			state[36] = -1;
			game.music.play(0, false);
		}

		/**
		 * One game tick plus drawing. Keys are sampled, the mode in state[2] is advanced, the
		 * ship, shots, enemies and bullets move, and the play screen, splash overlay and softkey
		 * bar are drawn. Mode 8, set in the constructor, draws nothing.
		 */
		public final synchronized void paint(Graphics graphics) {
			if (state[2] == 8) return;
			graphics.setColor(0);
			// Removes any translation left from earlier drawing so that the absolute clip and fill
			// cover the whole canvas.
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.fillRect(0, 0, getWidth(), getHeight());
			// A thin border frames the play area in gameplay, pause and results modes.
			if (state[2] <= 0 || state[2] == 2) {
				graphics.setColor(0xaa);
				graphics.drawRect(state[13] - 1, state[14] - 1, state[15] + 1, state[16] + 1);
			}
			// Menus, help, loading and splash (positive modes other than 1 and 2) use the full
			// screen above the softkey bar. Title, results and play are translated into the
			// centred play area.
			if (state[2] > 0 && state[2] != 2 && state[2] != 1) {
				graphics.setClip(0, 0, getWidth(), getHeight() - softkeyHeight);
				graphics.fillRect(0, 0, getWidth(), getHeight() - softkeyHeight);
			} else {
				graphics.setClip(state[13], state[14], state[15], state[16]);
				graphics.translate(state[13], state[14]);
			}
			graphics.setFont(smallFont);
			// A recorded error code replaces all other output and stops the tick.
			if (state[5] != 0) {
				drawScreen(graphics, 2);
				return;
			}
			// state[17] holds the keys whose state changed since the last frame
			state[17] = state[19];
			// state[18] is this tick's keys and state[19] the previous tick's; the XOR leaves
			// changed bits in state[17]. A test of bit & state[18] & state[17] is true only on the
			// tick a key goes down.
			state[18] = keyFlags;
			state[19] = state[18];
			state[17] ^= state[18];
			// Tick counter, kept non-negative for the modulo uses in drawing.
			state[1] = (state[1] + 1) & 0x7fffffff;
			// "break update" skips stage creation, "break stageInit" skips to laying out the
			// formation, and leaving the switch normally (modes -7 and a title start) builds a new
			// stage.
			update: {
				stageInit: {
					switch (state[2]) {
					// Mode -11 reveals the stage badges. On the first tick the stage number,
					// capped at 250, is split greedily into badges of 50, 30, 20, 10, 5 and 1.
					case -11:
						if (state[68] < 0) {
							System.gc();
							state[68] = 0;
							state[62] = 0;
							int badges[][] = {
								{50, 36, 0}, {30, 35, 0}, {20, 34, 0}, {10, 33, 0}, {5, 32, 0}, {1, 31, 0}
							};
							int remaining;
							if ((remaining = state[66]) > 250) {
								remaining = 250;
							}
							int badge = 0;
							// Greedy split. Stage 17 gives one 10, one 5 and two 1s.
							while (remaining > 0) {
								if (remaining / badges[badge][0] > 0) {
									remaining -= badges[badge][0];
									badges[badge][2]++;
									continue;
								}
								badge++;
							}
							// Badges for 50, 30, 20 and 10 take two 8-pixel slots, the others one.
							// Stage 17 therefore gets [33, 0, 32, 31, 31], where 0 is the gap left
							// by the wide badge.
							bonusTypes = new int[2 * badges[0][2] + 2 * badges[1][2] + 2 * badges[2][2] + 2 * badges[3][2]
									+ 1 * badges[4][2] + 1 * badges[5][2]];
							int slot = 0;
							int kind = 0;
							while (kind < badges.length) {
								if (badges[kind][2] > 0) {
									bonusTypes[slot++] = badges[kind][1];
									badges[kind][2]--;
									if (kind <= 3) {
										slot++;
									}
									continue;
								}
								kind++;
							}
						}
						// One more badge appears every three ticks, skipping gaps. After the last
						// one the mode waits 36 ticks in -6 and then goes to -4, which restores
						// state[83].
						if (state[62]-- <= 0) {
							do {
								state[68]++;
							} while (state[68] < bonusTypes.length && bonusTypes[state[68]] == 0);
							state[62] = 2;
							if (state[68] >= bonusTypes.length) {
								state[62] = 36;
								state[3] = -4;
								state[2] = -6;
								state[64] = state[62];
							}
							// The badge sound is skipped on stage 1.
							if (state[66] != 1) {
								game.music.play(16, false);
							}
						}
						break update;

					// Mode -10 shows the results of a challenging stage. The bonus is 100 per hit,
					// and 40 hits (a full 4000) pays 10000 with its own sound and a shorter
					// display.
					case -10:
						if (state[95] < 0) {
							state[95] = 0;
							state[62] = 145;
							state[64] = 180;
							state[63] = -10;
							state[3] = -7;
							state[85] = 100 * state[84];
							if (state[85] == 4000) {
								state[85] = 10000;
								state[64] = 145;
								game.music.play(4, false);
							} else {
								game.music.play(5, false);
							}
						}
						if (state[62]-- <= 0) {
							state[2] = state[3];
							state[64] = 0;
						}
						break update;

					// Clears the formation sway, then waits 36 ticks in -6 before laying out the
					// formation (-5).
					case -9:
						state[62] = 36;
						state[2] = -6;
						state[3] = -5;
						state[93] = 0;
						state[90] = 0;
						break update;

					// Game over: after the countdown the results screen (mode 2) shows for 145
					// ticks.
					case -8:
						if (state[62]-- <= 0) {
							state[2] = 2;
							state[63] = 2;
							state[64] = 145;
							state[62] = 145;
							state[37] = 0;
						}
						break update;

					// Falls out of the switch into new-stage creation.
					case -7:
						break;

					// Generic countdown of state[62] ticks that then moves to state[3]. Entering
					// -11 resets the badge counter so the badges are built again.
					case -6:
						if (state[62]-- <= 0) {
							state[2] = state[3];
							if (state[2] == -11) {
								state[68] = -1;
							}
						}
						break update;

					case -5:
						break stageInit;

					// Returns to the entry or attack mode saved in state[83].
					case -4:
						state[2] = state[83];
						break update;

					// Entry of the formation, two rows at a time. Every state[96] ticks, once the
					// ship is active or a group has started, one or two enemies of rows state[80]
					// and state[80]+1 start their entry path. Mode -3 (challenging) sends them
					// through behaviour 14 instead of 1.
					case -3:
					case -2:
						state[82]++;
						if (state[82] >= state[96] && (state[27] == 0 || state[81] > 0)) {
							state[82] = 0;
							// The stage counter modulo 4 equal to 2 makes later row pairs fly as
							// leader and follower.
							int stageType = (state[66] + 4) % 4;
							int pairEntry = 0;
							if (stageType == 2) {
								pairEntry = 1;
							}
							int mode = 1;
							if (state[2] == -3) {
								mode = 14;
							}
							// state[81] counts the enemies started in this group. The column moves
							// one step for every two of them, so a pair per tick shares a column.
							int column = state[81] / 2 + 7;
							int second = -1;
							int first;
							// Flag [5] of zero starts both rows on the same tick; otherwise the
							// rows take turns, one enemy per tick.
							if (formations[11][state[80]][5] == 0) {
								first = formations[11][state[80]][column];
								second = formations[11][state[80] + 1][column];
								// The follower flies 15 pixels off a point that starts at its
								// leader's position; the leader is raised 16 pixels when it has
								// room.
								if (pairEntry == 1 && state[80] > 0) {
									if (levelData[first][4] > 0) {
										levelData[first][4] -= 16;
									}
									levelData[second][26] = 1;
									levelData[second][27] = levelData[second][3];
									levelData[second][28] = levelData[first][3];
									levelData[second][29] = levelData[first][4];
								}
							} else {
								first = formations[11][state[80] + state[81] % 2][column];
							}
							// At the start of a group, the challenge hit counter is reset. In
							// normal stages the group's shot budget is refilled, and state[100] is
							// set to the number of live enemies in the group.
							if (state[81] == 0) {
								state[85] = 0;
								if (state[2] == -2) {
									state[88] = 2 * levelStats[state[67]][4];
								}
								state[100] = 0;
								for (int k = 7; k < formations[11][state[80]].length; k++) {
									if (levelData[formations[11][state[80]][k]][0] >= 0) {
										state[100]++;
									}
									if (levelData[formations[11][state[80] + 1][k]][0] >= 0) {
										state[100]++;
									}
								}
							}
							state[81]++;
							// A disabled slot (type below 0) ends the group early by pushing the
							// count to 12.
							if (levelData[first][0] >= 0) {
								levelData[first][2] = mode;
							} else {
								state[81] = 12;
							}
							if (second >= 0 && levelData[second][0] >= 0) {
								levelData[second][2] = mode;
								state[81]++;
							}
							// After 12 enemies (6 columns per row pair) the mode waits 145 ticks
							// in -6 and then resumes with the next row pair.
							if (state[81] >= 12) {
								state[81] = 0;
								state[2] = -6;
								state[62] = 145;
								state[3] = state[83];
								state[80] += 2;
								// After the last row pair the stage moves to attack mode -1. If a
								// fighter is held captive (state[37] < 0) and this is a normal
								// stage, slot 41 enters as well.
								if (state[80] >= formations[11].length) {
									state[3] = -1;
									if (state[37] < 0 && mode == 1) {
										levelData[41][2] = 1;
									}
								}
							}
						}
						break update;

					// Mode -1, the attack phase. A new attack can start only when the ship is
					// active, more than 4 ticks have passed since the last one, attackers are
					// below the level's cap and no capture or rescue is under way.
					case -1:
						// pick enemies that leave the formation to attack
						if (state[27] == 0 && state[56] > 4 && state[55] < levelStats[state[67]][15] && state[58] == 0) {
							// pick 0 searches slots upward and pick 1 downward; k is the start
							// slot, chosen among two slot groups.
							int pick = Math.abs(random.nextInt() % 2);
							int k = 4 + pick * 7;
							if (state[97] <= 14 + levelStats[state[67]][12] && Math.abs(random.nextInt() % 2) == 0) {
								k = 20 + pick * 9;
							}
							// state[57] steps -2, -1, 0, 1, 2, 3, 0, and so on. After each ship
							// spawn the first attack starts at slot 4 and the second at slot 20,
							// then turns 0 and 1 go to slots 0..3.
							if (state[57] == -2) {
								pick = 0;
								k = 4;
							} else if (state[57] == -1) {
								pick = 0;
								k = 20;
							} else if (state[57] == 1 || state[57] == 0) {
								// While a fighter is held captive, four boss turns in five start
								// at slot 40, the captive's own slot. state[101], set when a boss
								// captures, forces that boss to go next.
								if (state[37] < 0 && Math.abs(random.nextInt() % 5) != 0) {
									k = 40;
								} else {
									k = 0 + pick * 3;
								}
								if (state[101] != 0) {
									k = state[101] - 1;
									state[101] = 0;
								}
							}
							// Skips slots that are busy, of type 4, or refused by a one-in-five
							// roll. Downward searches run within the groups 0-3, 4-11, 12-19,
							// 20-29, 30-39 and 40-43, jumping from a group's bottom to the next
							// group's top. Slot 44 ends the search.
							while (k < 44) {
								if (levelData[k][2] != 0 || levelData[k][0] == 4 || Math.abs(random.nextInt() % 5) == 0) {
									k++;
									if (pick != 0) {
										k -= 2;
										switch (k) {
										case -1:
											k = 11;
											break;
										case 3:
											k = 19;
											break;
										case 11:
											k = 29;
											break;
										case 19:
											k = 39;
											break;
										case 29:
											k = 43;
											break;
										case 39:
											k = 44;
											break;
										default:
											break;
										}
									}
									continue;
								}
								// Behaviour 10 starts the attack next tick. state[55] counts
								// active attackers.
								levelData[k][2] = 10;
								state[55]++;
								switch (levelData[k][0]) {
								// From stage 4 on, once per stage and only before the late phase,
								// a type-2 attacker may transform instead. The variant is (stage/4
								// - 1) % 3, so stage 8 gives variant 1.
								case 2:
									levelData[k][19] = 5;
									if (state[87] == 0 && state[97] <= 14 + levelStats[state[67]][12] && state[57] != -1
											&& state[66] >= 4 && state[98] == 0) {
										levelData[k][30] = (state[66] / 4 - 1) % 3;
										levelData[k][31] = 12;
										levelData[k][2] = 9;
										state[98] = 1;
										state[84] = 0;
										game.music.play(19, false);
									}
									break;

								// A type-3 attacker transforms under similar rules, but only when
								// none of slots 20..39 is resting in formation.
								case 3:
									levelData[k][19] = 2;
									if (state[87] == 0 && state[97] <= 10 + levelStats[state[67]][12] && state[57] != -2
											&& state[66] >= 4 && state[98] == 0) {
										boolean slotFree = false;
										for (int slot = 20; slot < 40; slot++) {
											if (levelData[slot][2] == 0) {
												slotFree = true;
												break;
											}
										}

										if (!slotFree) {
											levelData[k][19] = 5;
											levelData[k][30] = (state[66] / 4 - 1) % 3;
											levelData[k][31] = 12;
											levelData[k][2] = 9;
											state[98] = 1;
											state[84] = 0;
											game.music.play(19, false);
										}
									}
									break;

								// A captive ship attacks only once the boss it belongs to (slot
								// k-40) has gone (state -5). Otherwise the attack is cancelled and
								// the counter restored.
								case 5:
									if (levelData[k - 40][2] == -5) {
										levelData[k][19] = 3;
										levelData[k][8] = 4;
										break;
									}
									levelData[k][2] = 0;
									state[55]--;
									break;

								// Other types are bosses. Early in a wave, with no capture or
								// rescue pending, the boss makes a capture run. Otherwise it dives
								// and takes along its idle captive ship and up to two escorts.
								default:
									if (state[57] == 1 && state[87] == 0 && state[37] == 0 && state[59] < 0) {
										levelData[k][19] = 1;
										break;
									}
									levelData[k][19] = 3;
									if (levelData[k + 40][0] == 5 && levelData[k + 40][2] == 0) {
										levelData[k + 40][2] = 10;
										levelData[k + 40][8] = levelData[k][8];
										levelData[k + 40][19] = 4;
										levelData[k + 40][24] = curvePoints[k][0];
										state[55]++;
									}
									// up to two escorts join the attack
									for (int j = 2; j >= 0; j--) {
										// Escort candidates are k+6, then k+5 and k+7 for side 0,
										// or k+7 and k+5 for side 1. The boss's [24] counts the
										// escorts taken, and at 2 the search stops.
										switch (j) {
										case 0:
											pick += -4 * curvePoints[k][0] + 2;
											break;
										case 1:
											pick += 2 * curvePoints[k][0] - 1;
											break;
										case 2:
											pick = k + 6;
											break;
										default:
											break;
										}
										if (levelData[pick][2] == 0) {
											levelData[pick][2] = 10;
											levelData[pick][19] = 4;
											levelData[pick][24] = curvePoints[k][0];
											state[55]++;
											if (++levelData[k][24] >= 2) {
												break;
											}
										}
									}
									break;
								}
								break;
							}
							// Moves to the next turn of the attack order and restarts the gap
							// counter.
							state[57] = (state[57] + 1) % 4;
							state[56] = 0;
						}
						state[56]++;
						break update;

					// Pause: the frozen play field with the menu drawn over it.
					case 0:
						drawScreen(graphics, 4);
						drawScreen(graphics, 7);
						break update;

					case 1:
						// A new fire press on the title starts a real game. The demo runs first,
						// then the wait ends at once because playIntro leaves progress at 100, and
						// the break falls into new-stage creation.
						if ((0x10 & state[18] & state[17]) != 0) {
							playIntro();
							while (state[11] < 100) {
								try {
									Thread.sleep(500L);
								} catch (Exception e) {
								}
							}
							resetGame();
							break;
						}
						drawScreen(graphics, -1);
						drawScreen(graphics, 1);
						drawScreen(graphics, 3);
						// With the debug flag set, new presses of keys 7 and 9 add 1 or 5 to the
						// stage counter.
						if (state[65] > 0) {
							if ((0x200 & state[18] & state[17]) != 0) {
								state[66]++;
							}
							if ((0x400 & state[18] & state[17]) != 0) {
								state[66] += 5;
							}
						}
						break update;

					// Results screen after game over, shown for state[62] ticks and then back to
					// the title.
					case 2: {
						if (state[62]-- <= 0) {
							state[2] = 1;
							setSoftKeys(1, 5);
							game.music.play(1, false);
							state[64] = 0;
						}
						drawScreen(graphics, -1);
						drawScreen(graphics, 5);
						// The fixed y positions are for the full 290-pixel height; smaller areas
						// move every line up by half the difference.
						int offsetY = (290 - state[16]) / 2;
						drawSprite(graphics, 65, (state[15] - 72) / 2, 137 - offsetY);
						drawSprite(graphics, 60, 33, 161 - offsetY);
						drawNumber(graphics, state[43], 74, 162, 161 - offsetY, false, true);
						drawSprite(graphics, 50, 33, 185 - offsetY);
						drawNumber(graphics, state[44], 74, 162, 185 - offsetY, false, true);
						drawSprite(graphics, 54, 33, 209 - offsetY);
						// The hit ratio is shown with one decimal. 37 hits of 120 shots give
						// 100*37/120 = 30 and 1000*37/120 % 10 = 8, drawn as 30.8%.
						if (state[44] != 0 && state[43] != 0) {
							int percent = 100 * state[44] / state[43];
							drawNumber(graphics, percent, 12, 162, 209 - offsetY, false, true);
							int x = 162 + String.valueOf(percent).length() * 8;
							drawSprite(graphics, 56, x, 209 - offsetY);
							x += 8;
							int tenths = 1000 * state[44] / state[43] % 10;
							drawNumber(graphics, tenths, 12, x, 209 - offsetY, false, true);
							drawSprite(graphics, 55, x + String.valueOf(tenths).length() * 8, 209 - offsetY);
							break update;
						}
						// With no shots or no hits, a fixed zero ratio is drawn from sprites
						// instead.
						drawSprite(graphics, 12, 162, 209 - offsetY);
						drawSprite(graphics, 56, 170, 209 - offsetY);
						drawSprite(graphics, 12, 178, 209 - offsetY);
						drawSprite(graphics, 55, 186, 209 - offsetY);
						break update;
					}

					// Loading screen; at 100% it shows the splash screen (mode 7) for 36 ticks.
					case 3:
						drawScreen(graphics, 0);
						if (state[11] >= 100) {
							state[2] = 7;
							state[62] = 36;
						}
						break update;

					case 5:
						drawScreen(graphics, 6);
						break update;

					case 6:
						drawScreen(graphics, 7);
						break update;

					// Splash screen; the fire handler can zero the countdown to skip it.
					case 7:
						drawScreen(graphics, 9);
						if (state[62]-- <= 0) {
							state[2] = 1;
							setSoftKeys(1, 5);
							game.music.play(1, false);
							// Loading is over, so the thread runs at maximum priority from now on.
							state[72] = 10;
							Thread.currentThread().setPriority(state[72]);
						}
						break update;

					case 9:
						drawScreen(graphics, 0);
						break update;

					default:
						break update;
					}
					// a new stage starts
					state[67] = 27 + (state[66] - 31) % 4;
					// Stages 1 to 31 use the level row equal to the stage counter before its
					// increment; later stages cycle through rows 27 to 30. A counter of 33 gives
					// 27 + 2 = 29.
					if (state[66] < 31) {
						state[67] = state[66];
					}
					state[66]++;
					// A fresh enemy table: every slot is inactive (-4), has no frame, no follower
					// flag and no transform variant.
					levelData = new int[64][34];
					for (int l = 0; l < levelData.length; l++) {
						levelData[l][2] = -4;
						levelData[l][6] = -1;
						levelData[l][26] = 0;
						levelData[l][30] = -1;
					}
					for (int b = 0; b < enemyBullets.length; b++) {
						enemyBullets[b][1] = -1;
					}
					// A docked second fighter (state[37] > 0) is carried over into the new table,
					// standing 16 pixels right of the ship.
					if (state[37] > 0) {
						levelData[state[37]][0] = 4;
						levelData[state[37]][2] = 0;
						levelData[state[37]][6] = typeData[4][0];
						levelData[state[37]][3] = state[25] + 16;
						levelData[state[37]][4] = state[24];
					}
					state[2] = -5;
					state[80] = 0;
					state[81] = 0;
					state[82] = 0;
					state[90] = 0;
					state[91] = 0;
					state[92] = 0;
					state[94] = -2;
					state[93] = 0;
					state[58] = 0;
					state[76] = 0;
					state[98] = 0;
					// The first stage of a game waits for the start tune: 73 ticks through mode -9
					// with sound on, or 36 ticks straight to -5 with sound off.
					if (state[27] == -6) {
						state[63] = -6;
						state[2] = -6;
						if (getSaveData()[1] != 0) {
							state[62] = 36;
							state[3] = -5;
							state[64] = 39;
							break update;
						}
						state[62] = 73;
						state[3] = -9;
						state[64] = 114;
						break update;
					}
				}
				// lay out the formation of the stage
				if (state[27] == -6) {
					// Places the first ship (ship state 15 sets it up on its next update).
					state[27] = 15;
					state[30] = typeData[4][0];
				}
				if (state[27] == 0) {
					state[21] = 1;
					int formationIndex;
					// Uses the stage counter after its increment. Counters 3, 7, 11 and so on are
					// challenging stages; the others use layouts 0 to 2.
					if ((formationIndex = (state[66] + 4) % 4) < 3) {
						state[28] = -2;
						state[63] = -2;
						state[83] = -2;
						state[96] = 3;
						state[57] = -2;
						state[62] = 2;
						state[2] = -11;
						state[68] = -1;
						if (levelStats[state[67]][13] > 0) {
							state[96] = 2;
						}
						// Stage 1 shows its badges without the short delay, since 2/4 is 0.
						if (state[66] == 1) {
							state[62] /= 4;
						}
						state[99] = 2;
					} else {
						// Challenging stages cycle through layouts 3 to 10. Counter 3 gives 3,
						// counter 7 gives 4, and counter 31 gives 3 + 30/4 = 10.
						formationIndex += (state[66] - 1) % 31 / 4;
						game.music.play(3, false);
						state[28] = -3;
						state[63] = -3;
						state[83] = -3;
						state[96] = 2 + attackTable[formationIndex - 3][2];
						state[62] = 54;
						state[3] = -11;
						state[2] = -6;
						state[84] = 0;
						state[99] = 10;
					}
					// Works on a copy because the column shuffle below would otherwise change the
					// loaded layout for later stages.
					formations[11] = new int[formations[formationIndex].length][formations[formationIndex][0].length];
					for (int row = 0; row < formations[formationIndex].length; row++) {
						System.arraycopy(formations[formationIndex][row], 0, formations[11][row], 0, formations[formationIndex][row].length);
					}

					for (int row = 0; row < formations[11].length; row++) {
						for (int col = 7; col < formations[11][row].length; col++) {
							int enemy[];
							(enemy = levelData[formations[11][row][col]])[9] = formations[11][row][0];
							// The row's fire delay, scaled by 100/55.
							enemy[13] = (formations[11][row][2] * 100) / 55;
							enemy[3] = formations[11][row][3];
							enemy[4] = formations[11][row][4];
							enemy[0] = formations[11][row][6];
							enemy[10] = -1;
							enemy[8] = 8;
							enemy[21] = 0;
							enemy[24] = 0;
							// Levels with flag [13] give entry flights 11 steps per tick instead
							// of 8.
							if (levelStats[state[67]][13] > 0) {
								enemy[8] = 11;
							}
							// On stage 2 the first eight slots of rows 0 and 1 swap paths and
							// start points with the other row of the pair.
							if (state[66] == 2 && row <= 1 && col < 11) {
								enemy[9] = formations[11][row ^ 1][0];
								enemy[3] = formations[11][row ^ 1][3];
								enemy[4] = formations[11][row ^ 1][4];
							}
							// Columns from 11 on are optional: past the level's count for this row
							// pair the slot is disabled. Otherwise it swaps with a random column
							// between 7 and itself, which mixes up the entry order.
							if (col >= 11) {
								if (col >= 11 + levelStats[state[67]][5 + row / 2]) {
									enemy[0] = -1;
								} else {
									int swap = 7 + (Math.abs(random.nextInt()) % (col - 6));
									int tmp = formations[11][row][col];
									formations[11][row][col] = formations[11][row][swap];
									formations[11][row][swap] = tmp;
								}
							}
							// Challenging-stage enemies move one step per tick.
							if (state[28] == -3) {
								enemy[8] = 1;
							} else if (state[37] < 0 && row == formations[11].length - 2 && col == 11) {
								levelData[41][0] = 5;
								levelData[41][9] = enemy[9];
								levelData[41][13] = enemy[13];
								levelData[41][3] = enemy[3];
								levelData[41][4] = enemy[4];
								levelData[41][10] = -1;
								levelData[41][8] = enemy[8];
								levelData[41][21] = 0;
								levelData[41][24] = enemy[24];
							}
						}
					}
				}
			}
			// Negative modes are gameplay; everything below runs only then.
			if (state[2] < 0) {
				// While state[61] is above zero, enemies hold their fire; it is set to 76 when a
				// boss is shot.
				if (state[61] > 0) {
					state[61]--;
				}
				// player ship
				switch (state[27]) {
				// Ship state -5, after a loss. It waits until no attackers remain, or 145 ticks.
				// If a docked second fighter exists it takes over; otherwise a new ship comes
				// after 54 ticks.
				case -5:
					if (state[55] > 0 && state[49]++ <= 145) {
						break;
					}
					// The surviving docked fighter moves to the ship position and, if it is above
					// the ship line, sinks down through state 5.
					if (state[37] > 0) {
						int captured[] = levelData[state[37]];
						state[25] = captured[3];
						state[26] = captured[4];
						state[46] = 4;
						state[29] = 0;
						state[30] = typeData[4][0];
						state[37] = 0;
						captured[2] = -4;
						state[27] = 5;
						state[105] = 42;
						break;
					}
					state[27] = 8;
					state[50] = 54;
					if (state[42] > 0) {
						state[63] = 15;
						state[64] = 54;
					}
					break;

				// Ship hit. With a docked pair the two swap places, so the right-hand fighter is
				// the one that explodes.
				case -3:
					if (state[37] > 0) {
						int captured[] = levelData[state[37]];
						int tmp = state[25];
						state[25] = captured[3];
						captured[3] = tmp;
						tmp = state[26];
						state[26] = captured[4];
						captured[4] = tmp;
						captured[2] = -3;
						state[27] = 0;
						if (state[26] < state[24]) {
							state[27] = 5;
							state[105] = 42;
						}
						break;
					}
					// A single ship explodes using frames 22 to 25, moved up-left by 8 pixels for
					// the larger explosion sprite.
					game.music.play(9, true);
					state[27] = -2;
					state[46] = 22;
					state[30] = 22;
					state[25] -= 8;
					state[26] -= 8;
					state[49] = 4;
					state[21] = 0;
					break;

				// Each explosion frame lasts five ticks; after frame 25 the ship waits in state
				// -5.
				case -2:
					if (state[49]-- <= 0) {
						state[49] = 4;
						state[30]++;
						if (state[30] > 25) {
							state[27] = -5;
							state[30] = -1;
							state[49] = 0;
						}
					}
					break;

				// Left or right alone moves the ship state[47] pixels; both together cancel.
				case 0:
					if ((state[18] & 1) != 0 && (state[18] & 2) == 0) {
						state[25] -= state[47];
					}
					if (state[25] < 1) {
						state[25] = 1;
					}
					if ((state[18] & 2) != 0 && (state[18] & 1) == 0) {
						state[25] += state[47];
					}
					// Keeps the whole ship, single or double width, inside the area; a width of
					// 226 with a 15-pixel ship allows x up to 210.
					if (state[25] > state[15] - state[38] - 1) {
						state[25] = state[15] - state[38] - 1;
					}
					break;

				// Spins for state[105] ticks, then sinks 3 pixels per tick to the ship line and
				// respawns there.
				case 5:
					if (state[105]-- > 0) {
						state[29] = (state[29] + 1) % 24 + 1;
						state[30] = typeData[4][0] + state[29];
						break;
					}
					state[26] += 3;
					state[30] = typeData[4][0];
					if (state[26] >= state[24]) {
						state[26] = state[24];
						state[27] = 15;
					}
					break;

				// If the capturing boss is shot while the beam still holds the ship, the ship is
				// released and sinks back instead.
				case 8:
					if (state[26] != state[24] && state[59] >= 0 && (levelData[state[59]][2] == -3 || levelData[state[59]][2] == -2)) {
						state[46] = 4;
						state[30] = typeData[4][0];
						state[27] = 5;
						state[105] = 0;
						state[29] = 0;
						state[37] = 0;
						state[58] = 1;
						levelData[state[51]][2] = -4;
						state[59] = -1;
						game.music.stopSound(18);
						break;
					}
					// Respawn countdown: 54 ticks after a loss, or 154 after a capture.
					if (--state[50] >= 0) {
						break;
					}
					// Costs a spare ship. Going below zero means game over: the score becomes the
					// high score if it is at least as large, and is saved.
					state[42]--;
					if (state[42] < 0) {
						state[2] = -8;
						state[62] = 54;
						state[64] = state[62];
						state[63] = -8;
						state[27] = -4;
						if (state[41] <= state[39]) {
							state[41] = state[39];
							getSaveData()[2] = (byte) (state[41] >>> 24 & 0xff);
							getSaveData()[3] = (byte) (state[41] >>> 16 & 0xff);
							getSaveData()[4] = (byte) (state[41] >>> 8 & 0xff);
							getSaveData()[5] = (byte) (state[41] & 0xff);
							// Save bytes 6..7 store the stage counter reached, big-endian.
							getSaveData()[6] = (byte) (state[66] >>> 8 & 0xff);
							getSaveData()[7] = (byte) (state[66] & 0xff);
							saveRecord();
						}
						state[66] = 0;
						break;
					}
					// Puts the ship back at its start point, then falls through into the spawn
					// handling of state 15.
					state[25] = state[23];
					state[26] = state[24];
					// a new ship enters as in state 15
				case 15:
					state[27] = 0;
					state[46] = 4;
					state[29] = 0;
					state[47] = 6;
					state[30] = typeData[4][0];
					// The attack order restarts after each spawn, and the star field scrolls
					// forward again.
					state[57] = -2;
					state[58] = 0;
					state[21] = 1;
					break;

				// Ship being pulled by the tractor beam. If the beaming boss has been shot, the
				// ship is released and sinks back down.
				case 13:
					if (levelData[state[59]][2] == -3 || levelData[state[59]][2] == -2) {
						state[46] = 4;
						state[30] = typeData[4][0];
						state[27] = 5;
						state[105] = 0;
						state[29] = 0;
						state[37] = 0;
						state[58] = 1;
						state[59] = -1;
						game.music.stopSound(18);
						break;
					}
					int boss[] = levelData[state[59]];
					// First lines up under the boss at 8 pixels per tick, snapping once within 5;
					// a gap of 13 takes one step and then snaps.
					if (state[25] != boss[3]) {
						if (state[25] < boss[3]) {
							state[25] += 8;
						} else {
							state[25] -= 8;
						}
						if (Math.abs(state[25] - boss[3]) <= 5) {
							state[25] = boss[3];
						}
						break;
					}
					// Spins while rising 5 pixels per tick until it is 16 pixels below the boss.
					state[29] = (state[29] + 1) % 24 + 1;
					state[30] = typeData[state[46]][0] + state[29];
					if (state[26] <= boss[4] + 16) {
						state[26] = boss[4] + 16;
						state[46] = 5;
						state[45] = 0;
						// Capture completes only when the spin is near upright. The ship becomes
						// captive slot state[51] (boss slot + 40) with behaviour 13, and the
						// player waits 154 ticks.
						if (state[29] <= 2) {
							state[30] = -1;
							state[27] = 8;
							state[50] = 154;
							int capturedShip[];
							(capturedShip = levelData[state[51]])[2] = 13;
							capturedShip[3] = state[25];
							capturedShip[4] = state[26];
							capturedShip[0] = 5;
							capturedShip[6] = typeData[5][0];
						}
						break;
					}
					state[26] -= 5;
					break;

				default:
					break;
				}
				// player shots in state[31..33] and state[34..36]
				for (int shot = 31; shot <= 34; shot += 3) {
					// A free shot slot fires when a fire press is pending and the ship is active
					// or being pulled. state[45] is cleared, so one press fires at most one shot.
					if (state[shot + 2] < 0) {
						if (state[45] > 0 && (state[27] == 0 || state[27] == 13)) {
							state[45] = 0;
							state[43]++;
							state[shot] = state[25] + 6;
							state[shot + 1] = state[26] - 8;
							// The shot direction follows the spin frame, so a ship spinning in the
							// beam can fire sideways or down. Frames 3-5 go up-left, 6-8 left,
							// 9-11 down-left, 12-14 down, 15-17 down-right, 18-20 right and 21-23
							// up-right.
							switch (state[29]) {
							case 0:
							case 1:
							case 2:
							case 24:
								state[shot + 2] = 0;
								break;

							case 3:
							case 4:
							case 5:
								state[shot + 2] = 7;
								break;

							case 6:
							case 7:
							case 8:
								state[shot + 2] = 6;
								break;

							case 9:
							case 10:
							case 11:
								state[shot + 2] = 5;
								break;

							case 15:
							case 16:
							case 17:
								state[shot + 2] = 3;
								break;

							case 18:
							case 19:
							case 20:
								state[shot + 2] = 2;
								break;

							case 21:
							case 22:
							case 23:
								state[shot + 2] = 1;
								break;

							default:
								state[shot + 2] = 4;
								break;
							}
							game.music.play(2, false);
						}
					} else {
						// An upward shot moves 20 pixels per tick and is freed once it is fully
						// above the area.
						if (state[shot + 2] == 0) {
							if (state[shot + 1] < -frames[1][4]) {
								state[shot] = -1;
								state[shot + 1] = -1;
								state[shot + 2] = -1;
								continue;
							}
							state[shot + 1] -= 20;
						} else {
							// Any other shot is freed once it leaves the area.
							if (state[shot + 1] > state[16] || state[shot] < 0 || state[shot] > state[15]) {
								state[shot] = -1;
								state[shot + 1] = -1;
								state[shot + 2] = -1;
								continue;
							}
							switch (state[shot + 2]) {
							case 1:
								state[shot] += 20;
								state[shot + 1] -= 20;
								break;

							case 2:
								state[shot] += 20;
								break;

							case 3:
								state[shot] += 20;
								state[shot + 1] += 20;
								break;

							case 4:
								state[shot + 1] += 20;
								break;

							case 5:
								state[shot] -= 20;
								state[shot + 1] += 20;
								break;

							case 6:
								state[shot] -= 20;
								break;

							case 7:
								state[shot] -= 20;
								state[shot + 1] -= 20;
								break;

							default:
								break;
							}
						}
						// Collects every enemy box that the shot's 20-pixel sweep overlaps. A
						// docked pair adds a second shot column 16 pixels to the right. A captive
						// ship counts only once its boss is gone.
						int hitY = -1;
						for (int k = 0; k < levelData.length; k++) {
							int target[];
							// The test covers shot y to y+20, so a shot moving 20 pixels per tick
							// cannot pass through a 16-pixel enemy between ticks.
							if ((target = levelData[k])[2] >= 0 && state[shot + 1] + 20 >= target[4] + 2 && state[shot + 1] < target[4] + 16 - 2
									&& (state[shot] + 1 >= target[3] + 2 && state[shot] + 1 < target[3] + 16 - 2
									|| state[38] > 16 && state[shot] + 15 + 1 >= target[3] + 2 && state[shot] + 15 + 1 < target[3] + 16 - 2)
									&& (target[0] != 5 || levelData[k - 40][2] < 0)) {
								target[25] = 1;
								if (hitY < target[4]) {
									hitY = target[4];
								}
							}
						}

						// Only enemies whose y lies within 8 pixels above the lowest one touched
						// are hit. With a lowest y of 120, enemies at 113..120 are hit and one at
						// 104 is not.
						if (hitY >= 0) {
							for (int k = 0; k < levelData.length; k++) {
								int target[];
								if ((target = levelData[k])[25] > 0 && target[4] + 8 - hitY > 0 && target[4] - hitY <= 0) {
									state[44]++;
									switch (target[0]) {
									case 0:
									case 10:
										game.music.play(12, false);
										break;

									case 1:
										// Shooting a boss (slots 0..3) whose captive ship is
										// active frees the captive. It becomes the player's type-4
										// fighter with rescue state -1 and is recorded in
										// state[37].
										if (k < 4 && levelData[k + 40][2] > 0) {
											game.music.play(8, false);
											levelData[k + 40][0] = 4;
											levelData[k + 40][2] = -1;
											levelData[k + 40][6] = typeData[4][0];
											state[52] = 0;
											state[53] = 21;
											state[37] = k + 40;
											state[55]--;
											state[58] = 1;
											break;
										}
										game.music.play(13, false);
										break;

									case 2:
										game.music.play(10, false);
										break;

									case 3:
									case 6:
									case 7:
									case 9:
									case 11:
										game.music.play(11, false);
										break;

									case 5:
										game.music.play(6, false);
										break;

									case 8:
										game.music.play(13, false);
										break;

									default:
										break;
									}
									// Type 0 takes two hits: the first only turns it into type 1.
									// Any other type remembers its behaviour in [16] for scoring
									// and starts to die.
									if (target[0] == 0) {
										target[0] = 1;
									} else {
										target[16] = target[2];
										target[2] = -3;
									}
									state[shot + 2] = -1;
								}
							}
						}
						if (state[shot + 2] < 0) {
							state[shot] = -1;
							state[shot + 1] = -1;
						}
					}
				}

				// The fire request lasts one tick, so a press during a tick with no free slot is
				// lost.
				state[45] = 0;
				// state[69] toggles every 11 ticks and gives the formation its two-frame flap.
				if (state[70]-- < 0) {
					state[70] = 10;
					state[69] ^= 1;
				}
				// Before the attack phase the formation slides sideways: offset state[93] goes to
				// +30, back to -30 and so on. Once attacks have begun and the offset is back at 0,
				// it switches to mode -1, stepping state[91] from 0 to 29 and back along
				// curvePoints.
				if (state[92]-- <= 0) {
					switch (state[94]) {
					case -2:
						state[92] = 0;
						if (state[3] == -1) {
							if (state[93] == 0) {
								state[94] = -1;
								state[90] = 0;
								break;
							}
						}
						if (state[90] == 0) {
							state[93]++;
							if (state[93] >= 30) {
								state[93] = 30;
								state[90]++;
							}
							break;
						}
						state[93]--;
						if (state[93] <= -30) {
							state[93] = -30;
							state[90]--;
						}
						break;

					case -1:
						state[92] = 0;
						if (state[90] == 0) {
							state[91]++;
							if (state[91] == 29) {
								state[90]++;
							}
							break;
						}
						state[91]--;
						if (state[91] == 0) {
							state[90]--;
						}
						break;

					default:
						break;
					}
				}
				// Counts the enemies still in play: 40 minus those that are gone (-5), found in
				// the loop below.
				state[97] = 40;
				for (int i = 0; i < 64; i++) {
					int enemy[];
					(enemy = levelData[i])[7] = 1;
					// [7] marks the enemy as visible this tick, and [25] clears the shot-hit flag.
					enemy[25] = 0;
					if (enemy[2] <= 0) {
						// The slot holding the player's second fighter has its own handling.
						if (state[37] == i && state[37] > 0) {
							// the second ship of the player
							switch (enemy[2]) {
							// The second fighter is hit: it explodes and the ship returns to
							// single width.
							case -3:
								state[37] = 0;
								state[38] = 15;
								game.music.play(9, false);
								enemy[2] = -2;
								enemy[6] = 22;
								enemy[3] -= 8;
								enemy[4] -= 8;
								enemy[10] = 4;
								break;

							case -1:
								// The rescued fighter waits 21 ticks until no attackers are
								// active, the ship is idle and the fighter is near upright, or at
								// most 145 ticks. The ship then stops moving and both slide 3
								// pixels per tick towards the centre pair at state[23]-8 and
								// state[23]+7.
								if (state[53]-- <= 0 && state[55] <= 0 && state[27] <= 0 && enemy[6] - typeData[4][0] <= 2
										|| state[52]++ > 145) {
									state[55] = 0;
									enemy[6] = typeData[4][0];
									if (state[27] == 0) {
										state[27] = -4;
									}
									// Once both are in place, the fighter sinks 3 pixels per tick.
									// If the ship is docking (-4), they join as a 30-pixel double
									// ship and the game pauses 54 ticks.
									if (state[25] == state[23] - 8 && enemy[3] == state[23] + 7) {
										enemy[4] += 3;
										if (state[24] - enemy[4] <= 3) {
											if (state[27] == -4) {
												enemy[4] = state[24];
												enemy[2] = 0;
												state[27] = 0;
												state[38] *= 2;
												state[3] = state[2];
												state[2] = -6;
												state[62] = 54;
											} else {
												// With no ship waiting in the centre, the fighter
												// itself becomes the player's only ship.
												state[27] = 15;
												state[37] = 0;
												state[25] = enemy[3];
												state[26] = state[24];
												enemy[2] = -4;
												enemy[6] = -1;
											}
											game.music.stopSound(8);
											state[58] = 0;
										}
										break;
									}
									if (state[25] < state[23] - 8) {
										state[25] += 3;
									} else {
										state[25] -= 3;
									}
									if (Math.abs(state[23] - 8 - state[25]) <= 3) {
										state[25] = state[23] - 8;
									}
									if (enemy[3] < state[23] + 7) {
										enemy[3] += 3;
									} else {
										enemy[3] -= 3;
									}
									if (Math.abs(state[23] + 7 - enemy[3]) <= 3) {
										enemy[3] = state[23] + 7;
									}
									break;
								}
								// Until docking begins, the fighter keeps spinning through its 24
								// frames.
								enemy[6] = (enemy[6] - typeData[4][0] + 1) % 24 + 1 + typeData[4][0];
								break;

							// Once docked, it follows the ship 15 pixels to the right.
							case 0:
								enemy[3] = state[25] + 15;
								break;

							default:
								break;
							}
						} else {
							switch (enemy[2]) {
							// Gone enemies count down the number still in play.
							case -5:
								state[97]--;
								break;

							case -4:
								break;

							// An enemy shot or rammed this tick. It scores typeData [1] if it was
							// resting (previous behaviour 0 or 8) or [2] if it was flying.
							// state[40] keeps the score before the kill for the extra-ship test.
							case -3: {
								int slot = -1;
								state[40] = state[39];
								if (enemy[16] != 0 && enemy[16] != 8) {
									state[39] += typeData[enemy[0]][2];
									if (enemy[0] == 1 || enemy[0] == 5) {
										do {
											slot++;
										} while (slot < explosions.length && explosions[slot][0] > 0);
									}
								} else {
									state[39] += typeData[enemy[0]][1];
								}
								switch (enemy[0]) {
								case 1:
									if (enemy[16] != 0 && enemy[16] != 8) {
										// A diving boss adds 800 per escort with it, so two
										// escorts add 1600, and shows a popup for the total. Enemy
										// fire is then held for 76 ticks.
										state[39] += 800 * enemy[24];
										explosions[slot][0] = 36;
										explosions[slot][1] = (short) (37 + enemy[24]);
										explosions[slot][2] = (short) enemy[3];
										explosions[slot][3] = (short) enemy[4];
									}
									state[61] = 76;
									// continues with the common handling
								default:
									// Challenging-stage kills count towards the hit total and the
									// 8-per-group bonus; state[86] remembers where the last one
									// fell.
									if (enemy[16] == 14) {
										state[84]++;
										state[85]++;
										state[86] = i;
									} else {
										if (state[59] == i && state[27] != 13) {
											state[59] = -1;
											game.music.stopSound(15);
										}
										// Shooting transformed enemies or their escorts: the third
										// kill since the transform pays 1000 * (variant + 1) with
										// a popup.
										if (enemy[30] >= 0 || i >= 44 && enemy[33] != 0) {
											state[84]++;
											if (state[84] >= 3) {
												state[39] += 1000 * (enemy[30] + 1);
												int bonusSlot = -1;
												do {
													bonusSlot++;
												} while (bonusSlot < explosions.length && explosions[bonusSlot][0] > 0);
												explosions[bonusSlot][0] = 36;
												explosions[bonusSlot][2] = (short) enemy[3];
												explosions[bonusSlot][3] = (short) enemy[4];
												if (enemy[30] == 0) {
													explosions[bonusSlot][1] = 40;
												} else if (enemy[30] == 1) {
													explosions[bonusSlot][1] = 42;
												} else {
													explosions[bonusSlot][1] = 43;
												}
											}
										}
									}
									break;

								case 5:
									// Shooting a captive ship ends the chance to rescue it.
									state[37] = 0;
									if (enemy[16] != 0 && enemy[16] != 8) {
										explosions[slot][0] = 36;
										explosions[slot][1] = 40;
										explosions[slot][2] = (short) enemy[3];
										explosions[slot][3] = (short) enemy[4];
									}
									break;
								}
								// An attacker that dies frees its place in the attacker count.
								if (enemy[19] > 0) {
									state[55]--;
									enemy[19] = 0;
								}
								// The last enemy of an entry group to die (or settle) cuts the
								// entry wait to state[99] ticks.
								if (state[100] > 0 && enemy[16] != 0 && enemy[16] != 4) {
									state[100]--;
									if (state[100] <= 0) {
										state[2] = -6;
										state[62] = state[99];
									}
								}
								// Starts the 5-frame death animation from frame 26.
								enemy[2] = -2;
								enemy[6] = 26;
								enemy[10] = 0;
								continue;
							}

							// Death animation. A player-type fighter uses frames 22..25 at five
							// ticks each; other enemies go through frames 26..30 one per tick.
							case -2:
								if (enemy[10]-- <= 0) {
									if (enemy[0] == 4) {
										enemy[10] = 4;
										enemy[6]++;
										if (enemy[6] > 25) {
											enemy[2] = -4;
											enemy[6] = -1;
											enemy[10] = 0;
										}
										continue;
									}
									enemy[10] = 0;
									enemy[6]++;
									// Frame 28 is a larger sprite, so the position moves up-left
									// by 8.
									if (enemy[6] == 28) {
										enemy[3] -= 8;
										enemy[4] -= 8;
									}
									if (enemy[6] > 30) {
										// Main slots end as gone (-5) and count as killed.
										// Companion slots from 40 on become inactive (-4) so they
										// do not affect that count.
										enemy[2] = -5;
										if (i >= 40) {
											enemy[2] = -4;
										}
										enemy[6] = -1;
									}
								}
								continue;

							// Resting in formation: position from the current curve pair plus the
							// sideways offset, frame from the flap bit.
							case 0:
								enemy[3] = curvePoints[i][1 + 2 * state[91]] + state[93];
								enemy[4] = curvePoints[i][2 + 2 * state[91]];
								enemy[6] = typeData[enemy[0]][0] + state[69];
								continue;

							default:
								continue;
							}
							// Only reached by gone or inactive slots, which this hides from
							// drawing.
							enemy[7] = -1;
						}
					} else {
						// collision with the player ship
						if (enemy[2] > 4 && enemy[4] + 16 - 2 >= state[26] + 6 && enemy[4] + 2 < state[26] + 16 - 3
								&& enemy[3] + 16 - 2 >= state[25] + 2 && enemy[3] + 2 < state[25] + state[38] - 2 && state[27] == 0) {
							// Flying enemies touching an active ship. The left fighter is hit when
							// the enemy's x is below the ship's x + 16; otherwise the docked right
							// one is.
							if (state[25] + 16 > enemy[3]) {
								state[27] = -3;
							} else {
								levelData[state[37]][2] = -3;
							}
							switch (enemy[0]) {
							case 0:
							case 10:
								game.music.play(12, false);
								break;

							case 1:
								if (i < 4 && levelData[i + 40][2] > 0) {
									game.music.play(8, false);
									levelData[i + 40][0] = 4;
									levelData[i + 40][2] = -1;
									levelData[i + 40][6] = typeData[4][0];
									state[52] = 0;
									state[53] = 21;
									state[37] = i + 40;
									state[55]--;
									state[58] = 1;
									break;
								}
								game.music.play(13, false);
								break;

							case 2:
								game.music.play(10, false);
								break;

							case 3:
							case 6:
							case 7:
							case 9:
							case 11:
								game.music.play(11, false);
								break;

							case 5:
								game.music.play(6, false);
								break;

							case 8:
								game.music.play(13, false);
								break;

							default:
								break;
							}
							if (enemy[0] == 0) {
								enemy[0] = 1;
							} else {
								enemy[16] = enemy[2];
								enemy[2] = -3;
							}
						}
						// An enemy fires when it has entry shots left, or while attacking above
						// the firing line and under its per-attacker shot limit. It also needs the
						// hold-fire timer run out, a roll of about four in five, and its own delay
						// [13] to have counted down.
						if (((enemy[2] == 1 || enemy[2] == 2) && state[88] > 0
								|| enemy[21] > 0 && enemy[4] < state[54] && enemy[12] < state[89]) && state[61] <= 0
								&& random.nextInt() % 5 != 0 && --enemy[13] <= 0 && state[102] == 0) {
							for (int b = 0; b < enemyBullets.length; b++) {
								if (enemyBullets[b][1] < 0) {
									enemyBullets[b][0] = (short) (enemy[3] + 8);
									enemyBullets[b][1] = (short) (enemy[4] + 16);
									// The bullet lives long enough to fall 5 pixels per tick to
									// the bottom: an enemy at y 50 on a 290 area gives 48 ticks.
									enemyBullets[b][2] = (short) ((state[16] - enemy[4]) / 5);
									int targetX = state[25];
									// Aims where the line from the enemy through the ship meets
									// the bottom. An enemy at (100,50) and a ship at (120,250) on
									// a 290 area give 120 + 40*20/200 = 124.
									targetX += ((state[16] - state[26]) * (state[25] - enemy[3])) / (state[26] - enemy[4]);
									int distance;
									if ((distance = Math.abs(targetX - enemy[3])) == 0) {
										distance = 1;
									}
									// Sideways steps come every [3] ticks. 48 ticks over a
									// distance of 24 gives 2, at least 1.
									enemyBullets[b][3] = (short) (enemyBullets[b][2] / distance);
									if (enemyBullets[b][3] == 0) {
										enemyBullets[b][3] = 1;
									}
									enemyBullets[b][4] = (short) targetX;
									state[88]--;
									break;
								}
							}

							// Counts this enemy's shots against state[89], restarts its delay at
							// 8, and counts shots towards the stall guard.
							enemy[12]++;
							enemy[13] = 8;
							state[103]++;
						}
						switch (enemy[2]) {
						// Entry flight along path [9], [8] steps per tick; at the path end
						// behaviour 2 takes over.
						case 1:
							// A follower steps the tracked point along the path, then sits 15
							// pixels off it along its heading, on the opposite side when [27] is
							// set.
							if (enemy[26] != 0) {
								int steps = enemy[8];
								if (enemy[10] < 0) {
									enemy[10] = 0;
								}
								while (steps-- > 0) {
									enemy[28] += trajectories[enemy[9]][enemy[10]][0];
									enemy[29] += trajectories[enemy[9]][enemy[10]][1];
									if (++enemy[10] >= trajectories[enemy[9]].length) {
										enemy[10] = -1;
										enemy[2] = 2;
										break;
									}
								}
								if (enemy[10] >= 0) {
									enemy[6] = trajectories[enemy[9]][enemy[10]][2];
								} else {
									enemy[6] = trajectories[enemy[9]][trajectories[enemy[9]].length - 1][2];
								}
								int angle = (enemy[6] + 17) % 24 + 1;
								int dx = 15 * angles[angle][0] / 10000;
								int dy = 15 * angles[angle][1] / 10000;
								if (enemy[27] != 0) {
									dx *= -1;
									dy *= -1;
								}
								enemy[3] = enemy[28] + dx;
								enemy[4] = enemy[29] + dy;
								enemy[6] += typeData[enemy[0]][0];
								break;
							}
							if (!moveSprite(enemy)) {
								enemy[2] = 2;
							}
							break;

						// Entry done. Escorts from slot 44 on take exit path 4 or 5 and slow by
						// one step; others fly straight to their formation slot (behaviour 7). The
						// i-- runs the new behaviour on this same tick.
						case 2:
							if (i >= 44) {
								enemy[9] = 4 + i % 2;
								enemy[10] = -1;
								enemy[2] = 3;
								enemy[8]--;
							} else {
								enemy[2] = 7;
								enemy[16] = 4;
								enemy[17] = 1;
								enemy[14] = curvePoints[i][1];
								enemy[15] = curvePoints[i][2];
								enemy[18] = -1;
							}
							i--;
							break;

						// After the exit path, the enemy dives to the bottom, aimed through the
						// ship as for bullets.
						case 3:
							if (!moveSprite(enemy)) {
								enemy[2] = 5;
								enemy[14] = state[25] + (state[16] - state[26]) * (state[25] - enemy[3]) / (state[26] - enemy[4]);
								enemy[15] = state[16];
								enemy[16] = -4;
								enemy[18] = -1;
								i--;
							}
							break;

						// Arrives in formation: it rests from now on, and later flights use 4
						// steps per tick, or 6 on levels with flag [14].
						case 4:
							enemy[3] = curvePoints[i][1 + 2 * state[91]] + state[93];
							enemy[4] = curvePoints[i][2 + 2 * state[91]];
							enemy[6] = typeData[enemy[0]][0] + state[69];
							enemy[2] = 0;
							enemy[8] = 4;
							if (levelStats[state[67]][14] > 0) {
								enemy[8] = 6;
							}
							break;

						// Straight flight to ([14],[15]), after which behaviour [16] takes over
						// with frame offset [17]. Behaviour 7 re-aims at the moving formation slot
						// every tick.
						case 5:
						case 6:
						case 7: {
							if (enemy[2] == 7) {
								enemy[14] = curvePoints[i][1 + 2 * state[91]] + state[93];
								enemy[15] = curvePoints[i][2 + 2 * state[91]];
								enemy[18] = -1;
							}
							// An exact level start is nudged by one pixel so that the divisions by
							// dy below cannot divide by zero.
							if (enemy[15] == enemy[4]) {
								int frame;
								if ((frame = enemy[6] - typeData[enemy[0]][0]) > 7 && frame < 19) {
									enemy[4]--;
								} else {
									enemy[4]++;
								}
							}
							int dx = enemy[14] - enemy[3];
							int dy = enemy[15] - enemy[4];
							switch (enemy[18]) {
							case -1: {
								// At the start of a flight, picks the heading whose slope key is
								// nearest |10000*dx/dy|, mirrors it by the signs of dx and dy, and
								// derives the tick count [18] from dy and the speed.
								int slope = Math.abs((10000 * dx) / dy);
								int bestDiff = 0xfffffff;
								int best = 0;
								for (int a = 1; a < angles.length; a++) {
									if (bestDiff > Math.abs(angles[a][2] - slope)) {
										bestDiff = Math.abs(angles[a][2] - slope);
										best = a;
									}
								}

								enemy[6] = best;
								if (dx > 0) {
									enemy[6] = (25 - enemy[6]) % 24 + 1;
								}
								if (dy > 0) {
									enemy[6] = ((25 - enemy[6]) % 24 + 12) % 24 + 1;
								}
								enemy[6] += typeData[enemy[0]][0];
								if (angles[best][1] == 0) {
									enemy[18] = 1;
								} else {
									enemy[18] = Math.abs((10000 * dy) / ((enemy[8] + 1) * angles[best][1]));
								}
								if (enemy[18] <= 0) {
									enemy[18] = 1;
								}
								// [22] and [23] space the x and y steps so both axes arrive
								// together. For example, 40 ticks over a dx of 9 moves x every 5th
								// tick.
								enemy[22] = enemy[18] / (Math.abs(dx) + 1) + 1;
								enemy[23] = enemy[18] / (Math.abs(dy) + 1) + 1;
								break;
							}
							default:
								break;
							}
							// On a step tick, moves dx/[18] pixels, but always at least one.
							if (enemy[18] % enemy[22] == 0) {
								if (dx / enemy[18] == 0) {
									if (dx < 0) {
										enemy[3]--;
									} else {
										enemy[3]++;
									}
								} else {
									enemy[3] += dx / enemy[18];
								}
							}
							if (enemy[18] % enemy[23] == 0) {
								if (dy / enemy[18] == 0) {
									if (dy < 0) {
										enemy[4]--;
									} else {
										enemy[4]++;
									}
								} else {
									enemy[4] += dy / enemy[18];
								}
							}
							enemy[18]--;
							if (enemy[18] <= 0) {
								// Behaviour 6 moves straight into the resting state, so the slot
								// is processed again on this tick.
								if (enemy[2] == 6) {
									i--;
								}
								// A transformed enemy returning to formation turns back into its
								// normal type: 2 for slots from 20 on, 3 below.
								if (enemy[30] >= 0 && enemy[2] == 7) {
									enemy[30] = -1;
									if (i >= 20) {
										enemy[0] = 2;
									} else {
										enemy[0] = 3;
									}
								}
								if (state[100] > 0) {
									state[100]--;
									if (state[100] <= 0) {
										state[2] = -6;
										state[62] = state[99];
									}
								}
								enemy[2] = enemy[16];
								enemy[3] = enemy[14];
								enemy[4] = enemy[15];
								enemy[6] = typeData[enemy[0]][0] + enemy[17];
							}
							break;
						}

						// Holding in place for [11] ticks. A resting boss follows the formation,
						// and clears the captive hand-off in state[51] once its captive is the
						// recorded one.
						case 8:
							if (enemy[16] == 0) {
								enemy[3] = curvePoints[i][1 + 2 * state[91]] + state[93];
								enemy[4] = curvePoints[i][2 + 2 * state[91]] + state[93];
								enemy[6] = typeData[enemy[0]][0] + state[69];
								if (i + 40 == state[51]) {
									state[51] = 0;
								}
							}
							// Late in the stage the hold ends early, except for a boss that has
							// just captured a ship (attack kind 6).
							enemy[11]--;
							if (enemy[11] >= 0 && (enemy[19] == 6 || state[87] <= 0)) {
								break;
							}
							enemy[2] = enemy[16];
							break;

						// Transform flash: [31] counts 12 ticks, and frames alternate during
						// counts 0..3 and 8..11. At the end the enemy becomes type 8 + variant and
						// starts its attack.
						case 9:
							enemy[3] = curvePoints[i][1 + 2 * state[91]] + state[93];
							enemy[4] = curvePoints[i][2 + 2 * state[91]];
							enemy[6] = typeData[enemy[0]][0] + state[69];
							if (enemy[31]-- <= 0) {
								enemy[2] = 10;
								enemy[0] = 8 + enemy[30];
								enemy[6] = typeData[enemy[0]][0] + 1;
								break;
							}
							if (enemy[31] / 4 != 0 && enemy[31] / 4 != 2) {
								break;
							}
							enemy[6] = typeData[12][0] + state[69];
							if (enemy[0] == 3) {
								enemy[6] += 2;
							}
							break;

						// Attack start: first the side path 6 or 7. Escort kinds 3 and 4 then skip
						// the straight flight (phase 0); kind 4 uses its leader's side.
						case 10:
							enemy[2] = 11;
							enemy[20] = 0;
							enemy[12] = 0;
							enemy[13] = 8;
							enemy[9] = 6 + curvePoints[i][0];
							if (enemy[19] == 3 || enemy[19] == 4) {
								if (enemy[19] == 4) {
									enemy[9] = 6 + enemy[24];
								}
								enemy[20]++;
							}
							game.music.play(14, false);
							break;

						// Attack phases. Each phase first finishes path [9]; then [20] selects the
						// next step.
						case 11:
							if (!moveSprite(enemy)) {
								enemy[9] = -1;
								switch (enemy[20]) {
								// Phase 0 sets a straight flight towards a dive point. The point
								// comes from typeData (mirrored by side and jittered by up to 8
								// for most types) and is relative to the current y, except for
								// type 2 and transformed enemies, which use a fixed y.
								case 0:
									enemy[20]++;
									enemy[18] = -1;
									enemy[2] = 5;
									enemy[16] = 11;
									if (enemy[30] >= 0) {
										if (state[98] == 1) {
											enemy[20] = 7;
											enemy[32] = 0;
										}
										enemy[15] = typeData[12][4];
										enemy[14] = typeData[12][3];
										if (curvePoints[i][0] != 0) {
											enemy[14] *= -1;
										}
									} else {
										if (enemy[19] == 1) {
											enemy[14] = state[25] - enemy[3];
										} else {
											enemy[14] = typeData[enemy[0]][3];
											enemy[14] += random.nextInt() % 9;
											if (curvePoints[i][0] != 0) {
												enemy[14] *= -1;
											}
										}
										enemy[15] = typeData[enemy[0]][4];
										if (enemy[0] != 2) {
											enemy[15] += enemy[4];
										}
									}
									enemy[14] += enemy[3];
									if (curvePoints[i][0] == 0) {
										enemy[17] = 16;
									} else {
										enemy[17] = 10;
									}
									// A capture run aims 86 pixels above the ship at the ship's x,
									// kept far enough from the edges for the beam, and then skips
									// to phase 3.
									if (enemy[19] == 1) {
										enemy[17] = 13;
										enemy[20] += 2;
										state[60] = 0;
										if (enemy[14] <= 6) {
											enemy[14] += frames[44][3] / 2;
										}
										if (enemy[14] >= state[15] - 6 - 16) {
											enemy[14] -= frames[44][3] / 2;
										}
										enemy[15] = state[26] - 86;
										break;
									}
									enemy[21] = 1;
									break;

								// Phase 1 flies the dive path for the attack kind: 0 follows the
								// leader [33]'s side, 2 picks one of three paths, 3 and 5 use a
								// fixed pair, 4 the leader's side. Transformed enemies use paths
								// 12 and 13.
								case 1:
									enemy[20]++;
									enemy[10] = -1;
									enemy[21] = 1;
									switch (enemy[19]) {
									case 0:
										enemy[9] = 14 + curvePoints[enemy[33]][0];
										break;

									case 2:
										enemy[9] = 16 + 2 * Math.abs(random.nextInt() % 3) + curvePoints[i][0];
										if (enemy[30] >= 0) {
											enemy[9] = 12 + curvePoints[i][0];
										}
										break;

									case 3:
										enemy[9] = 8 + curvePoints[i][0];
										break;

									case 4:
										enemy[9] = 8 + enemy[24];
										break;

									case 5:
										enemy[9] = 10 + curvePoints[i][0];
										if (enemy[30] >= 0) {
											enemy[9] = 12 + curvePoints[i][0];
										}
										break;

									default:
										break;
									}
									moveSprite(enemy);
									break;

								// Phase 2, after the dive. Transform escorts vanish, and a lone
								// captive ship drops off the bottom. Late in the stage, attackers
								// loop back from the top while the ship is active; otherwise they
								// re-enter from above and fly to formation.
								case 2:
									enemy[21] = 0;
									if (enemy[19] == 0 && enemy[33] != 0) {
										enemy[2] = -4;
										enemy[6] = -1;
									} else if (enemy[0] == 5 && enemy[19] != 4) {
										state[55]--;
										enemy[2] = 5;
										enemy[16] = -4;
										enemy[17] = 13;
										enemy[14] = enemy[3];
										enemy[15] = state[16];
										enemy[18] = -1;
										enemy[19] = 0;
									} else if (state[87] > 0 && state[27] == 0) {
										enemy[2] = 11;
										enemy[20] = 6;
										if (enemy[19] == 5) {
											enemy[10] = -1;
											enemy[9] = curvePoints[i][0] + 22;
											moveSprite(enemy);
										}
									} else {
										enemy[2] = 7;
										enemy[16] = 12;
										enemy[17] = 1;
										enemy[14] = curvePoints[i][1 + 2 * state[91]] + state[93];
										enemy[15] = curvePoints[i][2 + 2 * state[91]] + state[93];
										enemy[18] = -1;
										enemy[20]++;
										// Enemies that dove off the bottom restart one screen
										// height above their slot.
										if (enemy[19] < 5) {
											enemy[3] = curvePoints[i][1 + 2 * state[91]] + state[93];
											enemy[4] -= state[16] + 16;
											enemy[17] = 13;
										}
									}
									break;

								case 3:
									// the tractor beam opens
									enemy[6] = typeData[enemy[0]][0] + 13;
									// Phase 3 opens the beam. state[60] grows by the remaining gap
									// divided by the ticks left, starting from 26, and reaches
									// full height on the last tick. With a full height of 80 the
									// first step is 3.
									if (state[60] == 0) {
										state[59] = i;
										enemy[13] = 27;
										game.music.play(15, false);
									}
									enemy[13]--;
									state[60] += (frames[44][4] - state[60]) / enemy[13];
									if (state[60] >= frames[44][4]) {
										state[60] = frames[44][4];
										enemy[20]++;
										enemy[13] = (levelStats[state[67]][11] * 100) / 55;
									}
									break;

								case 4:
									enemy[6] = typeData[enemy[0]][0] + 13;
									enemy[13]--;
									// The ship is caught when it overlaps the beam's width around
									// the boss centre.
									if (state[27] == 0 && state[25] <= enemy[3] + 8 + frames[44][3] / 2
											&& state[25] + 16 >= enemy[3] + 8 - frames[44][3] / 2) {
										state[27] = 13;
										state[51] = i + 40;
										state[37] = -1;
										state[21] = -1;
										game.music.stopSound(15);
										game.music.play(18, false);
									}
									// The beam holds for the level's time, or until the ship
									// starts respawning or explodes, unless it is already being
									// pulled.
									if (state[27] != 13 && (enemy[13] <= 0 || state[27] == 8 || state[27] == -2)) {
										enemy[13] = 27;
										enemy[20]++;
									}
									break;

								case 5:
									enemy[6] = typeData[enemy[0]][0] + 13;
									enemy[13]--;
									// Phase 5 shrinks the beam over 27 ticks in the same
									// proportional way.
									state[60] -= state[60] / enemy[13];
									if (state[60] <= 0) {
										state[60] = 0;
										state[59] = -1;
										game.music.stopSound(15);
										game.music.stopSound(18);
										enemy[20] = 2;
										enemy[16] = 11;
										// After a capture, the boss holds 54 ticks while the
										// capture message shows. state[101] makes this boss take
										// the next boss turn.
										if (state[37] < 0) {
											enemy[2] = 8;
											enemy[11] = 54;
											enemy[19] = 6;
											state[63] = 13;
											state[64] = 54;
											state[21] = 1;
											state[101] = i + 1;
											break;
										}
										enemy[2] = 5;
										enemy[17] = 13;
										enemy[14] = enemy[3];
										enemy[15] = state[16];
										enemy[18] = -1;
										if (state[87] > 0) {
											enemy[19] = 3;
										}
									}
									break;

								// Phase 6, after a loop: reappears above the area and flies back
								// to formation.
								case 6:
									enemy[3] = curvePoints[i][1 + 2 * state[91]] + state[93];
									enemy[4] -= state[16] + 20;
									enemy[20] = 0;
									enemy[12] = 0;
									enemy[2] = 6;
									enemy[16] = 11;
									enemy[17] = 13;
									enemy[14] = curvePoints[i][1];
									enemy[15] = curvePoints[i][2];
									enemy[18] = -1;
									if (enemy[19] == 3 || enemy[19] == 4) {
										enemy[20]++;
									}
									if (enemy[19] != 4) {
										game.music.play(14, false);
									}
									break;

								// Phase 7: a transformed enemy spawns escorts in slots 44 and 45,
								// one every three ticks, each copying its position and linked back
								// through [33]. After two it goes straight on to phase 1.
								case 7:
									if (enemy[31]-- <= 0) {
										enemy[31] = 2;
										if (enemy[32] >= 2) {
											state[98] = 2;
											enemy[20] = 1;
											i--;
										} else {
											int escort = 44 + enemy[32];
											levelData[escort][0] = enemy[0];
											levelData[escort][6] = enemy[6];
											levelData[escort][3] = enemy[3];
											levelData[escort][4] = enemy[4];
											levelData[escort][8] = enemy[8];
											levelData[escort][2] = 11;
											levelData[escort][9] = -1;
											levelData[escort][33] = i;
											levelData[escort][19] = 0;
											levelData[escort][20] = 1;
											enemy[32]++;
										}
									}
									break;

								default:
									break;
								}
							}
							break;

						// Back in formation after a dive: spins until the frame returns to 1, then
						// rests. Bosses first hold for the level's time in behaviour 8.
						case 12:
							if (enemy[6] != typeData[enemy[0]][0] + 1) {
								enemy[3] = curvePoints[i][1 + 2 * state[91]] + state[93];
								enemy[4] = curvePoints[i][2 + 2 * state[91]] + state[93];
								enemy[6]++;
								if (enemy[6] - typeData[enemy[0]][0] > 24) {
									enemy[6] = typeData[enemy[0]][0] + 1;
								}
								break;
							}
							state[55]--;
							enemy[19] = 0;
							enemy[2] = 0;
							if (enemy[0] == 0 || enemy[0] == 1) {
								enemy[2] = 8;
								enemy[16] = 0;
								enemy[11] = levelStats[state[67]][10];
								enemy[24] = 0;
							}
							break;

						// A captive ship rides 16 pixels under its boss (slot i-40). When
						// state[51] is cleared, it flies into its own formation slot.
						case 13:
							enemy[3] = levelData[i - 40][3] + 1;
							enemy[4] = levelData[i - 40][4] + 16;
							if (state[51] == 0) {
								enemy[2] = 5;
								enemy[8] = 3;
								enemy[16] = 0;
								enemy[17] = 0;
								enemy[3] = levelData[i - 40][3];
								enemy[14] = curvePoints[i][1 + 2 * state[91]] + state[93];
								enemy[15] = curvePoints[i][2 + 2 * state[91]] + state[93];
								enemy[18] = -1;
							}
							break;

						// Challenging-stage enemies leave when their path ends, counting towards
						// the group.
						case 14:
							if (!moveSprite(enemy)) {
								enemy[2] = -5;
								enemy[6] = -1;
								if (state[100] > 0) {
									state[100]--;
									if (state[100] <= 0) {
										state[2] = -6;
										state[62] = state[99];
									}
								}
							}
							break;

						default:
							break;
						}
					}
				}

				for (int b = 0; b < enemyBullets.length; b++) {
					if (enemyBullets[b][1] >= 0) {
						// A bullet at the end of its life is freed.
						if (enemyBullets[b][2] <= 0) {
							enemyBullets[b][1] = -1;
						} else if (state[27] == 0 && enemyBullets[b][1] + 5 >= state[26] + 6 && enemyBullets[b][1] <= state[26] + 16 - 3
								&& enemyBullets[b][0] >= state[25] + 2 && enemyBullets[b][0] + 3 <= state[25] + state[38] - 2) {
							// A bullet that hits the ship takes out the left fighter if it is left
							// of x + 15, otherwise the docked right one.
							if (state[25] + 15 > enemyBullets[b][0]) {
								state[27] = -3;
							} else {
								levelData[state[37]][2] = -3;
							}
							enemyBullets[b][1] = -1;
						} else {
							if (enemyBullets[b][2] % enemyBullets[b][3] == 0) {
								int dx;
								// Steers towards the target x at most 5 pixels per step, and at
								// least 1.
								if (Math.abs((dx = enemyBullets[b][4] - enemyBullets[b][0]) / enemyBullets[b][2]) > 5) {
									if (dx < 0) {
										enemyBullets[b][0] -= 5;
									} else {
										enemyBullets[b][0] += 5;
									}
								} else {
									enemyBullets[b][0] += dx / enemyBullets[b][2];
									if (dx / enemyBullets[b][2] == 0) {
										if (dx < 0) {
											enemyBullets[b][0]--;
										} else {
											enemyBullets[b][0]++;
										}
									}
								}
							}
							enemyBullets[b][1] += 5;
							enemyBullets[b][2]--;
						}
					}
				}

				// Fewer enemies left than the level's threshold, with no rescue pending, means the
				// late phase (state[87]), in which attackers loop. When none are left, nothing is
				// attacking and the stage has reached attack mode, the next stage starts after 36
				// ticks, or the challenge results appear on challenging stages.
				if (state[97] < levelStats[state[67]][12] && state[58] == 0) {
					if (state[97] <= 0 && state[2] == -1 && state[55] <= 0) {
						state[2] = -6;
						state[62] = 36;
						state[3] = -7;
						if ((state[66] + 4) % 4 == 3) {
							state[3] = -10;
							state[95] = -1;
						}
					}
					state[87] = 1;
					// With one enemy left, enemy fire stops after 256 further enemy shots;
					// state[103] counts them and resets when more than one remains.
					if (state[97] == 1) {
						if (state[103] >= 256) {
							state[102] = 1;
						}
					} else {
						state[103] = 0;
					}
				} else {
					// Eight challenging-stage hits in one group pay 100 times the level's bonus
					// value, with a popup at the last hit.
					if (state[85] == 8) {
						state[85] = 0;
						int slot = -1;
						do {
							slot++;
						} while (slot < explosions.length && explosions[slot][0] > 0);
						explosions[slot][0] = 36;
						explosions[slot][2] = (short) levelData[state[86]][3];
						explosions[slot][3] = (short) levelData[state[86]][4];
						switch (levelStats[state[67]][16]) {
						case 10:
							explosions[slot][1] = 40;
							break;

						case 15:
							explosions[slot][1] = 41;
							break;

						case 20:
							explosions[slot][1] = 42;
							break;

						case 30:
							explosions[slot][1] = 43;
							break;

						default:
							break;
						}
						state[39] += 100 * levelStats[state[67]][16];
					}
					// Shots per attacker depend on how many enemies remain: 31..40 use column 3
					// and 1..10 column 0.
					state[89] = levelStats[state[67]][0 + (state[97] - 1) / 10];
					state[87] = 0;
				}
				drawScreen(graphics, 4);
			}
			// During and one second after playIntro, the loading screen covers the frame.
			if (showingSplash) {
				if (splashDone && System.currentTimeMillis() - splashStartTime > 1000L) {
					showingSplash = false;
				} else {
					graphics.setColor(0);
					graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
					graphics.setClip(0, 0, getWidth(), getHeight());
					graphics.fillRect(0, 0, getWidth(), getHeight());
					drawScreen(graphics, 0);
				}
			}
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			drawHud(graphics);
		}

		/**
		 * Draws a frames entry at x, y. Any exception, such as an index outside frames, is
		 * swallowed, so a bad index draws nothing.
		 */
		private void drawSprite(Graphics graphics, int index, int x, int y) {
			try {
				graphics.drawRegion(images[frames[index][0]], frames[index][1], frames[index][2], frames[index][3], frames[index][4], 0, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			} catch (Exception exception) {
				return;
			}
		}

		/**
		 * Same as drawSprite but with a 16x16 cell at the smallFrames source position.
		 */
		private void drawSmall(Graphics graphics, int index, int x, int y) {
			try {
				graphics.drawRegion(images[smallFrames[index][0]], smallFrames[index][1], smallFrames[index][2], 16, 16, 0, x, y, Graphics.TOP | Graphics.LEFT);
				return;
			} catch (Exception exception) {
				return;
			}
		}

		/**
		 * Draws n right to left in 8-pixel digits using frames firstFrame to firstFrame+9. Without
		 * alignRight, x is the position of the last digit; with it, x is where the first digit
		 * starts.
		 */
		private void drawNumber(Graphics graphics, int n, int firstFrame, int x, int y, boolean noLeadingZero, boolean alignRight) {
			try {
				// Digits are drawn while n is non-zero, plus a minimum count: one digit when the
				// flag is false and two when it is true, so 0 is drawn as 00.
				int i = noLeadingZero ? 1 : 0;
				// For 305 at x 162, x becomes 178, and the digits land at 178, 170 and 162.
				if (alignRight) x += (String.valueOf(n).length() - 1) * 8;
				for (int digit = 12; digit >= 0; digit--) {
					if (n != 0 || digit >= 12 - i) {
						drawSprite(graphics, firstFrame + n % 10, x, y);
						n /= 10;
						x -= 8;
					}
				}

				return;
			} catch (Exception exception) {
				return;
			}
		}

		/**
		 * Draws one screen part by code, sometimes recursively. Any exception becomes error 50000
		 * + 1000 * code + mode, with its text kept for the error screen.
		 */
		private void drawScreen(Graphics graphics, int screen) {
			try {
				int lineHeight = state[6];
				int clipWidth = graphics.getClipWidth();
				int clipHeight = graphics.getClipHeight();
				int centerX = clipWidth >> 1;
				switch (screen) {
				case -1: {
					// scrolling star field
					if (state[2] != 0) {
						// The field scrolls 2 pixels per tick down while the ship is active and up
						// while it is being captured; it stops during the pause menu.
						if (state[21] > 0) {
							state[20] += 2;
						}
						if (state[21] < 0) {
							state[20] -= 2;
						}
					}
					// Blink phase: stars are visible when bit 3 of their y plus this phase matches
					// their x parity. Each group toggles every 4 ticks.
					state[22] += 2;
					int offsetX = 0;
					int offsetY = 0;
					// On the title screen the star field is centred inside a larger clip.
					if (state[2] == 1) {
						if (clipWidth > state[15]) {
							offsetX = clipWidth - state[15] >> 1;
						}
						if (clipHeight > state[16]) {
							offsetY = clipHeight - state[16] >> 1;
						}
					}
					for (int s = 0; s < stars.length; s++) {
						if ((stars[s][0] & 1) != 0 && (stars[s][1] + state[22] & 8) != 0 ||
								(stars[s][0] & 1) == 0 && (stars[s][1] + state[22] & 8) == 0) {
							int starY = (stars[s][1] + state[20]) % state[16];
							graphics.setColor(stars[s][2]);
							graphics.drawLine(stars[s][0] + offsetX, starY + offsetY, stars[s][0] + offsetX, starY + offsetY);
						}
					}
					break;
				}

				case 0: {
					// loading bar
					int barY = clipHeight / 2 - 10;
					// A 180-pixel bar filled in proportion to state[11], with the loading text 20
					// pixels above it.
					graphics.setColor(0x202020);
					graphics.fillRect(centerX - 90, barY, 180, 20);
					graphics.setColor(0xffffff);
					graphics.drawRect(centerX - 90, barY, 180, 20);
					graphics.fillRect(centerX - 90, barY, (state[11] * 180) / 100, 20);
					barY -= 20;
					if (game.strings != null) {
						graphics.drawString(game.strings.loadingText, centerX, barY, Graphics.HCENTER | Graphics.BOTTOM);
					}
					break;
				}

				case 1: {
					// title screen
					drawSprite(graphics, 9, (clipWidth - frames[9][3]) / 2, 30);
					// Title screen: logo at the top, credit lines and a bottom sprite at the foot,
					// sound state, and a blinking prompt.
					drawSprite(graphics, 10, (clipWidth - frames[10][3]) / 2, clipHeight - 20);
					if (state[2] == 1) {
						drawScreen(graphics, 5);
					}
					graphics.setColor(0xffffff);
					graphics.setFont(boldFont);
					int creditY = clipHeight - 20 - boldFont.getHeight();
					graphics.drawString(" ACME", centerX, creditY, Graphics.HCENTER | Graphics.TOP);
					graphics.drawString("\u00a91981-2006", centerX, creditY - boldFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
					graphics.setFont(smallFont);
					int textY = 60 + frames[9][4];
					if (getSaveData()[1] == 0) {
						graphics.drawString(game.strings.soundOnText, centerX, textY, Graphics.HCENTER | Graphics.TOP);
					} else {
						graphics.drawString(game.strings.soundOffText, centerX, textY, Graphics.HCENTER | Graphics.TOP);
					}
					// The prompt shows during 9 of every 18 ticks.
					if (state[64] >= 9) {
						int pressY = (clipHeight - 20 - 2 * boldFont.getHeight() + textY) / 2;
						graphics.setColor(0x00ffff);
						graphics.drawString(game.strings.pressCenterText, centerX, pressY, Graphics.HCENTER | Graphics.TOP);
					}
					state[64]--;
					if (state[64] <= 0) {
						state[64] = 18;
					}
					// With the debug flag, the number of the stage that would start is shown at
					// the bottom left.
					if (state[65] > 0) {
						graphics.setColor(0xffffff);
						graphics.drawString(String.valueOf(state[66] + 1), 2, clipHeight - lineHeight, Graphics.LEFT | Graphics.BASELINE);
					}
					break;
				}

				case 2: {
					// error screen
					graphics.setColor(0xffffff);
					String s = new StringBuffer().append("ERROR ").append(state[5]).toString();
					int lineY = 10 + state[7];
					graphics.drawString(s, clipWidth >> 1, 10 + state[7], Graphics.HCENTER | Graphics.BASELINE);
					lineY += lineHeight;
					graphics.drawLine(10, lineY, clipWidth - 10, lineY);
					int textY = lineY + lineHeight;
					// The error class is the code rounded down to 10000. Load errors (10000 class)
					// print a fixed message. Classes 30000 and 50000 print the exception text,
					// redrawn one line lower and one clip width further left each time, so a
					// 500-pixel text on a 176-pixel clip is drawn 3 times.
					switch (state[5] / 10000 * 10000) {
					case 10000:
						graphics.drawString("data loading error", clipWidth >> 1, textY + lineHeight, Graphics.HCENTER | Graphics.BASELINE);
						break;

					case 30000:
					case 50000: {
						int extraLines = Font.getDefaultFont().stringWidth(errorText) / clipWidth;
						int x = 0;
						do {
							graphics.drawString(errorText, x, textY, Graphics.LEFT | Graphics.BASELINE);
							textY += lineHeight;
							x -= clipWidth;
						} while (extraLines-- > 0);
						break;
					}

					default:
						break;
					}
					break;
				}

				// The sound icon in the top right is drawn only while sound is on.
				case 3:
					if (getSaveData()[1] == 0) {
						drawSprite(graphics, 47, clipWidth - frames[47][3], 0);
					}
					break;

				case 4: {
					// game screen
					drawScreen(graphics, -1);
					// Clears the strip behind the lives and badges at the bottom of the area.
					graphics.setColor(0);
					graphics.fillRect(0, state[16] - 16, state[15], 16);
					if (state[2] != 0) {
						for (int b = 0; b < enemyBullets.length; b++) {
							if (enemyBullets[b][1] >= 0) {
								drawSprite(graphics, 0, enemyBullets[b][0], enemyBullets[b][1]);
							}
						}

						// An upward shot of a double ship is drawn twice, 15 pixels apart,
						// matching its two hit columns.
						for (int shot = 31; shot <= 34; shot += 3) {
							if (state[shot + 2] >= 0) {
								drawSprite(graphics, 1 + state[shot + 2], state[shot], state[shot + 1]);
								if (state[shot + 2] == 0 && state[38] > 16) {
									drawSprite(graphics, 1, state[shot] + 15, state[shot + 1]);
								}
							}
						}

						// Popups count down while drawn and disappear below zero.
						for (int e = 0; e < explosions.length; e++) {
							if (explosions[e][0] >= 0) {
								explosions[e][0]--;
								drawSprite(graphics, explosions[e][1], explosions[e][2], explosions[e][3]);
							}
						}

						// Ship explosion frames come from the full sprite table; the normal ship
						// uses 16x16 cells.
						if (state[46] != 4 && state[46] != 5) {
							drawSprite(graphics, state[30], state[25], state[26]);
						} else {
							drawSmall(graphics, state[30], state[25], state[26]);
						}
						if (state[59] >= 0) {
							// tractor beam
							int boss[] = levelData[state[59]];
							// The beam cycles through three sprites and is cut to the current beam
							// height state[60], starting just below the boss.
							int beamFrame = 44 + state[1] % 3;
							graphics.drawRegion(images[frames[beamFrame][0]], frames[beamFrame][1], frames[beamFrame][2], frames[beamFrame][3], state[60], 0,
									boss[3] + 8 - frames[44][3] / 2, boss[4] + 16 - 1, Graphics.TOP | Graphics.LEFT);
						}
						// Enemies are drawn from slot 63 down, so lower slots end up on top. The
						// visible flag is cleared after drawing; the tick sets it again.
						for (int e = 63; e >= 0; e--) {
							int enemy[];
							if ((enemy = levelData[e])[7] > 0 && enemy[6] >= 0) {
								if (enemy[2] == -2) {
									drawSprite(graphics, enemy[6], enemy[3], enemy[4]);
								} else {
									drawSmall(graphics, enemy[6], enemy[3], enemy[4]);
								}
							}
							enemy[7] = 0;
						}
					}
					// In the pause menu the frozen area gets a dark framed box, and the menu drawn
					// afterwards sits on top of it.
					if (state[2] == 0) {
						graphics.setColor(0);
						graphics.fillRect(state[15] / 6, state[16] / 6, (state[15] << 1) / 3, (state[16] << 1) / 3);
						graphics.setColor(0x80c8ff);
						graphics.drawRect(state[15] / 6, state[16] / 6, (state[15] << 1) / 3, (state[16] << 1) / 3);
					} else if (state[64] >= 0) {
						// A message (chosen by state[63]) is shown while state[64] counts down.
						state[64]--;
						int offsetY = (290 - state[16]) / 2;
						switch (state[63]) {
						case -10:
							// Challenge results are built up line by line: state[95] grows every
							// 36 ticks, and the fall-through cases add the lower lines. The bonus
							// is added to the score when the third line appears.
							if (state[84] == 40) {
								switch (state[95]) {
								case 0:
									drawSprite(graphics, 51, (clipWidth - 144) / 2, 145 - offsetY);
									break;

								case 3: {
									int x = (clipWidth - 184) / 2;
									drawSprite(graphics, 66, x, 169 - offsetY);
									drawSprite(graphics, 59, x + 64, 169 - offsetY);
									drawNumber(graphics, 10000, 74, x + 112, 169 - offsetY, false, true);
									drawSprite(graphics, 67, x + 160, 169 - offsetY);
								}
								// continues with the lower lines
								case 2:
									if (state[95] == 2 && state[64] / 4 % 2 == 1 || state[95] > 2) {
										drawSprite(graphics, 68, (clipWidth - 72) / 2, 121 - offsetY);
									}
								case 1: {
									int x = (clipWidth - 144) / 2;
									drawSprite(graphics, 88, x + 128, 145 - offsetY);
									drawSprite(graphics, 84, x + 136, 145 - offsetY);
									drawSprite(graphics, 51, (clipWidth - 144) / 2, 145 - offsetY);
									break;
								}

								default:
									break;
								}
							} else {
								switch (state[95]) {
								case 0:
									drawSprite(graphics, 51, (clipWidth - 144) / 2, 145 - offsetY);
									break;

								case 3:
									drawNumber(graphics, state[85], 84, (clipWidth - 88) / 2 + 56, 169 - offsetY, false, true);
									// continues with the lower lines
								case 2:
									drawSprite(graphics, 58, (clipWidth - 88) / 2, 169 - offsetY);
								case 1:
									drawNumber(graphics, state[84], 84, (clipWidth - 144) / 2 + 128, 145 - offsetY, false, true);
									drawSprite(graphics, 51, (clipWidth - 144) / 2, 145 - offsetY);
									break;

								default:
									break;
								}
							}
							if (state[64] % 36 == 0) {
								state[95]++;
								if (state[95] == 3) {
									state[39] += state[85];
								}
							}
							break;

						case -8:
							drawSprite(graphics, 64, (clipWidth - 72) / 2, 145 - offsetY);
							break;

						// Stage start: one message for the first 18 ticks of a 73-tick display,
						// then the stage number.
						case -6: {
							if (state[64] > 54) {
								int x = (clipWidth - 64) / 2;
								drawSprite(graphics, 62, x, 145 - offsetY);
								drawSprite(graphics, 85, x + 56, 145 - offsetY);
								break;
							}
							// Centres a 48-pixel label plus 8 pixels per digit of the stage
							// number.
							int x = (clipWidth - (48 + String.valueOf(state[66]).length() * 8)) / 2;
							drawSprite(graphics, 63, x, 145 - offsetY);
							drawNumber(graphics, state[66], 84, x + 48, 145 - offsetY, false, true);
							break;
						}

						case -3: {
							int x = (clipWidth - 136) / 2;
							drawSprite(graphics, 57, x, 145 - offsetY);
							drawSprite(graphics, 63, x + 96, 145 - offsetY);
							break;
						}

						// At the start of each wave; stage 1 also shows the upper line above it.
						case -2: {
							if (state[66] == 1) {
								int x = (clipWidth - 64) / 2;
								drawSprite(graphics, 62, x, 129 - offsetY);
								drawSprite(graphics, 85, x + 56, 129 - offsetY);
							}
							int x = (clipWidth - (48 + String.valueOf(state[66]).length() * 8)) / 2;
							drawSprite(graphics, 63, x, 145 - offsetY);
							drawNumber(graphics, state[66], 84, x + 48, 145 - offsetY, false, true);
							break;
						}

						case 13:
							// The capture message sits above the ship line, 86 pixels over the
							// ship and 16 more.
							if (290 > state[16]) {
								offsetY = 153 - (state[24] - 86 - 16);
							}
							drawSprite(graphics, 49, (clipWidth - 128) / 2, 153 - offsetY);
							if (state[64] == 0) {
								game.music.play(7, false);
							}
							break;

						case 15:
							drawSprite(graphics, 61, (clipWidth - 40) / 2, 153 - offsetY);
							break;

						default:
							break;
						}
					}
					drawScreen(graphics, 5);
					break;
				}

				case 5: {
					// score, lives and stage badges
					int score = state[39];
					// A new spare ship is earned when a kill carries the score past 20000, or into
					// a new multiple of 70000, for example from 69900 to 70100. Storing the score
					// in state[40] stops it repeating on later frames.
					int lastScore = state[40];
					if (score >= 20000 && lastScore < 20000 || score / 70000 > 0 && lastScore / 70000 < score / 70000) {
						state[40] = score;
						state[42]++;
						game.music.play(17, false);
					}
					drawSprite(graphics, 11, 17, 1);
					int scoreX = 41;
					// Scores of a million or more start 16 pixels further right so the extra
					// digits fit.
					if (state[39] >= 1000000) {
						scoreX += 16;
					}
					drawNumber(graphics, state[39], 12, scoreX, 9, true, false);
					if (state[37] >= 0 || clipHeight == 290) {
						drawSprite(graphics, 71, (clipWidth - 80) / 2, 1);
						if (state[41] > state[39]) {
							drawNumber(graphics, state[41], 12, 129, 9, true, false);
						} else {
							drawNumber(graphics, state[39], 12, 129, 9, true, false);
						}
					}
					drawScreen(graphics, 3);
					// Badges sit against the right edge, 8 pixels per slot, and only the revealed
					// ones are drawn.
					int badgeX = clipWidth - 8 * bonusTypes.length;
					for (int b = 0; b < state[68]; b++) {
						if (bonusTypes[b] > 0) {
							drawSprite(graphics, bonusTypes[b], badgeX, clipHeight - 16);
						}
						badgeX += 8;
					}
					int livesX = 1;
					// Shows at most 5 spare ships.
					for (int l = 0; l < state[42] && l < 5; l++) {
						drawSmall(graphics, typeData[4][0], livesX, clipHeight - 16);
						livesX += 16;
					}
					break;
				}

				case 6: {
					// help text
					graphics.setColor(0xffffff);
					String lines[] = game.strings.helpTexts[helpIndex];
					// Fills the rows that fit below one line of margin. Lines starting with the
					// %C% marker are centred without it.
					for (int row = 0; row < clipHeight / lineHeight - 1; row++) {
						String s;
						if ((s = lines[scrollOffset + row]).indexOf("%C%") == 0) {
							graphics.drawString(s.substring("%C%".length()), centerX, lineHeight + (lineHeight >> 1) + row * lineHeight, Graphics.HCENTER | Graphics.BOTTOM);
						} else {
							graphics.drawString(s, 2, lineHeight + (lineHeight >> 1) + row * lineHeight, Graphics.LEFT | Graphics.BOTTOM);
						}
						if (scrollOffset + row + 1 >= lines.length) {
							break;
						}
					}
					break;
				}

				case 7: {
					// menu
					String items[] = game.menuItems[game.currentScreen];
					// The confirmation menu puts its text at one fifth of the height and its items
					// at three fifths. Other menus centre the whole block: 5 items with 12-pixel
					// lines on a 280 clip start at (280 - 104)/2 = 88.
					int y = game.currentScreen == 2 ? clipHeight / 5
							: (clipHeight - ((items.length + 1) * lineHeight + 8 + (items.length - 1) * 6)) / 2;
					graphics.setColor(0xffffff);
					if (game.menuHelp[game.currentScreen][0].length() > 0) {
						graphics.drawString(game.menuHelp[game.currentScreen][0], centerX, y, Graphics.HCENTER | Graphics.TOP);
					}
					int itemY = y + (lineHeight + 8);
					for (int h = 1; h < game.menuHelp[game.currentScreen].length; h++) {
						graphics.drawString(game.menuHelp[game.currentScreen][h], centerX, itemY, Graphics.HCENTER | Graphics.TOP);
						itemY += lineHeight + 6;
					}

					if (game.currentScreen == 2) {
						itemY = clipHeight * 3 / 5;
					}
					// The highlight box is as wide as the menu's stored width and centred.
					int boxX = clipWidth - game.menuWidths[game.currentScreen] >> 1;
					int boxY = 0;
					graphics.setFont(game.menuFonts[game.currentScreen]);
					// A bold font shorter than the line height is centred within the line.
					if (game.menuFonts[game.currentScreen] != smallFont) {
						itemY += (lineHeight - game.menuFonts[game.currentScreen].getHeight()) / 2;
					}
					for (int item = 0; item < items.length; item++) {
						// Only the main menu hides disabled rows; a hidden row keeps its space.
						if (game.currentScreen != 0 || game.menuEnabled[item]) {
							graphics.drawString(items[item], centerX, itemY, Graphics.HCENTER | Graphics.TOP);
						}
						// The box goes around the row equal to languageIndex, 3 pixels above its
						// text and one line plus 6 pixels tall. boxY 0 means no row matched.
						if (game.languageIndex == item) {
							boxY = itemY - 3;
						}
						itemY += lineHeight + 6;
					}

					graphics.setFont(smallFont);
					if (boxY != 0) {
						if (game.menuFonts[game.currentScreen] != smallFont) {
							boxY -= (lineHeight - game.menuFonts[game.currentScreen].getHeight()) / 2;
						}
						graphics.drawRect(boxX, boxY, game.menuWidths[game.currentScreen], lineHeight + 6);
					}
					break;
				}

				case 9: {
					// Splash: a white band the height of the image, with the image centred 8
					// pixels right of centre.
					int x = (centerX + 8) - (splashImage.getWidth() >> 1);
					int y = (clipHeight - splashImage.getHeight()) >> 1;
					graphics.setColor(0xffffff);
					graphics.fillRect(0, y, clipWidth, splashImage.getHeight());
					graphics.drawImage(splashImage, x, y, Graphics.TOP | Graphics.LEFT);
					break;
				}

				default:
					break;
				}
				return;
			} catch (Exception exception) {
				showError(50000 + 1000 * screen + state[2]);
				errorText = exception.toString();
				return;
			}
		}

		/**
		 * Moves an enemy [8] steps along path [9] from step [10], adding each step's pixel delta.
		 * Returns false when it has no path, or when the path ends, resetting the step to -1.
		 * Otherwise it sets the frame from the heading of the next step and returns true.
		 */
		private boolean moveSprite(int enemy[]) {
			int steps = enemy[8];
			if (enemy[9] < 0) {
				return false;
			}
			if (enemy[10] < 0) {
				enemy[10] = 0;
			}
			do {
				if (steps-- <= 0) {
					break;
				}
				// At speed 4 on a 100-step path at step 98, two steps run, the index reaches 100
				// and the call returns false.
				enemy[3] += trajectories[enemy[9]][enemy[10]][0];
				enemy[4] += trajectories[enemy[9]][enemy[10]][1];
				if (++enemy[10] < trajectories[enemy[9]].length) {
					continue;
				}
				enemy[10] = -1;
				return false;
			} while (true);
			enemy[6] = typeData[enemy[0]][0] + trajectories[enemy[9]][enemy[10]][2];
			return true;
		}

		/**
		 * Adds the point halfway between (x1,y1) and (x2,y2) on a smooth curve through all four
		 * points, if the two points are at least the tolerance apart. Returns the gap as the
		 * larger of |dx| and |dy| from (x1,y1) to the midpoint.
		 */
		private int addCurvePoint(Vector vector, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3,
				int angle1, int angle2) {
			// midpoint between the second and third point of a cubic curve
			int midX = (x0 * -625 + x1 * 5625 + x2 * 5625 + x3 * -625) / 10000;
			// The weights -1/16, 9/16, 9/16, -1/16 (as per ten-thousand values) give the curve
			// midpoint between the two middle points.
			int midY = (y0 * -625 + y1 * 5625 + y2 * 5625 + y3 * -625) / 10000;
			int angle;
			// Headings are 1..24 on a circle. Near headings are averaged directly, for example 4
			// and 8 give 6. Far ones are averaged across the seam: 22 and 2 give 24 from either
			// branch.
			if (Math.abs(angle1 - angle2) <= 12) {
				angle = (angle1 + (angle2 - angle1) / 2) % 25;
			} else if (angle1 - angle2 >= 0) {
				angle = (angle1 + ((angle2 + 12) % 24 - (angle1 + 12) % 24) / 2) % 25;
			} else {
				angle = (angle2 - ((angle2 + 12) % 24 - (angle1 + 12) % 24) / 2) % 25;
			}
			int gap;
			if ((gap = Math.abs(x1 - midX)) < Math.abs(y1 - midY)) {
				gap = Math.abs(y1 - midY);
			}
			// Only large gaps get a new point; the returned gap still lets the caller decide
			// whether another pass is needed.
			if (gap >= state[75] * 512) {
				vector.addElement(new int[] {
					midX, midY, angle
				});
			}
			return gap;
		}

		/**
		 * Keys # and * and 7 and 9 are kept as raw codes. Key 0 acts as fire, and keys 4 and 6
		 * act as left and right.
		 */
		public final int mapKey(int keycode) {
			switch (keycode) {
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM9:
				return keycode;

			case Canvas.KEY_NUM0:
				return Canvas.FIRE;

			case Canvas.KEY_NUM4:
				return Canvas.LEFT;

			case Canvas.KEY_NUM6:
				return Canvas.RIGHT;
			}
			return getGameAction(keycode);
		}

		/**
		 * Softkeys run the commands in the bar; other keys become moves or menu actions, or set
		 * held-key bits for the tick to read.
		 */
		public final void keyPressed(int keycode) {
			// the softkeys trigger the commands shown in the bar
			try {
				// With an empty bar, firstElement throws and the key is handled as a normal key.
				// The right softkey needs two entries.
				if (keycode == -6) {
					onCommand((Command) commands.firstElement(), null);
					return;
				}
				if (commands.size() > 1 && keycode == -7) {
					onCommand((Command) commands.lastElement(), null);
					return;
				}
			} catch (NoSuchElementException e) {
			}
			switch (mapKey(keycode)) {
			case Canvas.UP:
				switch (state[2]) {
				case 0:
				case 6:
					// Menu rows wrap around, and in the main menu hidden rows are skipped.
					game.languageIndex--;
					if (game.languageIndex < 0) {
						game.languageIndex = game.menuItems[game.currentScreen].length - 1;
					}
					while (game.currentScreen == 0 && !game.menuEnabled[game.languageIndex]) game.languageIndex--;
					repaint();
					break;
				case 5:
					scrollMenu(keycode);
					break;
				default:
					break;
				}
				return;

			// Left and right set held bits and leave movement to the tick.
			case Canvas.LEFT:
				keyFlags |= 1;
				return;

			case Canvas.RIGHT:
				keyFlags |= 2;
				return;

			case Canvas.DOWN:
				switch (state[2]) {
				case 0:
				case 6:
					game.languageIndex++;
					if (game.languageIndex >= game.menuItems[game.currentScreen].length) {
						game.languageIndex = 0;
					}
					while (game.currentScreen == 0 && !game.menuEnabled[game.languageIndex]) game.languageIndex++;
					repaint();
					break;
				case 5:
					scrollMenu(keycode);
					break;
				default:
					break;
				}
				return;

			case Canvas.FIRE:
				switch (state[2]) {
				// Pause menu: Continue restores the saved mode with keys cleared; Menu opens the
				// main menu with Start hidden.
				case 0:
					switch (game.languageIndex) {
					case 0:
						state[2] = state[4];
						setSoftKeys(6, 2);
						keyFlags = 0;
						game.music.resume();
						break;

					case 1:
						game.menuEnabled[3] = false;
						game.currentScreen = 0;
						state[2] = 6;
						setSoftKeys(4, 0);
						break;

					default:
						break;
					}
					game.languageIndex = 0;
					return;

				case 6:
					switch (game.currentScreen) {
					case 0:
						switch (game.languageIndex) {
						case 0:
							scrollOffset = 0;
							helpIndex = 0;
							state[2] = 5;
							setSoftKeys(4, 0);
							break;
						case 1:
							scrollOffset = 0;
							helpIndex = 1;
							state[2] = 5;
							setSoftKeys(4, 0);
							break;
						case 2:
							scrollOffset = 0;
							helpIndex = 2;
							state[2] = 5;
							setSoftKeys(4, 0);
							break;
						// Start: the demo runs first if it has not yet, then a new game starts.
						case 3:
							playIntro();
							while (state[11] < 100) {
								try {
									Thread.sleep(500L);
								} catch (Exception e) {
								}
							}
							resetGame();
							break;
						case 4:
							finished = true;
							game.suspendGame();
							break;
						default:
							break;
						}
						break;
					// Confirmation menu: yes returns to the title with stage and spare ships
					// reset. The score is kept only when leaving from game over or the results
					// screen. No returns to the pause menu.
					case 2:
						if (game.languageIndex == 0) {
							if (state[4] != -8 && state[4] != 2) {
								state[39] = 0;
							}
							state[2] = 1;
							state[66] = 0;
							state[42] = 0;
							state[37] = 0;
							setSoftKeys(1, 5);
							game.music.reset();
							break;
						}
						state[2] = 0;
						game.currentScreen = 1;
						setSoftKeys(6, 3);
						break;
					// Language menu: switching to mode 3 ends the polling in run(), which reads
					// the row from save byte 8.
					case 3:
						state[2] = 3;
						getSaveData()[8] = (byte) game.languageIndex;
						break;
					default:
						break;
					}
					game.languageIndex = 0;
					return;

				// Skips the splash screen.
				case 7:
					state[62] = 0;
					return;

				// Any other mode records a fire press; in gameplay it also requests one shot.
				default:
					keyFlags |= 0x10;
					if (state[2] < 0) {
						state[45] = 1;
						return;
					}
					return;
				}

			// Star toggles sound and saves the setting, except in modes 3 and 4.
			case Canvas.KEY_STAR:
				if (state[2] != 3 && state[2] != 4 && game.music != null) {
					keyFlags |= 0x20;
					getSaveData()[1] ^= 1;
					if (getSaveData()[1] != 0) {
						game.music.disableSound();
					} else {
						game.music.enableSound();
					}
					saveRecord();
					return;
				}
				break;

			case Canvas.KEY_NUM7:
				keyFlags |= 0x200;
				return;

			case Canvas.KEY_NUM9:
				keyFlags |= 0x400;
				break;

			default:
				break;
			}
		}

		/**
		 * Holding up or down keeps scrolling the help text.
		 */
		public final void keyRepeated(int keycode) {
			switch (mapKey(keycode)) {
			case Canvas.UP:
			case Canvas.DOWN:
				if (state[2] == 5) {
					scrollMenu(keycode);
				}
				break;
			}
		}

		/**
		 * Scrolls help text by one line. The limit is the line count minus the visible rows: 40
		 * lines with 24 rows visible allow offsets 0..16.
		 */
		public final void scrollMenu(int keycode) {
			switch (mapKey(keycode)) {
			default:
				break;

			case Canvas.DOWN:
				String lines[] = game.strings.helpTexts[helpIndex];
				int viewHeight = getHeight() - softkeyHeight;
				scrollOffset++;
				if (scrollOffset > lines.length - (viewHeight / state[6] - 1)) {
					scrollOffset = lines.length - (viewHeight / state[6] - 1);
				}
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
				break;
			case Canvas.UP:
				scrollOffset--;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
				break;
			}
			repaint();
		}

		/**
		 * Clears the bit set by keyPressed; each constant is the complement of its bit, such as -2
		 * for bit 1.
		 */
		public final void keyReleased(int keycode) {
			switch (mapKey(keycode)) {
			default:
				break;

			case Canvas.LEFT:
				keyFlags &= -2;
				break;

			case Canvas.RIGHT:
				keyFlags &= -3;
				break;

			case Canvas.FIRE:
				keyFlags &= -17;
				break;

			case Canvas.KEY_STAR:
				keyFlags &= -33;
				break;

			case Canvas.KEY_NUM7:
				keyFlags &= -513;
				break;

			case Canvas.KEY_NUM9:
				keyFlags &= -1025;
				break;
			}
		}

		/**
		 * Overrides the Canvas method, so commands only enter the local list drawn by drawHud.
		 * Null entries are ignored.
		 */
		public final void addCommand(Command command) {
			if (command != null)
				commands.addElement(command);
		}

		/**
		 * The softkey codes -6 and -7 report no game action, and unknown codes report 0 instead of
		 * throwing.
		 */
		public final int getGameAction(int keycode) {
			switch (keycode) {
			case -6:
			case -7:
				return 0;
			}
			try {
				return super.getGameAction(keycode);
			} catch (IllegalArgumentException e) {
				return 0;
			}
		}

		/**
		 * Draws the grey softkey bar below the play area with the first command's label at the
		 * left and the last at the right.
		 */
		private void drawHud(Graphics g) {
			int height = getHeight();
			int width = getWidth();

			g.setClip(0, 0, width, height);
			g.setFont(boldFont);

			int barY = height - softkeyHeight;
			g.setColor(0x888888);
			g.fillRect(0, barY, width, softkeyHeight);

			int size;
			if ((size = commands.size()) > 0) {
				int textY = barY + 1;
				g.setColor(0);
				g.drawString(((Command) commands.firstElement()).getLabel(), 1, textY, Graphics.TOP | Graphics.LEFT);

				if (size > 1) {
					g.drawString(((Command) commands.lastElement()).getLabel(), width - 1, textY, Graphics.TOP | Graphics.RIGHT);
				}
			}
		}

		public final void removeCommand(Command command) {
			if (command != null) {
				commands.removeElement(command);
			}
		}

		/**
		 * Softkey actions: pause, resume, leave to the title through the confirmation menu, open
		 * the main menu, go back, and end. All are ignored while the loading overlay shows.
		 */
		public final void onCommand(Command command, Displayable displayable) {
			if (showingSplash)
				return;
			// Pause saves the mode and opens the pause menu with Continue highlighted.
			if (command == menuCommands[2]) {
				state[4] = state[2];
				game.currentScreen = 1;
				game.languageIndex = 0;
				state[2] = 0;
				setSoftKeys(6, 3);
				game.music.pause();
			} else if (command == menuCommands[3]) {
				state[2] = state[4];
				setSoftKeys(6, 2);
				keyFlags = 0;
				game.music.resume();
			} else if (command == menuCommands[6]) {
				// Leaving to the title remembers the mode unless already paused, and highlights
				// No.
				if (state[2] != 0) {
					state[4] = state[2];
				}
				state[2] = 6;
				game.currentScreen = 2;
				game.languageIndex = 1;
				setSoftKeys(0, 0);
				game.music.pause();
			} else if (command == menuCommands[5]) {
				// From the title, the main menu shows Start. state[4] = 1 makes Back return to the
				// title.
				game.menuEnabled[3] = true;
				game.languageIndex = 0;
				state[4] = 1;
				game.currentScreen = 0;
				state[2] = 6;
				setSoftKeys(4, 0);
			} else if (command == menuCommands[4]) {
				// Back goes from help to the main menu, from the main menu to the title or the
				// pause menu, depending on where it was opened.
				if (state[2] == 5) {
					state[2] = 6;
					setSoftKeys(4, 0);
				} else if (state[4] == 1) {
					state[2] = 1;
					setSoftKeys(1, 5);
				} else {
					game.languageIndex = 0;
					state[2] = 0;
					game.currentScreen = 1;
					setSoftKeys(6, 3);
				}
			} else if (command == menuCommands[1]) {
				finished = true;
				game.suspendGame();
			}
		}

		/**
		 * Replaces the two bar commands with slots left and right. Values outside 1..7 use the
		 * blank slot 7, so the bar always holds two entries once loadLanguage has filled the
		 * slots.
		 */
		private void setSoftKeys(int left, int right) {
			removeCommand(leftCommand);
			removeCommand(rightCommand);
			rightCommand = null;
			leftCommand = null;
			if (left > 0 && left < 8) {
				addCommand(menuCommands[left]);
				leftCommand = menuCommands[left];
			} else {
				addCommand(menuCommands[7]);
				leftCommand = menuCommands[7];
			}
			if (right > 0 && right < 8) {
				addCommand(menuCommands[right]);
				rightCommand = menuCommands[right];
			} else {
				addCommand(menuCommands[7]);
				rightCommand = menuCommands[7];
			}
		}

		/**
		 * Writes the save bytes to record 1 of the "GA" store, adding the record if it does not
		 * exist yet. All failures are ignored.
		 */
		protected final void saveRecord() {
			try {
				RecordStore recordstore = RecordStore.openRecordStore("GA", true);
				try {
					recordstore.setRecord(1, getSaveData(), 0, getSaveData().length);
				} catch (InvalidRecordIDException e) {
					recordstore.addRecord(getSaveData(), 0, getSaveData().length);
				}
				recordstore.closeRecordStore();
				return;
			} catch (Exception ex) {
				return;
			}
		}

		/**
		 * Loads record 1 into the save array. If byte 0 does not hold the expected marker, bytes
		 * 1..7 are reset to sound on, high score 0 and stage 0, and written back. Byte 8, the
		 * language, is left as is.
		 */
		private void loadRecord() {
			try {
				RecordStore recordstore = RecordStore.openRecordStore("GA", true);
				boolean newRecord = true;
				if (recordstore.getNumRecords() > 0) {
					setSaveData(recordstore.getRecord(1));
					newRecord = false;
				}
				if (getSaveData()[0] != 71) {
					getSaveData()[0] = 71;
					getSaveData()[1] = 0;
					getSaveData()[2] = 0;
					getSaveData()[3] = 0;
					getSaveData()[4] = 0;
					getSaveData()[5] = 0;
					getSaveData()[6] = 0;
					getSaveData()[7] = 0;
					if (newRecord) {
						recordstore.addRecord(getSaveData(), 0, getSaveData().length);
					} else {
						recordstore.setRecord(1, getSaveData(), 0, getSaveData().length);
					}
				}
				recordstore.closeRecordStore();
				return;
			} catch (RecordStoreException e) {
				return;
			}
		}

		/**
		 * Only the first error is kept, and the bar is cleared.
		 */
		private void showError(int code) {
			if (state[5] != 0) {
				return;
			}
			setSoftKeys(0, 0);
			state[5] = code;
		}

		/**
		 * Sets up fonts, tables, the softkey height and saved data, then picks a language. paint
		 * stays blank in mode 8 until loadLanguage switches to the loading screen.
		 */
		public GameView(ModuleBase modulebase) {
			game = galaga.this;
			state = new int[128];
			enemyBullets = new short[64][5];
			explosions = new short[10][4];
			formations = new int[12][][];
			// Path slots are filled by the data loader; odd ones hold mirror images.
			trajectories = new short[64][][];
			helpIndex = 0;
			menuCommands = new Command[8];
			leftCommand = null;
			rightCommand = null;
			smallFont = null;
			boldFont = null;
			keyFlags = 0;
			showingSplash = false;
			splashDone = false;
			commands = new Vector(5, 1);

			state[2] = 8;

			smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			state[6] = smallFont.getHeight();
			state[7] = smallFont.getHeight();

			boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

			baseFont = smallFont;
			// The softkey bar is one pixel taller than the small font.
			softkeyHeight = baseFont.getHeight() + 1;

			// Must run before run() and loadResources read the sound, score and language bytes.
			loadRecord();

			String useDevLocale = null;
			// The device locale is used only when the runtime-localize property starts with 'Y'
			// and its first two letters appear in the available-languages property. Otherwise the
			// default-language property applies.
			String property = GameMidlet.instance.getGameProperty("NAMCO-RUNTIME-LOCALIZE", 1);
			if (property != null && property.charAt(0) == 'Y') {
				useDevLocale = System.getProperty("microedition.locale");
			}
			String locale;
			if (useDevLocale == null ||
					GameMidlet.instance.getGameProperty("NAMCO-AVAILABLE-LANGUAGES", 1).indexOf(useDevLocale.substring(0, 2)) == -1) {
				locale = GameMidlet.instance.getGameProperty("NAMCO-DEFAULT-LANGUAGE", 1);
			} else {
				locale = useDevLocale;
			}
			// With no language found, strings stay null and run() shows the language menu.
			if (locale != null && locale.trim().length() > 0) {
				loadLanguage(locale);
			}
		}
	}

	/**
	 * Byte layout: [0] marker, [1] sound off when non-zero, [2..5] high score, [6..7] stage
	 * reached, [8] language index.
	 */
	private static byte saveData[] = new byte[9];

	/**
	 * Besides the language menu, it also holds the highlighted row of every menu.
	 */
	public int languageIndex;
	/**
	 * Menu number shown in mode 6 or 0: 0 main, 1 pause, 2 confirmation, 3 language.
	 */
	public int currentScreen;
	String languageCodes[];
	String menuItems[][];
	String menuHelp[][];
	Font menuFonts[];
	int menuWidths[];
	/**
	 * Per-row visibility for the main menu. The pause path hides Start (row 3) and the title path
	 * shows it again.
	 */
	boolean menuEnabled[] = { true, true, true, true, true };
	/**
	 * High score from the game property; loadResources uses it when it exceeds the saved one.
	 */
	int hiScore;

	{
		languageIndex = 0;
		currentScreen = -1;
		menuItems = new String[4][];
		menuHelp = new String[4][];
		menuFonts = new Font[4];
		menuWidths = new int[4];
	}

	/**
	 * Shared by every instance; loadRecord may replace the array with the stored record.
	 */
	static final byte[] getSaveData() {
		return saveData;
	}

	static final byte[] setSaveData(byte[] data) {
		saveData = data;
		return data;
	}
}
