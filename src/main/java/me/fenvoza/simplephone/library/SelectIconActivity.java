/*
 * Settings screen that lets the user pick an icon picture, either from the gallery or from the
 * camera, through two buttons. Each button registers a one-shot broadcast receiver and then starts
 * the camera MainActivity with a flag. When the matching broadcast arrives, the receiver writes
 * the picture name (and, for the camera, its orientation) to the default preferences, unregisters
 * itself and closes this screen. onCreate first clears "pic" to an empty string, so leaving
 * without a choice leaves no picture stored.
 */
package me.fenvoza.simplephone.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import me.brinetra.camera.MainActivity;
import me.fenvoza.library.core.RowItem;
import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SettingsAction;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleFourButtonSettingsActivity;
import me.fenvoza.simplephone.generic.SimpleHeader;

import si.torvenia.library.mobilisuperlibrary.R;

public class SelectIconActivity extends SimpleFourButtonSettingsActivity {

	/**
	 * Handles "get.taken.picture". It stores picName and picOrient, with orientation defaulting to
	 * 1 when the extra is absent.
	 */
	private BroadcastReceiver takePictureReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) 
		{		
			String picName = intent.getStringExtra("picName");
			int orient = intent.getIntExtra("picOrient", 1);
			
			editor.putString("pic", picName).commit();
			editor.putInt("picOrient", orient).commit();
			
			unregisterReceiver(this);
			finish();
		}};
		
		
	/**
	 * Handles "get.picture.from.gallery". It stores only picName, so picOrient keeps whatever
	 * value it had before.
	 */
	private BroadcastReceiver getPictureFromGalleryReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) 
		{		
			String picName = intent.getStringExtra("picName");
			
			editor.putString("pic", picName).commit();
			
			unregisterReceiver(this);
			finish();
		}};
		
		
	/**
	 * Created in onCreate. The receivers depend on it, and they are registered only from button
	 * taps after onCreate has run.
	 */
	private SharedPreferences.Editor editor;
	
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
		
		final SimpleHeader simpleHeader = new SimpleHeader(findViewById(R.id.header_root));
		simpleHeader.setBackgroundColor(getResources().getColor(R.color.sc_dark_blue));
		simpleHeader.setIcon(R.drawable.header_icon_settings);
		simpleHeader.setText(R.string.select_icon);
		
		SimpleFooter simpleFooter = new SimpleFooter(this);
		simpleFooter.hideRow(0);
		simpleFooter.disableButton(2, true);		

		editor.putString("pic", "").commit();
	}

	protected void onDestroy()
	{
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered or has already unregistered itself, so each call is guarded separately.
		try { unregisterReceiver(takePictureReceiver); } catch(IllegalArgumentException e) {}
		try { unregisterReceiver(getPictureFromGalleryReceiver); } catch(IllegalArgumentException e) {}
		super.onDestroy();
	}

	protected ArrayList<SettingsAction> getList()
	{	
		ArrayList<SettingsAction> list = new ArrayList<SettingsAction>();
		// Gallery is first and camera second. IconButton.execute tells them apart by comparing
		// titles, not positions.
		list.add(new IconButton(this, new RowItem(R.drawable.gallery, getString(R.string.gallery), getString(R.string.gallery_desc))));
		list.add(new IconButton(this, new RowItem(R.drawable.camera, getString(R.string.take_photo), getString(R.string.take_photo_desc))));		
		return list;			
	}

	protected void setHelp() {}
	
	/**
	 * Indexes 0 to 3 map to the green, yellow, blue and red button attributes of the current
	 * theme. Any other index gets the placeholder.
	 */
	public int getDrawableFromIndex(int drawableIndex)
	{
		if(drawableIndex == 0)
			return SetTheme.getAttributeID(getTheme(), R.attr.btngreen);
		else if(drawableIndex == 1)
			return SetTheme.getAttributeID(getTheme(), R.attr.btnyellow);
		else if(drawableIndex == 2)
			return SetTheme.getAttributeID(getTheme(), R.attr.btnblue);
		else if(drawableIndex == 3)
			return SetTheme.getAttributeID(getTheme(), R.attr.btnred);
		else
			return SetTheme.getAttributeID(getTheme(), R.attr.btnplaceholder);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_MENU) //ignore menu button
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	
	private static class IconButton extends SettingsAction
	{	
		private RowItem data;
		/**
		 * Held weakly, so execute does nothing once the activity has been collected.
		 */
		private WeakReference<SelectIconActivity> w;
		
		public IconButton(SelectIconActivity that, RowItem data)
		{
			super(0, data.getTitle(), true);
			this.data = data;
			w = new WeakReference<SelectIconActivity>(that);
		}

		public void execute(boolean on)
		{
			SelectIconActivity that = w.get();
			
			if(that != null)
			{
				//to camera activity
				if(data.getTitle().equals(that.getString(R.string.gallery)))
				{
					// The receiver is registered before MainActivity starts, so the result
					// broadcast has a listener when it is sent.
					that.registerReceiver(that.getPictureFromGalleryReceiver, new IntentFilter("get.picture.from.gallery"));
										
					Intent i = new Intent(that, MainActivity.class);
					i.putExtra("fromGallery", true);
					that.startActivity(i);
				}
				else if(data.getTitle().equals(that.getString(R.string.take_photo)))
				{
					that.registerReceiver(that.takePictureReceiver, new IntentFilter("get.taken.picture"));
										
					Intent i = new Intent(that, MainActivity.class);
					i.putExtra("takePicture", true);
					that.startActivity(i);
				}
			}		
		}		
	}	
}
