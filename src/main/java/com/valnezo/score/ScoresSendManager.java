/*
 * Sends and fetches leaderboard data over HTTP on background threads and passes each result to
 * native code. init must run first: it stores the Context and the installation id, which each
 * request method copies into final locals when called. Each request builds a POST map signed with
 * a SHA-256 hash of the id, request fields and SALT. It sends the map through
 * HttpRequestExec.executePostRequest on a new thread and turns the reply into a result code. The
 * matching native callback is then called on that worker thread.
 */
package com.valnezo.score;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class ScoresSendManager {

	
	/**
	 * Result codes passed to the native callbacks: 0 for success and negative values for failures.
	 * checkPos may deliver a parsed rank in their place.
	 */
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_NO_CONNECTION = -1;
	public static final int RESPONSE_SERWER_ERROR = -2;
	public static final int RESPONSE_INTERNAL_ERROR = -3;
	public static final int RESPONSE_LOGIN_ERROR = -4;

	static String PAGE_ADDRESS = "http://scores.example/mobile.php";
	static String SALT = "SALT_PLACEHOLDER";

	/**
	 * The deleteAccount worker replaces this after a successful delete, and later requests read it
	 * on the caller's thread, hence volatile.
	 */
	private static volatile String mUUID;
	private static Context mContext;


	public static void init(Context context)
	{
		mContext = context;
		mUUID = getUUID(context);
	}

	static String getUUID(Context context)
	{
		return Installation.id(context);		
	}

	/**
	 * Returns the SHA-256 of the UTF-8 bytes as lowercase hex. BigInteger with signum 1 keeps it
	 * positive, and toString(16) drops leading zeros, so a digest whose first byte is 0x0f gives a
	 * string starting "f" and shorter than 64 characters. Returns "" if the algorithm or encoding
	 * is unavailable.
	 */
	static String getHashSend(String password)
	{		
		try {
			final MessageDigest digest = MessageDigest.getInstance("SHA-256");
			final byte[] byteData = password.getBytes("UTF-8");
			digest.update(byteData);
			final byte[] messageDigest = digest.digest();

			BigInteger number = new BigInteger(1,messageDigest);          
			String result = number.toString(16);

			return result;      

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return "";
	}

	// Returns the code of the first recognised response line
	static int getResponseFromBR(BufferedReader br, String action)
	{
		// A null reader means no connection. With a reader, INTERNAL_ERROR is returned when no
		// line matches before the input ends or an IOException stops reading. Lines that match
		// nothing are skipped, and the action string picks which markers count.
		int result = RESPONSE_NO_CONNECTION;

		if(br!=null)
		{
			result = RESPONSE_INTERNAL_ERROR;

			String line;

			try
			{
				while((line=br.readLine())!=null) {

					Log.v("", "error :" + line);

					if(action=="update")
					{
						if(line.contains("SPOKO"))
						{
							return RESPONSE_OK;
						}
						else if(line.contains("DB_ERROR"))
						{
							return RESPONSE_SERWER_ERROR;
						} 
						else if(line.contains("AUTH_ERROR"))
						{
							return RESPONSE_INTERNAL_ERROR;   
						}
						else if(line.contains("LOGIN_ERROR"))
						{
							return RESPONSE_LOGIN_ERROR;   
						}
					}
					else if(action=="check")
					{
						if(line.contains("DATA_ERROR"))
						{
							return RESPONSE_INTERNAL_ERROR;
						}    
						else if(line.contains("DB_ERROR"))
						{
							return RESPONSE_SERWER_ERROR;
						}    
						else if(line.contains("AUTH_ERROR"))
						{
							return RESPONSE_INTERNAL_ERROR;   
						}
						else if(line.contains("||"))
						{
							// The position lies between the first and last "||": "rank||17||"
							// gives start 6 and stop 8, so "17" is parsed to 17. A line with a
							// single "||", such as "x||5", gives start 3 past stop 1, a server
							// error, and non-numeric text is an internal error.
							int start = line.indexOf("||")+2;
							int stop = line.lastIndexOf("||");

							if(start!=-1 && stop!=-1)
							{
								if(start<stop)
								{		
									final String pos = line.substring(start, stop);

									try 
									{
										return Integer.parseInt(pos);
									} catch (NumberFormatException e) {
										return RESPONSE_INTERNAL_ERROR;
									} 
								}
								else
								{
									return RESPONSE_SERWER_ERROR;
								}
							}
							else
							{
								return RESPONSE_SERWER_ERROR;
							}
						}
					}
					else if(action=="delete")
					{
						if(line.contains("SPOKO"))
						{
							return RESPONSE_OK;
						}    
						else if(line.contains("DB_ERROR"))
						{
							return RESPONSE_SERWER_ERROR;
						} 
						else if(line.contains("AUTH_ERROR"))
						{
							return RESPONSE_INTERNAL_ERROR;   
						}
					}
				}
			} catch (IOException e) {
				Log.e("HTTP", "IO EXCEPTION HTTP READ");
				e.printStackTrace();
			} 
		}

		return result;
	}


	public static void getHiScores(int gameId, boolean last)
	{
		final int gameIdF = gameId;
		final Context context = mContext;
		final boolean lastF = last;

		Log.v("", "dostalem z cpp" + gameId);

		final HashMap<String, String> postParams = new HashMap<String, String>();
		if(last)
		{
			postParams.put("last", "true");
		}       

		postParams.put("gameId", String.valueOf(gameId));       

		Thread t = new Thread(new Runnable() {
			public void run() {

				BufferedReader br = HttpRequestExec.executePostRequest(PAGE_ADDRESS + "?action=scores", 
						postParams, context);

				// Starts at 0, which is RESPONSE_OK, and is only overwritten on failure.
				int response = 0;
				String logins = "";
				String scores = "";

				if(br==null)
				{
					response = RESPONSE_NO_CONNECTION;
				}
				else
				{
					String line;
					String line1 = "";
					String line2 = "";
					int linesNum = 0;

					try {
						// Only the first two lines are kept: line one becomes logins and line two
						// scores, passed on as raw strings. Extra lines are counted but ignored.
						while((line=br.readLine())!=null) {

							linesNum++;

							if(linesNum==1)
							{
								line1 = line;
							}
							else if(linesNum==2)
							{
								line2 = line;
							}
						}

						Log.v("RESPONSE", "LINESNUM: " + linesNum);

						if(linesNum>=2)
						{
							logins = line1;
							scores = line2;
						}
						else
						{
							// With fewer than two lines, the callback gets SERWER_ERROR and empty
							// logins and scores.
							response = RESPONSE_SERWER_ERROR;
						}
					} catch (IOException e) {
						// Logins and scores are assigned only after the loop finishes, so a read
						// failure also sends them empty.
						response = RESPONSE_INTERNAL_ERROR;
						e.printStackTrace();
					} 
				}

				getHiScoresResponseInternal(gameIdF, response, logins, scores, lastF);

			}
		});

		t.start();
	}

	/**
	 * Signs only the id with SALT. The native callback runs before the identity changes, and only
	 * on RESPONSE_OK is Installation.reset called and the id re-read, so later requests send the
	 * new id.
	 */
	static void deleteAccount()
	{
		final Context context = mContext;
		final String uuid = mUUID;
		final String hash = getHashSend(uuid + SALT);      

		final HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("id", uuid);
		postParams.put("hash", hash);       

		Thread t = new Thread(new Runnable() {
			public void run() {

				final BufferedReader br = HttpRequestExec.executePostRequest(PAGE_ADDRESS + "?action=delete", 
						postParams, context);

				final int respCode = getResponseFromBR(br, "delete");
				deleteAccountResponse(respCode);

				if(respCode==RESPONSE_OK)
				{
					Installation.reset(mContext);
					mUUID = Installation.id(mContext);
				}
			}
		});

		t.start();
	}


	public static void sendScore(String login, int gameId, int score)
	{
		final int gameIdF = gameId; //must be in final to get into thread, final at the same time
		final Context context = mContext;
		final String uuid = mUUID; //must be in final to get into thread, final at the same time
		// The hash input is the plain concatenation of id, gameId, score and SALT. For example, id
		// "abc", game 3 and score 120 hash "abc3120" followed by SALT. The login is sent but not
		// hashed.
		final String hash = getHashSend(uuid + String.valueOf(gameId) + String.valueOf(score) + SALT);

		Log.v("", "java dostalem do update plnsaza" + gameId + " oraz punkty" + score + " login:" + login);

		final HashMap<String, String> postParams = new HashMap<String, String>();
		postParams.put("id", uuid);
		postParams.put("name", login);
		postParams.put("gameId", String.valueOf(gameId));
		postParams.put("score", String.valueOf(score));
		postParams.put("hash", hash);       

		Thread t = new Thread(new Runnable() {
			public void run() {

				final BufferedReader br = HttpRequestExec.executePostRequest(PAGE_ADDRESS + "?action=update", 
						postParams, context);

				final int respCode = getResponseFromBR(br, "update");

				sendScoreResponseInternal(gameIdF, respCode);
			}
		});

		t.start();
	}

	static void sendScoreResponseInternal(int gameId, int response)   
	{
		Log.d("RESPONSE", "SEND SCORE: Game id: " + gameId + " response: " + response );
		sendScoreResponse(gameId, response);
	}


	private static void getHiScoresResponseInternal(int gameId, int response, String logins, String scores, boolean last)  
	{
		Log.d("RESPONSE", "GET SCORE: Game id: " + gameId + " response: " + response );
		Log.d("RESPONSE", "GET SCORE: logins: " + logins);
		Log.d("RESPONSE", "GET SCORE: scores: " + scores);
		getHiScoresResponse(gameId, response, logins, scores, last);
	}

	static void checkPosResponseInternal(int gameId, int response, boolean last)   
	{
		Log.d("RESPONSE", "CHECK SCORE: Game id: " + gameId + " response: " + response );
		checkPosResponse(gameId, response, last);
	}



	//Requests the player's ranking position for the given game
	public static void checkPos(int gameId, boolean last) {

		final boolean lastResults = last;
		final int gameIdF = gameId; //must be in final to get into thread, final at the same time
		final Context context = mContext;
		final String uuid = mUUID; //must be in final to get into thread, final at the same time
		// Hashes id, gameId and SALT; the "last" flag is sent unhashed, and only when true.
		final String hash = getHashSend(uuid + String.valueOf(gameId) + SALT);

		final HashMap<String, String> postParams = new HashMap<String, String>();

		postParams.put("id", uuid);
		if(lastResults)
		{
			postParams.put("last", "true");
		}  

		postParams.put("gameId", String.valueOf(gameId));
		postParams.put("hash", hash);  

		Thread t = new Thread(new Runnable() {
			public void run() {

				final BufferedReader br = HttpRequestExec.executePostRequest(PAGE_ADDRESS + "?action=check", 
						postParams, context);

				final int respCode = getResponseFromBR(br, "check");

				checkPosResponseInternal(gameIdF, respCode, lastResults);
			}
		});

		t.start();
	}

	/**
	 * Implemented in native code. Each is called on the worker thread that handled the request,
	 * not on the caller's thread.
	 */
	public static native void deleteAccountResponse(int response);
	public static native void sendScoreResponse(int gameId, int response); 
	public static native void getHiScoresResponse(int gameId, int response, String logins, String scores, boolean last);
	public static native void checkPosResponse(int gameId, int response, boolean last);
}
