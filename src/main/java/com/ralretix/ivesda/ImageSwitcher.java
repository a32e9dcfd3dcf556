/*
 * Replaces an ImageView's picture with a raw image resource, decoded to a bitmap on the calling
 * thread, then plays the platform fade-in animation on the view.
 */
package com.ralretix.ivesda;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

class ImageSwitcher {

	public static void switchImage(ImageView view, int ImageResource,
			Context ctx) {
		InputStream is = ctx.getResources().openRawResource(ImageResource);
		Bitmap bmp = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			// The bitmap is already decoded.
		}
		view.setImageBitmap(bmp);

		view.startAnimation(AnimationUtils.loadAnimation(ctx,
				android.R.anim.fade_in));
	}

}
