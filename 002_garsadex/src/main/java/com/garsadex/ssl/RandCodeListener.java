package com.garsadex.ssl;

import android.graphics.drawable.Drawable;

/**
 * Receives the picture code the gateway sends.
 */
public interface RandCodeListener {

    void onShowRandCode(Drawable drawable);
}
