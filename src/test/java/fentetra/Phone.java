package fentetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the MIDlet inside MicroEmulator, headless, as a phone runs it, and presses its keys.
 */
final class Phone {

	static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** What MicroEmulator told the user, such as the URL given to platformRequest. */
	static final Vector messages = new Vector();

	static long startMillis;

	static void start() {
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.addElement(text);
			}
		});
		long start = System.currentTimeMillis();
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "fentetra.Midlet"});
		waitFor("the splash", () -> current() instanceof SplashCanvas);
		waitFor("the menu", () -> current() instanceof MenuScreen);
		startMillis = System.currentTimeMillis() - start;
	}

	static MIDlet midlet() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static Displayable current() {
		MIDlet midlet = midlet();
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	/** Presses and releases a key, then leaves the gallery's 400 ms between two moves. */
	static void press(int key) throws InterruptedException {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(key);
		display.keyReleased(key);
		Thread.sleep(450);
	}

	/** From the menu, moves the selection to item and fires it. */
	static void choose(int item) throws InterruptedException {
		for (int i = 0; i < 4; i++) press(UP);
		for (int i = 0; i < item; i++) press(DOWN);
		press(FIRE);
	}

	/** From the menu, opens a gallery and waits for its first thumbnails. */
	static Preview[] openGallery(int item, String title) throws Exception {
		choose(item);
		waitFor(title, () -> current() instanceof GalleryCanvas);
		assertEquals(title, field(current(), "title"));
		final Preview[] items = (Preview[]) field(current(), "items");
		waitFor("the thumbnails", () -> items[0].image != null && items[1].image != null);
		assertEquals(64, items[0].image.getWidth());
		return items;
	}

	/** Presses a key that leads back to the menu, and waits for it. */
	static void backToMenu(int key) throws InterruptedException {
		press(key);
		waitFor("the menu", () -> current() instanceof MenuScreen);
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
				Thread.sleep(50);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static Object field(Object owner, String name) throws Exception {
		Class type = owner instanceof Class ? (Class) owner : owner.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner instanceof Class ? null : owner);
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	static String[] names(Preview[] list) {
		String[] names = new String[list.length];
		for (int i = 0; i < list.length; i++) names[i] = list[i].name;
		return names;
	}
}
