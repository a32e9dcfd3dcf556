/*
 * Decodes a raw image resource into a bitmap and shows it in the given ImageView, closing the
 * stream after decoding and only printing a close failure.
 */
package com.ralretix.ivesda.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class ImageSwitcherCustom {

    public static void switchImage(ImageView imagebar, final int ImageResource, final Context ctx){

        InputStream is = ctx.getResources().openRawResource(ImageResource);
        Bitmap bmp  = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        imagebar.setImageBitmap(bmp);

        return;
    }

}
