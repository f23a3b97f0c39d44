package me.fenvoza.library.gui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.util.Locale;

import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

public class QuickStartActivity extends SimplePhoneActivity {

	private static int resourceid;
	private static int NUMBER_OF_ALL_IMAGES = 5;
	private SharedPreferences defaultPreferences;
	private boolean showHelp = true;
	private SimpleFooter footer;
	private int currentImage = 1;
	private ImageView qsImage;
	private Button btnMoreInfo;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_quick_start);

		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		showHelp = defaultPreferences.getBoolean("show_help", true);

		btnMoreInfo = (Button)findViewById(R.id.btn_more_info);
		btnMoreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://manual.example/user-manual#Lock_Unlock")));
			}
		});


		SimpleHeader header = new SimpleHeader(findViewById(R.id.header_root));
		header.setBackgroundColor(getResources().getColor(SetTheme.getAttributeID(this.getTheme(), R.attr.dark_blue)));
		header.setIcon(R.drawable.header_icon_settings);

		header.setText(R.string.quick_start_long);

		// Footer
		footer = new SimpleFooter(this);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			footer.removeRow(0);
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			footer.hideRow(0);
		}

		// The footer
		footer.getButton(2).setText(R.string.next);
		footer.getButton(2).setOnClickListener(clickListener);
		// Set on the back button
		footer.getBackButton().setOnClickListener(clickListener);

		if(getApplicationContext().getPackageName().startsWith("me.fenvoza.simplephone")){
			footer.getButton(2).setOnLongClickListener(SimpleUtil.setHelp(this, R.string.btn_help_quickstart_next, showHelp));
		}else{
			footer.getBackButton().setOnLongClickListener(null);
		}

		setTransl(getApplicationContext().getPackageName());	

		qsImage = (ImageView) findViewById(R.id.image_qs);

		qsImage.setImageResource(resourceid);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adjustTextSizes(findViewById(R.id.quick_start_root));
		qsImage.setImageResource(resourceid);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

			if (view.getId() == R.id.footer_btn_2) {
				if (currentImage < NUMBER_OF_ALL_IMAGES) {
					
					btnMoreInfo.setVisibility(View.GONE);
					if(getPackageName().equals("me.fenvoza.simplephone") && currentImage == 4){
						btnMoreInfo.setVisibility(View.VISIBLE);
					}
					
					currentImage++;
					String locale = Locale.getDefault().getLanguage();		
					if(locale.equals("en")){
						locale =""; 
					}else{
						locale = locale+"_" ;
					}
					Log.d("SimplePhone", "getting qs_image_" + locale+currentImage);
					// Images of one set share a name prefix and differ by number
					String name = getResources().getResourceEntryName(resourceid);
					resourceid = getResources().getIdentifier(name.substring(0, name.lastIndexOf('_') + 1) + currentImage, "drawable", getResources().getResourcePackageName(resourceid));
					qsImage.setImageResource(resourceid);
					if (currentImage == NUMBER_OF_ALL_IMAGES) {
						footer.getButton(2).setText(R.string.finish);
					}
				} else {
					if (currentImage == NUMBER_OF_ALL_IMAGES) {
						backBtn();
					}
				}
			} else if (view.getId() == R.id.footer_btn_3) {
				backBtn();
			}
		}
	};

	public static boolean setTransl(String app){
		boolean nasTrans = true;
		if(app.equals("me.fenvoza.simplephone")){
			NUMBER_OF_ALL_IMAGES = 11;
			setImagesSourcesBrineTra();
		}else if(app.equals("me.fenvoza.simplephone.grounded")){
			NUMBER_OF_ALL_IMAGES=6;
			setImagesSources(true,true,false);
		}else if(app.equals("me.fenvoza.simplephone.incar")){
			NUMBER_OF_ALL_IMAGES=8;
			setImagesSources(false,true,false);
		}else if(app.equals("me.fenvoza.outofarea")){
			NUMBER_OF_ALL_IMAGES=6;
			setImagesSources(false,true,false);
		}else if(app.equals("me.fenvoza.btsignal")){
			NUMBER_OF_ALL_IMAGES=4;
			setImagesSources(false,false,false);
		}else{
			nasTrans=false;
			NUMBER_OF_ALL_IMAGES=1;
			resourceid = R.drawable.qs_image_1;
		}  
		return nasTrans;
	}

	private static void setImagesSources(boolean slTrans, boolean deTrans, boolean zhTrans){
		if (Locale.getDefault().getLanguage().equals("sl") && slTrans) {
			resourceid = R.drawable.qs_image_sl_1;
		}else if (Locale.getDefault().getLanguage().equals("de") && deTrans) {
			resourceid = R.drawable.qs_image_de_1;
		}else if (Locale.getDefault().getLanguage().equals("zh") && zhTrans) {
			resourceid = R.drawable.qs_image_zh_1;
		}else{
			resourceid = R.drawable.qs_image_1;
		}

	}

	private static void setImagesSourcesBrineTra(){
		if (Locale.getDefault().getLanguage().equals("sl")) {
			resourceid = R.drawable.qs_image_sl_1;
		}else if (Locale.getDefault().getLanguage().equals("cs")) {
			resourceid = R.drawable.qs_image_cs_1;
		}else if (Locale.getDefault().getLanguage().equals("es")) {
			resourceid = R.drawable.qs_image_es_1;
		}else if (Locale.getDefault().getLanguage().equals("fr")) {
			resourceid = R.drawable.qs_image_fr_1;
		}else if (Locale.getDefault().getLanguage().equals("it")) {
			resourceid = R.drawable.qs_image_it_1;
		}else if (Locale.getDefault().getLanguage().equals("ja")) {
			resourceid = R.drawable.qs_image_ja_1;
		}else if (Locale.getDefault().getLanguage().equals("ko")) {
			resourceid = R.drawable.qs_image_ko_1;
		}else if (Locale.getDefault().getLanguage().equals("nl")) {
			resourceid = R.drawable.qs_image_nl_1;
		}else if (Locale.getDefault().getLanguage().equals("pl")) {
			resourceid = R.drawable.qs_image_pl_1;
		}else if (Locale.getDefault().getLanguage().equals("pt")) {
			resourceid = R.drawable.qs_image_pt_1;
		}else if (Locale.getDefault().getLanguage().equals("ru")) {
			resourceid = R.drawable.qs_image_ru_1;
		}else if (Locale.getDefault().getLanguage().equals("sr")) {
			resourceid = R.drawable.qs_image_sr_1;
		}else if (Locale.getDefault().getLanguage().equals("de")) {
			resourceid = R.drawable.qs_image_de_1;
		}else if (Locale.getDefault().getLanguage().equals("zh")) {
			resourceid = R.drawable.qs_image_zh_1;
		}else{
			resourceid = R.drawable.qs_image_1;
		}
	}

	public void backBtn() {
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("app_first_start", true)) {
			finish();
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("app_first_start", false).commit();
			startActivity(new Intent(getApplicationContext().getPackageName()+".START"));
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Destroy view hierarchy and any bitmaps they reference
		unbindDrawables(findViewById(R.id.quick_start_root));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		return super.onKeyDown(keyCode, event);
	}
}
