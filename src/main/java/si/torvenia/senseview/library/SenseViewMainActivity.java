/*
 * Base activity that applies the saved theme before subclasses build their layouts: 0 selects the
 * dark style with white graphs, 1 the light style. Other values keep the dark style but leave the
 * graph setting and the static, app-wide border constant untouched.
 */
package si.torvenia.senseview.library;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class SenseViewMainActivity extends Activity {
 
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  MobiliDatabase.loadLibs(this);
  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  int resID = R.style.DarkStyle;
  int curTheme = sp.getInt(getString(R.string.pref_str_theme_value), 0);
  if (curTheme == 0) {
   resID = R.style.DarkStyle;
   SetTheme.setWhiteGraphs(true);
   ServiceConstants.BUTTON_BORDER_DESELECTED = ServiceConstants.BUTTON_BORDER_DESELECTED_DARK;
  } else if (curTheme == 1) {
   resID = R.style.LightStyle;
   SetTheme.setWhiteGraphs(false);
   ServiceConstants.BUTTON_BORDER_DESELECTED = ServiceConstants.BUTTON_BORDER_DESELECTED_LIGHT;
  }
  setTheme(resID);
 }

}
