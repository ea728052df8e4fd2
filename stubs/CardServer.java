// Stand-in for the catalogue server (http://postcards.example/cards/), which can't be had here.
// It serves the files of a folder: GET /cards/<path> answers with the bytes of FOLDER/<path>,
// or 404 where there is no such file. The MIDlet reaches it through the emulator's HTTP proxy
// setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT).
// Run: java stubs/CardServer.java PORT FOLDER

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class CardServer {

	public static void main(String[] args) throws IOException {
		final File folder = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/cards/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring("/cards/".length());
			File file = new File(folder, path);
			boolean found = file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		System.out.println("Serving " + args[1] + " at http://127.0.0.1:" + args[0] + "/cards/");
	}
}
