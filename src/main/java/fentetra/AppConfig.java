/*
 * Holds app-wide settings: a drawing scale, two bitmap fonts, key codes picked per device, and the
 * download URLs. initialize must run once before anything else is used, because it loads the
 * fonts, keeps the canvas that isUpKey and isDownKey query, and builds the URLs. Running it again
 * would raise scale a second time. The key tests compare raw key codes with the stored codes and
 * some fixed alternates, except up and down, which use the canvas's game-action mapping.
 * replaceAll is a standalone string helper.
 */
package fentetra;

import javax.microedition.lcdui.Canvas;

public final class AppConfig {

	// ====================================================
	// Changable variables
	// ====================================================

	static int scale = 2;

	// ====================================================
	// Platform/device specific settings
	// ====================================================

	private static int leftKeyCode = -6;

	private static int rightKeyCode = -7;

	private static int fireKeyCode = -5;

	private static int actionKeyCode = -11;

	// ====================================================
	// Members
	// ====================================================

	private static Canvas gameCanvas = null;

	private static BitmapFont bigFont = null;

	private static BitmapFont smallFont = null;
	
	/**
	 * Passed unchanged to the BitmapFont constructor for the big font; the small font gets its own
	 * pair below.
	 */
	private static final int[] bigFontColors = {0x74FFFFFF, 0x74FF0000};

	private static final int[] smallFontColors = {0x64000000, 0x646060A0};

	private static String platform = null;

	// ====================================================
	// Application constants (app specific)
	// ====================================================
	
	private static final String indexUrlPart = "index.ru.list";
	
	private static final String previewsUrlPart = "previews/";
	
	private static final String imagesUrlPart = "big/";
	
	private static String baseUrl = null;
	
	static String indexUrl = null;
	
	static String previewsUrl = null;
	
	static String bigImagesUrl = null;
	
	// ====================================================
	// Methods
	// ====================================================

	public static void initialize(Midlet midlet) {
		// The font files are named after the resolution tier, so each tier loads its own file from
		// each folder.
		String bigFontFilename = "/fonts/" + Midlet.getResolutionTier() + ".spf";
		String smallFontFilename = "/small_fonts/" + Midlet.getResolutionTier() + ".spf";
		
		scale += 2 * Midlet.getResolutionTier();

		// -> initialize big font
		try {
			// A failed load is only printed, which leaves the font null, so getBigFont and
			// getSmallFont can return null.
			bigFont = new BitmapFont(bigFontFilename, bigFontColors);
		} catch(Exception e) {
			e.printStackTrace();
		}

		// -> initialize small font
		try {
			smallFont = new BitmapFont(smallFontFilename, smallFontColors);
		} catch(Exception e) {
			e.printStackTrace();
		}

		// -> set keys depending on Device and Firmware
		gameCanvas = midlet.getLoadingScreen();

		try {
			// The probe results are discarded. An exception in any probe skips the check for -26
			// and leaves fireKeyCode at its default, but the platform checks below still run.
			try {
				gameCanvas.getGameAction(-62);
				gameCanvas.getGameAction(-61);
				gameCanvas.getGameAction(-59);
				gameCanvas.getGameAction(-60);

				if (gameCanvas.getGameAction(-26) == Canvas.FIRE) {
					fireKeyCode = -26;
				}
			} catch(Exception e) {
				/* ignore */
			}

			platform = System.getProperty("microedition.platform");

			if (platform != null) {
				// The name checks ignore case. Either a name match or the canvas reporting FIRE
				// for -1 or -4 moves left and right to -1 and -4. The swap for the other platform
				// applies only when this test fails.
				if (platform.toUpperCase().indexOf("BENQ") != -1 || platform.toUpperCase().indexOf("SIE") != -1 || gameCanvas.getGameAction(-1) == Canvas.FIRE || gameCanvas.getGameAction(-4) == Canvas.FIRE) {
					leftKeyCode = -1;
					rightKeyCode = -4;
				} else if (platform.toUpperCase().indexOf("SAGEM") != -1) {
					leftKeyCode = -7;
					rightKeyCode = -6;
				}
			}
		} catch(Exception e) {
			// Any key codes not yet changed keep their defaults, and the URLs below are still set.
			e.printStackTrace();
		}
		
		baseUrl = "http://postcards.example/cards/";
		// Each URL is the base plus a fixed suffix. All three stay null until initialize runs.
		indexUrl = baseUrl + indexUrlPart;
		previewsUrl = baseUrl + previewsUrlPart;
		bigImagesUrl = baseUrl + imagesUrlPart;
	}

	public static BitmapFont getBigFont() {
		return bigFont;
	}

	public static BitmapFont getSmallFont() {
		return smallFont;
	}

	// ====================================================
	// Key-Event Methods
	// ====================================================

	public static boolean isUpKey(int keyCode) {
		if (gameCanvas.getGameAction(keyCode) == Canvas.UP) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isDownKey(int keyCode) {
		if (gameCanvas.getGameAction(keyCode) == Canvas.DOWN) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isFireKey(int keyCode) {
		// Matches the chosen fire code or the 5 key, not the canvas FIRE game action.
		if (keyCode == fireKeyCode || keyCode == Canvas.KEY_NUM5) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isActionKey(int keyCode) {
		if (keyCode == actionKeyCode) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isLeftKey(int keyCode) {
		// Accepts the chosen left code, several fixed alternates and the 1 key. isRightKey mirrors
		// this with the 3 key.
		if (keyCode == leftKeyCode || keyCode == -21 || keyCode == 21 || keyCode == 105 || keyCode == -202 || keyCode == Canvas.KEY_NUM1) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isRightKey(int keyCode) {
		if (keyCode == rightKeyCode || keyCode == -22 || keyCode == 22 || keyCode == 106 || keyCode == -203 || keyCode == Canvas.KEY_NUM3) {
			return true;
		} else {
			return false;
		}
	}

	// ====================================================
	// Utility functions
	// ====================================================

	public static String replaceAll(String orig, String substr, String result) {
		int index;
		StringBuffer sb = new StringBuffer(orig);

		// An empty search text is not searched for: the text comes back unchanged.
		index = (substr.length() > 0)? sb.toString().indexOf(substr): -1;

		// The search goes on after the inserted text, so an occurrence formed by a replacement is
		// left as it is: replacing "ab" with "b" in "aab" gives "ab".
		while (index != -1) {
			// Deleting and then inserting at the same index puts the replacement in place. An
			// empty result also works, since the search resumes at index.
			sb.delete(index, index + substr.length());
			sb.insert(index, result);
			index = sb.toString().indexOf(substr, index + result.length());
		}
		
		return sb.toString();
	}
}
