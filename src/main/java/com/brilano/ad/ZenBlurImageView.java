/*
 * Image view that hands each non-null bitmap to a public listener before displaying it, so a
 * caller can build other visuals from the same image.
 */
package com.brilano.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ZenBlurImageView extends ImageView {

    public ZenBlurImageViewListener listener;

    public static final String TAG = "ZenBlurImageView";

    public ZenBlurImageView(Context context) {
        super(context);
    }

    public ZenBlurImageView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public ZenBlurImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap is ignored, so the view keeps whatever it showed before.
        if (bm != null) {
            try{
                // Any exception thrown here, including when no listener is set, is printed, and
                // the bitmap is still displayed.
                this.listener.onSetBitMap(bm);
            }catch (Exception e){
                e.printStackTrace();
            }
            super.setImageBitmap(bm);
        }
    }
}
