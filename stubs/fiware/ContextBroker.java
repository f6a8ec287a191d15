/*
 * Stand-in for a Fiware context broker, which can't be had here. It serves only
 * POST /v1/updateContext on localhost, applies APPEND to entities kept in memory and prints each
 * entity after its update. Start: java -cp target/classes fiware.ContextBroker [port, 1026]
 */
package fiware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContextBroker
{
	private static final Pattern ATTRIBUTES = Pattern.compile("\"attributes\"\\s*:\\s*\\[(.*?)\\]", Pattern.DOTALL);
	/** A JSON string, its text (escapes kept) as group 1. */
	private static final String STRING = "\"((?:[^\"\\\\]|\\\\.)*)\"";
	/**
	 * Attributes are found only when name, type and value come in that order and the value is a
	 * string, whereas a real broker parsing the JSON accepts the keys in any order.
	 */
	private static final Pattern ATTRIBUTE = Pattern.compile(
		"\\{\\s*\"name\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"type\"\\s*:\\s*\"[^\"]*\"\\s*,\\s*\"value\"\\s*:\\s*" + STRING + "\\s*\\}");

	/** Entities by "type/id", each with its attributes by name. */
	private static Map<String, Map<String, String>> entities = new HashMap<>();

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1026;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/v1/updateContext", ContextBroker::update);
		server.start();
		System.out.println("Context broker stand-in on http://localhost:" + port + "/v1/updateContext");
	}

	private static synchronized void update(HttpExchange ex) throws IOException
	{
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Matcher list = ATTRIBUTES.matcher(body);
		String type = null;
		String id = null;
		Map<String, String> attributes = new LinkedHashMap<>();
		if (ex.getRequestMethod().equals("POST") && body.contains("\"APPEND\"") && list.find())
		{
			String entity = body.substring(0, list.start()) + body.substring(list.end());
			type = field(entity, "type");
			id = field(entity, "id");
			Matcher attribute = ATTRIBUTE.matcher(list.group(1));
			while (attribute.find())
			{
				attributes.put(attribute.group(1), attribute.group(2));
			}
		}
		if (type == null || id == null || attributes.isEmpty())
		{
			System.out.println("Refused: " + body);
			answer(ex, 400, "{\"errorCode\":{\"code\":\"400\",\"reasonPhrase\":\"Bad Request\"}}");
			return;
		}
		Map<String, String> stored = entities.computeIfAbsent(type + "/" + id, k -> new LinkedHashMap<>());
		stored.putAll(attributes);
		System.out.println("Entity " + id + " (" + type + ") updated:");
		StringBuilder json = new StringBuilder();
		for (Map.Entry<String, String> a : stored.entrySet())
		{
			System.out.println("  " + a.getKey() + " = " + a.getValue());
			json.append(json.length() == 0 ? "" : ",").append("{\"name\":\"").append(a.getKey())
				.append("\",\"value\":\"").append(a.getValue()).append("\"}");
		}
		answer(ex, 200, "{\"contextResponses\":[{\"contextElement\":{\"type\":\"" + type + "\",\"id\":\"" + id
			+ "\",\"attributes\":[" + json + "]},\"statusCode\":{\"code\":\"200\",\"reasonPhrase\":\"OK\"}}]}");
	}

	private static String field(String json, String name)
	{
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*" + STRING).matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static void answer(HttpExchange ex, int status, String json) throws IOException
	{
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(bytes);
		}
	}
}
