package com.obdeno.emanuel;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format is changed on the builder here.
 */
public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        // Decode bitmaps as ARGB_8888 for higher quality images
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
