/*
 * Web stand-in for runs and tests: an HTTP server on a loopback port that serves the files of a
 * folder by their paths (the settings files that Synchronizer fetches) and answers the GeoAds ad
 * service's getAd. GeoAds is an ad service and is not rebuilt: its keyword is made from the
 * request's latitude and longitude. Requests sent to it as a proxy are served by their paths too.
 */
package se.ixdazo.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebStandIn implements HttpHandler {

	private final File folder;
	private final HttpServer server;

	public WebStandIn(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(folder, path);
		if (path.endsWith("/getAd")) {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			double latitude = Double.parseDouble(query.get("latitude"));
			double longitude = Double.parseDouble(query.get("longitude"));
			String keyword = String.format(Locale.ROOT, "area_%d_%d", Math.round(latitude), Math.round(longitude));
			send(exchange, 200, ("[{\"keyword\":\"" + keyword + "\"}]").getBytes("UTF-8"));
		} else if (!path.contains("..") && file.isFile()) {
			send(exchange, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		for (String pair : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		return query;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
