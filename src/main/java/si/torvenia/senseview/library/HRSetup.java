/*
 * Lets the user enter a resting and a maximum heart rate and turns them into colour-coded alert
 * bands for several heart-rate sensors. The two values live in text views, which are filled by
 * hand or from two pop-up dialogs, saved to default shared preferences on pause and reloaded on
 * resume. All buttons and dialog rows share one listener class that dispatches on an index back
 * into the activity. Pressing the set button checks the ranges, writes the same band profile for
 * five sensor IDs and closes the screen.
 */
package si.torvenia.senseview.library;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

public class HRSetup extends SenseViewMainActivity {
 private TextView tvRestHR;
 private TextView tvMaxHR;
 
 /**
  * Single click handler for every control on this screen, where index picks the action: 0 applies
  * the settings, 1 and 2 open the two chooser dialogs, 3 is a row of the resting-rate dialog and 4
  * is the age button of the maximum-rate dialog. The activity is held through a weak reference, so
  * a click arriving after it has been collected does nothing.
  */
 private static class ClickListener implements View.OnClickListener {
  private WeakReference<HRSetup> activityRef;
  private int index = -1;
  private Dialog dialog;
  private String txt;
  public ClickListener(HRSetup activity, int index) {
   activityRef = new WeakReference<HRSetup>(activity);
   this.index = index;
  }
  /**
   * Used for dialog clicks: dialog is dismissed after the choice, and txt is the tapped row's
   * label, captured when the dialog was built (null for index 4).
   */
  public ClickListener(HRSetup activity, int index, Dialog dialog, String txt) {
   this(activity, index);
   this.dialog = dialog;
   this.txt = txt;
  }
  @Override
  public void onClick(View v) {
   HRSetup activity = activityRef.get();
   if (activity != null) {
    if (index == 0) activity.setHR();
    if (index == 1) activity.pickRestHR();
    if (index == 2) activity.pickMaxHR();
    if (index == 3) {
     // The row label is matched against the seven resting-rate strings in resource order and
     // mapped to 45, 49, 54, 60, 67, 75 or 84; a label matching none leaves the field unchanged,
     // but the dialog is still dismissed.
     if (txt.compareTo(activity.getResources().getString(R.string.layout_hrs_resthr0)) == 0)
      activity.tvRestHR.setText("45");
     else if (txt.compareTo(activity.getResources().getString(R.string.layout_hrs_resthr1)) == 0)
      activity.tvRestHR.setText("49");
     else if (txt.compareTo(activity.getResources().getString(R.string.layout_hrs_resthr2)) == 0)
      activity.tvRestHR.setText("54");
     else if (txt.compareTo(activity.getResources().getString(R.string.layout_hrs_resthr3)) == 0)
      activity.tvRestHR.setText("60");
     else if (txt.compareTo(activity.getResources().getString(R.string.layout_hrs_resthr4)) == 0)
      activity.tvRestHR.setText("67");
     else if (txt.compareTo(activity.getResources().getString(R.string.layout_hrs_resthr5)) == 0)
      activity.tvRestHR.setText("75");
     else if (txt.compareTo(activity.getResources().getString(R.string.layout_hrs_resthr6)) == 0)
      activity.tvRestHR.setText("84");
     dialog.dismiss();
    } else if (index == 4) {
     // The age field is found by resource name rather than a generated ID. An empty field leaves
     // the maximum unchanged; otherwise it becomes 208 minus 0.7 times the age, rounded, e.g. age
     // 40 gives 208 - 28 = 180.
     String age = ((EditText)dialog.findViewById(activity.getResources().getIdentifier("age", "id", activity.getPackageName()))).getText().toString();
     if (age.length() > 0)
      activity.tvMaxHR.setText(Long.toString(Math.round(208.0-0.7*Integer.parseInt(age))));
     dialog.dismiss();
    }
   }
  }
 }
 
 @Override
 protected void onCreate(Bundle savedInstanceState) {
  // The base onCreate runs first so the theme chosen there is in place before the layout is
  // inflated.
  super.onCreate(savedInstanceState);
  MobiliDatabase.loadLibs(this);
  setContentView(R.layout.hrsetup);
  // Default result reported to the caller unless something later sets another.
  setResult(RESULT_CANCELED);
  
  tvRestHR = (TextView)findViewById(R.id.resthr);
  tvMaxHR = (TextView)findViewById(R.id.maxhr);
  
  Button btn = (Button)findViewById(R.id.setHRbutton);
  btn.setOnClickListener(new ClickListener(this, 0));
  
  btn = (Button)findViewById(R.id.pickRestHR);
  btn.setOnClickListener(new ClickListener(this, 1));
  btn = (Button)findViewById(R.id.pickMaxHR);
  btn.setOnClickListener(new ClickListener(this, 2));
 }

 @Override
 protected void onResume() {
  super.onResume();
  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  // Empty string when nothing was saved yet, which setHR reads as 0 and rejects.
  tvRestHR.setText(sp.getString("HRSetupRestHR", ""));
  tvMaxHR.setText(sp.getString("HRSetupMaxHR", ""));
 }

