/*
 * Static helpers that download images over HTTP into a folder on external storage, scale and
 * sample bitmaps, read text from the server domain held in resources, format or check expiry
 * dates, color part of a TextView's text and decode an image from a URL. The HttpImageDownload
 * overloads all lead into the six-argument form. That form calls getHttpImage to fetch and
 * downscale a bitmap, then writes it as a JPEG with a '.thumb'-prefixed thumbnail beside it.
 * getBetweenDate and isValidBetweenDate share the same parse-and-add-days arithmetic: the first
 * formats the end day, the second compares it with the current time.
 */
package com.torrotix.Utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.torrotix.R;
import com.torrotix.widget.myLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Common {
	private static final String TAG = "Utils.Common";
	/**
	 * Prepended to an image's file name to name its thumbnail in the same directory, e.g. a.jpg
	 * gets .thumba.jpg.
	 */
	public static final String THUMBNAIL_PREFIX = ".thumb";
	/**
	 * Uses the domain string also as the subdirectory name, with no overwrite.
	 */
	public static void HttpImageDownload(Context context, String file, String domain, int cap) {
		HttpImageDownload(context, file, domain, domain, cap);
	}
	
	public static void HttpImageDownload(Context context, String file, String domain, int cap, boolean isOverWrite) {
		HttpImageDownload(context, file, domain, domain, cap, isOverWrite);
	}
	
	/**
	 * Defaults the height cap to 80 dp.
	 */
	public static void HttpImageDownload(Context context, String file, String domain, boolean isOverWrite) {
		HttpImageDownload(context, file, domain, domain, 80, isOverWrite);
	}

	public static void HttpImageDownload(Context context, String file, String domain) {
		HttpImageDownload(context, file, domain, domain, 80);
	}
	
	/**
	 * Saves under the given directory with an 80 dp cap and no overwrite.
	 */
	public static void HttpImageDownload(Context context, String file, String domain, String directory) {
		HttpImageDownload(context, file, domain, directory, 80);
	}
	
	public static void HttpImageDownload(Context context, String file, String domain, String directory, int cap) {
		HttpImageDownload(context, file, domain, directory, cap, false);
	}
	/**
	 * The target is the external storage root plus the resource path string plus '/' plus
	 * directory. Only the last level is created with mkdir, so the parent directories must already
	 * exist; otherwise the method logs and returns without downloading.
	 */
	public static void HttpImageDownload(Context context, String file, String domain, String directory, int cap, boolean isOverWrite) {
		Bitmap tmp;
		String ExternalStorageDirectory = Environment.getExternalStorageDirectory().toString();
		File mydirectory = new File(ExternalStorageDirectory + context.getString(R.string.path) + "/"+ directory + "/");
		if(mydirectory.exists() == false) {
			if(mydirectory.mkdir() == false){
				myLog.w(TAG, "HttpImageDownload-Error: Make directory error :"+mydirectory);
				return;
			}
		}
		File myfile = new File(mydirectory, file);
		File thumbnail = new File(mydirectory, THUMBNAIL_PREFIX + file);
		int Height = (int)com.torrotix.Common.convertDpToPixel(context, 80);
		int Width = (int) com.torrotix.Common.convertDpToPixel(context, 80);
		
		// Skips the download only when the image and its thumbnail both exist, overwrite is off
		// and the image is a regular file. A missing thumbnail alone forces a fresh download. If
		// the image path is a directory, it is deleted (File.delete only removes an empty one) and
		// the download goes ahead.
		if(myfile.exists() == true && thumbnail.exists() == true ) {
			if( isOverWrite == false) {
				if(myfile.isFile() == true ) {
					myLog.d(TAG, myfile+" is exists!");
					return;
				}
				else {
					myfile.delete();
				}
			}
		}
		myLog.d(TAG, "new HttpImageDownload: " + mydirectory+"/"+file);
		String url = null;
		if( file.startsWith(".") == true)
			url = domain + file.substring(1);
		else
			url = domain + file;
		// cap is in dp; getHttpImage converts it to pixels.
		Bitmap bitmap = getHttpImage(context, url.trim(), cap);
		OutputStream outStream = null;
        try {
            // The full image is written before the thumbnail. Any exception is printed and skips
            // the remaining writes, leaving any file already written in place.
            outStream = new FileOutputStream(myfile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
            // extractThumbnail scales and center-crops to exactly 80x80 dp in pixels, whatever the
            // source aspect ratio.
            tmp = ThumbnailUtils.extractThumbnail(bitmap, Width, Height);
            outStream = new FileOutputStream(thumbnail);
            tmp.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        // Recycling frees the pixel memory, so the bitmap must not be used after this.
        if(bitmap != null)
        	bitmap.recycle();
	}
	/**
	 * Fetches url with GET and returns the image shrunk so its height is at most cap dp, keeping
	 * the aspect ratio; width is not limited, and shorter images are returned as decoded. When
	 * nothing is decoded, an empty cap-by-cap dp ARGB_8888 bitmap is returned instead. An
	 * exception before a bitmap is assigned yields null.
	 */
	public static Bitmap getHttpImage(Context context, String url, int cap) {
		int size[] = {0, 0};
		myLog.d(TAG, "getHttpImage=" +url);
		size[0] = (int) com.torrotix.Common.convertDpToPixel(context, cap);
		size[1] = (int) com.torrotix.Common.convertDpToPixel(context, cap);
		Bitmap bitmap = null;
    	HttpURLConnection conn = null;
    	InputStream is = null;
    	try {
    		conn = (HttpURLConnection) new URL(url).openConnection();
    		conn.setRequestMethod("GET");
    		conn.connect();
    		int responseCode = conn.getResponseCode();
    		if(responseCode == HttpURLConnection.HTTP_OK) {
    			is = conn.getInputStream();
    		}
    		Bitmap decoded = BitmapFactory.decodeStream(is);
    		// scale ends up as 1 - (h - cap)/h = cap/h, e.g. a 400 px tall image with a 200 px cap
    		// gets 0.5 and is resized to half its width and 200 px tall.
    		float scale = 1;
    		if(decoded != null) {
    			// Scale down to the requested height when the image is taller
    			if(decoded.getHeight() > size[1])
    				scale -= (float)(decoded.getHeight() - size[1])/(float)decoded.getHeight();
    			if(decoded.getHeight() > size[1])
    				bitmap = Bitmap.createScaledBitmap(decoded, (int) (decoded.getWidth() * scale), (int)(decoded.getHeight() * scale), true);
    			else
    				bitmap = decoded;
    		}
    		else {
    			bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
    		}
    	} 
    	catch(Exception e){
			e.printStackTrace();			
    	} finally {
    		// Close errors are swallowed so that disconnect still runs.
    		try {
				if(is != null)
					is.close();
			} catch (Throwable e) {
			}
    		
    		try {
    			if(conn != null)
    				conn.disconnect();
    		} catch (Throwable t) {
			}
    		
    	}
    	return bitmap;
	}
	
	/**
	 * Decodes the file at full size, or returns null when the path does not exist.
	 */
	public static Bitmap getImageFromFile(Context context, String file) {
		File myfile = new File(file);
		if(myfile.exists()) {
			return BitmapFactory.decodeFile(myfile.getAbsolutePath());
		}
		return null;
	}
	/**
	 * Uses 80 dp, converted to pixels, as the height cap.
	 */
	public static Bitmap getResizedImage(Context  context, String path) {
		int cap = (int)com.torrotix.Common.convertDpToPixel(context, 80);
		return getResizedImage(context, path, cap);
	}
	/**
	 * Here cap is already in pixels. A missing path or a directory is treated like an empty path,
	 * which falls back to the bundled drawable.
	 */
	public static Bitmap getResizedImage(Context context, String path, int cap) {
		int size[] = {cap, cap};
		Bitmap bitmap;
		BitmapFactory.Options option = new BitmapFactory.Options();
		if(TextUtils.isEmpty(path) == false) {
			File file = new File(path);
			if(file.exists() == false || file.isDirectory() == true) {
				myLog.w(TAG, "getResizedImage: file not found! - " + path);
				path = null;
			}
		}
		
		if(TextUtils.isEmpty(path)) {
			int inSampleSize=1;
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icons_mono_192_2);
			// Finds the smallest integer divisor that brings the height to at most cap, e.g. a
			// height of 192 px with cap 80 gives 192, 96, then 64, so 3. The decoder uses the
			// largest power of two not above this value, so 3 acts as 2.
			while((bitmap.getHeight()/inSampleSize) > size[1]) {
				inSampleSize+=1;
			}
			option.inSampleSize = inSampleSize;
			
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icons_mono_192_2, option);
		}
		else {
			int inSampleSize=1;
			myLog.d(TAG, "getResizedImage:" + path);
			// Runs the same divisor search on a full decode of the file. An undecodable file keeps
			// inSampleSize at 1, and the final decodeFile then returns null.
			if(BitmapFactory.decodeFile(path)!=null) {
				while((BitmapFactory.decodeFile(path).getHeight()/inSampleSize) > size[1]) {
					inSampleSize+=1;
				}
			}
			option.inSampleSize = inSampleSize;
			bitmap = BitmapFactory.decodeFile(path, option);
		}
		return bitmap;
	}
	/**
	 * Reads the server domain from resources, adds '/' and page, and returns the body with each
	 * line ending in '\n'; an empty body gives "". Returns null on a malformed URL or any I/O
	 * error, which includes an HTTP error status because getInputStream throws for those.
	 */
	public static String getTextfromServer(Context context, String page) {
		URL myFileUrl = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		StringBuilder builder = new StringBuilder();
		String tmp = null;
		try {
		        myFileUrl = new URL(context.getString(R.string.url_domain) + "/" + page);
		        conn = (HttpURLConnection) myFileUrl.openConnection();
		        is = conn.getInputStream();
		        BufferedReader in = new BufferedReader(new InputStreamReader(is));
		        String line = null;
		        while(true) {
		        	line = in.readLine();
		        	if(line == null)
		        		break;
		        	builder.append(line);
		        	builder.append("\n");
		        }
		        tmp = builder.toString();
		}
		catch (MalformedURLException e) {
		        e.printStackTrace();
		} catch (IOException e) {
		        e.printStackTrace();
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(conn != null)
			conn.disconnect();
		
		return tmp;
	}
	/**
	 * Parses ValidDate as 'yyyy-MM-dd hh:mm:ss', adds ValidTerm days and formats that day. The
	 * Korean form with the '까지' suffix is used when the default locale string starts with 'ko' or
	 * 'kr'; otherwise the result reads 'Until MMM d, yyyy'. Empty or unparsable input returns
	 * null.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getBetweenDate(Context context, String ValidDate, int ValidTerm) {
		String lang = Locale.getDefault().toString();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		
		Date d;
		if(TextUtils.isEmpty(ValidDate)==true)
			return null;
		
		try {
			d = sdf.parse(ValidDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		long DateMs = d.getTime();
		
		// The cast to long comes before multiplying because 25 days is 2,160,000,000 ms, past the
		// int maximum of 2,147,483,647. A negative term moves the day earlier.
		DateMs += (long)ValidTerm * 24L * 60L * 60L * 1000L;
		myLog.d(TAG, "ms="+d.getTime()+", days="+((long)ValidTerm * 24L * 60L * 60L * 1000L));
		
		if(lang.startsWith("ko") == true || lang.startsWith("kr") == true) {
			return DateFormat.format("yyyy년 MM월 dd일", new java.util.Date(DateMs)).toString() + "까지";
		}
		else {
			return "Until " + DateFormat.format("MMM d, yyyy", new java.util.Date(DateMs)).toString();
		}
	}
	
	/**
	 * Uses the same parsing and day arithmetic as getBetweenDate. Returns true only while the
	 * current time is strictly before the end, and false for empty or unparsable input.
	 */
	@SuppressLint("SimpleDateFormat")
	public static boolean isValidBetweenDate(Context context, String ValidDate, int ValidTerm) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
		
		Date d;
		if(TextUtils.isEmpty(ValidDate)==true)
			return false;
		
		try {
			d = sdf.parse(ValidDate);
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		}
		long DateMs = d.getTime();
		
		DateMs += (long)ValidTerm * 24L * 60L * 60L * 1000L;
		
		if(System.currentTimeMillis()< DateMs) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Formats the day reached by adding days of 24 hours to now, in the same locale-dependent
	 * pattern as getBetweenDate but without the suffix or 'Until'.
	 */
	public static String getDateFromDays(int days) {
		long DateMs = System.currentTimeMillis() + (long)days * 24L * 60L * 60L * 1000L;
		String lang = Locale.getDefault().toString();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(DateMs);
		if(lang.startsWith("ko") == true || lang.startsWith("kr") == true) {
			return DateFormat.format("yyyy년 MM월 dd일", cal).toString();
		}
		else {
			return DateFormat.format("MMM d, yyyy", cal).toString();
		}
	}
	
	/**
	 * Colors the first occurrence of subtext. The SPANNABLE buffer type is what makes the cast of
	 * getText to Spannable hold. subtext must occur in fulltext, since indexOf gives -1 otherwise.
	 */
	public static void setTextViewColorPartial(TextView view, String fulltext, String subtext, int color) {
	    view.setText(fulltext, TextView.BufferType.SPANNABLE);
	    Spannable str = (Spannable) view.getText();
	    int i = fulltext.indexOf(subtext);
	    str.setSpan(new ForegroundColorSpan(color), i, i + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	/**
	 * Decodes the image at src without scaling and returns null on an I/O failure; the finally
	 * block closes the stream and the connection.
	 */
	public static Bitmap getBitmapFromURL(String src) {
	    HttpURLConnection connection = null;
	    InputStream input = null;
	    try {
	    	connection = (HttpURLConnection) new URL(src).openConnection();
			connection.setDoInput(true);
		    connection.connect();
		    input = connection.getInputStream();
		    return BitmapFactory.decodeStream(input);
	    } catch (IOException e) {
	        e.printStackTrace();
	        return null;
	    } finally {
	    	if(input != null)
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	if(connection != null)
	    		connection.disconnect();
	    }
	}
}
