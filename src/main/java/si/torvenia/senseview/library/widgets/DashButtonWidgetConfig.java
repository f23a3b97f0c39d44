/*
 * Opens the sensor chooser for a dash-button widget, setting only the general widget flag before
 * the parent's creation runs.
 */
package si.torvenia.senseview.library.widgets;

import android.os.Bundle;

import si.torvenia.senseview.library.MobiliDatabase;
import si.torvenia.senseview.library.SensorChooser;

public class DashButtonWidgetConfig extends SensorChooser
{
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		widgetMode = true;
		super.onCreate(savedInstanceState);
		MobiliDatabase.loadLibs(this);
	}
}