 @Override
 protected void onPause() {
  super.onPause();
  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  SharedPreferences.Editor editor = sp.edit();
  // Saving here means values chosen in the dialogs survive leaving and re-entering the screen.
  editor.putString("HRSetupRestHR", tvRestHR.getText().toString());
  editor.putString("HRSetupMaxHR", tvMaxHR.getText().toString());
  editor.commit();
 }
 
 @Override
 public void onAttachedToWindow() {
  super.onAttachedToWindow();
  ServiceUtility.onAttachedToWindow(this);
 }
 
 @Override
 public boolean onCreateOptionsMenu(Menu menu) {
  // Returning true with no items still lets the action bar be prepared below.
  return true;
 }
 
 @Override
 public boolean onPrepareOptionsMenu(Menu menu) {
  // A zero ID means the current theme defines no settings icon, so the default icon is kept.
  int logoID = SetTheme.getAttributeID(getTheme(), R.attr.settings);
  if (logoID != 0)
   getActionBar().setIcon(getResources().getDrawable(logoID));
  getActionBar().setTitle(getResources().getString(R.string.layout_hrs_title_txt));
  return true;
 }
 
 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  return true;
 }
 
 private void pickRestHR() {
  LayoutInflater factory = LayoutInflater.from(this);
  LinearLayout resthrchooser = (LinearLayout)factory.inflate(R.layout.resthrchooser, null);
  final Dialog alertDialog = new Dialog(this);
  alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  alertDialog.setContentView(resthrchooser);
  // The layout must hold seven rows with IDs resthr0 to resthr6, looked up by name; each gets its
  // own listener carrying its label.
  for (int i=0;i<7;i++) {
   TextView tv = (TextView)alertDialog.findViewById(getResources().getIdentifier("resthr"+i, "id", getPackageName()));
   String txt = tv.getText().toString();
   tv.setOnClickListener(new ClickListener(this, 3, alertDialog, txt));
  }
  alertDialog.show();
 }
 
 private void pickMaxHR() {
  LayoutInflater factory = LayoutInflater.from(this);
  LinearLayout resthrchooser = (LinearLayout)factory.inflate(R.layout.maxhrchooser, null);
  final Dialog alertDialog = new Dialog(this);
  alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
  alertDialog.setContentView(resthrchooser);
  Button btn = (Button)alertDialog.findViewById(getResources().getIdentifier("useAge", "id", getPackageName()));
  btn.setOnClickListener(new ClickListener(this, 4, alertDialog, null));
  alertDialog.show();
 }
 
 private void setHR() {
  int restHR = 0;
  int maxHR = 0;
  // An empty field counts as 0 and so fails the range check below.
  if (tvRestHR.getText().length() > 0)
   restHR = Integer.parseInt(tvRestHR.getText().toString());
  if (tvMaxHR.getText().length() > 0)
   maxHR = Integer.parseInt(tvMaxHR.getText().toString());
  // Ranges are exclusive: resting 1 to 99 and maximum 101 to 249; anything else only shows a toast
  // and keeps the screen open.
  if (restHR > 0 && restHR < 100 && maxHR > 100 && maxHR < 250) {
   setHR("HeartRate@ZephyrBioHarness", restHR, maxHR);
   setHR("HeartRate@ZephyrHxM", restHR, maxHR);
   setHR("HeartRate@BLEHeartRate", restHR, maxHR);
   setHR("HeartRate@VCHealthPatch", restHR, maxHR);
   setHR("HeartRate@MytechBloodPressure", restHR, maxHR);
   finish();
  } else
   Toast.makeText(this, getResources().getString(R.string.invalid_hr_settings), Toast.LENGTH_LONG).show();;
 }
 
 /**
  * Builds one property set for the given sensor ID with six bands, each band's colour pair and
  * alert text sharing its index, then saves it.
  */
 private void setHR(String sensorID, int restHR, int maxHR) {
  SenseViewSensorProperties sp = new SenseViewSensorProperties(sensorID, 0);
  // Example with rest 60 and max 180: below 54, 54 to 60, 60 to 90, 90 to 126, 126 to 162, and
  // above 162.
  sp.thresholds = new double[][] {{Double.NEGATIVE_INFINITY, 0.90*restHR}, {0.90*restHR, restHR}, {restHR, 0.5*maxHR}, {0.5*maxHR, 0.7*maxHR}, {0.7*maxHR, 0.9*maxHR}, {0.9*maxHR, Double.POSITIVE_INFINITY}};
  // Each pair is an opaque colour and the same colour with its alpha lowered to 0x3F; the fifth
  // band ORs 0x7F00 into red's green channel.
  sp.colors = new int[][] {{0xffffffff & Color.RED, 0x3fffffff & Color.RED}, {0xffffffff & Color.YELLOW, 0x3fffffff & Color.YELLOW}, {0xffffffff & Color.GREEN, 0x3fffffff & Color.GREEN}, {0xffffffff & Color.YELLOW, 0x3fffffff & Color.YELLOW}, {0xffffffff & (Color.RED | 0x7F00), 0x3fffffff & (Color.RED | 0x7F00)}, {0xffffffff & Color.RED, 0x3fffffff & Color.RED}};
  sp.alerts = new String[] {"Heart rate very low", "Heart rate low", "Heart rate normal", "Heart moderately high", "Heart rate high", "Heart rate close to your maximum"};
  sp.saveProperties();
 }
 
}
