/*
 * Application subclass holding one Volley request queue and one image loader for the whole app,
 * both built in onCreate and reached by screens through the static getInstance. It also supplies
 * the MD5 hex digest that KategorieActivity puts into request URLs, and the package name prefix
 * for naming activity classes.
 */
package com.galvivel.zitate_sportslite.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppController extends Application {

	private static AppController mInstance;

	private RequestQueue mRequestQueue;
	private ImageLoader mImageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		// Stored first so getInstance returns this object; it stays null until onCreate has run.
		mInstance = this;
		mRequestQueue = Volley.newRequestQueue(getApplicationContext());

		// Small in-memory cache for the loaded images
		final LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(20);
		// LruCache counts entries here, as sizeOf is not overridden, so at most 20 bitmaps are
		// kept, keyed by URL, and the least recently used is dropped.
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			@Override
			public Bitmap getBitmap(String url) {
				return bitmapCache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				bitmapCache.put(url, bitmap);
			}
		});
	}

	public static synchronized AppController getInstance() {
		return mInstance;
	}

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		mRequestQueue.add(req);
	}

	// MD5 of the text as 32 lowercase hex digits
	public static String getMD5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					text.getBytes(StandardCharsets.UTF_8));
			// Signum 1 keeps the number non-negative, and %032x left-pads with zeros, so a digest
			// starting with a zero byte still gives 32 digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	// Package name and a dot, to start the app's activities by class name
	public String getPackageURL() {
		return getPackageName() + ".";
	}
}
