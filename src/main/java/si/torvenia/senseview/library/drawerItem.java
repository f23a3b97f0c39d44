/*
 * Plain data for one navigation drawer row: a title resource, an icon resource and whether the row
 * is a section header.
 */
package si.torvenia.senseview.library;

public class drawerItem 
{
    public int title;
    public int iconRes;
    public boolean isHeader;
    
    public drawerItem(int title, int iconRes, boolean isHeader) {
        this.title = title;
        this.iconRes = iconRes;
        this.isHeader = isHeader;
    }
    public drawerItem(int title, int iconRes) {
        this(title, iconRes, false);

    }

}
