// Stand-in for the studio server behind studio.example (accounts, invites, the render queue), for
// tests and tries on this machine. It renders nothing: a job's image is one solid colour.
// Alone: java stubs/StudioServer.java PORT [--account user:password] [--invite CODE]
//		[--queue NAME] [--apk FILE VERSIONCODE NOTES]   (PORT 0 takes a free one)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class StudioServer {
	// HttpServer without an executor answers one request at a time, so the maps need no locks.
	private static final SecureRandom random = new SecureRandom();
	private static final Pattern ITEM = Pattern.compile("/api/(jobs|harness)/([0-9a-f]{32})(/image(/[12])?)?");
	private final Map<String, String> accounts = new HashMap<>();
	// Invite code to the device bound to it ("" while unused), and device to its invite code.
	private final Map<String, String> invites = new HashMap<>();
	private final Map<String, String> devices = new HashMap<>();
	private final Map<String, Map<String, String>> lists = new HashMap<>();
	private String queue = "画室队列";
	private byte[] apk;
	private String versionCode, notes;

	public static HttpServer start(String... args) throws IOException {
		StudioServer studio = new StudioServer();
		for (String list : new String[] {"jobs", "prompt-library", "gallery", "reference", "harness"})
			studio.lists.put(list, new LinkedHashMap<>());
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
				case "--account" -> {
					String[] pair = args[++i].split(":", 2);
					studio.accounts.put(pair[0], pair[1]);
				}
				case "--invite" -> studio.invites.put(args[++i], "");
				case "--queue" -> studio.queue = args[++i];
				case "--apk" -> {
					studio.apk = Files.readAllBytes(Path.of(args[++i]));
					studio.versionCode = args[++i];
					studio.notes = args[++i];
				}
				default -> throw new IllegalArgumentException(args[i]);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				studio.handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		System.out.println("http://127.0.0.1:" + start(args).getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		boolean post = exchange.getRequestMethod().equals("POST");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (path.equals("/api/version") || path.equals("/app.apk")) {
			if (apk == null) send(exchange, 404, "");
			else if (path.equals("/app.apk")) send(exchange, 200, "application/vnd.android.package-archive", apk);
			else send(exchange, 200, "{\"versionCode\":" + versionCode + ",\"sha256\":\"" +
					HexFormat.of().formatHex(digest(apk)) + "\",\"notes\":" + quote(notes) + "}");
			return;
		}
		if (path.equals("/api/register") && post) {
			String invite = field(body, "invite"), device = field(body, "device");
			String bound = invite == null ? null : invites.get(invite);
			if (device == null || !("Bearer " + device).equals(authorization)) send(exchange, 401, "");
			else if (bound == null || !(bound.isEmpty() || bound.equals(device)))
				send(exchange, 424, "{\"error\":\"邀请码无效或已被使用\"}");
			else {
				invites.put(invite, device);
				devices.put(device, invite);
				send(exchange, 200, "{\"account\":" + quote(invite) + "}");
			}
			return;
		}
		String account = account(authorization);
		Matcher item = ITEM.matcher(path);
		String list = path.startsWith("/api/") ? path.substring(5) : "";
		if (account == null) send(exchange, 401, "");
		else if (path.equals("/api/status")) send(exchange, 200, "{\"account\":" + quote(account) + "}");
		else if (path.equals("/api/queue-name")) send(exchange, 200, "{\"name\":" + quote(queue) + "}");
		else if (lists.containsKey(list) && post) {
			byte[] seed = new byte[16];
			random.nextBytes(seed);
			String id = HexFormat.of().formatHex(seed);
			lists.get(list).put(id, body);
			send(exchange, 200, "{\"id\":\"" + id + "\"}");
		} else if (lists.containsKey(list)) {
			StringJoiner items = new StringJoiner(",", "[", "]");
			lists.get(list).forEach((id, value) -> items.add("{\"id\":\"" + id + "\",\"body\":" + value + "}"));
			send(exchange, 200, items.toString());
		} else if (item.matches() && lists.get(item.group(1)).containsKey(item.group(2))) {
			String value = lists.get(item.group(1)).get(item.group(2));
			if (item.group(3) == null) send(exchange, 200, "{\"id\":\"" + item.group(2) + "\",\"body\":" + value + "}");
			else if (item.group(1).equals("jobs")) send(exchange, 200, "image/png", picture(value + item.group(3)));
			else send(exchange, 404, "");
		} else send(exchange, 404, "");
	}

	// A known account by Basic user:password, or a registered device by its Bearer token.
	private String account(String authorization) {
		if (authorization == null) return null;
		if (authorization.startsWith("Bearer ")) return devices.get(authorization.substring(7));
		if (!authorization.startsWith("Basic ")) return null;
		String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8)
				.split(":", 2);
		return pair.length == 2 && pair[1].equals(accounts.get(pair[0])) ? pair[0] : null;
	}

	// A 64x64 PNG in one colour taken from the job's body and image path.
	private static byte[] picture(String seed) throws IOException {
		BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(seed.hashCode() & 0xffffff));
		graphics.fillRect(0, 0, 64, 64);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static byte[] digest(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (Exception failure) {
			throw new IllegalStateException(failure);
		}
	}

	// A string field of a flat JSON object, or null.
	private static String field(String json, String name) {
		Matcher found = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return found.find() ? found.group(1) : null;
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException {
		send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) exchange.getResponseBody().write(data);
	}
}
