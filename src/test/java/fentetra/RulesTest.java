/*
 * Checks the helpers the screens rely on, with the MIDlet running so that fonts, images and the
 * gallery store are loaded: the store's filtered, sorted listing, word wrapping, placeholder
 * replacement, bitmap-font measuring and recolouring of SPP images. One test edits the store's
 * deletedNames vector in place and restores it in a finally block, so later listings are not
 * changed.
 */
package fentetra;

import static fentetra.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: the catalogue's listing, text wrapping, font measuring and the
 * recolouring of SPP images.
 */
public class RulesTest {

	@BeforeClass
	public static void startMidlet() {
		Phone.start();
	}

	@Test
	public void listItemsFiltersByCategoryAndHiddenNamesAndSortsByName() throws Exception {
		// Categories 1 and 2 give five and four items, and category 3 gives all nine.
		assertArrayEquals(new String[] {"cvety", "gory", "kotenok", "more", "park"}, names(GalleryStore.listItems(1)));
		assertArrayEquals(new String[] {"salyut", "serdce", "snezhinka", "zvezdy"}, names(GalleryStore.listItems(2)));
		assertEquals(9, GalleryStore.listItems(3).length);
		// A name added to deletedNames disappears from categories 1 and 3, but category 5 still
		// lists it.
		Vector hidden = (Vector) field(GalleryStore.class, "deletedNames");
		hidden.addElement("more");
		try {
			assertArrayEquals(new String[] {"cvety", "gory", "kotenok", "park"}, names(GalleryStore.listItems(1)));
			assertEquals(8, GalleryStore.listItems(3).length);
			assertArrayEquals(new String[] {"cvety", "gory", "kotenok", "more", "park"}, names(GalleryStore.listItems(5)));
		} finally {
			hidden.removeElement("more");
		}
	}

	private static WrappedText wrap(String text, int width, boolean markers) {
		WrappedText wrapped = new WrappedText(text, 2);
		wrapped.wrap(width, AppConfig.getSmallFont(), markers);
		return wrapped;
	}

	@Test
	public void wrapBreaksBetweenWordsWithinTheWidthAndHyphenatesLongWords() {
		BitmapFont font = AppConfig.getSmallFont();
		String text = "Все картинки и анимации, а также обновление представленны в данном каталоге";
		WrappedText wrapped = wrap(text, 100, false);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < wrapped.lines.length; i++) {
			// Every line must measure below the width minus 4. Rejoining the lines with single
			// spaces must rebuild the input, so breaks fall only at spaces.
			assertTrue(wrapped.lines[i], font.measureText(wrapped.lines[i]) < 100 - 4);
			joined.append(i > 0 ? " " : "").append(wrapped.lines[i]);
		}
		assertTrue(wrapped.lines.length > 2);
		assertEquals(text, joined.toString());
		assertEquals(wrapped.lines.length * font.getLineHeight(), wrapped.getHeight());

