package ru.beltabex.backend.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Glide transformation that cuts the image to a circle (with an optional ring and overlay) through
 * ImageLoaderHelper.makeCircleBitmap. Without an override size the target size is used.
 */
public class CircledBitmapGlideTransformation extends SizedBitmapGlideTransformation {

	/**
	 * A null colour enters the key as "null".
	 */
	private Integer borderColor;
	private int borderWidth;
	private Bitmap overlayBitmap;

	public void setBorderColor(Integer borderColor) {
		this.borderColor = borderColor;
	}

	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	public void setOverlayBitmap(Bitmap overlayBitmap) {
		this.overlayBitmap = overlayBitmap;
	}

	/**
	 * A zero or negative override falls back to Glide's size. With overrideWidth 0 and a 200 px
	 * target, width is 200.
	 */
	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		int width = overrideWidth > 0 ? overrideWidth : outWidth;
		int height = overrideHeight > 0 ? overrideHeight : outHeight;
		return ImageLoaderHelper.getInstance().makeCircleBitmap(toTransform, borderWidth, borderColor, width, height, overlayBitmap, pool);
	}

	@Override
	protected String getKey() {
		// The overlay enters the key by its hashCode, or 0 when absent. Set everything before
		// handing this to Glide, since equality follows the key.
		return super.getKey() + "_" + borderColor + "_" + borderWidth + "_" + (overlayBitmap != null ? overlayBitmap.hashCode() : 0);
	}
}
