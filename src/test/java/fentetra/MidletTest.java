/*
 * Drives the running MIDlet through its menu, galleries and About screen with simulated key
 * presses, and reads private fields by reflection to check what each screen holds. The emulator
 * starts once for the class. Every test starts on the menu and ends there through backToMenu, so
 * the next test can start from it. Phone sleeps 450 ms after each key, and waitFor polls a
 * condition every 50 ms for up to 15 seconds.
 */
package fentetra;

import static fentetra.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user's jobs on the menu, the galleries and the About screen, with the MIDlet running in
 * MicroEmulator.
 */
public class MidletTest {

	@BeforeClass
	public static void startMidlet() {
		Phone.start();
	}

	@Test
	public void startShowsTheSplashThenTheMenu() throws Exception {
		// startMillis runs from launch until the menu shows, so the splash must hold for about
		// three seconds: at least 2.5 s, with under 10 s allowed for a slow emulator start.
		assertTrue("splash held about 3 s, took " + startMillis, startMillis >= 2500 && startMillis < 10000);
		assertArrayEquals(new String[] {"Картинки", "Анимации", "Обновление", "О программе", "Выход"},
				(String[]) field(current(), "items"));
		assertEquals(1, Midlet.getResolutionTier());
		assertNotNull(field(Midlet.getBackground(), "tileImage"));
		assertEquals(3, ((Image[]) field(MenuScreen.class, "markerImages")).length);
		assertNotNull(field(MenuScreen.class, "titleImage"));
	}

	@Test
	public void upAndDownMoveTheSelectionWithinTheMenuAndFireOpensIt() throws Exception {
		// Six moves in a five-item menu show that the selection stops at the ends rather than
		// wrapping: it stays at 4 going down and at 0 going up.
		for (int i = 0; i < 6; i++) press(DOWN);
		assertEquals(4, field(MenuScreen.class, "selected"));
		for (int i = 0; i < 6; i++) press(UP);
		assertEquals(0, field(MenuScreen.class, "selected"));
		press(DOWN);
		assertEquals(1, field(MenuScreen.class, "selected"));
		press(FIRE);
		waitFor("a gallery", () -> current() instanceof GalleryCanvas);
		assertEquals("Анимации", field(current(), "title"));
		// The right soft key leaves the gallery, and the wait for the menu gives the next test its
		// starting point.
		backToMenu(RIGHT_SOFT);
	}

	@Test
	public void picturesListTheCataloguesPicturesByNameWithThumbnailsAndScroll() throws Exception {
		Preview[] items = openGallery(0, "Картинки");
		assertArrayEquals(new String[] {"cvety", "gory", "kotenok", "more", "park"}, names(items));
		assertEquals("Котёнок", items[2].label);
		assertArrayEquals(new String[] {"Осенний парк с", "жёлтыми листьями"}, items[4].content.lines);
		final Object gallery = current();
		assertEquals(Boolean.TRUE, field(gallery, "animating"));
		// Four moves select the last of five items; scrollY is polled rather than read at once,
		// because the scroll may still be under way after the key press.
		for (int i = 0; i < 4; i++) press(DOWN);
		assertEquals(4, field(gallery, "selectedIndex"));
		waitFor("the list to scroll", () -> ((Integer) field(gallery, "scrollY")).intValue() > 0);
		waitFor("the last thumbnail", () -> items[4].image != null);
		backToMenu(RIGHT_SOFT);
	}

