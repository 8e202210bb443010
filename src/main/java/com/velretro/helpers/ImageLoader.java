package com.velretro.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.velretro.virtualorienteering.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Loads images by URL off the UI thread. Each image is kept in the cache directory under the
 * decimal String.hashCode of its URL, the name the map screens and Utils' cache cleaning use too,
 * and in memory while this loader lives.
 */
public class ImageLoader {

	/** Images are decoded at a power-of-two scale that keeps both sides at least this large. */
	private static final int REQUIRED_SIZE = 1024;

	private File cacheDir;
	private HashMap<String, Bitmap> memoryCache = new HashMap<String, Bitmap>();
	private LinkedList<ImageToLoad> queue = new LinkedList<ImageToLoad>();
	private Thread loaderThread;

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
	}

	/**
	 * Shows no_image_list until the image has loaded. The image is set only while the view's tag
	 * still equals the URL, since list rows are reused for other items.
	 */
	public void DisplayImage(String url, Activity activity, ImageView imageView) {
		Bitmap bitmap;
		synchronized (memoryCache) {
			bitmap = memoryCache.get(url);
		}
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.no_image_list);
		synchronized (queue) {
			queue.add(new ImageToLoad(url, activity, imageView));
			queue.notifyAll();
		}
		if (loaderThread == null) {
			loaderThread = new LoaderThread();
			loaderThread.start();
		}
	}

	/**
	 * The image from its cache file; a missing file is downloaded first. Null when the image
	 * cannot be had.
	 */
	public Bitmap getBitmap(String url) {
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		Bitmap bitmap = decodeFile(f);
		if (bitmap != null)
			return bitmap;
		try {
			InputStream is = new URL(url).openStream();
			OutputStream os = new FileOutputStream(f);
			Utils.CopyStream(is, os);
			os.close();
			is.close();
			return decodeFile(f);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Decodes a cached file, scaled down by powers of two while both sides stay at least
	 * REQUIRED_SIZE. Null when the file is missing or holds no image.
	 */
	public Bitmap decodeFile(File f) {
		if (!f.exists())
			return null;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(f.getPath(), bounds);
		int scale = 1;
		while (bounds.outWidth / scale / 2 >= REQUIRED_SIZE && bounds.outHeight / scale / 2 >= REQUIRED_SIZE)
			scale *= 2;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(f.getPath(), options);
	}

	/**
	 * Ends the loading thread. Images still queued load when DisplayImage is next called.
	 */
	public void stopThread() {
		if (loaderThread != null) {
			loaderThread.interrupt();
			loaderThread = null;
		}
	}

	private static class ImageToLoad {
		String url;
		Activity activity;
		ImageView imageView;

		ImageToLoad(String url, Activity activity, ImageView imageView) {
			this.url = url;
			this.activity = activity;
			this.imageView = imageView;
		}
	}

	private class LoaderThread extends Thread {
		@Override
		public void run() {
			try {
				while (!isInterrupted()) {
					final ImageToLoad image;
					synchronized (queue) {
						while (queue.isEmpty())
							queue.wait();
						image = queue.removeFirst();
					}
					final Bitmap bitmap = getBitmap(image.url);
					if (bitmap == null)
						continue;
					synchronized (memoryCache) {
						memoryCache.put(image.url, bitmap);
					}
					image.activity.runOnUiThread(new Runnable() {
						public void run() {
							if (image.url.equals(image.imageView.getTag()))
								image.imageView.setImageBitmap(bitmap);
						}
					});
				}
			} catch (InterruptedException e) {
				// stopThread ended the loading
			}
		}
	}
}
