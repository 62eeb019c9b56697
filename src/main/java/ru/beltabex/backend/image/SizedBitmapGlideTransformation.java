package ru.beltabex.backend.image;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Base of the project's Glide transformations: the override size, and equality and the cache key
 * from getKey(), which names the class and every setting that changes the result.
 */
abstract class SizedBitmapGlideTransformation extends BitmapTransformation {

	protected int overrideWidth;
	protected int overrideHeight;

	public void setOverrideWidth(int overrideWidth) {
		this.overrideWidth = overrideWidth;
	}

	public void setOverrideHeight(int overrideHeight) {
		this.overrideHeight = overrideHeight;
	}

	/**
	 * The class name is glued to the width, e.g. "...Transformation300_0". Subclasses must append
	 * every setting that changes the output.
	 */
	protected String getKey() {
		return getClass().getName() + overrideWidth + "_" + overrideHeight;
	}

	@Override
	public boolean equals(Object o) {
		// Same class and equal key.
		return o != null && o.getClass() == getClass() && getKey().equals(((SizedBitmapGlideTransformation) o).getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
		// The disk cache key is the UTF-8 bytes of getKey().
		messageDigest.update(getKey().getBytes(Charset.forName("UTF-8")));
	}
}
