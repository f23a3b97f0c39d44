package me.fenvoza.library.gui;

import android.content.res.Resources;
import android.content.res.TypedArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import si.torvenia.library.mobilisuperlibrary.R;

public class SetTheme {
	
	static ArrayList<Integer> attributes = new ArrayList<Integer>();
	static int[] allAttrs = {R.attr.dark_blue};
	
	public static int getAttributeID(Resources.Theme currentTheme, int attrId){
		// Finding out index of the atribute id in allAttrs array
		int attrIndex=-1;
		for(int i=0; i<allAttrs.length; i++){
			if(attrId == allAttrs[i]){
				attrIndex = i;
				break;
			}
		}
		if(attrIndex == -1){
			return 0;
		}
		TypedArray a = currentTheme.obtainStyledAttributes(R.style.SimobilStyle, allAttrs);
		// Yields 0 when the attribute has no resource. The TypedArray must be recycled before it
		// is dropped.
		int attributeResourceId = a.getResourceId(attrIndex, 0);
		a.recycle();
		
		return attributeResourceId;
	}
	
	public static int[] getAllAttrs(Resources resources, String packageName) {
		Field[] fileds = R.attr.class.getFields();
		String[] allAtributesNames = new String[fileds.length];
		attributes.clear();
		for (int i = 0; i < fileds.length; i++){
           allAtributesNames[i]=fileds[i].getName();
           // attributes is static, so it is cleared before each call appends every attr and the
           // returned array keeps its size. getIdentifier gives 0 for unresolved names.
           attributes.add(resources.getIdentifier(allAtributesNames[i], "attr", packageName));
        }
		allAttrs = new int[attributes.size()];
		allAttrs = convertIntegers(attributes);
		
		return allAttrs;
	}
	
	private static int[] convertIntegers(List<Integer> integers)
	{
	    int[] ret = new int[integers.size()];
	    Iterator<Integer> iterator = integers.iterator();
	    for (int i = 0; i < ret.length; i++)
	    {
	        ret[i] = iterator.next().intValue();
	    }
	    return ret;
	}
	
}
