package com.zallerel.yirumadanrichardpiano;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Prefers full 32-bit ARGB_8888 bitmaps when decoding images.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
