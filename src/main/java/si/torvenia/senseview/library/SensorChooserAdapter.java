package si.torvenia.senseview.library;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Lists the sensor names of SensorChooser, one row per name in txtTitle. The row whose name equals
 * the currently chosen sensor's name gets the selected background, every other row the plain one.
 */
public class SensorChooserAdapter extends ArrayAdapter<String> {
	private String selected;

	public SensorChooserAdapter(SensorChooser chooser, int layout, ArrayList<String> names, String selected) {
		super(chooser, layout, R.id.txtTitle, names);
		this.selected = selected;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = super.getView(position, convertView, parent);
		// Rows are reused while scrolling, so the background is set on every call.
		if (getItem(position).equals(selected)) {
			row.setBackgroundColor(getContext().getResources().getColor(R.color.sensorchooser_selected_background));
		} else {
			row.setBackgroundColor(getContext().getResources().getColor(R.color.sensorchooser_no_background));
		}
		return row;
	}
}
