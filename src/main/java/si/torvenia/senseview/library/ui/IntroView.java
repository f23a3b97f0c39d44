/*
 * Builds in code a vertical layout with a page pager showing HTML asset pages, a bar with one
 * continue text button, and an optional row of page bullets. Nothing is created until setup runs,
 * and setup must be called once before the view is used. The bullets are redrawn on each page
 * change. Pressing continue moves one page forward, and on the last page it runs the close action
 * the caller supplied.
 */
package si.torvenia.senseview.library.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

// view that displays simple screens with progress bar and user response button using assets
public class IntroView extends LinearLayout {

    // context
    private Context context;

    /**
     * Private copy of the page names, used here only to count pages; the adapter is handed the
     * caller's array instead.
     */
    private String[] htmlPages;
    private TextView continueButton;
    private int currentPageDrawable;
    private int otherPageDrawable;
    private boolean showProgress;
    private Runnable closeRunnable;

    private ViewPager viewPager;
    private PagerAdapter adapter;
    private LinearLayout llButtons;
    private LinearLayout llProgress;

    public IntroView( Context context ) {
        super(context);
        init( context );
    }

    public IntroView( Context context, AttributeSet attrs ) {
        super(context, attrs);
        init( context );
    }

    private void init( Context context )
    {
        this.context = context;
    }

    // setup IntroView and make it render content
    public void setup( String[] htmlPages, boolean showProgress, int currentPageDrawable, int otherPageDrawable, int progressBackgroundColor,
                       int buttonsBackgroundColor, int buttonsTextColor, String continueText, final Runnable closeRunnable )
    {
        this.setOrientation( LinearLayout.VERTICAL );

        // htmlPages must not be null, since its length is read here.
        this.htmlPages = new String[htmlPages.length];
        for ( int i = 0; i < htmlPages.length; i++ )
            this.htmlPages[i] = htmlPages[i];
        this.currentPageDrawable = currentPageDrawable;
        this.otherPageDrawable = otherPageDrawable;
        this.showProgress = showProgress;
        this.closeRunnable = closeRunnable;

        // create viewpager
        viewPager = new ViewPager( context );
        adapter = new IntroViewPagerAdapter( context, htmlPages );
        viewPager.setAdapter( adapter );
        // Height 0 with weight 1 gives the pager all the height left after the button bar and
        // bullet row.
        LayoutParams params = new LayoutParams( LayoutParams.MATCH_PARENT, 0 , 1.0f );
        addView( viewPager , params );
        viewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
            }

            @Override
            public void onPageSelected( int position ) {
                setProgress( position );
            }

            @Override
            public void onPageScrollStateChanged( int state ) {
            }
        } );

        // add buttons layout to root layout
        llButtons = new LinearLayout( context );
        llButtons.setBackgroundColor( buttonsBackgroundColor );
        // END gravity puts the continue button at the end side of the bar.
        llButtons.setGravity( Gravity.END );
        android.widget.LinearLayout.LayoutParams lpParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        addView( llButtons , lpParams );

        // add button to buttons layout
        continueButton = new TextView( context );
        continueButton.setText( continueText );
        // The float overload of setTextSize uses scaled pixels.
        continueButton.setTextSize( 20f );
        continueButton.setTextColor( buttonsTextColor );
        llButtons.addView( continueButton );
        continueButton.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View view )
            {
                setNextPage();
            }
        } );

        // add progress layout to root layout
        llProgress = new LinearLayout( context );
        llProgress.setBackgroundColor( progressBackgroundColor );
        llProgress.setGravity( Gravity.CENTER );
        lpParams = new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT );
        addView( llProgress , lpParams );

        viewPager.setCurrentItem( 0 );
        // Draws the first bullets directly instead of waiting on the page listener for the
        // starting page.
        setProgress( 0 );
    }

    // change to next screen, or execute close runnable if there is no next screen
    private void setNextPage()
    {
        // Pages are zero-based, so index length - 1 is the last one; there the close runnable runs
        // instead.
        if ( viewPager.getCurrentItem() < htmlPages.length - 1 )
        {
            // advance to next page
            viewPager.setCurrentItem( viewPager.getCurrentItem() + 1 );
        }
        else
        {
            // we're at the end, lets hide dialog
            try {
                // A null or throwing runnable is caught and printed, which leaves the view on its
                // last page.
                closeRunnable.run();
            } catch ( Exception e )
            {
                e.printStackTrace();
            }
        }
    }

    // render bullets layout to show the progress
    private void setProgress( int pos )
    {
        if ( showProgress )
        {
            // The row is rebuilt from scratch on each call.
            llProgress.removeAllViews();
            // pad both sides with blank elements so the page bullets stay centered
            int elements = htmlPages.length;
            // Bullets fill a 16-slot row, or 15 when the page count is odd, so equal blank padding
            // fits on both sides. Example: 5 pages give (15 - 5) / 2 = 5 blanks per side; 4 pages
            // give 6 per side. With more than 16 pages the count is negative and no padding is
            // added.
            int totalElements = 16;
            if ( elements % 2 != 0 )
                totalElements--;
            int blankElements = (totalElements - elements) / 2;
            for (int i = 0; i < blankElements; i++)
                addBullet( otherPageDrawable, true );
            for ( int i = 0; i < elements; i++ )
                addBullet( ( i == pos ? currentPageDrawable : otherPageDrawable ), false );
            for (int i = 0; i < blankElements; i++)
                addBullet( otherPageDrawable, true );
        }
    }

    // add bullet image to layout
    @SuppressWarnings("deprecation")
    private void addBullet( int drawableId, boolean transparentElement )
    {
        ImageView imgView = new ImageView( context );
        // Weight 1 on every slot spreads all bullets evenly across the row.
        LinearLayout.LayoutParams lpParams = new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f );
        imgView.setImageDrawable( getResources().getDrawable( drawableId ) );
        // The deprecated int overload takes 0 to 255; 0 hides padding bullets while they keep
        // their share of the width.
        if ( transparentElement )
            imgView.setAlpha( 0 );
        llProgress.addView( imgView, lpParams );
    }
}
