/*
 * Glide module that asks Glide to decode images as 32-bit ARGB_8888 bitmaps where it can. This
 * keeps alpha and full color at twice the memory of RGB_565.
 */
package com.draderen.aviciialbumoffline;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Adds no components, so Glide's own loaders stay in use.
     */
    @Override
    public final void registerComponents(Context context, Glide glide) {
    }

}
