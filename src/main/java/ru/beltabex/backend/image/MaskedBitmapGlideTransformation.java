package ru.beltabex.backend.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Glide transformation that keeps the image only where the mask is opaque (optionally blurred)
 * through ImageLoaderHelper.makeCustomMaskedBitmap. Without an override size the target size is
 * used.
 */
public class MaskedBitmapGlideTransformation extends SizedBitmapGlideTransformation {

	/**
	 * Enters the key by its hashCode, or 0 without a mask.
	 */
	private Bitmap customMaskBitmap;
	private boolean appendBlur;

	public void setCustomMaskBitmap(Bitmap customMaskBitmap) {
		this.customMaskBitmap = customMaskBitmap;
	}

	public void setAppendBlur(boolean appendBlur) {
		this.appendBlur = appendBlur;
	}

	/**
	 * A zero or negative override falls back to Glide's size. With overrideHeight 0 and a 120 px
	 * target, height is 120.
	 */
	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		int width = overrideWidth > 0 ? overrideWidth : outWidth;
		int height = overrideHeight > 0 ? overrideHeight : outHeight;
		return ImageLoaderHelper.getInstance().makeCustomMaskedBitmap(toTransform, width, height, customMaskBitmap, appendBlur, pool);
	}

	@Override
	protected String getKey() {
		// appendBlur is part of the key, so blurred and plain results are cached apart.
		return super.getKey() + "_" + appendBlur + "_" + (customMaskBitmap != null ? customMaskBitmap.hashCode() : 0);
	}
}
