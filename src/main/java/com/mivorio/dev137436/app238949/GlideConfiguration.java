package com.mivorio.dev137436.app238949;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
