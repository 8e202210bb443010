/*
 * Groups independent static helpers with no shared state: stream copying, blocking network checks
 * against the app's server, distance and time formatting, dp-to-pixel conversion, raw-resource
 * reading, cache cleanup, bitmap release for views, and time-zone shifts of dates. The cache
 * methods find files by whether their names contain the String.hashCode of an image or map URL.
 * clearUnusedCache reads the URLs to keep from DBAdapter.
 */
package com.velretro.helpers;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;

import com.velretro.pojos.BadgeInfo;
import com.velretro.pojos.GeneralTrackInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class Utils {
	
	 /**
	  * Copies in 1024-byte chunks until read returns -1. Any exception ends the copy silently,
	  * leaving what was already written. Neither stream is closed, so the caller keeps ownership
	  * of both.
	  */
	 public static void CopyStream(InputStream is, OutputStream os){
		    try{
		        final int buffer_size=1024;
		        byte[] bytes=new byte[buffer_size];
		        for(;;){
		          int count=is.read(bytes, 0, buffer_size);
		          if(count==-1)
		              break;
		          os.write(bytes, 0, count);
		        }
		    } catch(Exception ex){}
	} 	
    /**
     * Returns true only when an active network is connected and not roaming, and a request to the
     * app's server returns a first line that is not blank after trimming. The request blocks, so
     * on Android this must run off the main thread.
     */
    public static boolean hasInternet (Context ctx)
    {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info == null || !info.isConnected())
            return false;
        
        // A roaming connection counts as no internet, and no request is made.
        if (info.isRoaming()) {
            
                return false;
        }
       
        try 
        {
        	boolean success = false;
        	
        	// Create a URL for the desired page
        	URL url = new URL("http://tracks.example/IsAlive.htm");

        	// Read all the text returned by the server
        	BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
        	// An empty response makes readLine return null. The resulting exception is caught
        	// below and gives false, after the reader is closed.
        	String str;
        	try {
        		str = in.readLine().trim();
        	} finally {
        		in.close();
        	}
        	
        	// A line of only spaces trims to empty and gives false.
        	if( str.length() != 0 )
        	{
        		success = true;
        	}
        	
        	return success;
        	
        	

        } 
        catch (MalformedURLException e) { } 
        catch (IOException e) {} 
        catch (Exception e) 
        {
        	
        } 
                
        return false;
    }
    

    /**
     * Truncates to whole meters before it picks the unit. 999.9 gives "999 m", while 1500.0 gives
     * round(1.5, 1), which is "1.5 Km".
     */
    public static String distanceConverter (Double distance)
    {
    	return (distance.intValue() > 999 ? String.valueOf( round(distance/1000, 1) ) + " Km" : String.valueOf( distance.intValue() ) + " m" );
    }
    
    /**
     * Adds an offset of 0.000000005 divided by ten per decimal, which only evens out binary
     * fractions such as 12.345, then rounds half up. For example, round(1.246, 1) is
     * Math.round(12.46) / 10 = 1.2. A zero or negative decimalPlace keeps whole numbers.
     */
    public static double round(double value, int decimalPlace){    
        double power_of_ten = 1.0;
        // a small offset added before rounding, scaled with the number of decimals
        double fudge_factor = 0.000000005;
        // For decimalPlace 2, the loop leaves power_of_ten at 100 and fudge_factor at
        // 0.00000000005.
        while (decimalPlace-- > 0){
            power_of_ten *= 10.0;
            fudge_factor /= 10.0;
        }  
        return Math.round((value + fudge_factor) * power_of_ten) / power_of_ten;
    } 
	
    /**
     * Pads each field below 10 with a zero, drops leftover milliseconds and never wraps hours at
     * 24. For example, 3723000 gives 01:02:03 and 90000000 gives 25:00:00.
     */
    public static String MillisToTime(long Milliseconds)
	{
		String HH = (Milliseconds/(60*60*1000)  < 10 ? "0" : "" ) + Milliseconds/(60*60*1000);
		String MM	= ((Milliseconds%(60*60*1000))/(60*1000) < 10 ? "0" : "" ) + (Milliseconds%(60*60*1000))/(60*1000);
		String SS	= ((Milliseconds%(60*60*1000))%(60*1000)/1000 < 10 ? "0" : "" ) + ( (Milliseconds%(60*60*1000))%(60*1000)/1000);
		
		return HH + ":" + MM + ":" +SS;
	}
    
    public static String SecondsToTime(long seconds)
	{
		return MillisToTime(seconds * 1000);
	}

    /**
     * Returns pixels for a dp value. It multiplies by the display density and adds 0.5 before the
     * int cast truncates. At density 1.5, 7 gives 10.5 + 0.5 = 11.
     */
    public static int SizeToDip(Context ctx, float value)
    {
    	int dip;
    	// Get the screen's density scale
    	final float scale = ctx.getResources().getDisplayMetrics().density;
    	// Convert the dps to pixels, based on density scale
    	dip = (int) (value * scale + 0.5f);
    	return dip;
    }
    
    /**
     * Resources.getIdentifier returns 0 when the app's package has no drawable with this name.
     */
    public static int getDrawableIdentifier(Context context, String name) 
    {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());            
    }
    
    /**
     * Plain int product, so inputs above 2147483 overflow.
     */
    public static int KilometersToMeters(int kilometers)
	{
		return kilometers * 1000;
	}

	
	/**
	 * Integer division truncates, so 1999 gives 1.
	 */
	public static int MetersToKilometers(int meters)
	{
		return meters / 1000;
	}
	
	/**
	 * Appends '\n' after every line, so non-empty output always ends with a newline and CRLF
	 * endings become LF. Returns null if a read fails, and the reader is closed either way.
	 */
	public static String readRawTextFile(Context ctx, int resId)
	{
	    InputStream inputStream = ctx.getResources().openRawResource(resId);
	
	   InputStreamReader inputreader = new InputStreamReader(inputStream);
	   BufferedReader buffreader = new BufferedReader(inputreader);
	   String line;
	   StringBuilder text = new StringBuilder();
	
	   try {
	       while (( line = buffreader.readLine()) != null) {
	           text.append(line);
	           text.append('\n');
	       }
	   } catch (IOException e) {
	       return null;
	   } finally {
	       try { buffreader.close(); } catch (IOException e) { }
	   }
	   return text.toString();
	}
	
	/**
	 * Deletes each cache file whose name contains the decimal hash of imgURL or trackMap. The
	 * match is by substring, so hash 123 also matches a name containing 1234.
	 */
	public static void clearCacheForTrack( Context context,  String imgURL, String trackMap)
	{
		if(imgURL == null) return;
		File baseCacheDir = context.getCacheDir();
        if(baseCacheDir.exists())
        {
            File[] files = baseCacheDir.listFiles();
            for (File f : files) 
            {
            	if (f.getName().trim().contains( String.valueOf( imgURL.hashCode() ).trim() ) || f.getName().trim().contains( String.valueOf( trackMap.hashCode() ).trim() ) )
            		f.delete();
			}
        }
	}
	
	public static void clearCacheForBadge( Context context,  String imgURL)
	{
		if(imgURL == null) return;
		File baseCacheDir = context.getCacheDir();
        if(baseCacheDir.exists())
        {
            File[] files = baseCacheDir.listFiles();
            for (File f : files) 
            {
            	if (f.getName().trim().contains( String.valueOf( imgURL.hashCode() ).trim() ) )
            		f.delete();
			}
        }
	}
	
	/**
	 * File.delete fails on a subdirectory that is not empty, so such entries remain.
	 */
	public static void clearCache(Context context )
    {
        File baseCacheDir = context.getCacheDir();
        if(baseCacheDir.exists())
        {
            File[] files = baseCacheDir.listFiles();
            for (File f : files) 
            {
                f.delete();
            }
        }
       
    }
	
	/**
	 * Keeps only files whose names contain the hash of a URL still in the database: each track's
	 * image and map, and each badge's logo, hashed as the full URLs the getters build. Returns
	 * true once the directory is scanned, and false if it is missing or any step throws.
	 */
	public static boolean clearUnusedCache(Context context)
    {
		boolean result = false;
		try 	
		{
			DBAdapter db = new DBAdapter(context);
			db.open();
			List<GeneralTrackInfo> lstCache = db.getUsedCache();
			List<BadgeInfo> lstBadgesCache = db.getAllBadges();
			// The database is closed before the scan, and only the two lists are used from here
			// on.
			db.close();
			
	        File baseCacheDir = context.getCacheDir();
	        if(baseCacheDir.exists())
	        {
	            File[] files = baseCacheDir.listFiles();
	            for (File f : files) 
	            {
	            	boolean needToDelete = true;
	            	// A null list protects no files, so if both lists are null, every file is
	            	// deleted.
	            	if(lstCache != null)
					for (GeneralTrackInfo cache : lstCache) {
						if(f.getName().trim().contains( String.valueOf( cache.getTrackImagePath().hashCode() ).trim() ) || f.getName().trim().contains( String.valueOf( cache.getTrackMap().hashCode() ).trim() ))
		            	{
		            		needToDelete = false;
		            	}
					}
	            	
	            	if(lstBadgesCache != null)
					for (BadgeInfo badge : lstBadgesCache)
					{
						if(f.getName().trim().contains( String.valueOf( badge.getBadgeLogoPath().hashCode() ).trim() ))
		            	{
		            		needToDelete = false;
		            	}
					}
	            	
	            	
	            	if( needToDelete ) f.delete();
	            }
	            return true;
	        }
        }
        catch (Exception e) 
        {
        	result = false;
		}
	     
        return result;
    }
	
	/**
	 * Returns null when context is null or the package named below is not installed.
	 */
	public static String  getAppVersionName( Context context ) 
	{
		String versionName = null;
		if( context != null ) 
		{
			String appPackageName = "com.velretro.virtualorienteering";
	
			try {
				versionName = context.getPackageManager().getPackageInfo(appPackageName, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				
			}
		
		}
		return versionName;
	}
	
	/**
	 * Blocks on a network request. The first line is the server version and the second is the
	 * update URL. Returns that URL when the versions differ, and a null local version counts as
	 * different. Otherwise, on an empty reply, or on I/O failure, returns null.
	 */
	public static String isUpToDate(Context ctx)
	{
		String result = null;
		try 
        {
        	// Create a URL for the desired page
			URL url = new URL("https://www.tracks.example/m/android/version.txt");

			// Read all the text returned by the server
			BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			String serverVersion = in.readLine();
			String updateUrl = in.readLine();
			in.close();

			// A one-line reply leaves updateUrl null, so null can come back even when the versions
			// differ.
			if( serverVersion != null && !(serverVersion.trim().equals( Utils.getAppVersionName( ctx ) )) )
			{
				result = updateUrl;
			}
        } 
        catch (MalformedURLException e) { }
		catch (IOException e) 
        {
        	
		}
			
		return result;
	}
	
	public static String getErrorMessage(Exception ex)
	{
	    StackTraceElement[] st = ex.getStackTrace();
	    int line = st[0].getLineNumber();
	    
	    String error = ex.toString();
	    
	    if(st[0].getFileName() != null )
	    	error += " in file " + st[0].getFileName();
	    
	    if(st[0].getMethodName() != null )
	    	error += ", method " + st[0].getMethodName() + " on line " + Integer.toString(line);
	    
		return error;
	}
	
	/**
	 * Treats the image and the background separately. Each is recycled only if it is a
	 * BitmapDrawable. A cast failure is caught, so the other half still runs. Afterwards, the view
	 * must not draw those bitmaps.
	 */
	public static void cleanDrawableImageView(ImageView im)
	{
		if(im != null)
		{
			try {
				BitmapDrawable bd = (BitmapDrawable) im.getDrawable();
				if(bd != null)
				{
					bd.setCallback(null);
					Bitmap bm = bd.getBitmap();
					if(bm != null)
					{
						bm.recycle();
					}
				}
			} catch (Exception e) {
			}
			
			try {
				BitmapDrawable bd = (BitmapDrawable) im.getBackground();
				if(bd != null)
				{
					bd.setCallback(null);
					Bitmap bm = bd.getBitmap();
					if(bm != null)
					{
						bm.recycle();
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * If the background is not a BitmapDrawable, the failed cast leads to the catch, which only
	 * detaches its callback.
	 */
	public static void cleanDrawableView(View im)
	{
		if(im != null)
		{
			try {
				BitmapDrawable bd = (BitmapDrawable) im.getBackground();
				if(bd != null)
				{
					bd.setCallback(null);
					Bitmap bm = bd.getBitmap();
					if(bm != null)
					{
						bm.recycle();
					}
				}
			} catch (Exception e) {
				try {
					Drawable d = im.getBackground();
					if(d != null)
					{
						d.setCallback(null);
					}
					
				} catch (Exception e1) {
				}
			}
		}
	}
	
	/**
	 * Shifts now back by the zone's current offset, daylight saving included. For example, at
	 * +02:00 the result is two hours earlier.
	 */
	public static Date getDateGMT()
	{
	   Calendar cal = Calendar.getInstance(); 
	   TimeZone tz = cal.getTimeZone();

	   int offset = tz.getOffset(cal.getTimeInMillis());

	   // Division truncates toward zero: +05:30 (19800000 ms) gives 5 h and 30 min, and -03:30
	   // gives -3 h and -30 min.
	   int offsetHrs = offset / 1000 / 60 / 60;
	   int offsetMins = offset / 1000 / 60 % 60;

	   cal.add(Calendar.HOUR_OF_DAY, (-offsetHrs));
	   cal.add(Calendar.MINUTE, (-offsetMins));
	   
	   return cal.getTime();
	}
	
	/**
	 * Moves millis forward by the zone's offset at that moment, daylight saving included. For
	 * example, at +01:00, 12:00 UTC becomes 13:00 UTC.
	 */
	public static Date getDateAsTimeZone(TimeZone z, long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeZone(z);
		c.setTimeInMillis(millis);
		
		int offset = z.getOffset(millis);

		   int offsetHrs = offset / 1000 / 60 / 60;
		   int offsetMins = offset / 1000 / 60 % 60;

		   c.add(Calendar.HOUR_OF_DAY, (offsetHrs));
		   c.add(Calendar.MINUTE, (offsetMins));
		
		   return c.getTime();
	}	
}
