package com.lannotra.suara.anjing.mp3.offline;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the decode format is changed; other builder settings keep their defaults.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer ARGB_8888 bitmaps for all images
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
