package ru.beltabex.backend.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that keeps the image only where the mask is opaque (optionally blurred)
 * through ImageLoaderHelper.makeCustomMaskedBitmap. Without an override size the target size is
 * used.
 */
public class MaskedBitmapGlideTransformation extends BitmapTransformation {

	private static final String ID = "ru.beltabex.backend.image.MaskedBitmapGlideTransformation";

	private Bitmap customMaskBitmap;
	private int overrideWidth;
	private int overrideHeight;
	private boolean appendBlur;

	public void setCustomMaskBitmap(Bitmap customMaskBitmap) {
		this.customMaskBitmap = customMaskBitmap;
	}

	public void setOverrideWidth(int overrideWidth) {
		this.overrideWidth = overrideWidth;
	}

	public void setOverrideHeight(int overrideHeight) {
		this.overrideHeight = overrideHeight;
	}

	public void setAppendBlur(boolean appendBlur) {
		this.appendBlur = appendBlur;
	}

	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		int width = overrideWidth > 0 ? overrideWidth : outWidth;
		int height = overrideHeight > 0 ? overrideHeight : outHeight;
		return ImageLoaderHelper.getInstance().makeCustomMaskedBitmap(toTransform, width, height, customMaskBitmap, appendBlur, pool);
	}

	private String getKey() {
		return ID + overrideWidth + "_" + overrideHeight + "_" + appendBlur + "_" + (customMaskBitmap != null ? customMaskBitmap.hashCode() : 0);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MaskedBitmapGlideTransformation && getKey().equals(((MaskedBitmapGlideTransformation) o).getKey());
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
