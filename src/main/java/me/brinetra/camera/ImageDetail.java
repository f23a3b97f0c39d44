package me.brinetra.camera;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Base of the full-screen viewer: provides mImageFetcher, which loads images at the screen's
 * longer side so they fill the screen in either orientation.
 */
public class ImageDetail extends Activity {
    protected ImageFetc mImageFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mImageFetcher = new ImageFetc(this, Math.max(metrics.widthPixels, metrics.heightPixels));
    }
}
