/*
 * A Glide module that sets the preferred bitmap decode format while Glide is being built and adds
 * no components of its own.
 */
package com.obdeno.emanuel;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{
    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // Decode bitmaps as ARGB_8888 for higher quality images
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default loaders and decoders.
     */
    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }
}
