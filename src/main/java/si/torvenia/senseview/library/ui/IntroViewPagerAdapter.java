package si.torvenia.senseview.library.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import si.torvenia.senseview.library.R;

public class IntroViewPagerAdapter extends PagerAdapter {

    private Context context;
    private String[] htmlPages;
    private LayoutInflater inflater;

    public IntroViewPagerAdapter( Context context, String[] htmlPages )
    {
        this.context = context;
        this.htmlPages = htmlPages;
    }

    @Override
    public int getCount() {
        return htmlPages.length;
    }

    @Override
    public boolean isViewFromObject( View view, Object object ) {
        // The object returned by instantiateItem is the page view itself, so pages match by
        // identity. The casts here and in destroyItem need the layout's root to be a WebView.
        return view == ( WebView ) object;
    }

    @Override
    public Object instantiateItem( ViewGroup container, int position )
    {
        inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        // Inflated without attaching, then added to the pager by hand just below.
        View itemView = inflater.inflate( R.layout.introviewpager_item, container, false );
        WebView webView = ( WebView ) itemView.findViewById( R.id.introwebview );
        // position indexes the array directly, so it must lie between 0 and getCount() - 1.
        webView.loadUrl( "file:///android_asset/" + htmlPages[position] );

        ( ( ViewPager ) container ).addView( itemView );
        return itemView;
    }

    @Override
    public void destroyItem( ViewGroup container, int position, Object object ) {
        ( ( ViewPager ) container ).removeView( ( WebView ) object );
    }
}
