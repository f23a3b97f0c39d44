/*
 * Saves all SharedPreferences entries to an XML file and loads them back. writeSettingsToFile
 * turns each entry into a SettingObj holding the key, the value's text and the value's Java class
 * name; settingsToXML serializes these as setting elements with id, value and data_type children,
 * and writeToFile stores the text. loadSettingsXML pull-parses such a file, fills one SettingObj
 * from the child elements, and writes it to the preferences each time a setting element closes.
 * The class name in data_type is what lets updateSetting choose the typed put call on load.
 */
package me.fenvoza.simplephone.util;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WriteXML {
	
	/**
	 * These element names must match between writing and reading, so changing one stops existing
	 * files from loading.
	 */
	private static String idTag = "id";
	private static String valueTag = "value";
	private static String typeTag = "data_type";
	
	private static String settingTag = "setting";
	
	private static String TAG = "WriteXMl";
	
	////////////// Writing to xml ///////////////////////
	
	public static void writeSettingsToFile(SharedPreferences pref, File file) {
		List<SettingObj> settings = new LinkedList<SettingObj>();
		
		
		Map<String,?> keys = pref.getAll();
		
	    for(Map.Entry<String,?> entry : keys.entrySet()){
	    	Log.d(TAG,"SharedPref:" + entry.getKey() + ": " +entry.getValue().toString() +":"+entry.getValue().getClass().getName());
	    	
	    	// An int preference volume=5 becomes id "volume", value "5" and type
	    	// "java.lang.Integer"; a string set becomes its toString text with a set class name,
	    	// which updateSetting does not recognise on load.
	    	SettingObj setting = new SettingObj(entry.getKey(),entry.getValue().toString(), entry.getValue().getClass().getName());
	    	
	    	settings.add(setting);
	    	
	    }
	    String xml = settingsToXML(settings);
	    writeToFile(xml, file);
	}

	/**
	 * The newline and tab text nodes only indent the output, giving settings > setting > id,
	 * value, data_type; any serializer error is rethrown as RuntimeException.
	 */
	protected static String settingsToXML(List<SettingObj> settings) {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		
		try {
			serializer.setOutput(writer);
		
			serializer.startDocument("UTF-8", true);
			
			serializer.text("\n");
			serializer.startTag("", "settings");
			for (SettingObj setting : settings) {
				//Setting element
				serializer.text("\n");
				serializer.text("\t");
				serializer.startTag("", settingTag);
				
				serializer.text("\n");
				serializer.text("\t\t");
				serializer.startTag("", idTag);
				serializer.text(setting.getId());
				serializer.endTag("", idTag);
				
				serializer.text("\n");
				serializer.text("\t\t");
				serializer.startTag("", valueTag);
				serializer.text(setting.getValue());
				serializer.endTag("", valueTag);
				
				serializer.text("\n");
				serializer.text("\t\t");
				serializer.startTag("", typeTag);
				serializer.text(setting.getDataType());
				serializer.endTag("", typeTag);
				
				serializer.text("\n");
				serializer.text("\t");
				serializer.endTag("", settingTag);
				serializer.text("\n");
			}
			
			serializer.endTag("", "settings");
		
			serializer.endDocument();
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return writer.toString();
	}
	
	
	/**
	 * A null file throws at once; missing parent directories are created, an existing file is
	 * overwritten, and any IO error is rethrown as RuntimeException.
	 */
	public static void writeToFile(String data, File file) {	
		if (file==null){
			Log.e(TAG,"file is NULL");

			throw new RuntimeException();
		}
		
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);

			OutputStreamWriter writer = new OutputStreamWriter(out);
			writer.write(data);

			writer.close();

			out.close();
		}
		catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	////////////// reading from xml /////////////////////
	public static void loadSettingsXML(SharedPreferences pref, File file) {
		
		XmlPullParser parser = Xml.newPullParser();
		FileInputStream in = null;
		
	    try {
	        in = new FileInputStream(file);
	        // A null encoding lets the parser detect it from the document.
	        parser.setInput(in, null);
	        int eventType = parser.getEventType();
	        
	        // A single SettingObj is reused for every setting, so a setting lacking a child
	        // element keeps the previous setting's value for it.
	        SettingObj currentSetting = new SettingObj();
	        	        
	        while ( eventType != XmlPullParser.END_DOCUMENT){
	        	Log.w(TAG,"type:"+eventType);
	        	switch (eventType) {
	        		case XmlPullParser.START_TAG :
	        			// For id, value and data_type, nextText reads the element's text and
	        			// leaves the parser on its end tag, so those end tags never reach the
	        			// END_TAG case.
	        			updateSettingObj(currentSetting, parser);
	        			break;
	        		case XmlPullParser.END_TAG:
	        			String name = parser.getName();
	        			if (name.equalsIgnoreCase(settingTag)){
	        				//Store the current setting in the preferences:
	        				updateSetting(pref, currentSetting);
	
	        			}
	        			break;
	        	};
	        	// nextTag skips whitespace between elements; after the root's end tag it meets the
	        	// end of the document and throws XmlPullParserException, which the empty catch
	        	// absorbs, so a normal load ends there, and malformed input stops the same way,
	        	// keeping settings already stored.
	        	eventType = parser.nextTag();
	        }
	    } catch (FileNotFoundException e) {
	    	throw new RuntimeException(e);
	    } catch (XmlPullParserException e) {
	    } catch (IOException e) {
	    	throw new RuntimeException(e);
	    } finally {
	    	if (in != null) {
	    		try {
	    			in.close();
	    		} catch (IOException e) {
	    		}
	    	}
	    }
	}
	
	/**
	 * Matches names ignoring case; setting, settings and unknown elements leave the object
	 * unchanged, and parse errors are rethrown as RuntimeException.
	 */
	protected static void updateSettingObj(SettingObj currentSetting, XmlPullParser parser){
		String name = parser.getName();
		try {
			if (name.equalsIgnoreCase(settingTag)){

			} else if (name.equalsIgnoreCase(idTag)){
				currentSetting.setId(parser.nextText());


			} else if (name.equalsIgnoreCase(valueTag)){
				currentSetting.setValue(parser.nextText());


			} else if (name.equalsIgnoreCase(typeTag)){
				currentSetting.setDataType(parser.nextText());


			}
		}
		catch (IOException e) {
			throw new RuntimeException(e);
		} catch (XmlPullParserException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Chooses the typed put from the stored class name, e.g. "java.lang.Float" with "0.5" gives
	 * putFloat(id, 0.5f); an unrecognised type stores nothing, and a NumberFormatException from a
	 * bad value escapes loadSettingsXML.
	 */
	protected static void updateSetting(SharedPreferences pref, SettingObj currentSetting){
		
		SharedPreferences.Editor editor = pref.edit();
			
		if (currentSetting.getDataType().equalsIgnoreCase(Boolean.class.getName())){
			
			editor.putBoolean(currentSetting.getId(), Boolean.parseBoolean(currentSetting.getValue()));
			
		} else if (currentSetting.getDataType().equalsIgnoreCase(Float.class.getName())){
			
			editor.putFloat(currentSetting.getId(), Float.parseFloat(currentSetting.getValue()));
			
		} else if (currentSetting.getDataType().equalsIgnoreCase(Integer.class.getName())){
			
			editor.putInt(currentSetting.getId(), Integer.parseInt(currentSetting.getValue()));
			
		} else if (currentSetting.getDataType().equalsIgnoreCase(Long.class.getName())){
			
			editor.putLong(currentSetting.getId(), Long.parseLong(currentSetting.getValue()));
			
		} else if (currentSetting.getDataType().equalsIgnoreCase(String.class.getName())){
			
			editor.putString(currentSetting.getId(), currentSetting.getValue());
			
		}
		// Commits once per setting, so settings applied before a later failure stay saved.
		editor.commit();
		Log.w(TAG,"updating:"+currentSetting.getId()+", of type:"+currentSetting.getDataType()+". New value:"+currentSetting.getValue());
	}
	
	
	///////////// Setting object and handling ///////////


	
	protected static class SettingObj {
		private String id;
		private String value;
		private String dataType;

		/**
		 * Leaves every field null; the loader fills them through the setters.
		 */
		public SettingObj(){
		
		}
		public SettingObj( String id, String value, String dataType ){
			this.id = id;
			this.value = value;
			this.dataType = dataType;
		}
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		public String getDataType() {
			return dataType;
		}
		public void setDataType(String dataType) {
			this.dataType = dataType;
		}
		
	}
}
