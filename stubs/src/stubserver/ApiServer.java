// Stand-in for the Scandeal API server, kept in stubs/: a small working replacement of the app's REST API.
// Form POSTs to /cellPhoneApi/cellPhoneApi/<action>, checked and answered as helpers/ApiRestClient expects;
// state in memory, seeded from stubs/seed.json; GET /img/<name>.png serves generated images.
// Run from the project root: java -cp <test class path> stubserver.ApiServer [port]
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

	static final String PREFIX = "/cellPhoneApi/cellPhoneApi/";

	/** An error reply: {"status":"error","data":{"error_status":…,"message":…, extras}}. */
	static final class ApiError extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final JSONObject data;

		ApiError(String status, String message) {
			super(message);
			data = obj("error_status", status, "message", message);
		}

		ApiError with(String key, Object value) {
			put(data, key, value);
			return this;
		}
	}

	/** One request: its params in body order (without key), and the Host it was sent to. */
	static final class Req {
		final Map<String, String> params;
		final String host;
		State.Session session;

		Req(Map<String, String> params, String host) {
			this.params = params;
			this.host = host;
		}

		/** The value, or null when absent or empty. */
		String opt(String key) {
			String v = params.get(key);
			return v == null || v.trim().isEmpty() ? null : v.trim();
		}

		String req(String key) {
			String v = opt(key);
			if (v == null) {
				throw new ApiError("missing_" + key, "Please fill in " + key.replace('_', ' ') + ".");
			}
			return v;
		}

		int id(String key) {
			try {
				return Integer.parseInt(req(key));
			} catch (NumberFormatException e) {
				throw new ApiError("invalid_" + key, "Invalid " + key + ".");
			}
		}

		/** lat/lon (or latitude/longitude) as sent, or null without a fix (absent or 0). */
		double[] location() {
			try {
				String lat = opt("lat") != null ? opt("lat") : opt("latitude");
				String lon = opt("lon") != null ? opt("lon") : opt("longitude");
				double[] l = {Double.parseDouble(lat), Double.parseDouble(lon)};
				return l[0] == 0 || l[1] == 0 ? null : l;
			} catch (RuntimeException e) {
				return null;
			}
		}

		String img(String name) {
			return "http://" + host + "/img/" + name + ".png";
		}

		State.Customer customer() {
			if (session.customer == null) {
				throw new ApiError("not_allowed", "This action is for customers.");
			}
			return session.customer;
		}

		State.Cashier cashier() {
			if (session.cashier == null) {
				throw new ApiError("not_allowed", "This action is for a shop's terminal.");
			}
			return session.cashier;
		}
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.awt.headless", "true");
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
		String salt = readSalt(Paths.get("src/main/res/values"));
		String seed = new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8);
		Actions actions = new Actions(new State(salt, new JSONObject(seed), Paths.get("target/sms")));

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
		server.createContext(PREFIX, exchange -> api(exchange, actions, salt));
		server.createContext("/img/", ApiServer::image);
		// One thread: every request sees and leaves the state whole.
		server.setExecutor(Executors.newSingleThreadExecutor());
		server.start();
		System.out.println("ApiServer: listening on http://127.0.0.1:" + port + PREFIX);
	}

	/** The text of <string name="forbis_salt"> in the app's values resources, as R.string.forbis_salt holds it. */
	static String readSalt(Path values) {
		Pattern p = Pattern.compile("<string\\s+name=\"forbis_salt\"[^>]*>(.*?)</string>", Pattern.DOTALL);
		try (DirectoryStream<Path> files = Files.newDirectoryStream(values, "*.xml")) {
			for (Path f : files) {
				Matcher m = p.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
				if (m.find()) {
					return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
							.replace("&apos;", "'").replace("\\'", "'").replace("\\\"", "\"").replace("&amp;", "&");
				}
			}
		} catch (IOException ignored) {
			// no resources yet: the default below
		}
		return "scandeal-salt";
	}

	private static void api(HttpExchange exchange, Actions actions, String salt) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String action = path.substring(PREFIX.length());
		JSONObject reply;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String host = exchange.getRequestHeaders().getFirst("Host");
			Map<String, String> params = new LinkedHashMap<>();
			StringBuilder signed = new StringBuilder();
			String key = null;
			for (String pair : body.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				if (k.equals("key")) {
					key = v;
					continue;
				}
				// The key covers every param put before language and key, joined raw in order.
				if (!k.equals("language")) {
					signed.append(signed.length() > 0 ? "&" : "").append(k).append('=').append(v);
				}
				params.put(k, v);
			}
			if (!State.md5("http://" + host + path + "?" + signed + salt).equals(key)) {
				throw new ApiError("security_failed", "Security check failed.");
			}
			reply = obj("status", "ok", "data", actions.call(action, new Req(params, host)));
		} catch (ApiError e) {
			reply = obj("status", "error", "data", e.data);
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = obj("status", "error", "data", obj("error_status", "server_error", "message", "Server error: " + e));
		}
		System.out.println("ApiServer: " + action + " -> " + reply.optString("status")
				+ (reply.optJSONObject("data").has("error_status") ? " " + reply.optJSONObject("data").optString("error_status") : ""));
		send(exchange, "application/json; charset=utf-8", ascii(reply.toString()).getBytes(StandardCharsets.US_ASCII));
	}

	/** Escapes every non-ASCII character, so the reply reads the same in any default charset. */
	private static String ascii(String json) {
		StringBuilder s = new StringBuilder(json.length());
		for (char ch : json.toCharArray()) {
			if (ch < 0x80) {
				s.append(ch);
			} else {
				s.append(String.format("\\u%04x", (int) ch));
			}
		}
		return s.toString();
	}

	/** A plain square PNG, its colour taken from the name, with the name's first letter. */
	private static void image(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/img/".length());
		if (!name.endsWith(".png") || !"GET".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		name = name.substring(0, name.length() - 4);
		BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xffff) / 65536f, 0.5f, 0.75f));
		g.fillRect(0, 0, 128, 128);
		try {
			String word = name.substring(name.lastIndexOf('-') + 1);
			String letter = word.isEmpty() ? "?" : word.substring(0, 1).toUpperCase();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 72));
			g.setColor(Color.WHITE);
			g.drawString(letter, 64 - g.getFontMetrics().stringWidth(letter) / 2, 90);
		} catch (Throwable ignored) {
			// no fonts on this machine: the plain colour will do
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		send(exchange, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static JSONObject obj(Object... keyValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keyValues.length; i += 2) {
			put(o, (String) keyValues[i], keyValues[i + 1]);
		}
		return o;
	}

	static JSONObject put(JSONObject o, String key, Object value) {
		try {
			return o.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
