/*
 * Stand-in for the app's backend, the server behind R.string.baseurl, on the JDK's HTTP server.
 * GET serves the file at the path under the data folder. POST (form fields): device/<id> keeps
 * the device, mailinglist keeps the email, facebook/<id> answers the token's user, login/<id>
 * checks email and password against the properties file users/<id>, logout/<id> answers success.
 * Start: java stubs/com/galvetro/server/BackendServer.java <port> <data folder>
 */
package com.galvetro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendServer implements HttpHandler {
	private final Path data;
	public final Map<String, Integer> devices = new HashMap<String, Integer>();
	public final Map<String, Integer> facebookUsers = new HashMap<String, Integer>();
	public final List<String> emails = new CopyOnWriteArrayList<String>();

	public BackendServer(Path data) {
		this.data = data.toAbsolutePath().normalize();
	}

	public HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		new BackendServer(Paths.get(args[1])).start(Integer.parseInt(args[0]));
		System.out.println("backend on http://localhost:" + args[0] + "/, data in " + args[1]);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String method = exchange.getRequestMethod();
		String answer;
		if ("POST".equals(method)) {
			answer = post(path.split("/"), form(exchange.getRequestBody()));
		} else {
			Path file = data.resolve(path).normalize();
			answer = file.startsWith(data) && Files.isRegularFile(file)
					? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
		}
		byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
		int status = answer == null ? 404 : 200;
		System.out.println(method + " /" + path + " " + status);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String post(String[] path, Map<String, String> form) throws IOException {
		switch (path[0]) {
		case "device":
			devices.putIfAbsent(form.get("device"), devices.size() + 1);
			return "{\"appsbuilderid\": \"" + devices.get(form.get("device")) + "\"}";
		case "mailinglist":
			emails.add(form.get("email"));
			return "{\"success\": true}";
		case "facebook":
			facebookUsers.putIfAbsent(form.get("token"), facebookUsers.size() + 1);
			return "{\"user_profile\": {\"facebook_user\": " + facebookUsers.get(form.get("token")) + "}}";
		case "login":
			Properties users = new Properties();
			Path file = data.resolve("users").resolve(path[1]);
			if (Files.isRegularFile(file)) {
				try (InputStream in = Files.newInputStream(file)) {
					users.load(in);
				}
			}
			String email = form.get("email");
			boolean success = email != null && !email.isEmpty()
					&& users.getProperty(email, "").equals(form.get("password"));
			return "{\"success\": " + success + (success ? ", \"user_profile\": {\"email\": \""
					+ email.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}" : "") + "}";
		case "logout":
			return "{\"success\": true}";
		default:
			return null;
		}
	}

	private static Map<String, String> form(InputStream in) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
						URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return fields;
	}
}
