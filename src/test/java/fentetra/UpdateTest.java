/*
 * Runs the menu's update item against a local HTTP server started as a separate Java process,
 * which the emulator reaches through the http.proxyHost and http.proxyPort properties. The server
 * and the MIDlet start once for the class. Each test sets proxyPort before updating, so that test
 * alone decides where its requests go.
 */
package fentetra;

import static fentetra.Phone.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The update against the catalogue server's stand-in, reached through the phone's HTTP proxy.
 */
public class UpdateTest {

	private static Process server;
	private static String serverPort;

	@BeforeClass
	public static void startServerAndMidlet() throws Exception {
		serverPort = String.valueOf(freePort());
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/CardServer.java", serverPort, "stubs/cards").redirectErrorStream(true).start();
		// Reading the server's first output line blocks until the server prints its banner, so the
		// MIDlet does not start before the server listens.
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("Serving"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		Phone.start();
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private static int freePort() throws Exception {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	private static Object title() throws Exception {
		return current() instanceof MessageScreen ? field(current(), "title") : null;
	}

	private static String update(final String title) throws Exception {
		choose(2);
		waitFor(title, () -> title.equals(title()));
		return (String) field(current(), "text");
	}

	@Test
	public void updateLoadsNewAndChangedItemsDropsRemovedOnesAndKeepsThem() throws Exception {
		System.setProperty("http.proxyPort", serverPort);
		// The report must count three items updated and one removed, and the record store must
		// then hold exactly three records.
		String text = update("ЗАВЕРШЕНО");
		assertTrue(text, text.indexOf("Обновлено элементов: 3") != -1);
		assertTrue(text, text.indexOf("Удалено как не актуальных: 1.") != -1);
		backToMenu(FIRE);
		assertEquals(3, ((RecordStore) field(GalleryStore.class, "store")).getNumRecords());

		final Preview[] pictures = openGallery(0, "Картинки");
		assertArrayEquals(new String[] {"cvety", "kotenok", "luna", "more", "park"}, names(pictures));
		waitFor("the downloaded thumbnail", () -> pictures[2].image != null);
		backToMenu(RIGHT_SOFT);

		// What the MIDlet reads back from the record store when it starts again.
		GalleryStore.close();
		// Reopening after close makes the listing and the image below come from what the record
		// store saved.
		GalleryStore.open();
		Preview[] animations = GalleryStore.listItems(2);
		assertArrayEquals(new String[] {"babochka", "salyut", "serdce", "snezhinka", "zvezdy"}, names(animations));
		assertEquals("Звёзды над морем", animations[4].label);
		assertEquals(0xFFF0D000, pixel(GalleryStore.loadImage(animations[4]), 10, 10));
		assertArrayEquals(new String[] {"cvety", "kotenok", "luna", "more", "park"}, names(GalleryStore.listItems(1)));

		// A second update with nothing changed on the server reports that none is needed.
		text = update("ЗАВЕРШЕНО");
		assertTrue(text, text.indexOf("не требуется") != -1);
		backToMenu(FIRE);
	}

	@Test
	public void updateWithTheServerDownSaysErrorWithTheReason() throws Exception {
		// A freed port with nothing listening makes the connection fail, and the message shown
		// includes the exception's class.
		System.setProperty("http.proxyPort", String.valueOf(freePort()));
		String text = update("Ошибка");
		assertTrue(text, text.indexOf("java.net.ConnectException") != -1);
		backToMenu(FIRE);
	}

	@Test
	public void updateWhileAConnectionIsStillOpenIsUnavailable() throws Exception {
		// A server whose queue is full: the phone's connection waits in its connect.
		ServerSocket busy = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// With a backlog of 1 and no accept, sockets connect until one times out; the queue is
		// then full, and later connects hang.
		Vector queued = new Vector();
		try {
			while (true) {
				Socket socket = new Socket();
				queued.addElement(socket);
				socket.connect(busy.getLocalSocketAddress(), 300);
			}
		} catch (SocketTimeoutException e) {
			// the queue is full
		}
		System.setProperty("http.proxyPort", String.valueOf(busy.getLocalPort()));
		// The first update stays on its connecting screen. Leaving it while the connect is pending
		// makes the second update report unavailable.
		update("ПОДКЛЮЧЕНИЕ...");
		backToMenu(RIGHT_SOFT);
		String text = update("Недоступно");
		assertTrue(text, text.indexOf("сетевое подключение ещё не закрыто") != -1);
		// Closing the server and the queued sockets ends the pending connect, after which the
		// screen's dialog field becomes null.
		busy.close();
		for (int i = 0; i < queued.size(); i++) ((Socket) queued.elementAt(i)).close();
		backToMenu(FIRE);
		waitFor("the connection to end", () -> field(current(), "dialog") == null);
	}
}
