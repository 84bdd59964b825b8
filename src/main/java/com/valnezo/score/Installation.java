package com.valnezo.score;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * This installation's id: a random UUID made once and kept in a file in the app's files folder.
 */
public class Installation {

	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	public synchronized static String id(Context context)
	{
		// The id is read from disk once and then kept for the whole process; reset clears both
		// copies.
		if(sID == null)
		{
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try
			{
				if(!installation.exists())
				{
					writeInstallationFile(installation);
				}
				sID = readInstallationFile(installation);
			}
			catch(Exception e)
			{
				// Any I/O failure is rethrown unchecked, so callers get no id at all rather than a
				// made-up one.
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	/**
	 * Forgets the id, so that the next id(Context) makes a new one.
	 */
	public synchronized static void reset(Context context)
	{
		// Both the file and the cached value have to go; clearing only sID would read the old id
		// back from disk.
		new File(context.getFilesDir(), INSTALLATION).delete();
		sID = null;
	}

	private static String readInstallationFile(File installation) throws IOException
	{
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		// writeInstallationFile writes only the UUID text, so the whole file is the id.
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException
	{
		FileOutputStream out = new FileOutputStream(installation);
		out.write(UUID.randomUUID().toString().getBytes());
		out.close();
	}
}
