/*
 * Stand-in for the ad servers (not the real services): a plain HTTP server on 127.0.0.1
 * that the app reaches as its HTTP proxy (http.proxyHost / http.proxyPort).
 * It serves the banner page at /apps/1148/get, with the placement given on the command
 * line, and the splash ad page at /global/banners/1148/start/get.
 *
 * Run: java stubs/AdServer.java PORT LAYOUTY LAYOUTX RULE   (for example 8089 b c 1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AdServer {
	public static void main(String[] args) throws IOException {
		String banner = "<html><body><input type=\"hidden\" id=\"layouty\" value=\"" + args[1] + "\">"
				+ "<input type=\"hidden\" id=\"layoutx\" value=\"" + args[2] + "\">"
				+ "<input type=\"hidden\" id=\"rule\" value=\"" + args[3] + "\">Ad</body></html>";
		String splash = "<html><body><p>Ad</p><a href=\"javascript:window.close()\">Close</a></body></html>";

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/apps/1148/get", exchange -> send(exchange, banner));
		server.createContext("/global/banners/1148/start/get", exchange -> send(exchange, splash));
		server.start();
		System.out.println("Ad servers' stand-in on 127.0.0.1:" + args[0]);
	}

	private static void send(HttpExchange exchange, String page) throws IOException {
		byte[] body = page.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
