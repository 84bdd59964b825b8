/*
 * Static helpers that let an Android activity held in mContext open system screens, capture
 * screenshots, delete files, extract zip archives and download files in the background. The intent
 * methods build an Intent and start it from mContext, and most of them log failures instead of
 * throwing. downloadFileAsync sets the internal files path, creates the shared progress map and
 * starts a thread running DownloadRunnable. That thread streams the file to a temporary name,
 * reports progress, errors and completion through the three native methods, and renames the file
 * when it finishes. getDownloadedFileProgress reads the same map from any thread, and every intent
 * or screenshot method needs mContext set before it is called.
 */
package com.valnezo.troika.androidutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.format.Time;
import android.util.Log;

import com.valnezo.troika.AssetsManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class Utils {
	/**
	 * Activity that starts every intent and supplies the package name for the screenshot folder.
	 * If it is null, methods that catch Exception log the failure, while addNewContact and
	 * captureScreen throw.
	 */
	public static Activity mContext;
	public static GLSurfaceView mView;

	/**
	 * Opens a chooser for a plain-text ACTION_SEND with a fixed recipient and subject and an empty
	 * body. It starts with request code 0, so any result goes to the activity's onActivityResult.
	 */
	public static void sendEmail() {
	    Log.w("RRR", "MAIL");
		try {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"office@studio.example"});
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "I like your DEMO APP");
		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		    mContext.startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."),0);
		} catch (Exception e) {
			Log.e("SampleApp", "Failed to invoke mail", e);
		}
	}
	
	/**
	 * ACTION_DIAL only opens the dialer with the number filled in and does not place the call, so
	 * no call permission is needed.
	 */
	public static void call() {
		try {
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:+48000000000"));
			mContext.startActivity(intent);
		} catch (Exception e) {
			Log.e("SampleApp", "Failed to invoke call", e);
		}
	}
	
	/**
	 * The argument is ignored, and the result joins model, manufacturer and product with slashes.
	 */
	public static String getDeviceName(String aUnused) {
		Log.w("RRR", "["+android.os.Build.MODEL + "]");
		return android.os.Build.MODEL + "/" + android.os.Build.MANUFACTURER + "/" + android.os.Build.PRODUCT;
	}	
	
	public static void gotoYoutube() {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("http://www.youtube.com/user/SampleChannel"));
			mContext.startActivity(intent);
		} catch (Exception e) {
			Log.e("SampleApp", "Failed to invoke address", e);
		}
		
	}

	/**
	 * Opens the contact-insert screen with name, phone, email and postal address filled in. There
	 * is no try block, so a failure such as a missing contacts app reaches the caller.
	 */
	public static void addNewContact() {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		String name = "Sample Company";
		String phone = "48000000001";
		String email = "info@company.example";
		String postalAdress = "Sample Street 1 Sample City 00-000 Sample Country";

		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
		intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
		 
		intent.putExtra(ContactsContract.Intents.Insert.POSTAL, postalAdress);

		mContext.startActivity(intent);
	}
	
	
	/**
	 * Uri.parse does not validate aUrl, so a string that no app can handle fails only at
	 * startActivity, and that failure is logged.
	 */
	public static void visitPage(String aUrl) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(aUrl));
			mContext.startActivity(intent);
		} catch (Exception e) {
			Log.e("SampleApp", "Failed to invoke address", e);
		}
		
	}
	
	/**
	 * Downloads aUrl on the calling thread into the root of external storage under fileName, then
	 * offers that same path to a chooser as a PDF. A network, file or intent failure is logged and
	 * skips the remaining steps.
	 */
	public static void shareViaMailIntent(String aUrl, String fileName, String subject, String text) {
		try {
			URL url = new URL(aUrl);
			URLConnection conection = url.openConnection();
			conection.connect();
			
			conection.getContentLength();
			
		    // openStream makes a second request, separate from the connection opened above.
		    InputStream input   = new BufferedInputStream(url.openStream());
		    OutputStream output = new FileOutputStream (Environment.getExternalStorageDirectory() + "/" + fileName);
	 
		    byte data[] = new byte[1024];
		    long total = 0;
		    int count;
		    while ((count = input.read(data)) != -1) {
				total += count;
		        output.write(data, 0, count);	
		    }
	 
		    output.flush();
		    output.close();
		    input.close();
			
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			
			shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://"+ Environment.getExternalStorageDirectory() + "/" + fileName));
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, text);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); 
 			shareIntent.setType("application/pdf");
 			mContext.startActivity(Intent.createChooser(shareIntent, "Send"));

		} catch (Exception e) {
			Log.e("SampleApp", "Failed to invoke address", e);
		}
		
		
	}

	/**
	 * aPixels holds four ints per pixel (R, G, B, alpha) with rows ordered bottom to top. It
	 * writes a 512-wide screenshot padded to 512x512 and a 128x128 thumbnail, and it shares the
	 * larger file.
	 */
	public static void captureScreen(String aFileName, int aPixels[], int aScreenWidth, int aScreenHeight) {

		System.gc();
		//create bitmap screen capture
		int screeshotWidthMax = 512;
		int thumbnailWidthMax = 128;
		
		int[] rgb = new int[aScreenWidth*aScreenHeight*3];
		
		// Each pixel i reads aPixels[i*4] to aPixels[i*4+2], so pixel 2 uses entries 8, 9 and 10,
		// and each value should be in 0..255.
		for (int i=0; i<aScreenWidth*aScreenHeight; i++) {
			rgb[i] = Color.rgb(aPixels[i*4 + 0], aPixels[i*4 + 1], aPixels[i*4 + 2]); // i*4 - ignore alpha
		}
		
		// A newly created RGB_565 bitmap is filled with zeros, which is black, so only the rows
		// copied below change it.
		Bitmap bitmapBlack = Bitmap.createBitmap(screeshotWidthMax, screeshotWidthMax, Bitmap.Config.RGB_565);
		Bitmap bmp = Bitmap.createBitmap( aScreenWidth, aScreenHeight, Bitmap.Config.RGB_565 );
		
		// negative stride flips the image vertically, starting from the last row
	    bmp.setPixels(rgb, aScreenWidth*(aScreenHeight-1), -aScreenWidth, 0, 0, aScreenWidth, aScreenHeight);
		File file, fileMini;
		File sdCard = Environment.getExternalStorageDirectory();
		// The folder is the app's own directory on external storage, and mkdirs also creates any
		// missing parent folders.
		File dir = new File (sdCard.getAbsolutePath() + "/Android/data/" + mContext.getPackageName() + "/files/screenshots/");
		

		if(!dir.exists())
		    dir.mkdirs();
		
		file = new File(dir, aFileName + "_black" + ".png");
		fileMini     = new File(dir, aFileName + "_mini" + ".png");

		// Keeps the aspect ratio at width 512. An 800x480 screen gives 512*(480/800)=307.2, which
		// truncates to a height of 307.
		Bitmap scaled     = Bitmap.createScaledBitmap(bmp, screeshotWidthMax, (int)(screeshotWidthMax*((float)aScreenHeight/(float)aScreenWidth)), true);
		// The thumbnail is always square, so a screen that is not square appears stretched.
		Bitmap scaledMini = Bitmap.createScaledBitmap(bmp, thumbnailWidthMax, thumbnailWidthMax, true);
		
		// The scaled image is copied onto a 512x512 black canvas. The space below the scaled
		// height stays black, and rows of a scaled height above 512 are cut off.
		for (int i=0;i<Math.min(screeshotWidthMax, scaled.getHeight());i++) {
 			for (int j=0;j<screeshotWidthMax;j++) {
 				int pixCol = scaled.getPixel(j,i);
 				bitmapBlack.setPixel(j,i,pixCol);
			}			
		}

		  
		try {
		    FileOutputStream out  = new FileOutputStream(file);
		    if(bitmapBlack != null) {
		    	bitmapBlack.compress(Bitmap.CompressFormat.PNG, 100,out);
				}
		  
		    out.flush();
		    out.close();

		    
			// The share chooser starts after the padded image is closed on disk, and before the
			// thumbnail is written.
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	        sharingIntent.setType("image/png");
	        Uri imageUri = Uri.fromFile(file);
	        sharingIntent.putExtra(Intent.EXTRA_STREAM,  imageUri);
	        mContext.startActivity(Intent.createChooser(sharingIntent, "Share image using"));
	        
		    out   = new FileOutputStream(fileMini);		    
		    if(scaledMini != null) {		    	
		    	scaledMini.compress(Bitmap.CompressFormat.PNG, 100,out);
			}
		    
		    out.flush();
		    out.close();
		  
		    Log.v("", "screenshot saved..." + aFileName + ".png" + " and " + aFileName + "_mini" + ".png");
		    
		} catch (FileNotFoundException e) {
		    e.printStackTrace();
		    
		} catch (IOException e) {
		    e.printStackTrace();
		}
	}
	
   /**
    * A missing file is only logged, and a delete that fails is silent.
    */
   public static void deleteFile(String aFilePath) {
        try {
            File file = new File(aFilePath);
            if(file.exists()) {
                if(file.delete()) {
    	            Log.v("RRR", "File: " + aFilePath + " succesfully deleted");
                }
          	} else {
          		Log.v("RRR", "File: " + aFilePath + " doesn't exist");
          	}
        } catch (Exception e) {
           e.printStackTrace();
        }
	}
	
   /**
    * Deletes the children depth-first before the folder itself, because File.delete does not
    * remove a folder that still has contents. A path that does not exist is not a directory, so
    * only the final delete runs, and it does nothing.
    */
   public static void deleteFolderRecursive(String aDirPath) {
		File fileOrDirectory = new File(aDirPath);
	    if (fileOrDirectory.isDirectory()) {
		    for (File child : fileOrDirectory.listFiles()) {
		    	deleteFolderRecursive(child.getAbsolutePath()); 
				Log.v("RRR","Java Removing:" + child.getName());
			}
	    }
		fileOrDirectory.delete();
	}
	
	/**
	 * Any ZipException, including an entry that would land outside the destination, is printed and
	 * not passed on.
	 */
	public static void unzip(String aZipFilePath, String aDestinationFolder) {
		ZipFile zipFile;
		try {
			zipFile = new ZipFile(aZipFilePath);
			extractEntries(zipFile, aDestinationFolder);
		} catch (ZipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks every entry first and extracts only afterwards, so one bad entry stops the whole
	 * archive before any file is written.
	 */
	private static void extractEntries(ZipFile zipFile, String aDestinationFolder) throws ZipException {
		try {
			// getCanonicalPath resolves ".." parts and symbolic links, so both sides of the
			// comparison below are real paths.
			String basePath = new File(aDestinationFolder).getCanonicalPath();
			List<?> headers = zipFile.getFileHeaders();
			if (headers == null) {
				return;
			}
			for (Object header : headers) {
				FileHeader fileHeader = (FileHeader) header;
				// With base /data/x, the entry "../y" resolves to /data/y and fails the check
				// below.
				String entryPath = new File(basePath, fileHeader.getFileName()).getCanonicalPath();
				// Adding the separator stops a sibling folder such as /data/xy from passing as a
				// child of /data/x. The equals test accepts an entry that resolves to the base
				// itself.
				if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
					throw new ZipException("Entry is outside of the target dir: " + fileHeader.getFileName());
				}
			}
			for (Object header : headers) {
				zipFile.extractFile((FileHeader) header, aDestinationFolder);
			}
		} catch (IOException e) {
			// An IOException from resolving a path is wrapped, so unzip handles it the same way as
			// a zip error.
			throw new ZipException(e.getMessage());
		}
	}
	
	/**
	 * The password is applied only when the archive reports encryption, so it is ignored for plain
	 * archives.
	 */
	public static void unzip(String aZipFilePath, String aDestinationFolder, String aPassword) {
		ZipFile zipFile;
		try {
			zipFile = new ZipFile(aZipFilePath);
			if (zipFile.isEncrypted()) {
			    zipFile.setPassword(aPassword);
			}
			
			extractEntries(zipFile, aDestinationFolder);
		} catch (ZipException e) {
			e.printStackTrace();
		}
	}

	public static String getTime() {
		Time now = new Time();
		now.setToNow();
		// format2445 gives the current local time in the compact RFC 2445 form, and any space is
		// turned into an underscore.
		return now.format2445().replace(' ', '_');
	}
	
	
	@SuppressLint("NewApi")
	public static long getFreeSpace(String aPath) {
		// This default is returned if getFreeSpace throws. Catching Throwable also covers errors
		// such as NoSuchMethodError on platforms that lack the method.
		long rest = 1000000;
		try {
			File path = new File(aPath);
			rest = path.getFreeSpace();
		} 
		catch (Throwable e) {
			// keep the default value when free space can't be read
		}
		return rest;
	}

	/**
	 * Downloads a single file on its own thread, using the static path and progress map that
	 * downloadFileAsync sets.
	 */
	public static class DownloadRunnable implements Runnable {
		private String mServerName = null;
		private String mFileName = null; 

		DownloadRunnable(String serverName, String fileName) {
			mServerName = serverName;
			mFileName = fileName; 
			// Marks the file as started at 0%. mDownloadedFiles must already exist, and
			// downloadFileAsync ensures that before it builds the runnable.
			mDownloadedFiles.put(mFileName, 0);
			
		}

		public void run() {
			String fileDest = mServerName + "/" + mFileName;
		    try {
		        URL url = new URL(mServerName + "/" + mFileName);
		        URLConnection conection = null;
		        try {
		        	conection = url.openConnection();
		        	conection.connect();
		        } catch (Exception e) {
		        	Log.e("RRR","Error creating connection for:" + fileDest + " " + e.toString());
		        	setDownloadingProgress(mFileName, -1);
					setIsDownloadCompleted(mFileName,0);
					errorOccured(mFileName, 1);
					return;
		        }
				// getContentLength returns -1 when the length is unknown, and -1 never exceeds the
				// free space, so such downloads go ahead.
				int lenghtOfFile = conection.getContentLength();
				
				long freeSpace = getFreeSpace(mApplicationFilesPath);
				if (lenghtOfFile>freeSpace) {
					Log.v("RRR", "Error. No requried space left for file: " + mFileName + ". Connection close!");
					setDownloadingProgress(mFileName, -1);
		        	setIsDownloadCompleted(mFileName,0);
					errorOccured(mFileName, 1);
					return;
				} else {
					Log.v("RRR Java", "plik ma wielko\u015b\u0107: " + lenghtOfFile + "");
				}
				int READ_SIZE = 1024;
			    byte data[] = new byte[READ_SIZE];
			    InputStream input   = new BufferedInputStream(url.openStream());
	
			    // Writing under a temporary suffix means the final name only appears after the
			    // rename, once the download is complete.
			    FileOutputStream out  = new FileOutputStream(mApplicationFilesPath + "/" + mFileName + ".Troika_Temp_File");
			    long total = 0;			    
			    int count;
			    // read returns -1 only at end of stream, so the loop keeps going through reads of
			    // zero bytes.
			    while ((count = input.read(data,0,READ_SIZE)) >=0) {
					total += count;

					out.write(data,0,count);
					
					// With an unknown length of -1 or a length of 0, progress is reported as 0.
					// Example: 512 of 2048 bytes gives 25.
					int progress = lenghtOfFile > 0 ? (int)((100 * total)/lenghtOfFile) : 0;
					// Stores the percentage so that getDownloadedFileProgress can read it from
					// another thread.
					mDownloadedFiles.put(mFileName, progress);
					
					// publishing the progress....
					setDownloadingProgress(mFileName, progress);
			    }
			    out.close();
				// check if data downloaded
					
				if (total == 0 & lenghtOfFile<=0) {
					Log.v("RRR", "Error. File size of ZERO detected.");
					setDownloadingProgress(mFileName, -1);
					setIsDownloadCompleted(mFileName,0);
					errorOccured(mFileName, 1);
					return;
				}
			    
			    File tempFile = new File(mApplicationFilesPath + "/" + mFileName + ".Troika_Temp_File");
			    File downloadedFile = new File(mApplicationFilesPath + "/" + mFileName);
			    // renameTo returns false instead of throwing. On that path, progress -1 and an
			    // error are reported, but no completion flag is sent.
			    boolean success = tempFile.renameTo(downloadedFile);
			    
		    	if (success == false) {
	    			setDownloadingProgress(mFileName, -1);
	    			errorOccured(mFileName, 1);
		    	} else
	    			setIsDownloadCompleted(mFileName,1);
			} catch (Exception e) {
				Log.e("RRR","Error: " + e.toString());
				Log.e("RRR","Error creating connection for:" + fileDest + " " + e.toString());
	        	setIsDownloadCompleted(mFileName,0);
				errorOccured(mFileName, 1);
				setDownloadingProgress(mFileName, -1);
			}  
		}
    }

    /**
     * Implemented in native code through JNI, and called from the download thread, not the
     * caller's thread.
     */
    public static native void setIsDownloadCompleted(String aFileName, int value);
    public static native void setDownloadingProgress(String aFileName, int aProgress);
    public static native void errorOccured(String aFileName, int aError);
    
    /**
     * Overwritten on every downloadFileAsync call, and shared by all running downloads.
     */
    private static String mApplicationFilesPath = null;
    /**
     * Maps each file name to its last reported percentage. It is created lazily, and it is
     * concurrent because download threads write to it while callers read it.
     */
    private static ConcurrentHashMap<String,Integer> mDownloadedFiles = null;
    
	/**
	 * Returns at once, since the work runs on a new thread started for each call.
	 */
	public static void downloadFileAsync(String aServerName, String aFile) {
		Log.e("RRR","Starting to download: " + aServerName + "/" + aFile);
		mApplicationFilesPath = AssetsManager.getInternalMemoryPath();
		if (mDownloadedFiles==null) mDownloadedFiles = new ConcurrentHashMap<String, Integer>();
		Runnable runnable = new DownloadRunnable(aServerName, aFile);
		Thread mythread = new Thread(runnable);
		mythread.start();
	}

	/**
	 * An unknown name makes get return null, and unboxing that null throws, as does reading the
	 * map before any download has started. Both cases are logged and return 0.
	 */
	public static int getDownloadedFileProgress(String aFileName) {
		try {
			return mDownloadedFiles.get(aFileName);
		} catch (Exception e) {
			Log.e("RRR", "getDownloadedFileProgress", e);
			return 0;
		}
		
	}
	
}
