import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the egoban.org upload script, which can't be had here: a small Java HTTP server on
 * 127.0.0.1, not the real service. It serves /script_mgoUpload as mgo calls it: HTTP Basic
 * credentials checked against the accounts it was started with, the game stored as FOLDER/USER/TITLE.sgf.
 *
 * Start: java stubs/EgobanStandIn.java PORT FOLDER USER:PASSWORD [USER:PASSWORD ...]
 */
public class EgobanStandIn {

	public static HttpServer start(int port, File folder, String... accounts) throws IOException {
		List<String> known = Arrays.asList(accounts);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/script_mgoUpload", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String account = auth == null || !auth.startsWith("Basic ") ? ""
					: new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1);
			if (!known.contains(account)) {
				reply(exchange, "Login failed");
				return;
			}
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
			}
			String title = query.get("gameTitle"), sgf = query.get("sgfText");
			if (title == null || title.isEmpty() || sgf == null || !sgf.startsWith("(;") || !sgf.endsWith(")")
					|| !sgf.contains("GM[1]")) {
				reply(exchange, "Invalid SGF");
				return;
			}
			File userFolder = new File(folder, account.substring(0, account.indexOf(':')));
			userFolder.mkdirs();
			Files.write(new File(userFolder, title.replace('/', '_') + ".sgf").toPath(),
					sgf.getBytes(StandardCharsets.ISO_8859_1));
			reply(exchange, "Success");
		});
		server.start();
		return server;
	}

	private static void reply(HttpExchange exchange, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), Arrays.copyOfRange(args, 2, args.length));
		System.out.println("egoban stand-in on http://127.0.0.1:" + args[0] + "/script_mgoUpload");
	}
}
