/*
 * Glide module that tells Glide to prefer decoding images as RGB_565, which uses two bytes per
 * pixel instead of four. It registers no extra components.
 */
package com.elvinor.wyscoutsocial.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_RGB_565);
    }


    @Override
    public void registerComponents(Context context, Glide glide) {

    }
}
