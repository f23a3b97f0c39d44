/*
 * Opens the sensor chooser for a chart widget, setting both widget flags before the parent's
 * creation runs.
 */
package si.torvenia.senseview.library.widgets;

import android.os.Bundle;

import si.torvenia.senseview.library.MobiliDatabase;
import si.torvenia.senseview.library.SensorChooser;

public class ChartWidgetConfig extends SensorChooser
{
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		widgetMode = true;
		widgetModeChart = true;
		super.onCreate(savedInstanceState);
		MobiliDatabase.loadLibs(this);
	}
}
