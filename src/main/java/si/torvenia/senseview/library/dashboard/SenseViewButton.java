/*
 * Builds a dashboard tile that stacks one sensor's unit, current value and short name, colored
 * according to the sensor properties. The context, style and sensor properties all come through
 * the SenseViewReceiver given to the constructor. The border/chart visibility flag also lives in
 * that receiver, not in the button. updateValue formats the number, or shows a mapped drawable,
 * and recolors the tile. A completed tap toggles the receiver's flag, and after controlOtherChart
 * it also toggles a second receiver's flag. drawBorder paints the border in the current color
 * while the flag is on and in the deselected color while it is off.
 */
package si.torvenia.senseview.library.dashboard;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.torvenia.senseview.library.SenseViewSensorProperties;

public class SenseViewButton {
	/**
	 * Provides the context, style, sensor properties, synchronizer and show flag this button
	 * reads.
	 */
	private SenseViewReceiver svReceiver;
	private TextView tvName;
	private TextView tvUnit;
	private TextView tvValue;
	private LinearLayout llButton;
	/**
	 * Holds the color of the texts and of the shown border. initButton resets it to the default,
	 * and updateValue sets it from the value.
	 */
	private int currentColor;
	/**
	 * Stays true from a touch-down until a release, unless the finger first moves outside the
	 * button.
	 */
	private boolean pressed;

	/**
	 * Set only by controlOtherChart, and only with an index inside the synchronizer's receiver
	 * range.
	 */
	private boolean controlAnotherChart;
	private int anotherChartIndex;

	/**
	 * The two arrays run in parallel and have equal length: a rounded value at index i maps to the
	 * drawable named at index i.
	 */
	private boolean showDrawableInsteadOfValue;
	private long[] showDrawableValues;
	private String[] showDrawableDrawables;

