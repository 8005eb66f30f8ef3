package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Stand-in for the update server, which can't be had: serves ezscreen.php, AppServiceQuery.php and the files
 * of stubs/files on 127.0.0.1:80 from the data in stubs/server.properties.
 */
public class UpdateServer {
	private static final String PATH = "/upgrade/ezscreen/";
	private static UpdateServer instance;

	/** The data of stubs/server.properties, keys "appId.name"; a test may change it. */
	public final Properties data = new Properties();

	/** Starts the server once in this JVM and (re)loads its data. */
	public static synchronized UpdateServer start() throws IOException {
		if (instance == null) {
			instance = new UpdateServer();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext(PATH, instance::handle);
			server.start();
		}
		instance.data.clear();
		try (InputStream in = new FileInputStream("stubs/server.properties")) {
			instance.data.load(in);
		}
		return instance;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String files = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH + "files/";
		byte[] body = null;
		try {
			if (path.equals(PATH + "ezscreen.php")) {
				String app = "";
				for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
					if (parameter.startsWith("app=")) {
						app = parameter.substring(4);
					}
				}
				if (data.containsKey(app + ".service")) {
					body = new JSONObject()
							.put("image_url", files + get(app, "image"))
							.put("target_codes", get(app, "target_codes"))
							.put("download_url", URLEncoder.encode(files + get(app, "package"), "UTF-8"))
							.put("device_enabled", Boolean.parseBoolean(get(app, "device_enabled")))
							.put("airplay_enabled", Boolean.parseBoolean(get(app, "airplay_enabled")))
							.put("projector_enabled", Boolean.parseBoolean(get(app, "projector_enabled")))
							.toString().getBytes(StandardCharsets.UTF_8);
				}
			} else if (path.equals(PATH + "AppServiceQuery.php")) {
				ByteArrayOutputStream request = new ByteArrayOutputStream();
				exchange.getRequestBody().transferTo(request);
				JSONObject query = new JSONObject(request.toString("UTF-8"));
				String app = query.optString("app_id");
				boolean enabled = query.optString("app_service").equals(get(app, "service"))
						&& compareVersions(query.optString("app_version"), get(app, "min_version")) >= 0;
				body = new JSONObject().put("isEnable", enabled).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith(PATH + "files/")) {
				File file = new File("stubs/files", path.substring(PATH.length() + 6));
				body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			}
		} catch (JSONException e) {
			body = null;
		}
		int status = body != null ? 200 : 404;
		if (body == null) {
			body = "Not found".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String get(String app, String name) {
		return data.getProperty(app + "." + name, "");
	}

	/** Compares dotted version numbers part by part, a missing part counting as 0. */
	private static int compareVersions(String version, String minimum) {
		String[] parts = version.split("\\."), minimumParts = minimum.split("\\.");
		for (int i = 0; i < Math.max(parts.length, minimumParts.length); i++) {
			int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
			int minimumPart = i < minimumParts.length ? Integer.parseInt(minimumParts[i]) : 0;
			if (part != minimumPart) {
				return Integer.compare(part, minimumPart);
			}
		}
		return 0;
	}
}
