/*
 * Tests ScoresSendManager against a stub ScoresServer that serves the path of the real
 * PAGE_ADDRESS and uses the manager's SALT. PAGE_ADDRESS is then pointed at the stub. Each result
 * reaches the stub engine as a call such as sendScoreResponse(level, code), which the tests wait
 * for and compare as text. One test runs a full account cycle, one checks how getResponseFromBR
 * turns answer text into codes for each action, and two check the codes when the server is gone or
 * uses another salt.
 */
package com.valnezo.score;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Engine;
import stubs.Launcher;
import stubs.ScoresServer;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest
{
	private ScoresServer mServer;
	private Context mContext;

	@Before
	public void startServerAndApp() throws Exception
	{
		Engine.clear();
		// The path has to be read from PAGE_ADDRESS before the next line overwrites it with the
		// stub's address.
		mServer = new ScoresServer(new URL(ScoresSendManager.PAGE_ADDRESS).getPath(), ScoresSendManager.SALT);
		ScoresSendManager.PAGE_ADDRESS = mServer.address();
		mContext = Launcher.startApp();
	}

	@After
	public void stopServer()
	{
		mServer.stop();
	}

	private static String response(String name, int count) throws InterruptedException
	{
		// Waits up to 10 s and turns the recorded call into text, so the whole call, arguments
		// included, is compared in one assertion.
		return String.valueOf(Engine.await(name, count, 10000));
	}

	@Test
	public void sendsScoresReadsRankingAndDeletesAccount() throws Exception
	{
		ScoresSendManager.sendScore("Ala", 3, 120);
		assertEquals("sendScoreResponse(3, 0)", response("sendScoreResponse", 1));
		// Resetting the installation and calling init again makes the next score come from a
		// second id, so the ranking holds two players.
		Installation.reset(mContext);
		ScoresSendManager.init(mContext);
		String olaId = Installation.id(mContext);
		ScoresSendManager.sendScore("Ola", 3, 150);
		assertEquals("sendScoreResponse(3, 0)", response("sendScoreResponse", 2));

		ScoresSendManager.getHiScores(3, false);
		// Higher score first, 150 before 120, with names and scores each joined by ';'.
		assertEquals("getHiScoresResponse(3, 0, Ola;Ala, 150;120, false)", response("getHiScoresResponse", 1));
		ScoresSendManager.checkPos(3, true);
		// The current id holds the best score on level 3, so its position is 1.
		assertEquals("checkPosResponse(3, 1, true)", response("checkPosResponse", 1));

		ScoresSendManager.deleteAccount();
		assertEquals("deleteAccountResponse(0)", response("deleteAccountResponse", 1));
		// The test does not assume the new id is in place when the delete answer arrives, so it
		// polls for up to 500 × 10 ms.
		for (int i = 0; i < 500 && olaId.equals(Installation.id(mContext)); i++)
		{
			Thread.sleep(10);
		}
		assertNotEquals(olaId, Installation.id(mContext));
		ScoresSendManager.getHiScores(3, false);
		// Only the first account's score is left after the deletion.
		assertEquals("getHiScoresResponse(3, 0, Ala, 120, false)", response("getHiScoresResponse", 2));
	}

	private static int read(String answer, String action)
	{
		return ScoresSendManager.getResponseFromBR(new BufferedReader(new StringReader(answer)), action);
	}

	@Test
	public void answersAreReadByActionAndMarker()
	{
		// For update, SPOKO on any line means OK even after other lines. DB_ERROR is a server
		// error and AUTH_ERROR an internal one.
		assertEquals(ScoresSendManager.RESPONSE_OK, read("<p>\nSPOKO\n", "update"));
		assertEquals(ScoresSendManager.RESPONSE_SERWER_ERROR, read("DB_ERROR", "update"));
		assertEquals(ScoresSendManager.RESPONSE_INTERNAL_ERROR, read("AUTH_ERROR", "update"));
		assertEquals(ScoresSendManager.RESPONSE_LOGIN_ERROR, read("LOGIN_ERROR", "update"));
		// check reads the number between the || markers, here 7. Empty markers give a server
		// error, while a non-number or DATA_ERROR gives an internal error.
		assertEquals(7, read("pos: ||7||", "check"));
		assertEquals(ScoresSendManager.RESPONSE_SERWER_ERROR, read("||", "check"));
		assertEquals(ScoresSendManager.RESPONSE_INTERNAL_ERROR, read("||seven||", "check"));
		assertEquals(ScoresSendManager.RESPONSE_INTERNAL_ERROR, read("DATA_ERROR", "check"));
		assertEquals(ScoresSendManager.RESPONSE_OK, read("SPOKO", "delete"));
		// delete only accepts SPOKO; a position answer is an internal error there.
		assertEquals(ScoresSendManager.RESPONSE_INTERNAL_ERROR, read("||7||", "delete"));
		// A null reader, which HttpRequestExec returns when there is no answer, maps to no
		// connection whatever the action.
		assertEquals(ScoresSendManager.RESPONSE_NO_CONNECTION, ScoresSendManager.getResponseFromBR(null, "update"));
	}

	@Test
	public void noServerGivesNoConnection() throws Exception
	{
		mServer.stop();
		ScoresSendManager.sendScore("Ala", 3, 120);
		// With nothing listening, the score call reports code -1.
		assertEquals("sendScoreResponse(3, -1)", response("sendScoreResponse", 1));
	}

	@Test
	public void refusedHashGivesInternalError() throws Exception
	{
		mServer.stop();
		// This stub checks hashes with a different salt, so the request is refused, which comes
		// back as -3.
		mServer = new ScoresServer(new URL(ScoresSendManager.PAGE_ADDRESS).getPath(), "another salt");
		ScoresSendManager.PAGE_ADDRESS = mServer.address();
		ScoresSendManager.sendScore("Ala", 3, 120);
		assertEquals("sendScoreResponse(3, -3)", response("sendScoreResponse", 1));
	}
}
