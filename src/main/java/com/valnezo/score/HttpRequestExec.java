package com.valnezo.score;

import android.content.Context;

import com.valnezo.http.HttpRequestSynchExecutor;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;

/**
 * Blocking POST for the scores server; must be run off the UI thread.
 */
public class HttpRequestExec {

	/**
	 * Returns a reader over the server's answer, or null when there is no answer, which
	 * ScoresSendManager reads as no connection.
	 */
	public static BufferedReader executePostRequest(String address, HashMap<String, String> postValues, Context context)
	{
		final String response = HttpRequestSynchExecutor.executeRequest(address, postValues, context);
		// A null answer comes back as a null reader rather than an empty one, so callers must
		// check for null before reading.
		if(response == null)
		{
			return null;
		}
		// The whole answer is already in memory; the reader only lets callers take it line by
		// line.
		return new BufferedReader(new StringReader(response));
	}
}
