import com.cyreria.core.GameMidlet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Loads and contains all the game strings, in the appropriate language.
 *
 *
 */
public class LocalizedStrings {

	/**
     * The string displayed while loading the game.
     */
	public String loadingText;

	/**
     * Softkey label for the pause command.
     */
	public String softkeyPause;

	/**
     * Softkey label for the continue command.
     */
	public String softkeyResume;

	/**
     * Softkey label for the end command.
     */
	public String softkeyEnd;

	/**
     * Softkey label for the title command.
     */
	public String softkeyTitle;

	/**
     * Softkey label for the back command.
     */
	public String softkeyBack;

	/**
     * Softkey label for the menu command.
     */
	public String softkeyMenu;

	/**
     * Main menu heading.
     */
	public String menuHeading;

	/**
     * Text used by the pause screen
     */
	public String pauseHeading;

	/**
     * Menu item labels.
     */
	public String helpCommandsItem, helpRulesItem, aboutItem, startItem, quitItem, continueItem, menuItem, yesItem, noItem;

	/**
     * Sound on/off labels.
     */
	public String soundOnText, soundOffText;

	/**
	 * Loaded from the "PressCenter" key.
	 */
	public String pressCenterText;

	/**
     * Text for the help screen.
     */
	public String helpTexts[][] = new String[3][];

	/**
     * Text for the goto title confirmation screen.
     */
	public String gotoTitleLines[];

	/**
     * The language code currently set.
     */
	protected String language, country;

	/**
     * The mode for wrapping text: 0 wraps at spaces, anything else at any character.
     */
	protected int wrapMode;

	/**
     * Cuts up a big string in separate lines for each newline in the string.
     *
     * @param text the text to cut up
     * @return array containing the cut lines of text
     */
	private String[] splitLines(String text) {
		if (text == null) {
			return null;
		}

		int lines = 1;
		// Counts newline characters; n newlines give n + 1 lines, so "a\nb\n" yields three lines,
		// the last one empty.
		for (int pos = -1; (pos = text.indexOf('\n', pos + 1)) != -1;) {
			lines++;
		}

		String[] linesText = new String[lines];

		int start = 0;
		for (int l = 0; l < lines - 1; l++) {
			int lineStart = start;
			start = text.indexOf('\n', start);
			// lineStart holds the start of the current line and start the position of its newline.
			linesText[l] = text.substring(lineStart, start);
			start++;
		}
		linesText[lines - 1] = text.substring(start);

		return linesText;
	}

