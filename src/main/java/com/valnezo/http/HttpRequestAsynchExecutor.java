/*
 * Runs HTTP requests and file downloads on new background threads so callers never block.
 * executeAsynchRequest needs initContext to have been called; it builds the GET URL, turns the raw
 * POST string into a map, and calls HttpRequestSynchExecutor.executeRequest. The body is stored in
 * the static mResponse, which callers poll through getResponse. Download results go to native code
 * through NativeLibrary instead.
 */
package com.valnezo.http;

import android.content.Context;
import android.util.Log;

import com.valnezo.troika.AssetsManager;
import com.valnezo.troika.NativeLibrary;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.util.ByteArrayBuffer;

public class HttpRequestAsynchExecutor {

	/**
	 * Body of the newest request. It is "" while a request is pending or after clearResponse, and
	 * null before either has run. Worker threads write it and getResponse reads it from other
	 * threads, hence volatile.
	 */
	static volatile String mResponse;
	/**
	 * Count of issued requests, which each worker compares with its own captured number to tell
	 * whether it is still the newest.
	 */
	static volatile int mRequestNumber = 0;
	
	static Context mContext = null;     	

	
	static String TAG = "HTTP EXECUTOR";
		
	public static String getResponse()
	{
		return mResponse;		
	}
	
	public static void clearResponse()
	{
		mResponse = "";
	}
	
	public static void initContext(Context c)
	{
		mContext = c;		
	}
	
	public static void downloadFileAndSaveToInternalMemory(final String fileURL, final String filePathAndName)
	{
		downloadFileAndSaveToInternaOrExternallMemory(fileURL, filePathAndName, false);
	}

	public static void downloadFileAndSaveToExternalMemory(final String fileURL, final String filePathAndName)
	{
		downloadFileAndSaveToInternaOrExternallMemory(fileURL, filePathAndName, true);
	}
	
	/**
	 * Returns at once. The outcome reaches native code only through
	 * setReturnedFileNameForJustDownloadedFile: the plain name on success or when the file already
	 * exists, and "ERROR:" plus the name on any exception.
	 */
	public static void downloadFileAndSaveToInternaOrExternallMemory(final String fileURL, final String filePathAndName, final boolean external)
	{		
			
		try
		{
			Thread t = new Thread(new Runnable() {
				public void run() {
					URL url;
					
			        try {
			            url = new URL(fileURL);
			            File file;
			            File dir;
			            
			            if(external)
			            {
			            	dir = new File(AssetsManager.getExternalMemoryPath());
			            }
			            else
			            {
			            	dir = new File(AssetsManager.getInternalMemoryPath());
			            }
			            
			            file = new File(dir, filePathAndName);
  
			            // An existing file is not downloaded again, yet its name is still reported
			            // as a success below.
			            if(!file.exists())
			            {
			            	long startTime = System.currentTimeMillis();
			            	Log.d("RRR", "download begining");
			            	Log.d("RRR", "download url:" + url);
		            		Log.d("RRR", "download file dir and name:" + file.getAbsolutePath());
			            	
			            	/* Open a connection to that URL. */
			            	URLConnection ucon = url.openConnection();
			            

			            	/*
			                 * Define InputStreams to read from the URLConnection.
			                 */
			            	InputStream is = ucon.getInputStream();
			            	BufferedInputStream bis = new BufferedInputStream(is);

			            	/*
			                 * Read bytes to the Buffer until there is nothing more to read(-1).
			                 */
			            	ByteArrayBuffer baf = new ByteArrayBuffer(50);

			            	int current = 0;
			            	// The whole body is collected in memory one byte at a time before the
			            	// file is opened, so a failure while reading throws before any file is
			            	// created.
			            	while ((current = bis.read()) != -1) {	                     
			            		baf.append((byte) current);
			            	}
			            	bis.close();
			                   
			                FileOutputStream fos = new FileOutputStream(file);
			                fos.write(baf.toByteArray());
			                fos.close();
		            		Log.d("RRR", "download ready in" + ((System.currentTimeMillis() - startTime) / 1000) + " sec");	                   
			            }
			            else
			            {
			            	Log.d("RRR", "File " + filePathAndName + " already exists, skipping.");
			            }
			          
			            NativeLibrary.setReturnedFileNameForJustDownloadedFile(filePathAndName);
			          
			        } catch (Exception e) {
			        	Log.e("RRR", "Error: ", e);
			        	NativeLibrary.setReturnedFileNameForJustDownloadedFile("ERROR:" + filePathAndName);
			        }	       
			    }
			});

			t.start();
		}
		 catch(Exception e)
	        {
	        	Log.d("RRR", "Error: " + e);
	        }		
	}
	
	
	
	public static void executeAsynchRequest(final String address, final String rawGETValues, final String rawPOSTValues)
	{   
		Log.w("RRR", "RRR J: Requesting asynch request: " + address);
		
		// Incremented and captured before the thread starts. For example, if requests 1 and 2 are
		// both in flight and 1 finishes last, its result is dropped because 1 no longer equals
		// mRequestNumber.
		final int requestNumber = ++mRequestNumber;
		mResponse = "";
		
		if(mContext!=null)
		{
			Thread t = new Thread(new Runnable() {
				public void run() {
					
					String pageAddress = address;
					
					if(rawGETValues != null)
					{
						pageAddress += "?" + rawGETValues;
					}
								
					Log.w("RRR", "RRR J: Executing: " + address);		
					// Blocks only this worker. A null result leaves mResponse at "".
					String response = HttpRequestSynchExecutor.executeRequest(pageAddress, convertPostValues(rawPOSTValues), mContext);           
					
					if(response != null)
					{
						Log.v(TAG, "LINES num: " + response.length());
						Log.v(TAG, response);
						// A response to an older request is dropped once a newer one has started.
						if(requestNumber == mRequestNumber) mResponse = response;
					}
					else
					{
						Log.v(TAG, "RESPONSE NULL");
					}						
				}
				});

			t.start();
		}
		else
		{
			Log.e(TAG, "Uninitialized class - null Context");			
		}		
	}		
	

	 /**
	  * Parses "a=1&b=2" into {a=1, b=2}. Pieces that do not split into exactly two parts, such as
	  * "c", "d=1=2" or "e=" (split drops the trailing empty part), are logged and skipped, and a
	  * repeated key keeps its last value. Returns null for null or empty input, which
	  * executeRequest treats as a GET.
	  */
	 static HashMap<String, String> convertPostValues(String rawPostBody)
	 {   
		 HashMap<String, String> result = null; 
		 if(rawPostBody != null && rawPostBody.length()!=0)
		 {
			 result = new HashMap<String, String>();
			 
			 String pairs[] = rawPostBody.split("&");
			 
			 for(int i=0;i<pairs.length;i++)
			 {
				 final String pair[] = pairs[i].split("=");
				 
				 if(pair.length == 2)
				 {
					 result.put(pair[0], pair[1]);
					 Log.w("RRR", "RRR J: pair: " + pair[0] + " = " + pair[1]);
				 }
				 else
				 {
					 Log.w(TAG, "Error converting post Values in :" + pairs[i]);
				 }
			 }
		 }
		 return result;
	 }

	
	
	
	
}
