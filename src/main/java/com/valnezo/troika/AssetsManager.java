/*
 * Acts as the Java side of a native engine: it reads asset and storage files into byte arrays
 * handed to the native setJavaReturnedBytes, decodes images into OpenGL ES 1.0 textures with a
 * full mipmap chain, forwards sound calls to SoundsManager, and answers storage, language and
 * network queries. All state is static and shared. init must run first so mContext and mGl are
 * set, and initExternalStorage must run before anything that reads mExternalStorageDirectory. The
 * texture loaders store the decoded size, which callers read through the getters right after a
 * load. Results meant for native code are ints where 0 means failure, or texture names.
 */
package com.valnezo.troika;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLUtils;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class AssetsManager {
	/**
	 * Source of assets, the files directory, the package name and system services; it is null
	 * until init, so nearly every method depends on init having run.
	 */
	public static Activity mContext;
	/**
	 * Every GL call in the texture loaders goes through this object, so those loaders need the GL
	 * context it belongs to to be current on the calling thread.
	 */
	private static GL10 mGl;
	/**
	 * Overwritten by loadTexture, loadTextureWithAlpha and loadTextureData on success, so the
	 * getters only describe the most recent successful load.
	 */
	private static int mLastLoadedTextureWidth;
	private static int mLastLoadedTextureHeight;
	
	private static String[] modelsNames;
	private static String[] modelsAssetsNames;
	/**
	 * Filled by getFilesNumberFromInternal and indexed by getInternalFileName.
	 */
	private static String[] mInternalFiles;
	
	/**
	 * Reset to 0 by initExternalStorage when external storage is not usable, and returned by
	 * getFilesNumber.
	 */
	public static int mFilesNumber = 0;
	public static int mFilesNumberFromInternal = 0;
	public static int mFilesAssetsNumber = 0;
	
	/**
	 * Empty until initExternalStorage runs; afterwards it ends with a slash, so names can be
	 * appended directly.
	 */
	public static String mExternalStorageDirectory = "";
	public static File mInternalStorageDirectory = null;
	
	/**
	 * Chooses how pixels are packed into ints so that, read as bytes in native order, each pixel
	 * comes out R, G, B, A; on little-endian the int 0xAABBGGRR lies in memory as RR GG BB AA.
	 */
	private static final boolean IS_LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
		
	/**
	 * Sound setup happens here too, so sounds can only be loaded or played after this call.
	 */
	public static void init(Activity context, GL10 gl)
	{
		mContext=context;
		mGl=gl;
		SoundsManager.init(mContext,8);
	}
	
	public static void loadSound(String fileName)
	{
		SoundsManager.loadSound(fileName, mContext);
	}
	
	public static void playSound(String fileName)
	{
		SoundsManager.playSound(fileName, mContext);
	}
	
	public static void playSoundFromRawFolder(String fileName, int aLoop, int aSoundVolume)
	{
		SoundsManager.playSoundFromRawFolder(fileName, aLoop, mContext, aSoundVolume);
	}
	
	public static void stopSound(String fileName)
	{
		SoundsManager.stopSound(fileName);
	}
	
	public static void stopAllSounds()
	{
		SoundsManager.stopAllSounds();
	}
	
	public static void pauseSound(String fileName)
	{
		SoundsManager.pauseSound(fileName);
	}
	
	public static void resumeSound(String fileName)
	{
		SoundsManager.resumeSound(fileName);
	}
	
	public static float getSoundLength(String fileName)
	{
		return SoundsManager.getSoundLength(fileName);
	}
	
	public static float getCurrentTime(String fileName)
	{
		return SoundsManager.getCurrentTime(fileName);
	}
	
	public static void seekSound(String fileName, float time)
	{
		SoundsManager.seekSound(fileName, time);
	}
	
	public static void playBackgroundSound(String aFileName, boolean aLoop, int aBackgroundVolume)
	{
		Log.v("", "Java playing with volume: "+aBackgroundVolume);
		SoundsManager.playBackgroundMusic(mContext, aFileName, aLoop, aBackgroundVolume);
	}
	
	private static void initInternalStorage()
	{
	}
	
	public static String getSystemLanguage()
	{
	    // Returns the default locale's language code in lower case, for example "en" for an
	    // English locale.
	    final String language = Locale.getDefault().getLanguage().toLowerCase();
	    Log.w("RRR", "Language: "+language);
	    return language;
	}
	
	/**
	 * Returns the absolute path of the app's files directory, creating it when missing; if any
	 * exception is thrown, the initial empty string is returned.
	 */
	public static String getInternalMemoryPath()
	{
		String directory = "";
		
		try
		{
			directory = mContext.getFilesDir().getAbsolutePath();

			// Create the folder if it does not exist
			File create=new File(directory);
			if(!create.exists())
			{
				Log.v("", "internal folder does not exist, creating...");
				create.mkdirs();
				if(!create.exists()) Log.v("","grds");
			}
			
		} catch (Exception e) {
		}
		
		return directory;
	}
	
	/**
	 * Builds <external storage>/Android/data/<package>/files/ and tries to create it; exceptions
	 * are swallowed, so the path is returned whether or not the folder could be made.
	 */
	public static String getExternalMemoryPath()
	{
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File (sdCard.getAbsolutePath() + "/Android/data/");  
		String directory = dir+"/"+mContext.getPackageName()+"/files/";
		
		try
		{	
			// Create the folder if it does not exist
			File create=new File(directory);
			if(!create.exists())
			{
				Log.v("", "external folder does not exist, creating...");
				create.mkdirs();
				if(!create.exists()) Log.v("","grds");
			}
			
		} catch (Exception e) {
		}
		
		return directory;
	}
	
	/**
	 * Sets mExternalStorageDirectory unconditionally, but creates the folder only when the media
	 * is mounted and writable; otherwise mFilesNumber is reset to 0.
	 */
	public static void initExternalStorage()
	{
		mExternalStorageDirectory = Environment.getExternalStorageDirectory() + "/Android/data/"+mContext.getPackageName()+"/files/" ;
		Log.d("RRR", "INIT EXTERNAL STORAGE: "+mExternalStorageDirectory);
		
		// Folder State Checks
		if(isExternalStorageAvailable() && !isExternalStorageReadOnly())
		{
			try
			{				
				// Create the folder if it does not exist
				File create=new File(mExternalStorageDirectory);
				if(!create.exists())
				{
					
					Log.v("", "folder does not exist, creating...");
					create.mkdirs();
					if(!create.exists()) Log.v("","grds");
				}
				else
				{
					Log.v("", "folder exists");
				}
				
			} catch (Exception e) {
				
				Log.v("Exception","can not read the folder "+ e);
				
			}
			
		}
		else
		{
			// Print a little warning message that no storage is available.
			Log.w("FileUtils", "Storage not available or read only");
			mFilesNumber=0;
		}
		return;
	}
	
	public static String getFilesList(String aPath)
	{
		String filesList = "";
		
		aPath = aPath.replace("/*.png","");
		aPath = aPath.replace("/*.jpg","");
		aPath = aPath.replace("assets/","");
		
		AssetManager am = mContext.getAssets();
        String[] list = null;
		try {
			list = am.list(aPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (int i=0;i<list.length;i++)
		{
			filesList+=list[i]+";";
		}

		return filesList;
	}
	
	/**
	 * Lists a folder under <external storage>/Android/data/<package>/ (not its files/ subfolder),
	 * returning names joined with ';' or "No Files" when the folder is missing or cannot be
	 * listed. Doubled slashes in the path are collapsed by File.
	 */
	public static String getFilesListFromMemoryCard(String aPath)
	{
		String filesList = "";
		
		aPath = aPath.replace("/*.png","");
		aPath = aPath.replace("/*.jpg","");
		
		File sdCard = Environment.getExternalStorageDirectory();
		String[] list = (new File(sdCard.getAbsolutePath() + "/Android/data/"+mContext.getPackageName()+"//"+aPath+"//")).list();
		if (list!=null)
		{
			for (int i=0;i<list.length;i++)
			{
				Log.v("",list[i]+" java");
				filesList+=list[i]+";";
			}
			return filesList;
		}
		else
		{
			return "No Files";
		}
	}
	
	/**
	 * Returns 1 if the file can be found, else 0. Any name containing "assets" is opened through
	 * the asset manager; any other name is looked up under mExternalStorageDirectory, and only
	 * when that storage is mounted writable.
	 */
	public static int doesFileExist(String fileName)
	{
		if(!fileName.contains("assets"))
		{
			if(isExternalStorageAvailable() && !isExternalStorageReadOnly())
			{
				try
				{				
					File file = new File(mExternalStorageDirectory, fileName);
					if(!file.exists())
					{
						return 0;
					}
				}
				catch (Exception e)
				{
					return 0;
				}
			}
			else
			{
				// Print a little warning message that no storage is available.
				Log.w("FileUtils", "Storage not available or read only");
				return 0;
			}
		}
		else
		{
			// The escaped slash matches a literal '/', so every "assets/" is removed:
			// "assets/sfx/hit.wav" becomes "sfx/hit.wav".
			String pattern = "assets\\/";			
			String newString=fileName.replaceAll(pattern,"");
			
			try
			{
				InputStream inp = mContext.getAssets().open(newString);
				inp.close();
			}
			catch(IOException e)
			{
				return 0;
			}
		}
		
		return 1;
	}
	
	/**
	 * Delivers the file contents through setJavaReturnedBytes rather than a return value. Asset
	 * reads that fail deliver a single zero byte; in the non-asset branch an exception is only
	 * logged and nothing is delivered.
	 */
	public static void loadFile(String fileName)
	{
		if(fileName.contains("assets"))
		{
			byte [] byteArray;
			String pattern = "assets\\/";			
			String newString=fileName.replaceAll(pattern,"");
			
			try {
				InputStream inp = mContext.getAssets().open(newString);
				byteArray = getBytesFromInputStream(inp);
				inp.close();
				setJavaReturnedBytes(byteArray);
				
				} catch (IOException e) {
				
				Log.e("RRR","Loading file "+newString, e );
				// A one-byte array is zero-filled, the same content an empty file gets from
				// getBytesFromInputStream.
				byteArray = new byte[1];
				setJavaReturnedBytes(byteArray);
				
				}
		}
		else
		{
			try {
				File file = new File(mInternalStorageDirectory, fileName);
				if(!file.exists())
				{
					Log.e("", "file: "+file+" does not exists");
					byte [] byteArray = new byte[1];
					setJavaReturnedBytes(byteArray);
				}
				else
				{
					FileInputStream fis = new FileInputStream(file);
					byte [] byteArray = getBytesFromInputStream(fis);
					fis.close();
					setJavaReturnedBytes(byteArray);
				}
			}
			catch (Exception e)
			{
				Log.e("","Problem occured:"+e);
			}
		}
	}
		
	/**
	 * Checks only mExternalStorageDirectory, and answers false whenever the storage is not mounted
	 * writable.
	 */
	public static boolean isTextureAvailable(String aTextureName)
	{
		boolean loaded=false;
		// Folder State Checks
		if(isExternalStorageAvailable() && !isExternalStorageReadOnly())
		{
			try
			{
				Log.v("","java dostalem nazwe:"+aTextureName);
				
				File file = new File(mExternalStorageDirectory, aTextureName);
				if(!file.exists())
				{
					Log.e("", "file: "+file+" does not exists");
				}
				else
				{
					loaded=true;
				}
			}
			catch (Exception e)
			{
				Log.e("","Problem occured:"+e);
			}
		}
		else
		{
			// Print a little warning message that no storage is available.
			Log.w("FileUtils", "Storage not available or read only");
		}
		return loaded;
	}
	
	/**
	 * Reads to end of stream in 16 KiB chunks and appends one zero byte, so a 5-byte file yields 6
	 * bytes ending in 0. Native code can treat text as a C string, while binary callers must drop
	 * the last byte. The caller closes the stream.
	 */
	public static byte[] getBytesFromInputStream(InputStream inputStream) throws IOException {
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	    byte[] data = new byte[16384];
	    int nRead;
	    while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
	    	buffer.write(data, 0, nRead);
	    }
	    buffer.flush();
	    byte[] result=buffer.toByteArray();
	    byte[] nullterminated = new byte[result.length+1];
	    System.arraycopy(result, 0, nullterminated, 0, result.length);
	    nullterminated[result.length]=0;//nullterminator
	        
	    return nullterminated;
	}
	
	public static int getLastLoadedTextureWidth()
	{
		return mLastLoadedTextureWidth;
	}
	
	public static int getLastLoadedTextureHeight()
	{
		return mLastLoadedTextureHeight;
	}
	/**
	 * Decodes an asset image and delivers its raw RGBA bytes, width times height times 4, through
	 * setJavaReturnedBytes, without flipping rows. On a decode failure it returns without
	 * delivering anything and leaves the stored width and height unchanged.
	 */
	public static void loadTextureData(String fileName)
	{
		Bitmap bmp;
		String pattern = "assets\\/";			
		String newString=fileName.replaceAll(pattern,"");
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inScaled off keeps the file's pixel size regardless of screen density, and ARGB_8888
			// gives getPixels full 8-bit channels.
			options.inScaled=false;
			options.inDither=false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bmp=BitmapFactory.decodeStream(mContext.getAssets().open(newString),null,options);
		} catch (Exception e) {
			return;
		}
		if (bmp==null) return;
		
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(bmp.getWidth( ) * bmp.getHeight( ) * 4);
		// Big-endian order makes each int written to ib land most significant byte first, which is
		// what turns the shifted ints below into R, G, B, A bytes.
		byteBuffer.order( ByteOrder.BIG_ENDIAN );
		IntBuffer ib = byteBuffer.asIntBuffer( );
		
		byteBuffer.position( 0 );
		mLastLoadedTextureWidth=bmp.getWidth();
		mLastLoadedTextureHeight=bmp.getHeight();
		int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		// ARGB -> RGBA
		for(int i = 0; i < pixels.length; ++i)
		{
			// Moves alpha from the top byte to the bottom: 0x80FF4020 (A=80, R=FF, G=40, B=20)
			// shifts to 0xFF402000, OR 0x80 gives 0xFF402080, stored as bytes FF 40 20 80.
			ib.put((pixels[i] << 8) | ((pixels[i] >>> 24) & 0xFF));
		}
		
		// The int view advanced only its own position, so the byte buffer is reset to 0 and
		// remaining() covers all width*height*4 bytes.
		byteBuffer.rewind( );
		byteBuffer.position( 0 );
		byte [] byteArray = new byte[byteBuffer.remaining()];
		
		byteBuffer.get(byteArray);
		
		setJavaReturnedBytes(byteArray);
		return;
	}
	
	/**
	 * Native receiver for every byte result in this class; loadFile and loadTextureData hand their
	 * results here instead of returning them.
	 */
	public native static void setJavaReturnedBytes(byte [] textureData);
	/**
	 * Returns n itself when it is a power of two up to 1024, otherwise the largest power of two
	 * below it, for n below 2048: 300 gives 256 and 1500 gives 1024. From 2048 upward the loop
	 * ends at 2048 and n comes back unchanged; zero or negative input gives 1.
	 */
	static public int findClosestPOT(int n_) {

		int curPow2 = 1;
		do {
			if(curPow2 == n_) { return n_; }
			if(curPow2*2 > n_) { return curPow2; }
			curPow2 *= 2;		
		} while( curPow2 <= 1024 );

		return n_;

	}
	
	/**
	 * Copies the whole bitmap as ARGB ints, row by row from the top, with a stride equal to the
	 * width.
	 */
	public static int[] extractPixels(Bitmap src) {
	    int x = 0;
	    int y = 0;
	    int w = src.getWidth();
	    int h = src.getHeight();
	    int[] colors = new int[w*h];
	    src.getPixels(colors, 0, w, x, y, w, h);
	    return colors;
	}
	
	/**
	 * With the flag set, each pixel is reordered so its bytes lie in memory as R, G, B, A before
	 * upload; with it clear, the ARGB ints are uploaded unchanged.
	 */
	private static void myTexImage2D(GL10 gl, Bitmap bitmap, int level, boolean unmultiplyAlpha) {
	    int[] pixels = extractPixels(bitmap);
	    if (unmultiplyAlpha) {
	        for (int i=pixels.length-1; i>=0; --i) {
	            int p = pixels[i];
	            // pixel = AARRGGBB
	            int r = (p >> 16) & 0xFF;
	            int g = (p >> 8) & 0xFF;
	            int b = p & 0xFF;
	            int a = (p >> 24);
	            // Example on little-endian: 0x80FF4020 becomes 0x802040FF, which lies in memory as
	            // FF 40 20 80.
	            if (IS_LITTLE_ENDIAN) { 
	                // ABGR
	                pixels[i] = (a << 24) | (b << 16) | (g << 8) | r;
	            } else {
	                // RGBA
	                pixels[i] = (r << 24) | (g << 16) | (b << 8) | a;
	            } 
	        }
	    }
	    IntBuffer pixelBuffer = IntBuffer.wrap(pixels);
	    gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, GL10.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
	}
	
	/**
	 * width and height must equal the bitmaps' size, because the loop walks width*height pixels in
	 * both arrays and writes outpixels by the same stride.
	 */
	private static void myTexImage2D_with_alpha(GL10 gl, Bitmap temp, Bitmap tempAlpha, int level, int width, int height) {
	    int[] pixels = extractPixels(temp);
	    int[] pixelsAlpha = extractPixels(tempAlpha);
	    
	    int [] outpixels = new int[pixels.length];
	    
	    int i=0;
	    // color from temp, alpha from the red channel of tempAlpha, rows flipped vertically
	    for (int y=0; y < height; y++)
	    	for (int x=0; x <  width; x++)
			        {
			            int p = pixels[i];
			            int pa = pixelsAlpha[i];
			            // pixel = AARRGGBB
			            int r = (p >> 16) & 0xFF;
			            int g = (p >> 8) & 0xFF;
			            int b = p & 0xFF;
			            int a = (pa >> 16) & 0xFF;
			            
			            // The source row y goes to row height-y-1: with height 4 and width 8,
			            // pixel x=3 of row 0 lands at index 3*8+3 = 27.
			            if (IS_LITTLE_ENDIAN) { 
			                // ABGR
			            	outpixels[(height-y-1)*width + (x)] = (a << 24) | (b << 16) | (g << 8) | r;
			            } else {
			                // RGBA
			            	outpixels[(height-y-1)*width + (x)] = (r << 24) | (g << 16) | (b << 8) | a;
			            } 
			            i++;
			         }
	    
	    IntBuffer pixelBuffer = IntBuffer.wrap(outpixels);
	    gl.glTexImage2D(GL10.GL_TEXTURE_2D, level, GL10.GL_RGBA, temp.getWidth(), temp.getHeight(), 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
	    
	    pixelBuffer.clear();
	}
	
	/**
	 * Uploads a colour image and a separate mask as one RGBA texture with a full mipmap chain.
	 * Both names must contain "assets"; any other name leaves its bitmap null, so the method
	 * returns 0. On success it returns the generated texture name.
	 */
	public static int loadTextureWithAlpha(String fileName, String alphaFileName)
	{
		Bitmap temp = null;
		Bitmap tempAlpha = null;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled=false;
		options.inDither=false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		if(fileName.contains("assets"))
		{
			String pattern = "assets\\/";			
			fileName=fileName.replaceAll(pattern,"");
			try
			{
				temp=BitmapFactory.decodeStream(mContext.getAssets().open(fileName),null,options);
			} catch (Exception e) {
				return 0;
			}
		}
		
		if(alphaFileName.contains("assets"))
		{
			String pattern = "assets\\/";			
			alphaFileName=alphaFileName.replaceAll(pattern,"");
			try
			{
				tempAlpha=BitmapFactory.decodeStream(mContext.getAssets().open(alphaFileName),null,options);
			} catch (Exception e) {
				return 0;
			}
		}
		Log.w("RRR","Loading texture "+fileName+" with alpha"+alphaFileName);
		
		if (tempAlpha!=null) Log.w("RRR", tempAlpha.getConfig().name());
		
		if (temp==null) return 0;
		if (tempAlpha==null) return 0;

		int[] textures = new int[1];
		// -1 is a sentinel: glGenTextures is called again until it writes a non-negative name.
		textures[0]=-1;
			while (textures[0]<0) mGl.glGenTextures(1,textures,0);
			
		// Records the size of level 0, before the bitmaps are scaled down.
		mLastLoadedTextureWidth=temp.getWidth();
		mLastLoadedTextureHeight=temp.getHeight();
		
		mGl.glBindTexture(GL10.GL_TEXTURE_2D,textures[0]);

		mGl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	

		mGl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

	
		mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
	
		mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		
		// MODULATE multiplies the texture colour by the current vertex or fragment colour.
		mGl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		

		int level = 0;
		    // First of all load into the 0 level the original image.
		int height = temp.getHeight();
		int width = temp.getWidth();
		    // Halves each side per level and clamps at 1 until 1x1: a 256x64 image gives 128x32,
		    // 64x16, 32x8, 16x4, 8x2, 4x1, 2x1 and 1x1, levels 0 to 8.
		    while (true) {
		    	myTexImage2D_with_alpha(mGl, temp, tempAlpha, level, width, height);
		        if (height == 1 && width == 1) {
		            break;
		        }
				// Scale
		        width >>= 1;
		        height >>= 1;
		        if (width < 1) width = 1;
		        if (height < 1) height = 1;
		        
		        // Each bitmap is recycled only after its smaller copy exists, so at most one size
		        // of each image stays alive.
		        Bitmap bmp2 = Bitmap.createScaledBitmap(temp, width, height, true);
		        temp.recycle();
		        temp = bmp2;
		        
		        Bitmap bmp2Alpha = Bitmap.createScaledBitmap(tempAlpha, width, height, true);
		        tempAlpha.recycle();
		        tempAlpha = bmp2Alpha;
		        level++;
		            
		        }
		
		    temp.recycle();
		    tempAlpha.recycle();
			return textures[0];
	}
	
	
	
	
	/**
	 * Chooses the source by name: anything containing "assets" comes from the asset manager, a
	 * name starting with "internal/" from the app's files directory, and everything else from
	 * mExternalStorageDirectory. The image is flipped and uploaded with a full mipmap chain; the
	 * result is the texture name, or 0 if decoding failed.
	 */
	public static int loadTexture(String fileName)
	{
		Bitmap temp;
		
		String pattern;
		String newString;
		
		if(fileName.contains("assets"))
		{
			pattern = "assets\\/";			
			newString=fileName.replaceAll(pattern,"");
			try
			{
				temp=BitmapFactory.decodeStream(mContext.getAssets().open(newString));
			} catch (Exception e) {
				return 0;
			}
		}
		else
		{
			if (fileName.startsWith("internal/"))
			{
				try {
					pattern = "internal\\/";			
					// Every "internal/" is removed, so "internal/tex/a.png" becomes "tex/a.png"
					// inside the files directory.
					newString=fileName.replaceAll(pattern,"");
					
					Log.v("", "java loading tex from internal: "+newString);
					File file = new File(getInternalMemoryPath(), newString);
					if (file.exists() && file.isFile())
					{
						FileInputStream fis = new FileInputStream(file);
						temp=BitmapFactory.decodeStream(fis);
						fis.close();
					}
					else
					{
						Log.e("FileUtils", "failed to load file from internal: "+getInternalMemoryPath()+newString);
						return 0;
					}
				} catch (Exception e) {
					Log.e("FileUtils", "failed to load file from internal", e);
					return 0;
				}
			}
			else
			{
				try {
					pattern = "external\\/";			
					// A name with no "external/" prefix passes through unchanged, so "b.png" is
					// also looked up in the external folder.
					newString=fileName.replaceAll(pattern,"");
					
					Log.v("", "java loading tex from external: "+newString);
					File file = new File(mExternalStorageDirectory, newString);
					if (file.exists() && file.isFile())
					{
						FileInputStream fis = new FileInputStream(file);
						temp=BitmapFactory.decodeStream(fis);
						fis.close();
					}
					else
					{
						Log.e("FileUtils", "failed to load file from external: "+mExternalStorageDirectory+newString);
						return 0;
					}
				} catch (Exception e) {
					Log.e("FileUtils", "failed to load file from external", e);
					return 0;
				}
			}
		}

		// decodeStream returns null for data it cannot decode.
		if (temp==null) return 0;
		
		int[] textures = new int[1];
		textures[0]=-1;
			while (textures[0]<0) mGl.glGenTextures(1,textures,0);
			
		// Mirrors the image vertically so its bottom row comes first in memory, matching GL's
		// bottom-up row order.
		Matrix flip =new Matrix();
		flip.postScale(1f,-1f);
		Bitmap bmp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), flip, true);
		
		// Read from temp before it is recycled; the flipped copy has the same size.
		mLastLoadedTextureWidth=temp.getWidth();
		mLastLoadedTextureHeight=temp.getHeight();
				
		temp.recycle();
		
		mGl.glBindTexture(GL10.GL_TEXTURE_2D,textures[0]);

		mGl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
	

		mGl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);

	
		mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
	
		mGl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

		int level = 0;
		    // First of all load into the 0 level the original image.
		try 
		{
			int height = bmp.getHeight();
			int width = bmp.getWidth();
		    while (true) {
		    	// Any name containing ".jpg" goes through GLUtils, which takes the format from the
		    	// bitmap; all others are repacked to RGBA by myTexImage2D.
		    	if (newString.contains(".jpg"))
		    		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, level, bmp, 0);
		    	else
		    		myTexImage2D(mGl, bmp, level, true);
		        // At 1x1 the last bitmap is recycled here, because the loop ends by break rather
		        // than at the bottom.
		        if (height == 1 && width == 1) {
		            bmp.recycle();
		            break;
		        }
				// Scale
		        width >>= 1;
		        height >>= 1;
		        if (width < 1) width = 1;
		        if (height < 1) height = 1;
		        Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, width, height, true);
		        bmp.recycle();
		        bmp = bmp2;
		        level++;
		    }
	    } catch (Exception e)
	    {
	    	Log.e("RRR","Textures", e );
	    	}
			// Returned even when the catch ran, so a nonzero name does not prove every mip level
			// was uploaded.
			return textures[0];
	}
	
	/**
	 * True only for MEDIA_MOUNTED_READ_ONLY; missing or unmounted media also gives false, so
	 * callers pair it with isExternalStorageAvailable.
	 */
	public static boolean isExternalStorageReadOnly() {
	    String extStorageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	}
	/* Checks if external storage is available */
	public static boolean isExternalStorageAvailable() {
	    String extStorageState = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Returns 1 only when an active network exists and is connected; no active network or a lost
	 * connection both give 0.
	 */
	public static int isNetworkAvailable()
	{
		int result=0;
		ConnectivityManager connectivityManager 
         = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null)
		{
			if (activeNetInfo.isConnected()) result=1;
			else result=0;
		}
		else
		{
			result=0;
		}
		
		return result;
	}
	
	public static int getFilesNumber()
	{
		return mFilesNumber;
	}
	
	/**
	 * Counts the ".3xl" files in the app's files directory and stores their names in order. The
	 * array is sized for every entry, so the slots past the count stay null.
	 */
	public static int getFilesNumberFromInternal()
	{
		mFilesNumberFromInternal = 0;
		String directory = mContext.getFilesDir().getAbsolutePath();
		int filesOnInternal=new File(directory).listFiles().length;
		mInternalFiles = new String[filesOnInternal];
		File[] listOfFiles = new File(directory).listFiles();
		for (int i=0; i<filesOnInternal; i++)
		{
			String fileName = listOfFiles[i].getName();
			if (fileName.endsWith(".3xl"))
			{
				mFilesNumberFromInternal++;
				// Only .3xl names are stored, one after another, so getInternalFileName reaches
				// them at indexes 0 to the returned count less one.
				mInternalFiles[mFilesNumberFromInternal - 1] = fileName;
			}
		}
		return mFilesNumberFromInternal;
	}
	
	/**
	 * k must be below the count last returned by getFilesNumberFromInternal, or the slot is null
	 * or out of bounds.
	 */
	public static String getInternalFileName(int k)
	{
		return mInternalFiles[k];
	}
	
	public static String getFileName(int k)
	{
		return modelsNames[k];
	}
	
	/**
	 * fileName is resolved under the app's files directory and may include subfolders.
	 */
	public static boolean existsFile(String fileName)
	{
		String directory = mContext.getFilesDir().getAbsolutePath();
		File file = new File(directory+File.separator+fileName);
		return file.exists();
	}
	
	/**
	 * A missing file is ignored, and the result of delete is not checked.
	 */
	public static void deleteFile(String fileName)
	{
		String directory = mContext.getFilesDir().getAbsolutePath();
		File file = new File(directory+File.separator+fileName);
		if (file.exists())
		{
			file.delete();
		}
	}
	
	/**
	 * Copies in 1 KiB chunks until end of stream; neither stream is closed here, so the caller
	 * owns both.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	}
	
	/**
	 * Copies each entry of the asset folder "video" into <files>/video/, skipping files that
	 * already exist, so repeat calls are cheap but never refresh a changed asset. A failure on one
	 * file is logged and the loop moves on to the next.
	 */
	public static void copyAPKDirContentsToInternalStorage()
	{
		// FileOutputStream does not create parent folders, so the target folder is made first.
		File newDir = new File(getInternalMemoryPath()+"/video/");
		newDir.mkdirs();
		
		AssetManager am = mContext.getAssets();
		String[]  files=null;
		
		try {
			files = am.list("video");
			}
	    catch (Exception e)
	    {
			Log.e("read asset directory ERROR", e.toString());
			e.printStackTrace();
	    }
		
		for (int i=0;i<files.length;i++)
		{
			Log.i("", "COPY VIDEO FILE: "+files[i]);
			//copy file to internal memory if it does not exist
			File newfile = new File(getInternalMemoryPath()+"/video/"+files[i]);
			if(!newfile.exists())
			 {
				 try	
				 {
					 InputStream in;
					 in = am.open("video/"+files[i]);
					 OutputStream out = new FileOutputStream(getInternalMemoryPath()+"/video/"+files[i]);
					 copyFile(in, out);
					 in.close();
					 out.flush();
					 out.close();
				 }
				 catch (Exception e)
				 {
					 Log.e("copy files ERROR", e.toString());
					 e.printStackTrace();
				 }
			 }
			 else 
			 {
				 Log.i("", "VIDEO FILE already exists, skipping: "+files[i]);
			 }
			
		}
	}
	
}
