package com.bravenix.dian.piesesha.mp3;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * This sets Glide to load bitmaps preferring ARGB 8888 format.
 *
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Only this builder field is changed; the others are left as they are.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
