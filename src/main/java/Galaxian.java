import com.cyreria.core.GameMidlet;
import com.cyreria.core.ModuleBase;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Module entry point of game 2. GameLogic plays the game on its memory map GameLogic.RAM; the
 * nested View shows that memory and runs one frame of it 60 times a second on its own thread.
 */
public class Galaxian extends ModuleBase {
	/** 16 while the frames run, 15 while paused; SoundManager starts no sound in 15. */
	int gameState = 16;
	SoundManager soundManager;
	View screen;

	/**
	 * Creates and shows the canvas on the first call and starts its thread; later calls go on.
	 */
	public final void onResume() {
		if (screen == null) {
			screen = new View();
			screen.setFullScreenMode(true);
			GameMidlet.instance.showDisplayable(screen);
			new Thread(screen).start();
		}
		gameState = 16;
	}

	/**
	 * Holds the frames, drops the keys held and stops the sound.
	 */
	public final void onPause() {
		gameState = 15;
		screen.held = screen.pressed = 0;
		soundManager.stopAllChannels();
	}

	/**
	 * The game's canvas: draws the tile map, sprites, missile, bombs and ship from RAM, and keeps
	 * the keys as the input bits of RAM[0x4010] (2 ship X+1, 3 ship X-1, 4 fire) and RAM[0x4011]
	 * (0 one-player start).
	 */
	final class View extends Canvas implements Runnable {
		/** Eight colours by the colour index of a tile row or sprite. */
		private final int[] palette = { 0xA0A0A0, 0xFF3030, 0xFFE040, 0x4070FF, 0x40E040, 0xE040E0, 0x40E0E0, 0xFFFFFF };
		/** The sheet (tiles 0-255 of 8x8 above sprites 0-63 of 16x16) once per palette colour. */
		private final Image[] sheets = new Image[8];
		/** Keys held, and keys pressed since the last frame (bit 8 is the start bit). */
		private int held, pressed;
		private int shaking;
		private boolean finished;

		/** Shakes the picture for a moment. */
		final void shake() {
			shaking = 24;
		}

		/** Loads the ROM tables and the sheet, sets up the sound and starts the game. */
		View() {
			new GameLogic(Galaxian.this);
			try {
				InputStream in = GameMidlet.instance.openResource("rom.bin", 2);
				for (int n, off = 0; (n = in.read(GameLogic.RAM, off, 0x4000 - off)) > 0; off += n) {
				}
				in.close();
			} catch (Exception e) {
			}
			Image sheet = GameMidlet.instance.loadImage("gfx.png", 2);
			int w = sheet.getWidth(), h = sheet.getHeight();
			int[] px = new int[w * h], tint = new int[w * h];
			sheet.getRGB(px, 0, w, 0, 0, w, h);
			for (int c = 0; c < 8; c++) {
				for (int i = 0; i < px.length; i++) {
					tint[i] = px[i] & 0xFF000000 | palette[c] & ((px[i] & 0xFF) * 0x010101);
				}
				sheets[c] = Image.createRGBImage(tint, w, h, true);
			}
			soundManager = new SoundManager(Galaxian.this);
			soundManager.loadAll();
			soundManager.setEnabled(true);
			GameLogic.initGame();
		}

		/** Runs a frame each 16 ms while gameState is 16, until the right soft key ends the game. */
		public final void run() {
			while (!finished) {
				long next = System.currentTimeMillis() + 16;
				if (gameState == 16) {
					int keys = held | pressed;
					pressed = 0;
					GameLogic.RAM[0x4010] = (byte) keys;
					GameLogic.RAM[0x4011] = (byte) (keys >> 8);
					GameLogic.updateFrame();
					GameLogic.runScript();
					repaint();
					serviceRepaints();
					soundManager.updateMusic();
					soundManager.playQueued();
				}
				try {
					Thread.sleep(Math.max(1, next - System.currentTimeMillis()));
				} catch (InterruptedException e) {
				}
			}
		}

		protected final void paint(Graphics g) {
			byte[] ram = GameLogic.RAM;
			// The 256x256 picture, X mirrored (screen x = 255 - X), shown from x 8 and y 32.
			int dx = -8 + (shaking > 0 ? (shaking-- & 2) * 2 - 2 : 0), dy = 32;
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0);
			g.fillRect(0, 0, getWidth(), getHeight());
			for (int a = 0; a < 0x400; a++) {
				int code = ram[0x5000 + a] & 0xFF, row = a & 31;
				if (code != 0x10) {
					int x = ((31 - (a >> 5)) * 8 + ram[0x5800 + 2 * row]) & 0xFF;
					draw(g, ram[0x5801 + 2 * row], code, 8, dx + x, dy + row * 8);
				}
			}
			for (int b = 0x5840; b < 0x5860; b += 4) {
				if ((ram[b + 3] & 0xFF) != 0xF8) {
					draw(g, ram[b + 2], ram[b + 1] & 0x3F, 16, dx + (ram[b] & 0xFF) - 1, dy + (ram[b + 3] & 0xFF));
				}
			}
			if ((ram[0x4200] & 1) != 0 || (ram[0x4201] & 1) != 0) {
				draw(g, 7, 48 + ((ram[0x4201] & 1) != 0 ? GameLogic.explosionFrame : 0), 16, dx + 247 - (ram[0x4202] & 0xFF), dy + 220);
			}
			g.setClip(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			if ((ram[0x4208] & 1) != 0) {
				g.fillRect(dx + 255 - (ram[0x420A] & 0xFF), dy + (ram[0x4209] & 0xFF), 1, 4);
			}
			for (int b = 0x4260; b < 0x4283; b += 5) {
				if (ram[b] != 0) {
					g.fillRect(dx + 254 - (ram[b + 3] & 0xFF), dy + (ram[b + 1] & 0xFF), 2, 4);
				}
			}
		}

		/** Draws tile (size 8) or sprite (size 16) number n in colour c at (x, y). */
		private void draw(Graphics g, int c, int n, int size, int x, int y) {
			g.setClip(x, y, size, size);
			g.drawImage(sheets[c & 7], x - n % (128 / size) * size, y - (size - 8) * 16 - n / (128 / size) * size, Graphics.TOP | Graphics.LEFT);
		}

		/** Input bits of a key: 0x04 left, 0x08 right, 0x110 fire and start, 0 for the rest. */
		private int bits(int key) {
			switch (key) {
			case KEY_NUM4:
				return 0x04;
			case KEY_NUM6:
				return 0x08;
			case KEY_NUM0:
				return 0x110;
			case -6:
			case -7:
				return 0;
			}
			try {
				switch (getGameAction(key)) {
				case LEFT:
					return 0x04;
				case RIGHT:
					return 0x08;
				case FIRE:
					return 0x110;
				}
			} catch (IllegalArgumentException e) {
			}
			return 0;
		}

		public final void keyPressed(int key) {
			if (key == -7) {
				finished = true;
				onPause();
				suspendGame();
				return;
			}
			held |= bits(key) & 0xFF;
			pressed |= bits(key);
		}

		public final void keyReleased(int key) {
			held &= ~bits(key);
		}

		/** Losing the display pauses; getting it back goes on. */
		protected final void hideNotify() {
			onPause();
		}

		protected final void showNotify() {
			onResume();
		}
	}
}
