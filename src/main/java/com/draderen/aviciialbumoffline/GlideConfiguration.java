package com.draderen.aviciialbumoffline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

    @Override
    public final void a(f_2 builder) {
        // Sets PREFER_ARGB_8888 on the builder it is given; nothing else on it is changed.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }

}
