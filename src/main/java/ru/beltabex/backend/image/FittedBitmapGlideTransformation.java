package ru.beltabex.backend.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

/**
 * Glide transformation that scales the image to the override width (or height) keeping its
 * aspect ratio, through ImageLoaderHelper.makeFittedBitmap.
 */
public class FittedBitmapGlideTransformation extends SizedBitmapGlideTransformation {

	/**
	 * The overrides go through unchanged, even 0. Glide's out size is not used.
	 */
	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		return ImageLoaderHelper.getInstance().makeFittedBitmap(toTransform, overrideWidth, overrideHeight);
	}
}
