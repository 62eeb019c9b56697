/*
 * Callbacks for one image load into a view: when it starts, when it fails, and when it completes
 * with its drawable.
 */
package ru.beltabex.backend.image;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface ImageLoadingListener {

    public void onLoadingStarted(String imageUri, View view);

    public void onLoadingFailed(String imageUri, View view);

    public void onLoadingComplete(String imageUri, View view, Drawable drawable);

}