	/**
	 * Zero width with weight 1 lets sibling buttons share a row equally. Inside, the height
	 * weights 2:6:3 give the unit 2/11, the value 6/11 and the name 3/11 of the tile.
	 */
	public SenseViewButton(SenseViewReceiver svReceiver) {
		this.svReceiver = svReceiver;
		currentColor = getStyle().colorDefaultData;
		pressed = false;
		controlAnotherChart = false;
		showDrawableInsteadOfValue = false;

		tvName = new TextView(getContext());
		tvUnit = new TextView(getContext());
		tvValue = new TextView(getContext());
		llButton = new LinearLayout(getContext());
		// Layout
		llButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
		((LinearLayout.LayoutParams) llButton.getLayoutParams()).setMargins(1, 1, 1, 1);
		llButton.setOrientation(LinearLayout.VERTICAL);
		// Background
		llButton.setBackgroundDrawable(new GradientDrawable());
		((GradientDrawable) llButton.getBackground()).setColor(getStyle().colorButtonBackground);
		((GradientDrawable) llButton.getBackground()).setCornerRadius(3.0f);
		((GradientDrawable) llButton.getBackground()).setStroke(3, getStyle().colorButtonBorderDeselected);

		// Unit
		tvUnit.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f));
		((LinearLayout.LayoutParams) tvUnit.getLayoutParams()).setMargins(1, 1, 1, 1);
		tvUnit.setTextColor(getStyle().colorDefaultData);
		tvUnit.setTextSize(7);
		tvUnit.setGravity(Gravity.RIGHT + Gravity.TOP);
		tvUnit.setSingleLine(true);
		tvUnit.setText(" ");
		llButton.addView(tvUnit);

		// Value
		tvValue.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 6f));
		((LinearLayout.LayoutParams) tvValue.getLayoutParams()).setMargins(1, 1, 1, 1);
		tvValue.setTextColor(getStyle().colorDefaultData);
		tvValue.setTextSize(28);
		tvValue.setGravity(Gravity.CENTER);
		// Style 1 is Typeface.BOLD.
		tvValue.setTypeface(tvValue.getTypeface(), 1);
		tvValue.setSingleLine(true);
		tvValue.setText(" ");
		llButton.addView(tvValue);

		// NAME
		tvName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3f));
		((LinearLayout.LayoutParams) tvName.getLayoutParams()).setMargins(1, 1, 1, 1);
		tvName.setTextColor(getStyle().colorDefaultData);
		tvName.setTextSize(12);
		tvName.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.BOTTOM);
		tvName.setSingleLine(true);
		tvName.setText(" ");
		llButton.addView(tvName);

		tvName.setText(getSensorProperties().shortname);
		tvUnit.setText(getSensorProperties().unit + " ");
		tvValue.setText("");

		initButton();

		// Returning true claims the whole gesture, so move and up events arrive after the down.
		llButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onTouchButton(event);
				return true;
			}
		});
	}

	/**
	 * Clears the value and returns to the default color; the border still follows the receiver's
	 * flag.
	 */
	public void initButton() {
		// Restore the default look
		currentColor = getStyle().colorDefaultData;
		tvValue.setText("");
		tvName.setTextColor(currentColor);
		tvUnit.setTextColor(currentColor);
		tvValue.setTextColor(currentColor);
		drawBorder();
	}

	/**
	 * Reads the laid-out heights, so before layout every height is 0 and so is the text size.
	 */
	protected void setTextSize() {
		if (llButton.getHeight() < llButton.getWidth()) {
			// A wider-than-tall tile uses 90% of each view's height, and a tall one uses 60%. For
			// example, a 60 px value view gives 54 px text in the first case and 36 px in the
			// second.
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvName.getHeight() * 0.9f);
			tvUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvUnit.getHeight() * 0.8f);
			tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvValue.getHeight() * 0.9f);
		} else {
			tvName.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvName.getHeight() * 0.6f);
			tvUnit.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvUnit.getHeight() * 0.5f);
			tvValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, tvValue.getHeight() * 0.6f);
		}
		drawBorder();
	}

	protected void drawBorder() {
		if (getShowBorderAndChart())
			showBorder();
		else
			hideBorder();
	}

	private void showBorder() {
		((GradientDrawable) llButton.getBackground()).setStroke(3, currentColor);
		llButton.invalidate();
	}

	private void hideBorder() {
		((GradientDrawable) llButton.getBackground()).setStroke(3, getStyle().colorButtonBorderDeselected);
		llButton.invalidate();
	}

	/**
	 * The other receiver, looked up by index on each call, is updated before this button's own
	 * receiver.
	 */
	private void setShowBorderAndChart(boolean show) {
		if (controlAnotherChart) {
			SenseViewReceiver receiver = svReceiver.getSynchronizer().getReceiver(anotherChartIndex);
			receiver.setShowBorderAndChart(show);
		}
		svReceiver.setShowBorderAndChart(show);

	}

	private boolean getShowBorderAndChart() {
		return svReceiver.getShowBorderAndChart();
	}

	/**
	 * Does nothing unless displaynumber is set. The color is chosen from the raw value in both
	 * display modes.
	 */
	protected void updateValue(double value) {
		if (getSensorProperties().displaynumber) {
			// The value is rounded and compared with every entry; a match clears the text and sets
			// the background to the drawable with that name. With no match, the previous display
			// stays. Lookup failures are printed and skipped.
			if (showDrawableInsteadOfValue) {
				try {
					for (int i = 0; i < showDrawableValues.length; i++) {
						if (Math.round(value) == showDrawableValues[i]) {
							tvValue.setText("");
							tvValue.setBackgroundDrawable(getContext().getResources().getDrawable(
									getContext().getResources().getIdentifier(showDrawableDrawables[i], "drawable", getContext().getPackageName())));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// For example, with decimals 2 and value -3.456: fac is 100, the sign is "-", val
				// is 346, vals is "46" and valm is 3, giving "-3.46". With value 0.05, vals "5" is
				// padded to "05", giving "0.05".
				if (getSensorProperties().decimals > 0) {
					int fac = 1;
					for (int i = 0; i < getSensorProperties().decimals; i++)
						fac *= 10;
					String sign = value < 0 ? "-" : "";
					long val = Math.abs(Math.round(fac * value));
					String vals = Long.toString(val % fac);
					while (vals.length() < getSensorProperties().decimals)
						vals = "0" + vals;
					long valm = val / fac;
					tvValue.setText(sign + valm + "." + vals);
				} else {
					tvValue.setText(Long.toString(Math.round(value)));
				}
			}
			currentColor = getSensorProperties().getColor(value);
			tvName.setTextColor(currentColor);
			tvUnit.setTextColor(currentColor);
			tvValue.setTextColor(currentColor);
			drawBorder();
		}
	}

	private Context getContext() {
		return svReceiver.getContext();
	}

	private SenseViewSensorProperties getSensorProperties() {
		return svReceiver.getSensorProperties();
	}

	private SenseViewStyle getStyle() {
		return svReceiver.getStyle();
	}

	public View getView() {
		return llButton;
	}

	/**
	 * An index outside the receiver range is ignored, and any earlier setting is kept.
	 */
	public void controlOtherChart(int index) {
		if (index > -1 && index < svReceiver.getSynchronizer().getReceiverCount()) {
			anotherChartIndex = index;
			controlAnotherChart = true;
		}
	}

	/**
	 * The arrays are copied element by element. If the lengths differ or the arrays are empty,
	 * nothing changes and the earlier mode is kept.
	 */
	public void showDrawablesInsteadOfValue(long[] values, String[] drawables) {
		if (values.length == drawables.length && values.length > 0 && drawables.length > 0) {
			int len = values.length;
			showDrawableValues = new long[len];
			showDrawableDrawables = new String[len];
			for (int i = 0; i < len; i++) {
				showDrawableValues[i] = values[i];
				showDrawableDrawables[i] = drawables[i];
			}
			showDrawableInsteadOfValue = true;
		}
	}

	/**
	 * Touch coordinates are relative to the button. The return value is ignored, because the
	 * listener always returns true.
	 */
	private boolean onTouchButton(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				if (pressed) {
					pressed = false;
					// The press completed inside the button, so the shared flag is toggled and the
					// border is redrawn from the new flag.
					setShowBorderAndChart(!getShowBorderAndChart());
					drawBorder();
					return true;
				} else {
					// The press was cancelled, so the feedback border from the touch-down is
					// removed unless the flag keeps it on.
					if (!getShowBorderAndChart())
						hideBorder();
				}
				break;
			case MotionEvent.ACTION_DOWN:
				pressed = true;
				showBorder();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moving outside the button cancels the press
				if (event.getY() > llButton.getHeight() || event.getY() < 0 || event.getX() > llButton.getWidth() || event.getX() < 0) {
					// Leaving the button's bounds cancels the press, so the following release
					// toggles nothing.
					pressed = false;
					if (!getShowBorderAndChart())
						hideBorder();
				}
				break;
		}
		return false;
	}

}
