/*
 * Wraps a Button, ImageView and TextView that together make up one launcher tile. clear() blanks
 * the tile to a disabled placeholder, and the set overloads fill it from resource ids, from a
 * drawable, or from a LauncherAppData entry. For call tiles with a title, the entry overload looks
 * up the contact and shows its picture through the image fetcher, or falls back to the call icon.
 * Sizes and margins scale with the display width in portrait or its height in landscape. The
 * fetcher is static, so each new instance replaces the one that every instance and
 * getmImageFetcher() use.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import me.fenvoza.library.core.Contact;
import me.fenvoza.library.core.LauncherAppData;
import me.fenvoza.library.gui.ImageFetc;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class CombinedImageButton {
	
	private Button btn;
	private ImageView img;
	private TextView tv;
	
	private LauncherAppData appData;
	
	private SharedPreferences defaultSharedPrefs;
	public static ImageFetc mImageFetcher;
	
	public String[] allFiles;
	public File folder;
	
	public static final String	IMAGE_CACHE_DIR					= "images";
	public static final String	TEMP_FOLDER_LOCATION			= Environment.getExternalStorageDirectory().getAbsolutePath() + "/test.jpg";
	public static final String	EXTRA_IMAGE						= "extra_image";
		
	public CombinedImageButton(Button btn, ImageView img, TextView tv) {
		this.btn = btn;
		this.img = img;
		this.tv = tv;

		defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.btn.getContext());
		
		// The fetcher gets 42% of the display width in portrait or of its height in landscape; for
		// example, a 720 px wide portrait screen gives (int)(720 × 0.42) = 302. The context must
		// be an Activity, or the cast fails.
		Display display = ((Activity) btn.getContext()).getWindowManager().getDefaultDisplay();
		int imgSize;
		if (btn.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			imgSize = (int) (display.getWidth() * 0.42f);
		} else {
			imgSize = (int) (display.getHeight() * 0.42f);
		}
		mImageFetcher = new ImageFetc(btn.getContext(), imgSize);
		mImageFetcher.setImageFadeIn(false);
	}
	
	public static ImageFetc getmImageFetcher() {
		return mImageFetcher;
	}

	public TextView getTextView() {
		return tv;
	}
	
	/**
	 * Leaves the tile disabled with the placeholder background and no text or image; a later set
	 * call re-enables it.
	 */
	@SuppressLint("NewApi") public void clear() {
		btn.setBackgroundDrawable(btn.getContext().getResources().getDrawable(R.drawable.btn_placeholder));
		btn.setEnabled(false);
		btn.setText(null);
		btn.setPadding(5, 0, 5, 0);
		tv.setVisibility(View.GONE);
		img.setImageResource(0);
		img.setImageDrawable(null);
		img.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * A textRes of 0 keeps the label's previous text, and a backgroundRes of 0 keeps the current
	 * background. Label text is upper-cased in the default locale.
	 */
	public void set(int backgroundRes, int img_res, int textRes) {
		btn.setEnabled(true);
		img.setImageResource(img_res);
		img.setVisibility(View.VISIBLE);
		
		setImgSize();
		
		tv.setVisibility(View.VISIBLE);
		tv.setSelected(true);
		
		setLayoutParams(tv, img);

		if (textRes != 0)
			tv.setText(btn.getContext().getString(textRes).toUpperCase(Locale.getDefault()));

		btn.setText("");
		if (backgroundRes != 0) {
			btn.setBackgroundDrawable(btn.getContext().getResources().getDrawable(backgroundRes));
		}
	}
	
	public ImageView getImg(){
		return this.img;
	}
	
	/**
	 * Keeps data so that getAppData() can return it. data.titleString must not be null, since it
	 * is upper-cased for the label.
	 */
	public void set(LauncherAppData data, int backgroundRes, Drawable d) {
		btn.setEnabled(true);
		img.setVisibility(View.VISIBLE);
		img.setImageDrawable(d);
		setImgSize();
		
		tv.setVisibility(View.VISIBLE);
		tv.setSelected(true);
		tv.setText(data.titleString.toUpperCase(Locale.getDefault()));
		
		appData = data;
		
		setLayoutParams(tv, img);
		btn.setText("");
		if (backgroundRes != 0) {
			btn.setBackgroundDrawable(btn.getContext().getResources().getDrawable(backgroundRes));
		}
	}

	/**
	 * Makes the image a centred square of 20% of the display width in portrait or of its height in
	 * landscape; for example, 720 px gives 144 px. The new params are LinearLayout ones, so they
	 * replace any params set earlier.
	 */
	private void setImgSize() {
		Display display = ((Activity) btn.getContext()).getWindowManager().getDefaultDisplay();
		int imgSize;
		if (btn.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			imgSize = (int) (display.getWidth() * 0.2f);
		} else {
			imgSize = (int) (display.getHeight() * 0.2f);
		}

		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		ll.width = imgSize;
		ll.height = imgSize;
		ll.gravity = Gravity.CENTER;
		img.setLayoutParams(ll);
	}
	
	public void setBtnBg(int id){
		if(id!=0){
			btn.setBackgroundDrawable(btn.getContext().getResources().getDrawable(id));
		}
		btn.setText("");
	}
	
	public Button getBtn(){
		return this.btn;
	}
	
	public void setBtnText(int stringID){
		btn.setText(stringID);
	}
	
	public void setBtnText(String stringID){
		btn.setText(stringID);
	}
	
	public LauncherAppData getAppData(){
		return appData;
	}
	
	/**
	 * The FIT_XY margins set here only survive in the contact-photo branch. Both other branches,
	 * including the delegated set(int,int,int), call setImgSize(), which replaces these params.
	 */
	@SuppressWarnings("deprecation") public void set(LauncherAppData data, int backgroundRes) {
		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		img.setScaleType(ImageView.ScaleType.FIT_XY);
		ll.setMargins(18, 15, 15, 18);
		img.setLayoutParams(ll);

		
		appData = data;
	
		if (data.drawableResId == R.drawable.call_launcher && !data.titleString.equals("")) {
			
				// intentAction must contain a ':'; the text after the first colon is passed as the
				// number used to find the contact.
				Contact con = SimpleUtil.getContact(btn.getContext(), data.intentAction.split(":")[1], data.titleString);
				String path = con.getPicPath();
				// The contact-images setting defaults to true when it has never been saved.
				if (defaultSharedPrefs.getBoolean(btn.getContext().getString(R.string.preference_key_settings_show_contacts_images), true)) {
					
					
					// With a picture path, the name goes on the label under the photo. Without
					// one, the name goes on the button itself next to the call icon.
					if (!path.equals("")) {
						long contactID = con.getID();
						btn.setEnabled(true);
						setImageinImageView(img, path, contactID);

						tv.setText(data.titleString);
						tv.setVisibility(View.VISIBLE);
						tv.setGravity(Gravity.CENTER_HORIZONTAL);
						img.setVisibility(View.VISIBLE);
						
						setLayoutParams(tv, img);
						
						btn.setText("");
						btn.setBackgroundResource(R.drawable.btn_placeholder);
					} else {
						btn.setEnabled(true);
						img.setImageResource(R.drawable.call_launcher);
						img.setVisibility(View.VISIBLE);
						
						setImgSize();
						tv.setText("");
						tv.setVisibility(View.GONE);

						btn.setText(data.titleString);
						btn.setPadding(15, 0, 5, 0);
						
						if (backgroundRes != 0) {
							btn.setBackgroundResource(backgroundRes);
						}
					}
				} else {
					// With contact images turned off, the tile looks like the no-picture case, but
					// with narrower left padding.
					Log.i("path", "no path");
					btn.setEnabled(true);
					img.setImageResource(R.drawable.call_launcher);
					img.setVisibility(View.VISIBLE);
					
					setImgSize();
					tv.setText("");
					tv.setVisibility(View.GONE);
					
					btn.setPadding(5, 0, 5, 0);
					btn.setText(data.titleString);
					if (backgroundRes != 0) {
						btn.setBackgroundResource(backgroundRes);
					}
				}
		} else {
			this.set(backgroundRes, data.drawableResId, data.btnTitle);
		}
	}
	
	/**
	 * tv must sit in a RelativeLayout. Its left, right and bottom margins are 2.5% of the display
	 * height in portrait or of its width in landscape; for example, a 1280 px tall portrait screen
	 * gives 32 px.
	 */
	private void setLayoutParams(TextView tv, ImageView img){
		Display display = ((Activity) btn.getContext()).getWindowManager().getDefaultDisplay();
		
		RelativeLayout.LayoutParams tvParams = (RelativeLayout.LayoutParams) tv.getLayoutParams();
		tvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		tvParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		if (btn.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			int bMargin = (int) (display.getHeight() * 0.025);
			tvParams.setMargins(bMargin, 0, bMargin, bMargin);
		} else {
			int bMargin = (int) (display.getWidth() * 0.025);
			tvParams.setMargins(bMargin, 0, bMargin, bMargin);
		}
		
		tv.setLayoutParams(tvParams);
		tv.setPadding(5, 0, 5, 0);
	}
	
	public void setOnClickListener(View.OnClickListener l) {
		btn.setOnClickListener(l);
	}

	public void setOnLongClickListener(View.OnLongClickListener l) {
		btn.setOnLongClickListener(l);
	}
	
	/**
	 * Tries three sources in order: a non-blank path, then the contact's display photo by id, then
	 * the call icon. A path of only whitespace counts as empty. Load errors are printed and the
	 * view is left as it was.
	 */
	public void setImageinImageView(ImageView iv, String path, long contactID) {
		if (!path.trim().equals("")) {
			iv.setVisibility(View.VISIBLE);
			
			try{
				mImageFetcher.loadImage(path, iv);
			}catch(Exception e){
				e.printStackTrace();
			}
		} else if (contactID != 0) {
			InputStream ims = SimpleUtil.openDisplayPhoto(contactID, btn.getContext());
			try{
				mImageFetcher.loadImage(ims, iv);
			}catch(Exception e){
				e.printStackTrace();
			}
		} else {
			iv.setImageResource(R.drawable.call_launcher);
		}

	}
}