	/**
	 * Reads the thread's state from the thread MX bean and matches the lock by identity hash code;
	 * a thread parked in wait() is WAITING, not BLOCKED, so it does not count.
	 */
	private static boolean blockedOn(Thread thread, Object lock) {
		ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId());
		return info.getThreadState() == Thread.State.BLOCKED && info.getLockInfo() != null
				&& info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock);
	}

	@Test
	public void thumbnailsAskedForWhileTheLoaderIsBusyStillLoad() throws Exception {
		final Preview[] all = GalleryStore.listItems(3);
		// One item fits the screen: between requests the loader sleeps until it is woken.
		final GalleryCanvas gallery = new GalleryCanvas((Midlet) midlet(), new Preview[] {all[0]}, false);
		Display.getDisplay(midlet()).setCurrent(gallery);
		waitFor("the thumbnail", () -> all[0].image != null);
		final Thread loader = (Thread) field(gallery, "loaderThread");
		// WAITING means the loader is idle, so the requests that follow go through the path that
		// wakes it.
		waitFor("the loader to sleep", () -> loader.getState() == Thread.State.WAITING);
		Method request = GalleryCanvas.class.getDeclaredMethod("requestImage", Preview.class);
		request.setAccessible(true);

		// Asked for while the loader waits for the lock of the head it has read.
		synchronized (all[1].lock) {
			// Holding all[1].lock makes the loader block on that item, so all[2] is queued while
			// the loader is busy; both images must still load once the lock is released.
			request.invoke(gallery, all[1]);
			waitFor("the loader to wait for the head", () -> blockedOn(loader, all[1].lock));
			request.invoke(gallery, all[2]);
		}
		waitFor("the thumbnail pushed before the head", () -> all[2].image != null && all[1].image != null);

		// Asked for after the loader has emptied its queue and before it sleeps.
		waitFor("the loader to sleep", () -> loader.getState() == Thread.State.WAITING);
		// held signals that all[3] was requested while its lock is held; release lets the helper
		// thread drop that lock.
		final CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		new Thread(() -> {
			synchronized (all[3].lock) {
				try {
					request.invoke(gallery, all[3]);
					held.countDown();
					release.await();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
		held.await();
		waitFor("the loader to wait for the next item", () -> blockedOn(loader, all[3].lock));
		// Holding the gallery's monitor lets the loader finish all[3] and then block on the
		// monitor it sleeps on, so all[4] is requested between the queue emptying and the sleep.
		synchronized (gallery) {
			release.countDown();
			waitFor("the loader to come to its sleep", () -> all[3].image != null && blockedOn(loader, gallery));
			request.invoke(gallery, all[4]);
		}
		// If that request were lost, the loader would sleep with all[4] still unloaded, and this
		// wait would time out after 15 seconds.
		waitFor("the thumbnail asked for before the sleep", () -> all[4].image != null);
		backToMenu(RIGHT_SOFT);
	}

	@Test
	public void aCatalogueThatCannotBeReadSaysErrorAndOkReturnsToTheMenu() throws Exception {
		// Renaming the catalogue index away makes the gallery fail to read it; finally renames it
		// back, even if the wait fails, so the other tests still find it.
		File index = new File(GalleryStore.class.getResource("/index.ru.list").toURI());
		File hidden = new File(index.getPath() + ".hidden");
		assertTrue(index.renameTo(hidden));
		try {
			choose(0);
			waitFor("the error", () -> current() instanceof MessageScreen && "Ошибка".equals(field(current(), "title")));
		} finally {
			hidden.renameTo(index);
		}
		backToMenu(FIRE);
	}

	@Test
	public void animationsListTheCataloguesAnimations() throws Exception {
		Preview[] items = openGallery(1, "Анимации");
		assertArrayEquals(new String[] {"salyut", "serdce", "snezhinka", "zvezdy"}, names(items));
		assertEquals("Звёзды", items[3].label);
		backToMenu(RIGHT_SOFT);
	}

	@Test
	public void chooseAsksThePhoneToOpenTheBigImageOrAnimation() throws Exception {
		openGallery(0, "Картинки");
		press(DOWN);
		press(FIRE);
		// The URL given to platformRequest reaches the test as a MicroEmulator message collected
		// in Phone.messages, so the check searches that log.
		waitFor("the picture's URL", () -> messages.toString().indexOf("http://postcards.example/cards/big/176x220/gory.jpg") != -1);
		backToMenu(RIGHT_SOFT);
		openGallery(1, "Анимации");
		press(LEFT_SOFT);
		waitFor("the animation's URL", () -> messages.toString().indexOf("http://postcards.example/cards/big/176x220/salyut.gif") != -1);
		backToMenu(RIGHT_SOFT);
	}

	@Test
	public void backReturnsFromAGalleryToTheMenu() throws Exception {
		openGallery(1, "Анимации");
		backToMenu(RIGHT_SOFT);
		assertEquals(1, field(MenuScreen.class, "selected"));
	}

	@Test
	public void aboutShowsTheTextWithItsHighlightedLinesAndOkReturnsToTheMenu() throws Exception {
		choose(3);
		waitFor("the About screen", () -> current() instanceof MessageScreen);
		final Object about = current();
		assertEquals("О программе", field(about, "title"));
		WrappedText text = (WrappedText) field(about, "textBlock");
		boolean[] highlighted = (boolean[]) field(text, "highlighted");
		int free = java.util.Arrays.asList(text.lines).indexOf("БЕСПЛАТНО.");
		assertTrue(free > 0);
		assertTrue(highlighted[free]);
		assertFalse(highlighted[0]);
		assertEquals("support@demosoft.example", text.lines[text.lines.length - 1]);
		assertEquals(Boolean.TRUE, field(about, "canScroll"));
		// The text fills the screen's height between the title and the buttons, and stays on it.
		int height = ((Canvas) about).getHeight(), bottom = height - ((Integer) field(about, "footerH")).intValue();
		int top = ((Integer) field(about, "panelY")).intValue(), panel = ((Integer) field(about, "panelH")).intValue();
		assertTrue(top >= 0 && top + panel <= bottom);
		// The panel must fill the space so closely that one more small-font line would not fit
		// above the buttons.
		assertTrue(panel + AppConfig.getSmallFont().getLineHeight() > bottom);
		press(DOWN);
		assertEquals(1, field(about, "scrollPos"));
		backToMenu(FIRE);
	}
}
