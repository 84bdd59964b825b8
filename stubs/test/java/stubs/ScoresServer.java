/*
 * Stand-in for the game's scores server, which cannot be had here: a small HTTP server on 127.0.0.1
 * that answers the actions ScoresSendManager sends (update, scores, check, delete) and keeps the scores
 * in memory. Each hash is checked as SHA-256 in hex of the request's fields, in order, then the salt;
 * a mismatch is answered AUTH_ERROR.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoresServer implements HttpHandler
{
	private final HttpServer mServer;
	private final String mPath;
	private final String mSalt;
	/** For each game id, each player id's name and score, in the order they first came. */
	private final Map<String, Map<String, String[]>> mScores = new HashMap<String, Map<String, String[]>>();

	public ScoresServer(String path, String salt) throws IOException
	{
		mPath = path;
		mSalt = salt;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext(path, this);
		mServer.start();
	}

	/** The address that ScoresSendManager.PAGE_ADDRESS is pointed at. */
	public String address()
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + mPath;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String query = exchange.getRequestURI().getRawQuery();
		String answer = answer(query == null ? null : parse(query).get("action"), form);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private synchronized String answer(String action, Map<String, String> form)
	{
		String id = form.get("id");
		String gameId = form.get("gameId");
		if ("scores".equals(action))
		{
			List<String[]> ranking = ranking(gameId);
			List<String> logins = new ArrayList<String>();
			List<String> scores = new ArrayList<String>();
			for (String[] entry : ranking)
			{
				logins.add(entry[0]);
				scores.add(entry[1]);
			}
			return String.join(";", logins) + "\n" + String.join(";", scores) + "\n";
		}
		if ("update".equals(action))
		{
			if (!hashMatches(form, id, gameId, form.get("score")))
			{
				return "AUTH_ERROR";
			}
			mScores.computeIfAbsent(gameId, game -> new LinkedHashMap<String, String[]>())
					.put(id, new String[] { form.get("name"), form.get("score") });
			return "SPOKO";
		}
		if ("check".equals(action))
		{
			if (!hashMatches(form, id, gameId))
			{
				return "AUTH_ERROR";
			}
			Map<String, String[]> game = mScores.get(gameId);
			if (game == null || !game.containsKey(id))
			{
				return "DATA_ERROR";
			}
			return "||" + (ranking(gameId).indexOf(game.get(id)) + 1) + "||";
		}
		if ("delete".equals(action))
		{
			if (!hashMatches(form, id))
			{
				return "AUTH_ERROR";
			}
			for (Map<String, String[]> game : mScores.values())
			{
				game.remove(id);
			}
			return "SPOKO";
		}
		return "DATA_ERROR";
	}

	/** The game's entries, best score first; equal scores keep the order they came in. */
	private List<String[]> ranking(String gameId)
	{
		List<String[]> ranking = new ArrayList<String[]>();
		if (mScores.containsKey(gameId))
		{
			ranking.addAll(mScores.get(gameId).values());
		}
		ranking.sort((a, b) -> Long.compare(Long.parseLong(b[1]), Long.parseLong(a[1])));
		return ranking;
	}

	private boolean hashMatches(Map<String, String> form, String... fields)
	{
		StringBuilder text = new StringBuilder();
		for (String field : fields)
		{
			text.append(field);
		}
		text.append(mSalt);
		try
		{
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8));
			return new BigInteger(1, digest).toString(16).equals(form.get("hash"));
		}
		catch (NoSuchAlgorithmException e)
		{
			return false;
		}
	}

	private static Map<String, String> parse(String encoded)
	{
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : encoded.split("&"))
		{
			int equals = pair.indexOf('=');
			if (equals > 0)
			{
				result.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
			}
		}
		return result;
	}
}
