/*
 * A gallery image loader that decodes a downsampled bitmap from a file path through the inherited
 * ImageResizer and turns it upright using the file's EXIF orientation tag. The library calls
 * processBitmap(Object), which converts the key to a String and passes it to the String overload.
 */
package me.brinetra.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.example.android.bitmapfun.util.ImageResizer;

public class ImageFetc extends ImageResizer {
	private int orientation=-1;
    public ImageFetc(Context context, int imageSize) {
        super(context, imageSize);
    }
    
    public void setOrientation(int orient){
    	orientation=orient;
    }
    private Bitmap processBitmap(String data) {
    	Bitmap bitmap = decodeSampledBitmapFromFile(data, mImageWidth, mImageHeight, getImageCache());
    	int w=0,h=0;
    	if(bitmap!=null){
    		w=bitmap.getWidth();
    		h=bitmap.getHeight();
    	} else {
    		// A file that cannot be decoded leaves the view as it was.
    		return null;
    	}
        Matrix matrix = new Matrix();
        try {
        	
        	ExifInterface exif = new ExifInterface(data);
            // The orientation is read from the file itself on each load. A tag of 3 means 180
            // degrees; 1, an undefined tag and the mirrored values keep the identity matrix.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.i("orientacija in main",orientation+" "+this.orientation);
            if (orientation == 8) {  // 8 = 270deg, 6 = 90deg
                matrix.postRotate(270);
            } else if (orientation == 1) {
                matrix.postRotate(0);
            } else if (orientation == 6) {
                matrix.postRotate(90);
            } else if (orientation == 3) {
                matrix.postRotate(180);
            }
            
        }catch(Exception ex){
        	Log.i("orientacija","exception");
        }
        // If the EXIF read fails, the decoded bitmap comes back unrotated. The filter flag smooths
        // the rotated copy.
        Bitmap changed= Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true); 
        return changed;
    }
	@Override
	protected Bitmap processBitmap(Object data) {
        Log.e("pic value",String.valueOf(data));
		// String.valueOf also turns a null key into the text "null" rather than passing null on.
		return processBitmap(String.valueOf(data));
	}
}
