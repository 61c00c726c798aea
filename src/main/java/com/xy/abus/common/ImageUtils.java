package com.xy.abus.common;

import com.squareup.picasso.Picasso;
import com.xy.abus.app.ABusApp;

public class ImageUtils {
    /**
     * The app's Picasso instance. The url is accepted as the callers pass it; the same instance
     * serves every url.
     */
    public static Picasso getPicasso(String url) {
        return Picasso.with(ABusApp.getInstance());
    }
}
