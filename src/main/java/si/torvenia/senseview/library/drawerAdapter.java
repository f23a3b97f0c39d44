/*
 * Builds navigation drawer rows from drawerItem entries, each either a section header or an item
 * with an optional icon. Headers and items use different row layouts and report two view types, so
 * the list recycles a row only into a position of the same kind. Headers are disabled so they
 * cannot be selected.
 */
package si.torvenia.senseview.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class drawerAdapter extends ArrayAdapter<drawerItem>  
{
    public drawerAdapter(Context context) 
    {
        super(context, 0);
    }

    public void addHeader(int title)
    {
        // An icon of -1 makes getView hide the image view on header rows.
        add(new drawerItem(title, -1, true));
    }

    public void addItem(int title,int icon)
    {
        add(new drawerItem(title,icon, false));
    }

    public void addItem(drawerItem itemModel)
    {
        add(itemModel);
    }

    
    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Type 0 is a header and 1 an item; the values must stay below the 2 returned by
        // getViewTypeCount.
        return ((drawerItem)getItem(position)).isHeader ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return !((drawerItem)getItem(position)).isHeader;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        drawerItem item = getItem(position);
        ViewHolder holder = null;
        View v = convertView;


        if (v == null)
        {
            int layoutResource = R.layout.drawer_item_row;


            if (item.isHeader)
            {
                layoutResource = R.layout.drawer_item_row_header;
            }
            // Inflation happens only for a new row. A recycled convertView already has the layout
            // for this position's type and is reused as is.
            v = LayoutInflater.from(getContext()).inflate(layoutResource, null);

            TextView text = null;

            if (item.isHeader)
            {
                //custom design for header
                text = (TextView) v.findViewById(R.id.drawer_section_title);
            }
            else
            {
                text = (TextView) v.findViewById(R.id.drawer_item_row_title);

            }
            
            ImageView image = (ImageView) v.findViewById(R.id.drawer_item_row_icon);
            // The tag caches the looked-up views so recycled rows skip findViewById; the holder is
            // read back from the tag below for both new and recycled rows.
            v.setTag(new ViewHolder(text, image));
 


        }
        if (holder == null && v != null)
        {
            Object tag = v.getTag();
            if (tag instanceof ViewHolder) {
                holder = (ViewHolder) tag;
            }
        }

        if (item != null && holder != null)
        {
            if (holder.textHolder != null) {
                holder.textHolder.setText(item.title);
            }


            if (holder.imageHolder != null)
            {
                // Only a positive icon id is shown, so 0 or the -1 used for headers hides the
                // image instead of leaving a stale icon from a recycled row.
                if (item.iconRes > 0)
                {
                    holder.imageHolder.setVisibility(View.VISIBLE);
                    holder.imageHolder.setImageResource(item.iconRes);
                }
                else
                {
                    holder.imageHolder.setVisibility(View.GONE);
                }
            }
        }

        return v;

    }
    
    public static class ViewHolder
    {
        public final TextView textHolder;
        public final ImageView imageHolder;

        public ViewHolder(TextView text, ImageView image)
       	 {
                this.textHolder = text;
                this.imageHolder = image;

       	 }
    }
}
