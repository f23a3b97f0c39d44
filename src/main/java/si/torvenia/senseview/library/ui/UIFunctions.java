/*
 * Offers two ways to show IntroView pages. One starts a separate activity fed through intent
 * extras. The other opens a title-less dialog, sized by the caller, that dismisses itself after
 * the last page.
 */
package si.torvenia.senseview.library.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Window;
import android.view.WindowManager;

@SuppressWarnings("unused")
public class UIFunctions {

    // starts new IntroViewActivity with specified parameters
    public static void startIntroViewActivity( Context context, String[] htmlPages, boolean showProgress, int currentPageDrawable, int otherPageDrawable,
                                               int progressBackgroundColor, int buttonsBackgroundColor, int buttonsTextColor, String continueText )
    {
        // Each argument goes into the extra whose key IntroViewActivity reads back. No
        // FLAG_ACTIVITY_NEW_TASK is added, so context should be an Activity.
        Intent intent = new Intent( context, IntroViewActivity.class );
        intent.putExtra( IntroViewActivity.htmlPagesExtra, htmlPages );
        intent.putExtra( IntroViewActivity.showProgressExtra, showProgress );
        intent.putExtra( IntroViewActivity.currentPageDrawableExtra, currentPageDrawable );
        intent.putExtra( IntroViewActivity.otherPageDrawableExtra, otherPageDrawable );
        intent.putExtra( IntroViewActivity.progressBackgroundColorExtra, progressBackgroundColor );
        intent.putExtra( IntroViewActivity.buttonsBackgroundColorExtra, buttonsBackgroundColor );
        intent.putExtra( IntroViewActivity.buttonsTextColorExtra, buttonsTextColor );
        intent.putExtra( IntroViewActivity.continueTextExtra, continueText );
        context.startActivity( intent );
    }

    // start AlertDialog with IntroView
    /* @param Context context
     * @param String[] htmlPages
     * @param boolean showProgress
     * @param int currentPageDrawable
     * @param int otherPageDrawable
     * @param int progressBackgroundColor
     * @param int buttonsBackgroundColor
     * @param int buttonsTextColor
     * @param int viewWidth - pass 0 to take whole width
     * @param int viewHeight - pass 0 to take whole height
     */
    public static void startIntroViewDialog( Context context, String[] htmlPages, boolean showProgress, int currentPageDrawable, int otherPageDrawable,
                                             int progressBackgroundColor, int buttonsBackgroundColor, int buttonsTextColor, String continueText, int viewWidth, int viewHeight )
    {
        final IntroView introView = new IntroView( context );
        final Dialog alertDialog = new Dialog( context );
        alertDialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
        alertDialog.setContentView( introView );
        // The dialog is shown before setup fills the view, and the size is applied afterwards to a
        // copy of the live window's attributes.
        alertDialog.show();
        Runnable close = new Runnable() {

            @Override
            public void run() {
                // Dismissing the dialog is the close action, run after the last page.
                alertDialog.dismiss();
            }
        };
        introView.setup( htmlPages, showProgress, currentPageDrawable, otherPageDrawable, progressBackgroundColor, buttonsBackgroundColor, buttonsTextColor, continueText, close );
        WindowManager.LayoutParams wlmp = new WindowManager.LayoutParams();
        wlmp.copyFrom( alertDialog.getWindow().getAttributes() );
        // 0 means match the parent and any other value is a pixel size; unlike the communications
        // monitor dialog, no transparency is set.
        wlmp.width = ( viewWidth == 0 ? WindowManager.LayoutParams.MATCH_PARENT : viewWidth );
        wlmp.height = ( viewHeight == 0 ? WindowManager.LayoutParams.MATCH_PARENT : viewHeight );
        alertDialog.getWindow().setAttributes( wlmp );
    }
}
