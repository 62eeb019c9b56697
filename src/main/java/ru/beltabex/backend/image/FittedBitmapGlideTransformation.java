package ru.beltabex.backend.image;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that scales the image to the override width (or height) keeping its
 * aspect ratio, through ImageLoaderHelper.makeFittedBitmap.
 */
public class FittedBitmapGlideTransformation extends BitmapTransformation {

	private static final String ID = "ru.beltabex.backend.image.FittedBitmapGlideTransformation";

	private int overrideWidth;
	private int overrideHeight;

	public void setOverrideWidth(int overrideWidth) {
		this.overrideWidth = overrideWidth;
	}

	public void setOverrideHeight(int overrideHeight) {
		this.overrideHeight = overrideHeight;
	}

	@Override
	protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
		return ImageLoaderHelper.getInstance().makeFittedBitmap(toTransform, overrideWidth, overrideHeight);
	}

	private String getKey() {
		return ID + overrideWidth + "_" + overrideHeight;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FittedBitmapGlideTransformation && getKey().equals(((FittedBitmapGlideTransformation) o).getKey());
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
