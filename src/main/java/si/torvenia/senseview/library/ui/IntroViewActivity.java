/*
 * Full-screen host for IntroView. It reads the pages, bullet drawables, colors and button text
 * from the launching intent's extras, using the public key constants, and falls back to defaults
 * for the optional ones. It finishes itself when the user continues past the last page.
 */
package si.torvenia.senseview.library.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import si.torvenia.senseview.library.R;

@SuppressWarnings("unused")
public class IntroViewActivity extends Activity {

    /**
     * The same keys are written by UIFunctions.startIntroViewActivity, one extra per key.
     */
    public static final String htmlPagesExtra = "htmlPagesExtra";
    public static final String showProgressExtra = "showProgressExtra";
    public static final String currentPageDrawableExtra = "currentPageDrawableExtra";
    public static final String otherPageDrawableExtra = "otherPageDrawableExtra";
    public static final String progressBackgroundColorExtra = "progressBackgroundColorExtra";
    public static final String buttonsBackgroundColorExtra = "buttonsBackgroundColorExtra";
    public static final String buttonsTextColorExtra = "buttonsTextColorExtra";
    public static final String continueTextExtra = "continueTextExtra";

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);

        // create root layout
        LinearLayout llRoot = new LinearLayout( this );
        setContentView( llRoot );

        // add introview to rootview
        final IntroView introView = new IntroView( this );
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
        llRoot.addView( introView, lp );
        // Finishing the activity is the close action, run after the last page.
        Runnable close = new Runnable() {

            @Override
            public void run() {
                finish();
            }
        };

        // get parameters from bundle
        String[] htmlPages = getIntent().getStringArrayExtra( htmlPagesExtra );
        Boolean showProgress = getIntent().getBooleanExtra( showProgressExtra, false );
        // Missing drawable and color extras fall back to the library's bullet drawables and fixed
        // colors.
        int currentPageDrawable = getIntent().getIntExtra( currentPageDrawableExtra, R.drawable.bullet_blue );
        int otherPageDrawable = getIntent().getIntExtra( otherPageDrawableExtra, R.drawable.bullet_grey );
        int progressBackgroundColor = getIntent().getIntExtra( progressBackgroundColorExtra, 0xFF000000 );
        int buttonsBackgroundColor = getIntent().getIntExtra( buttonsBackgroundColorExtra, 0xFF000000 );
        int buttonsTextColor = getIntent().getIntExtra( buttonsTextColorExtra, 0XFFFFFFFF );
        String continueText = getIntent().getStringExtra( continueTextExtra );

        // setup
        introView.setup( htmlPages, showProgress, currentPageDrawable, otherPageDrawable, progressBackgroundColor, buttonsBackgroundColor, buttonsTextColor, continueText, close );
    }
}
