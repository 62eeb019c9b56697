/*
 * Remembers the pixel size of the last image set and measures itself from that size. When the
 * available height is larger, it scales the image up to that height and keeps the aspect ratio.
 */
package ru.beltabex.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

	/**
	 * Stays 0 until an image is set. A drawable without an intrinsic size stores -1, which sends
	 * onMeasure to the intrinsic-size branch.
	 */
	private int bitmapWidth = 0;
	private int bitmapHeight = 0;

	public ResizableImageView(Context context) {
		super(context);
	}

	public ResizableImageView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	public ResizableImageView(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getDrawable() != null) {
			int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
			int totalHeight = MeasureSpec.getSize(heightMeasureSpec);

            int width, height;

            if(bitmapWidth > 0 && bitmapHeight > 0) {
                // растягиваем до доступной высоты, сохраняя пропорции
                if (bitmapHeight < totalHeight) {
                    // This is totalHeight / bitmapHeight. Example: a 200x100 image with a total
                    // height of 300 gives 3.0, which measures as 600x300.
                    float aspectRatio = (totalHeight * 100f / bitmapHeight) / 100;

                    // The cached size is overwritten, so later passes start from the scaled size.
                    // Images only grow, and the width is never clamped to totalWidth.
                    bitmapWidth = (int) (bitmapWidth * aspectRatio);
                    bitmapHeight = totalHeight;
                }

                setMeasuredDimension(bitmapWidth, bitmapHeight);
            }
            else {
                // A drawable without an intrinsic size reports -1 here; ImageView then measures
                // it from the specs.
                width = getDrawable().getIntrinsicWidth();
                height = getDrawable().getIntrinsicHeight();

                if (width < 0 || height < 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    setMeasuredDimension(width, height);
                }
            }
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			this.bitmapWidth = bitmap.getWidth();
			this.bitmapHeight = bitmap.getHeight();
		}

		super.setImageBitmap(bitmap);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		if (drawable != null) {
			this.bitmapWidth = drawable.getIntrinsicWidth();
			this.bitmapHeight = drawable.getIntrinsicHeight();
		}

		super.setImageDrawable(drawable);
	}
}
