/*
 * Stand-in for the game's update server, which can't be had here. It answers the app's
 * gameupdate.ashx actions from the files of one folder:
 *   story/NAME.zip  the story package that checkversion and getupdate offer and delzip deletes
 *   app/VERSION.apk the app version that checkversion offers
 *   frame/N.zip     the game's code that getgamecode offers at or above gamebaseversion
 * and serves those files under /files/. The app reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so a request names a whole URL and the
 * addresses handed out are built from the host that was asked for.
 *
 * Run: java stubs/server/updateserver/UpdateServer.java PORT FOLDER
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer
{
	private final File folder;

	private UpdateServer(File folder)
	{
		this.folder = folder;
	}

	public static HttpServer start(int port, File folder) throws IOException
	{
		final UpdateServer updateServer = new UpdateServer(folder);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/service/gameupdate.ashx", exchange -> updateServer.answer(exchange));
		server.createContext("/files/", exchange -> updateServer.serveFile(exchange));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("update server on 127.0.0.1:" + server.getAddress().getPort() + " for " + args[1]);
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		String base = "http://" + host(exchange) + "/files/";
		String action = String.valueOf(query.get("action"));
		File story = first("story", ".zip");
		StringBuilder json = new StringBuilder("{");
		switch (action)
		{
			case "checkversion":
				if (story == null)
				{
					json.append("\"updatestate\":0");
				}
				else
				{
					json.append("\"updatestate\":2,\"length\":").append(story.length());
					json.append(",\"memo\":").append(quote(name(story, ".zip")));
				}
				File app = first("app", ".apk");
				if (app != null)
				{
					json.append(",\"appversion\":").append(quote(name(app, ".apk")));
					json.append(",\"applength\":").append(app.length());
					json.append(",\"appdownurl\":").append(quote(base + "app/" + app.getName()));
				}
				break;
			case "getupdate":
				if (story != null)
				{
					json.append("\"url\":").append(quote(base + "story/" + story.getName()));
				}
				break;
			case "delzip":
				if (story != null)
				{
					Files.delete(story.toPath());
				}
				break;
			case "getgamecode":
				File frame = newestFrame(Long.parseLong(query.get("gamebaseversion")));
				if (frame != null)
				{
					json.append("\"url\":").append(quote(base + "frame/" + frame.getName()));
				}
				break;
			default:
				send(exchange, 400, "text/plain", ("unknown action " + action).getBytes(StandardCharsets.UTF_8));
				return;
		}
		send(exchange, 200, "application/json; charset=utf-8", json.append("}").toString().getBytes(StandardCharsets.UTF_8));
	}

	private void serveFile(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(folder, path);
		if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
		{
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
	}

	/** The first file of the folder's sub folder with that ending, by name. */
	private File first(String dir, String ending)
	{
		File[] files = new File(folder, dir).listFiles((d, name) -> name.endsWith(ending));
		if (files == null || files.length == 0)
		{
			return null;
		}
		Arrays.sort(files);
		return files[0];
	}

	/** frame/M.zip with the highest number M at or above the given version, or null. */
	private File newestFrame(long version)
	{
		File newest = null;
		long newestVersion = version;
		File[] files = new File(folder, "frame").listFiles();
		for (File file : files == null ? new File[0] : files)
		{
			try
			{
				long number = Long.parseLong(name(file, ".zip"));
				if (file.getName().endsWith(".zip") && number >= newestVersion)
				{
					newest = file;
					newestVersion = number;
				}
			} catch (NumberFormatException e)
			{
			}
		}
		return newest;
	}

	private static String name(File file, String ending)
	{
		String name = file.getName();
		return name.endsWith(ending) ? name.substring(0, name.length() - ending.length()) : name;
	}

	private static String host(HttpExchange exchange)
	{
		String host = exchange.getRequestURI().getHost();
		return host != null ? host : exchange.getRequestHeaders().getFirst("Host");
	}

	private static Map<String, String> query(String rawQuery)
	{
		Map<String, String> query = new HashMap<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				query.put(pair.substring(0, equals), java.net.URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	private static String quote(String text)
	{
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
