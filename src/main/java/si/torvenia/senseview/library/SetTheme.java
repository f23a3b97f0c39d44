package si.torvenia.senseview.library;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SetTheme {

	static ArrayList<Integer> attributes = new ArrayList<Integer>();
	static int[] allAttrs = { R.attr.menu_button_about };
	private static boolean whiteGraphs=false;
	
	/**
	 * Determines if selected theme uses white background
	 * @return true if graphs use white background
	 */
	public static boolean isWhiteGraphs() {
		return whiteGraphs;
	}

	public static void setWhiteGraphs(boolean wGraphs) {
		whiteGraphs = wGraphs;
	}

	/**
	 * Get proper attributes
	 * @param theme
	 * @param attrId
	 * @return Resource id of the attribute in DarkStyle
	 */
	public static int getAttributeID(Resources.Theme theme, int attrId) {
		int attrIndex = -1;
		int[] attrs = allAttrs;
		for (int i = 0; i < allAttrs.length; i++) {

			if (attrId == allAttrs[i]) {
	
				attrIndex = i;

				break;
			}

		}

		if (attrIndex < 0) {
			attrs = new int[] { attrId };
			attrIndex = 0;
		}

		TypedArray typedAttributes = theme.obtainStyledAttributes(R.style.DarkStyle,
				attrs);
		int attributeResourceId = typedAttributes.getResourceId(attrIndex, 0);
		typedAttributes.recycle();

		return attributeResourceId;
	}

	/**
	 * Get list of all id's needed for a theme
	 * @param res
	 * @param packageName
	 * @return Attribute ids
	 */
	public static int[] getAllAttrs(Resources res, String packageName) {
		Field[] fields = R.attr.class.getFields();

		String[] allAtributesNames = new String[fields.length];
		attributes.clear();
		for (int i = 0; i < fields.length; i++) {

			allAtributesNames[i] = fields[i].getName();

			attributes.add(res.getIdentifier(allAtributesNames[i], "attr",
					packageName));

		}

		allAttrs = new int[attributes.size()];

		allAttrs = convertIntegers(attributes);

		return allAttrs;
	}

	/**
	 * convert Integer to int
	 * @param integers
	 * @return int array
	 */
	private static int[] convertIntegers(List<Integer> integers) {
		int[] ret = new int[integers.size()];
		Iterator<Integer> iterator = integers.iterator();
		for (int i = 0; i < ret.length; i++) {
			ret[i] = iterator.next().intValue();
		}
		return ret;
	}
}
