package ru.beltabex.backend.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that cuts the image to a circle (with an optional ring and overlay) through
 * ImageLoaderHelper.makeCircleBitmap. Without an override size the target size is used.
 */
public class CircledBitmapGlideTransformation extends BitmapTransformation {

	private static final String ID = "ru.beltabex.backend.image.CircledBitmapGlideTransformation";

	private Integer borderColor;
	private int borderWidth;
	private Bitmap overlayBitmap;
	private int overrideWidth;
	private int overrideHeight;

	public void setBorderColor(Integer borderColor) {
		this.borderColor = borderColor;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setOverlayBitmap(Bitmap overlayBitmap) {
		this.overlayBitmap = overlayBitmap;
	}

	public void setOverrideWidth(int overrideWidth) {
		this.overrideWidth = overrideWidth;
	}

	public void setOverrideHeight(int overrideHeight) {
		this.overrideHeight = overrideHeight;
	}

	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		int width = overrideWidth > 0 ? overrideWidth : outWidth;
		int height = overrideHeight > 0 ? overrideHeight : outHeight;
		return ImageLoaderHelper.getInstance().makeCircleBitmap(toTransform, borderWidth, borderColor, width, height, overlayBitmap, pool);
	}

	private String getKey() {
		return ID + borderColor + "_" + borderWidth + "_" + overrideWidth + "_" + overrideHeight + "_" + (overlayBitmap != null ? overlayBitmap.hashCode() : 0);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CircledBitmapGlideTransformation && getKey().equals(((CircledBitmapGlideTransformation) o).getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
		messageDigest.update(getKey().getBytes(Charset.forName("UTF-8")));
	}
}