    /**
     * Loads translatable strings for the given language, picking the one that most
     * closely matches the given localization.
     *
     * @param locale the locale of the player
     */
	public LocalizedStrings(String locale) {
		if (locale != null) {
			int dash;
			if ((dash = locale.indexOf('-')) != -1) {
				// Only the language part is lowercased; the country is kept exactly as given.
				language = locale.substring(0, dash).toLowerCase();
				String rest = locale.substring(dash + 1);
				int nextDash;
				if ((nextDash = rest.indexOf('-')) == -1) {
					country = rest;
				} else {
					// For a three-part locale such as "en-x-GB", the middle part is skipped and
					// the last part becomes the country.
					country = rest.substring(nextDash + 1);
				}
			} else {
				language = locale;
			}
		}


		// Loads the key-value pairs of the localisation file into a hashtable.
		class LanguageProperties {
			InputStream pin;
			Reader rin;
			Hashtable ht = null;

			public LanguageProperties() {
	            try {
	                pin = GameMidlet.instance.openResource("/local.txt", 1);
		        	// The file is read as ISO-8859-1, so each byte is one character and multi-byte
		        	// encodings are not supported.
		        	rin = new InputStreamReader(pin, "ISO8859_1");
	            } catch (Exception e) {}
			}

			/**
		     * Looks up a key and goes through the locale tree to, for instance,
		     * find key_nl first, or just key if that isn't found.
		     *
		     * @param key the string to look for
		     * @return the string with the closest matching locale
		     */
			public final String lookup(String key) {
				String val;
				// If language or country is null, the concatenation yields "null" in the key,
				// which simply misses and falls back.
				if ((val = (String) ht.get(key + "_" + language + "_" + country)) != null) {
					return val;
				} else if ((val = (String) ht.get(key + "_" + language)) != null) {
					return val;
				} else {
					return (String) ht.get(key);
				}
			}

			 /**
		     * Loads all key-value pairs from the .txt file, sorts out which
		     * keys the player will actually end up using accordingly.
		     */
			public final void load()
			{
				// A failed open leaves rin null; the read then throws, is swallowed, and lookups
				// return null.
				ht = new Hashtable(17);
				try {
					StringBuffer keyValue = new StringBuffer();
					int equalsPos = -1, keyPos = -1;
					int i;
					do {
						i = rin.read();
						if (((i != -1) && ((char)i != '\n'))) {
							switch ((char)i) {
								case ' ':
								case '\t':
								case '\r':
									// Whitespace is dropped before any text and in the key. It is
									// kept in a value only after the first non-blank value
									// character, or after a line continuation.
									if (keyValue.length() > 0 && keyPos > equalsPos && keyValue.charAt(keyPos) != '\n') {
										keyValue.append((char)i);
									}
									// In a do-while, continue jumps to the condition check, so
									// reading goes on with the next character.
									continue;
								case '=':
									if (equalsPos == -1) {
										// Only the first '=' splits key from value; later ones
										// stay part of the value.
										equalsPos = keyValue.length();
									}
									break;
								case '#':
								case '!':
									// A comment marker at the start of a line disregards the rest of the line.
									if (keyValue.length() == 0 || keyValue.charAt(keyPos) == '\n') {
										// Skip everything until a newline is found.
										while (true) {
											if ((i = rin.read()) == -1 || (char) i == '\n') {
												break;
											}
										}
										continue;
									}
									break;
							}

							// keyPos tracks the last non-whitespace character, so trailing blanks
							// are cut off when the line ends.
							keyPos = keyValue.length();
							keyValue.append((char)i);
						} else if (keyPos >= 0 && equalsPos >= 0 && keyValue.charAt(keyPos) == '\\') {
							// A newline directly preceded by a backslash:
							// Replace the backslash with a newline.
							keyValue.setCharAt(keyPos, '\n');
							// Drops any trailing whitespace after the backslash, so the value goes
							// on from the next line.
							keyValue.setLength(keyPos + 1);
						} else if (equalsPos == -1) {
							// No key on the line. Ignore whatever was on it.
							equalsPos = -1;
							keyPos = -1;
							// A line without '=' is discarded, and so is text left at end of file
							// without a newline after an '='-less line.
							keyValue.setLength(0);
						} else {
							keyValue.setLength(keyPos + 1);
							// End of a line. Any key typed on the line should be in the table!
							String kv, key, val;
							kv = keyValue.toString();
							key = kv.substring(0, equalsPos).trim();
							int kPos = key.indexOf('_');
							if (kPos != -1) {
								String locKey = key.substring(kPos + 1);
								// Keys with a locale suffix are kept only for the current
								// language, or for the exact language_country pair when a country
								// is set. A key whose base name contains '_' is also filtered this
								// way.
								if ((country != null && locKey.indexOf('_') != -1) ? !locKey.equals(language + "_" + country) : !locKey.equals(language))
								{
									// Ignore this key.
									equalsPos = -1;
									keyPos = -1;
									keyValue.setLength(0);
									continue;
								}
							}

							// Leading whitespace of the value was skipped while reading, but
							// trailing text up to keyPos is kept.
							val = kv.substring(equalsPos + 1);

							// Store the key token and corresponding value.
							ht.put(key, val);
							equalsPos = -1;
							keyPos = -1;
							keyValue.setLength(0);
						}
					} while (i != -1);
			    } catch (Exception e) {}
			    try { rin.close(); } catch (Exception e) {}
			}
		}

		LanguageProperties lp = new LanguageProperties();
		lp.load();

		// Fill all string variables.
		loadingText 	 = lp.lookup("Loading");
		softkeyPause 	 = lp.lookup("SoftkeyPause");
		softkeyResume 	 = lp.lookup("SoftkeyResume");
		softkeyEnd 		 = lp.lookup("SoftkeyEnd");
		softkeyTitle 	 = lp.lookup("SoftkeyTitle");
		softkeyBack 	 = lp.lookup("SoftkeyBack");
		softkeyMenu 	 = lp.lookup("SoftkeyMenu");

		// Paused screen text.
		pauseHeading = lp.lookup("StrPauseScreenHeading");

		// Menu items/panel headings.
		menuHeading 	  = lp.lookup("StrMenuHeading");
		helpCommandsItem  = lp.lookup("StrMenuItemHelpCommands");
		helpRulesItem     = lp.lookup("StrMenuItemHelpRules");
		aboutItem 	 	  = lp.lookup("StrMenuItemAbout");
		startItem 	 	  = lp.lookup("StrMenuItemStart");
		quitItem 	 	  = lp.lookup("StrMenuItemQuit");
		continueItem 	  = lp.lookup("StrMenuItemContinueGame");
		menuItem 	 	  = lp.lookup("StrMenuItemMenu");
		yesItem 	 	  = lp.lookup("StrMenuItemYes");
		noItem   	 	  = lp.lookup("StrMenuItemNo");

		soundOnText		  = lp.lookup("SoundOn");
		soundOffText	  = lp.lookup("SoundOff");
		pressCenterText	  = lp.lookup("PressCenter");

        gotoTitleLines	  = splitLines(lp.lookup("GotoTitleConfirmation"));


		// Get the help page texts.
		for (int i = 0; i < 3; i++) {
			// Missing HelpText keys leave null entries, and wrapHelpText then throws on .length.
			helpTexts[i] = splitLines(lp.lookup("HelpText" + i));
		}
	}

