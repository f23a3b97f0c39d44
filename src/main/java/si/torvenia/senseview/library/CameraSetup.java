/*
 * Lets the user pick which device camera and which preview resolution to use, and stores each
 * choice as a list index in the default shared preferences. onResume lists the cameras, briefly
 * opens the selected one to read its supported preview sizes, and shows the stored values. The two
 * buttons fill one shared ListView with either sizes or cameras and set selectionMode, so a row
 * tap in selectItem knows which preference to write. onPause writes the interval label back to
 * preferences.
 */
package si.torvenia.senseview.library;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CameraSetup extends SenseViewMainActivity {
	private TextView tvCamInterval;
	private TextView tvCamResolution;
	private TextView tvCamResValue;
	private TextView tvCamera;
	private TextView tvCameraValue;
	private ListView lv;
	/**
	 * Refilled in onResume with one CameraInfo per camera index, in id order, so a list position
	 * is also the id passed to Camera.open and stored under "CamSelection".
	 */
	public List<CameraInfo> cameras = new ArrayList<CameraInfo>();
	/**
	 * Supported preview sizes of the currently selected camera, set by getPreviewSizes; its
	 * positions are the values stored under "CamResolution".
	 */
	public List<Camera.Size> previewSizes;
	/**
	 * Becomes "RES" or "CAM" once a list is shown; while it is still empty, selectItem matches
	 * neither branch and does nothing.
	 */
	private String selectionMode = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MobiliDatabase.loadLibs(this);

		setContentView(R.layout.camerasetup);

		// Default result is CANCELED
		setResult(Activity.RESULT_CANCELED);

		tvCamInterval = (TextView) findViewById(R.id.cam_interval);
		tvCamResolution = (TextView) findViewById(R.id.cam_resolution);
		tvCamResValue = (TextView) findViewById(R.id.cam_resolution_value);
		tvCamera = (TextView) findViewById(R.id.camera_selection);
		tvCameraValue = (TextView) findViewById(R.id.camera_value);

		Button btn1 = (Button) findViewById(R.id.setCamResolution);
		// Index 0 opens the resolution list and index 1 the camera list; ClickListener.onClick
		// dispatches on it.
		btn1.setOnClickListener(new ClickListener(this, 0));

		Button btn2 = (Button) findViewById(R.id.setCamera);
		btn2.setOnClickListener(new ClickListener(this, 1));

	}

	/**
	 * Holds the activity through a WeakReference so the listener does not keep it reachable; a
	 * cleared reference turns the click into a no-op.
	 */
	private static class ClickListener implements OnClickListener {
		private WeakReference<CameraSetup> activityRef;
		private int index = -1;
		@SuppressWarnings("unused")
		private Dialog dialog;
		@SuppressWarnings("unused")
		private String txt;

		public ClickListener(CameraSetup activity, int index) {
			activityRef = new WeakReference<CameraSetup>(activity);
			this.index = index;
		}

		public ClickListener(CameraSetup activity, int index, Dialog dialog,
				String txt) {
			this(activity, index);			
			this.dialog = dialog;
			this.txt = txt;
		}

		@Override
		public void onClick(View v) {
			CameraSetup activity = activityRef.get();
			if (activity != null) {
				if (index == 0) {
					activity.chooseResolution();
				} else if (index == 1) {
					activity.chooseCamera();
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		int cameraCount = Camera.getNumberOfCameras();
		// Cleared first because onResume runs on every return to the screen, and the list would
		// otherwise collect duplicate entries.
		cameras.clear();
		for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(camIdx, cameraInfo);
			cameras.add(cameraInfo);
		}

		// Read settings
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// Get camera data
		int cam = sp.getInt("CamSelection", 0);
		// Must run before "CamResolution" is read below, because the stored size index is checked
		// against this list.
		this.getPreviewSizes(cam);
		
		
		tvCamInterval.setText(sp.getInt("CameraSetupCamInterval", 1) + "");
		int res = sp.getInt("CamResolution", 0);
		// Guards against a stale index, for example a stored 5 when the camera reports only 3
		// sizes, or an empty list after a failed open; in those cases the label keeps its previous
		// text.
		if (res < previewSizes.size())
			tvCamResValue.setText(previewSizes.get(res).width + "x" + previewSizes.get(res).height);
		CameraInfo ci = cameras.get(sp.getInt("CamSelection", 0) );
		// Facing values other than front or back leave the label empty.
		String str = "";
		if (ci.facing == CameraInfo.CAMERA_FACING_FRONT) str = "Front facing camera";
		else if (ci.facing == CameraInfo.CAMERA_FACING_BACK) str = "Back facing camera";
		tvCameraValue.setText(str);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		Editor editor = sp.edit();
		// The label must parse as an integer; it holds the value loaded in onResume, which
		// defaults to 1.
		editor.putInt("CameraSetupCamInterval", Integer.parseInt(tvCamInterval.getText()
				.toString()));
		editor.commit();
	}
	
	/**
	 * Opens the camera only to read its supported preview sizes. If opening fails, the error is
	 * logged and previewSizes is left empty.
	 */
	private void getPreviewSizes(int cam) {
		try {
			Camera camera = Camera.open(cam);
			Parameters parameters = camera.getParameters();
			previewSizes = parameters.getSupportedPreviewSizes();
			camera.release(); // zelo pomembna instrukcija !! drugace je kamera zaklenjena in se zato ne uspesno odpre
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), "failed to open Camera");
			// An empty list lets the callers index safely by size checks, and chooseResolution
			// then shows no rows.
			previewSizes = new ArrayList<Size>();
			e.printStackTrace();
		}
	}
	
	private void chooseResolution() {
		lv = (ListView) findViewById(R.id.list_res);
		// Each row reads "WIDTHxHEIGHT" in previewSizes order, so a tapped row position is the
		// matching previewSizes index.
		ArrayAdapter<String> adapter = new InteractiveArrayAdapter(this, getSizesList(previewSizes));
		lv.setAdapter(adapter);
		lv.setVisibility(View.VISIBLE);
		selectionMode = "RES";
	}
	
	private void chooseCamera() {
		lv = (ListView) findViewById(R.id.list_res);
		// One row per front or back camera, listed in camera-id order.
		ArrayAdapter<String> adapter = new InteractiveArrayAdapter(this, getCameraList(cameras));
		lv.setAdapter(adapter);
		lv.setVisibility(View.VISIBLE);
		selectionMode = "CAM";
	}
	
	private List<String> getSizesList(List<Size> ps) {
		List<String>list = new ArrayList<String>();
		for (int i=0; i < ps.size(); i++) {
			Log.d("CAM", "size : " + i + " is " + ps.get(i).width + "x" + ps.get(i).height);
			list.add(ps.get(i).width + "x" + ps.get(i).height);
		}
		return list;
	}
	
	private List<String> getCameraList(List<CameraInfo> ps) {
		List<String>list = new ArrayList<String>();
		for (int i=0; i < ps.size(); i++) {
			if (ps.get(i).facing == CameraInfo.CAMERA_FACING_FRONT) list.add("Front facing camera");
			else if (ps.get(i).facing == CameraInfo.CAMERA_FACING_BACK) list.add("Back facing camera");
		}
		return list;
	}
	
	/**
	 * Each row's label carries its list position as a tag, so a tap on either the row or the label
	 * passes that position to selectItem.
	 */
	public class InteractiveArrayAdapter extends ArrayAdapter<String> {
		  private final Activity context;
		  public final List<String> list;

		  public InteractiveArrayAdapter(Activity context, List<String> list) {
		    super(context, R.layout.rowbuttonlayout, list);
		    this.context = context;
		    this.list = list;
		  }

		  class ViewHolder {
		    protected TextView text;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    View view = null;		
		    // Listeners are attached only when a row is first inflated; recycled rows just get a
		    // new position tag, which the listeners read at click time.
		    if (convertView == null) {
		      LayoutInflater inflator = context.getLayoutInflater();
		      view = inflator.inflate(R.layout.rowbuttonlayout, null);
		      
		      view.setOnClickListener(new OnClickListener() {
		    	    public void onClick(View v) {
		    	    	ViewHolder viewHolder = (ViewHolder) v.getTag();
		    	        int idx = (Integer) viewHolder.text.getTag();
		    	        selectItem(idx);
		    	    }
		      });
		      
		      final ViewHolder viewHolder = new ViewHolder();
		      viewHolder.text = (TextView) view.findViewById(R.id.label);
		      
		      viewHolder.text.setOnClickListener(new OnClickListener() {
		    	    public void onClick(View v) {
		    	        String str = (String)((TextView) v).getText();
		    	        Log.d("CAM", str + " " + ((TextView) v).getTag());
		    	        int idx = (Integer)((TextView) v).getTag();
		    	        selectItem(idx);
		    	    }
		      });
		      view.setTag(viewHolder);
		      viewHolder.text.setTag(position);
		    } else {
		      view = convertView;
		      ((ViewHolder) view.getTag()).text.setTag(position);
		    }
		    ViewHolder holder = (ViewHolder) view.getTag();
		    holder.text.setText(list.get(position));
		    return view;
		  }
	} 
	
	private void selectItem(int i) {
		// The list that is showing decides whether i indexes previewSizes or the camera rows.
		if (selectionMode.compareTo("RES") == 0) {
			tvCamResValue.setText(previewSizes.get(i).width + "x" + previewSizes.get(i).height);
			lv.setVisibility(View.GONE);
			// Save settings
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			Editor editor = sp.edit();
			editor.putInt("CamResolution", i);
			editor.commit();
		} else if (selectionMode.compareTo("CAM") == 0) {
			tvCameraValue.setText((String)lv.getAdapter().getItem(i));
			lv.setVisibility(View.GONE);
			// Save settings
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			Editor editor = sp.edit();
			editor.putInt("CamSelection", i);
			// The resolution index is reset because the new camera's size list may differ; for
			// example, index 7 chosen on one camera may not exist on another.
			editor.putInt("CamResolution", 0);
			editor.commit();
			
			// Reopens the newly chosen camera to refresh previewSizes; if the refreshed list is
			// empty, the resolution label keeps its old text.
			this.getPreviewSizes(i);
			if (!previewSizes.isEmpty())
				tvCamResValue.setText(previewSizes.get(0).width + "x" + previewSizes.get(0).height);
		}
	}
	
	

}
