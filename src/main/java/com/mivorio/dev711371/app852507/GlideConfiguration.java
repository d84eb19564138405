package com.mivorio.dev711371.app852507;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

	/**
	 * Prefers ARGB_8888 decoding: four bytes per pixel, keeping alpha and full colour.
	 */
	@Override
	public final void a(GlideBuilder builder) {
		builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
	}

}
