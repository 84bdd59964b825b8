/*
 * Runs an in-process HTTP server for tests on loopback, on a port the system picks, so url() is
 * the way to reach it. One handler takes every path. /echo builds a CRLF-separated answer from the
 * method, the raw query and the decoded form body, ordered by field name. /files/ looks the rest
 * of the path up in the files map and counts each such request. A null body, from an unknown path
 * or a missing file, becomes a 404.
 */
package com.valnezo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A web server of the tests' own on 127.0.0.1: /echo answers the method, the query and the form
 * fields, a line each; /files/NAME serves the bytes put under NAME; anything else is 404.
 */
public class TestServer
{
	public final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	public final AtomicInteger fileRequests = new AtomicInteger();
	private final HttpServer mServer;

	public TestServer() throws IOException
	{
		// Port 0 lets the system choose a free port; a backlog of 0 takes the default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals("/echo"))
		{
			// getRawQuery is null when there is no query, so the second line then reads null, as
			// WebTest expects for a plain POST.
			StringBuilder answer = new StringBuilder(exchange.getRequestMethod() + "\r\n" + exchange.getRequestURI().getRawQuery());
			// A TreeMap orders fields by name, so the answer does not depend on the order the
			// client sent them in.
			Map<String, String> form = new TreeMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			{
				// A limit of 2 keeps any '=' inside the value; pieces with no '=', such as the
				// single empty piece of an empty body, are dropped.
				String[] field = pair.split("=", 2);
				if (field.length == 2)
				{
					form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
				}
			}
			form.forEach((name, value) -> answer.append("\r\n").append(name).append('=').append(value));
			body = answer.toString().getBytes(StandardCharsets.UTF_8);
		}
		else if (path.startsWith("/files/"))
		{
			// The count goes up before the lookup, so requests for missing files are counted too.
			fileRequests.incrementAndGet();
			body = files.get(path.substring("/files/".length()));
		}
		if (body == null)
		{
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