	/**
     * Wraps the help texts to the given maximum width.
     * Lines starting with "%C%" are centred, each leading "%I%" indents by a space.
     *
     * @param smallFont small font used for the help screen
     * @param helpMaxWidth the available width for the help text
     */
	public final void wrapHelpText(Font smallFont, int helpMaxWidth) {
		// Leaves a 4 pixel margin; e.g. a width of 120 wraps at 116.
		int helpFinalMaxWidth = helpMaxWidth - 4;

		// The end result line wrapping:
		Vector wrappedLines;

		// Start wrapping all the lines.
		for (int i = 0; i < 3; i++) {
			wrappedLines = new Vector(0, 1);
			for (int pos = 0; pos < helpTexts[i].length; pos++) {
				String line, indent;
				boolean lineDone = false;
				// The centring marker is stripped for measuring and re-added to each wrapped piece
				// below, so every piece stays centred.
				line = (helpTexts[i][pos].indexOf("%C%") != 0) ? helpTexts[i][pos] : helpTexts[i][pos].substring("%C%".length());
				line = line.trim();
				indent = "";
				while (line.indexOf("%I%") == 0) {
					// Skip the indent marker and add a space to the indentation string.
					line = line.substring("%I%".length());
					// Each leading "%I%" adds one space, and that indentation is repeated on every
					// continuation line.
					indent = indent + " ";
				}
				line = indent + line;

				while (!lineDone) {
					int divider = -1;
					if (wrapMode == 0) {
						// Only wrap if the line is larger than the maximum width and contains a space.
						if (smallFont.stringWidth(line) > helpFinalMaxWidth && line.indexOf(" ", 0) != -1) {
							// Look for spaces. If a space goes past the maximum length,
							// divide the line just before it.
							int prevSpace = 0, space = prevSpace;
							boolean done = false;
							while (!done) {
								// prevSpace ends as the index of the last space that still fits,
								// or -1 if none fits.
								prevSpace = space - 1;
								space = line.indexOf(" ", space);
								if (space == -1 || smallFont.stringWidth(line.substring(0, space)) > helpFinalMaxWidth) {
									done = true;
									// If even the first word is too wide, the break falls at the
									// first space, so the line may exceed the width.
									divider = prevSpace != -1 ? prevSpace : space;
								} else {
									space++;
								}
							}
						}
					} else {
						// Similar to the previous, only divide on any character.
						if (smallFont.stringWidth(line) > helpFinalMaxWidth) {
							// Look for a character that goes past the maximum length.
							int prefixLength = 0;
							boolean done = false;
							while (!done) {
								prefixLength ++;
								if (prefixLength > line.length() || smallFont.stringWidth(line.substring(0, prefixLength)) > helpFinalMaxWidth) {
									done = true;
									// Breaks before the first character that overflows; if even
									// one character is too wide, divider is 0 and the loop never
									// ends.
									divider = prefixLength > line.length() ? -1 : prefixLength - 1;
								}
							}
						}
					}

					if (divider == -1) {
						lineDone = true;
						wrappedLines.addElement(
										((helpTexts[i][pos].indexOf("%C%") != 0) ? "" : "%C%") +
										line);
					} else {
						wrappedLines.addElement(
										((helpTexts[i][pos].indexOf("%C%") != 0) ? "" : "%C%") +
										line.substring(0, divider));
						if (wrapMode == 0) {
							// At a space break the space itself is dropped; in character mode
							// nothing is dropped.
							line = indent + line.substring(divider + 1);
						} else {
							line = indent + line.substring(divider);
						}
					}

				}
			}

			// Copy the vector of lines to the array.
			helpTexts[i] = new String[wrappedLines.size()];
			for (int l = 0; l < wrappedLines.size(); l++) {
				helpTexts[i][l] = (String) wrappedLines.elementAt(l);
			}
			// Request garbage collection to clear up all the unused line strings.
			System.gc();
		}
	}
}