		String word = "Превысокомногорассмотрительствующий";
		wrapped = wrap(word, 60, false);
		joined = new StringBuffer();
		for (int i = 0; i < wrapped.lines.length; i++) {
			String line = wrapped.lines[i];
			assertTrue(line, font.measureText(line) < 60 - 4);
			// A word wider than the line is cut with a trailing hyphen on every line but the last;
			// removing those hyphens must give back the word.
			assertEquals(i < wrapped.lines.length - 1, line.endsWith("-"));
			joined.append(line.endsWith("-") ? line.substring(0, line.length() - 1) : line);
		}
		assertTrue(wrapped.lines.length > 1);
		assertEquals(word, joined.toString());
	}

	@Test
	public void markersHighlightTheirLinesAndNewlinesBreak() throws Exception {
		// With markers on, the spaces around the newlines and tags are dropped, and each line of
		// the marked passage is flagged: here every line but the first and the last.
		WrappedText wrapped = wrap("Обычная строка \n <hl>выделенный текст на несколько строк</hl> \n снова обычная", 100, true);
		assertEquals("Обычная строка", wrapped.lines[0]);
		assertEquals("выделенный", wrapped.lines[1]);
		assertEquals("снова обычная", wrapped.lines[wrapped.lines.length - 1]);
		boolean[] highlighted = (boolean[]) field(wrapped, "highlighted");
		for (int i = 0; i < wrapped.lines.length; i++) {
			assertEquals(wrapped.lines[i], i > 0 && i < wrapped.lines.length - 1, highlighted[i]);
			assertTrue(wrapped.lines[i].indexOf("hl>") == -1);
		}
		// With markers off, the tags stay as plain text and highlighted stays null, but a newline
		// still breaks the line.
		wrapped = wrap("текст <hl>БЕСПЛАТНО.</hl>", 160, false);
		assertArrayEquals(new String[] {"текст <hl>БЕСПЛАТНО.</hl>"}, wrapped.lines);
		assertNull(field(wrapped, "highlighted"));
		assertArrayEquals(new String[] {"один два", "три"}, wrap("один два\nтри", 160, false).lines);
	}

	@Test(timeout = 5000)
	public void replaceAllReplacesEachOccurrenceOnceAndNothingForAnEmptySearch() {
		// Each replacement contains the search text, and the 5 s timeout fails the test if
		// replacing it again keeps the call from ending; an empty search changes nothing.
		assertEquals("Причина: ошибка $REASON", AppConfig.replaceAll("Причина: $REASON", "$REASON", "ошибка $REASON"));
		assertEquals("1 и 1", AppConfig.replaceAll("$N и $N", "$N", "1"));
		assertEquals("текст", AppConfig.replaceAll("текст", "", "x"));
	}

	@Test
	public void measureTextAddsAdvancesSpacesAndSpacingAndSkipsUnknownCharacters() {
		BitmapFont font = AppConfig.getBigFont();
		int spacing = font.getSpacing(), space = font.charWidth(' ');
		assertTrue(spacing > 0);
		// A width is the sum of the advances with the spacing between each pair of characters; a
		// space counts as a character with its own advance.
		assertEquals(font.charWidth('Ж') + spacing + font.charWidth('ё'), font.measureText("Жё"));
		assertEquals(font.charWidth('A') + spacing + space + spacing + font.charWidth('b'), font.measureText("A b"));
		// A character the font lacks, here the euro sign, adds neither width nor spacing.
		assertEquals(font.measureText("Ab"), font.measureText("A\u20ACb"));
		assertEquals(0, font.measureText(""));
	}

	@Test
	public void renderRecoloursTheInkEachTimeTheColourChanges() throws Exception {
		SppImages arrows = new SppImages("/imgs/arrows/1.spp");
		Image down = arrows.render(0, 0x64FF0000, true, 0);
		int w = down.getWidth();
		// Magenta ink at strength 0x64 takes the colour times 255 / 256.
		assertEquals(0xFFFE0000, pixel(down, w / 2, 0));
		assertEquals(0, pixel(down, 0, down.getHeight() - 1) >>> 24);
		// Blue ink after red shows that render applies the new colour rather than keeping the
		// earlier one.
		assertEquals(0xFF0000FE, pixel(arrows.render(0, 0x640000FF, true, 0), w / 2, 0));
		Image up = arrows.render(1, 0x64FF0000, true, 0);
		assertEquals(0xFFFE0000, pixel(up, w / 2, up.getHeight() - 1));

		// A font draws each page in its own colour.
		BitmapFont font = AppConfig.getBigFont();
		// The last drawText argument picks the font page: page 1 draws red and page 0 white,
		// sampled at mid-height in the middle of each I.
		Image canvas = Image.createImage(40, font.getLineHeight());
		Graphics g = canvas.getGraphics();
		font.drawText(g, "I", 10, 0, 1);
		font.drawText(g, "I", 25, 0, 0);
		int[] row = new int[40];
		canvas.getRGB(row, 0, 40, 0, font.getLineHeight() / 2, 40, 1);
		assertEquals(0xFFFF0000, row[10 + font.charWidth('I') / 2]);
		assertEquals(0xFFFFFFFF, row[25 + font.charWidth('I') / 2]);
	}
}
