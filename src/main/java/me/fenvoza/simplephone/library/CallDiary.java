/*
 * Shows the device call log one entry at a time, with footer buttons to call the number, delete
 * the entry or step to the next one. On create it either restores the list and position from saved
 * state or starts ListCallsTask. That task reads the call log provider off the UI thread (all
 * calls, or only missed ones when the intent asks) and hands entries to callList in batches
 * through progress updates. The first batch triggers the first display. Showing an entry marks its
 * provider row as read, and deleting removes both the provider row and the list item.
 */
package me.fenvoza.simplephone.library;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.fenvoza.library.gui.SetTheme;
import me.fenvoza.simplephone.generic.SimpleFooter;
import me.fenvoza.simplephone.generic.SimpleHeader;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.generic.SimpleUtil;

import si.torvenia.library.mobilisuperlibrary.R;

@SuppressLint("InlinedApi")
public class CallDiary extends SimplePhoneActivity {
	private TextView tvArea;
	private TextView tvTitleName;
	private TextView tvTitleNum;
	private SimpleHeader header;
	private SimpleFooter footer;
	private ArrayList<CallData> callList;
	/**
	 * Becomes true only once the whole call log has been read or a saved list was restored; a
	 * partly loaded list is not saved, so it is read again after recreation.
	 */
	private boolean callListPopulated = false;
	/**
	 * Position of the shown entry; -1 means nothing has been shown yet and forces a fresh query on
	 * restore.
	 */
	private int callListCurrentIndex = -1;
	private boolean showHelp = true;
	/**
	 * When true, the query keeps only missed calls.
	 */
	private boolean missedCalls = false;

	public static final String MISSED_CALLS = "missedCalls";

	private SharedPreferences defaultSharedPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_layout_text_area);

		defaultSharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// Passed to each long-click help handler below.
		showHelp = defaultSharedPrefs.getBoolean("show_help", true);

		missedCalls = getIntent().getBooleanExtra(MISSED_CALLS, false);

		tvArea = (TextView) findViewById(R.id.text_area_field);

		tvTitleName = (TextView) findViewById(R.id.text_area_title_name);
		tvTitleName.setSelected(true);
		tvTitleNum = (TextView) findViewById(R.id.text_area_title_index);

		header = new SimpleHeader(findViewById(R.id.header_root));
		header.setIcon(R.drawable.header_icon_call);
		header.setBackgroundColor(getResources().getColor(
				SetTheme.getAttributeID(getTheme(), R.attr.sc_light_green)));
		header.setText(R.string.call);

		footer = new SimpleFooter(this);

		// setup buttons
		ClickListener cl = new ClickListener(this);
		footer.getButton(0).setText(R.string.call);
		footer.getButton(1).setText(R.string.delete);
		footer.getButton(2).setText(R.string.next);

		footer.getButton(0).setOnClickListener(cl);
		footer.getButton(1).setOnClickListener(cl);
				 
		footer.getButton(2).setOnClickListener(cl);
		
		footer.getButton(0).setVisibility(View.INVISIBLE);
		footer.getButton(1).setVisibility(View.INVISIBLE);
		footer.getButton(2).setVisibility(View.INVISIBLE);

		footer.getButton(0).setOnLongClickListener(
				SimpleUtil.setHelp(this, R.string.btn_help_call_diary_call,
						showHelp));

		footer.getButton(1).setOnLongClickListener(
				SimpleUtil.setHelp(this, R.string.btn_help_delete_calllog,
						showHelp));

		footer.getButton(2).setOnLongClickListener(
				SimpleUtil.setHelp(this, R.string.btn_help_next_calllog,
						showHelp));
 

		// Restores the list and position written by onSaveInstanceState.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("CallDiary.callList"))
				callList = savedInstanceState
						.getParcelableArrayList("CallDiary.callList");
			if (savedInstanceState
					.containsKey("CallDiary.callListCurrentIndex"))
				callListCurrentIndex = savedInstanceState.getInt(
						"CallDiary.callListCurrentIndex", -1);
		}

		// display first item or reload list
		if (callList == null || callListCurrentIndex == -1) {
			// No saved list, or index -1, means there is nothing to show yet, so the call log is
			// read again; otherwise the restored list counts as complete.
			requeryCallLog();
		} else {
			callListPopulated = true;
			displayCallData(callListCurrentIndex);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (callListPopulated)
			outState.putParcelableArrayList("CallDiary.callList", callList);
		else {
			// An explicit null makes the restored list null, which sends onCreate back to
			// requeryCallLog.
			outState.remove("CallDiary.callList");
			outState.putParcelableArrayList("CallDiary.callList", null);
		}

		outState.putInt("CallDiary.callListCurrentIndex", callListCurrentIndex);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Shows one entry and keeps callListCurrentIndex in step. An index past the end or below zero
	 * wraps to 0, so Next on the last of 5 entries (index 5) returns to the first. An empty list
	 * shows the no-call-logs text and disables all three buttons.
	 */
	private void displayCallData(int index) {

		if (index >= callList.size() || index < 0) {
			index = 0;
		}

		callListCurrentIndex = index;
		if (index >= 0 && callList.size() > 0) {
			CallData cd = callList.get(callListCurrentIndex);
			// isNew may be null or empty. Only the value 1 is cleared, both here and in the
			// provider row matched by rowId, so the entry stops counting as new and is marked read.
			if (cd != null && cd.isNew != null && !cd.isNew.equals("") && Integer.parseInt(cd.isNew) == 1) {
				// set it to 0
				cd.isNew = "0";
				ContentValues cv = new ContentValues();
				cv.put(Calls.NEW, cd.isNew);
				cv.put(Calls.IS_READ, 1); // 1 = read, 0 = unread

				getContentResolver().update(Calls.CONTENT_URI, cv, Calls._ID + "=?", new String[]{cd.rowId});
			}
			// The title shows a name only when the lookup returns something other than the raw
			// number; otherwise it stays blank and the number appears only in the text area.
			String contactName = SimpleUtil.getContactNameFromNumber(this,
					cd.callNumber, true).toUpperCase(Locale.getDefault());
			if (!contactName.equals(cd.callNumber)) {
				tvTitleName.setText(contactName);
			} else {
				tvTitleName.setText(null);
			}
			// The counter is 1-based, e.g. index 2 of 7 entries shows 3/7.
			tvTitleNum.setText((callListCurrentIndex + 1) + "/"
					+ callList.size());

			tvArea.setText(cd.text.toUpperCase(Locale.getDefault()));

			footer.enableButton(0, true);
			footer.enableButton(1, true);
			footer.enableButton(2, true);
		} else {
			tvTitleName.setText("");
			tvTitleNum.setText("0/0");
			tvArea.setText(R.string.no_call_logs);

			footer.disableButton(0, false);
			footer.disableButton(1, false);
			footer.disableButton(2, false);
		}
	}

	/**
	 * Starts a direct call to the entry's number; an out-of-range index does nothing. The
	 * formatted number is written with commit, which blocks until it is stored, so it is saved
	 * before the call activity starts.
	 */
	private void callNumber(int index) {
		if (index < callList.size() && index >= 0) {
			String number = callList.get(index).callNumber;
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + number));

			String formattedNumber = PhoneNumberUtils.formatNumber(number);
			defaultSharedPrefs
					.edit()
					.putString(
							"custom_caller_outgoing_phone_num",
							formattedNumber).commit();

			startActivity(intent);
		}
	}

	/**
	 * Deletes the provider row first, since its id comes from the list item. Showing the same
	 * index afterwards brings up the entry that moved into that slot, or wraps to the first when
	 * the last one was removed.
	 */
	private void deleteCallLogEntry(int index) {
		if (index < callList.size() && index >= 0) {
			getContentResolver().delete(CallLog.Calls.CONTENT_URI,
					Calls._ID + "=?", new String[] { callList.get(index).rowId });
			callList.remove(index);
			displayCallData(index);
		}
	}

	private void requeryCallLog() {
		// A fresh list is needed because the task appends to whatever callList holds.
		callList = new ArrayList<CallData>();
		new ListCallsTask(this).execute();
	}

	@Override
	protected void onResume() {
		super.onResume();

		adjustTextSizes(findViewById(R.id.layout_text_area_root));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unbindDrawables(findViewById(R.id.layout_text_area_root));
	}

	/**
	 * Holds the activity weakly, so clicks arriving after it is gone do nothing. Next passes index
	 * + 1 and relies on displayCallData to wrap.
	 */
	private static class ClickListener implements View.OnClickListener {
		private WeakReference<CallDiary> diaryRef;

		public ClickListener(CallDiary diary) {
			diaryRef = new WeakReference<CallDiary>(diary);
		}

		@Override
		public void onClick(View v) {
			CallDiary diary = diaryRef.get();
			if (diary != null) {
				v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
				if (v.getId() == R.id.footer_btn_0) {
					diary.callNumber(diary.callListCurrentIndex);
				} else if (v.getId() == R.id.footer_btn_1) {
					diary.deleteCallLogEntry(diary.callListCurrentIndex);
				} else if (v.getId() == R.id.footer_btn_2) {
					diary.displayCallData(diary.callListCurrentIndex + 1);
				}
			}

		}
	}

	/**
	 * Reads the call log on a background thread and hands the entries to callList on the UI
	 * thread through progress updates.
	 */
	private static class ListCallsTask extends AsyncTask<Void, String, Void> {
		private WeakReference<CallDiary> diaryRef;
		/**
		 * Ensures only the first progress update calls displayCallData; later batches just refresh
		 * the counter.
		 */
		private boolean updatedArea = false;
		/**
		 * Filled on the background thread and drained on the UI thread; both sides lock on this
		 * list.
		 */
		private final ArrayList<CallData> pending = new ArrayList<CallData>();
		
		public ListCallsTask(CallDiary diary) {
			this.diaryRef = new WeakReference<CallDiary>(diary);
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			listCalls();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Only now is the list complete enough to be saved by onSaveInstanceState.
			CallDiary diary = diaryRef.get();
			if (diary != null)
				diary.callListPopulated = true;
		}

		@Override
		protected void onProgressUpdate(String... vals) {
			CallDiary diary = diaryRef.get();
			if (diary != null) {
				synchronized (pending) {
					diary.callList.addAll(pending);
					pending.clear();
				}
				diary.tvTitleNum.setText((diary.callListCurrentIndex + 1) + "/"
						+ diary.callList.size());
				if (!updatedArea) {
					updatedArea = true;
					diary.displayCallData(diary.callListCurrentIndex);
				}
			}
		}

		private void listCalls() {
			CallDiary diary = diaryRef.get();
			if (diary != null) {
				// Call dates are shown as hour:minute day.month.year.
				DateFormat datum = new SimpleDateFormat("HH:mm dd.MM.yyyy",
						Locale.getDefault());
				// Newest calls come first.
				String strOrder = android.provider.CallLog.Calls.DATE + " DESC";
				String[] columns = { Calls._ID, Calls.TYPE, Calls.NUMBER,
						Calls.DATE, Calls.NEW };
				Cursor cur;
				if (diary.missedCalls) {
					cur = diary.getContentResolver().query(Calls.CONTENT_URI,
							columns, Calls.TYPE + "=" + Calls.MISSED_TYPE,
							null, strOrder);
				} else {
					cur = diary.getContentResolver().query(Calls.CONTENT_URI,
							columns, null, null, strOrder);
				}
				// The loop counts rows down from getCount instead of testing the cursor, so an
				// empty result skips it.
				cur.moveToFirst();
				int count = cur.getCount();
				int added = 0;
				int threshold = 10;
				while (count != 0) {
					StringBuilder sb = new StringBuilder();
					String type = cur.getString(cur
							.getColumnIndex(Calls.TYPE));
					String number = cur.getString(cur
							.getColumnIndex(Calls.NUMBER));
					String date = cur
							.getString(cur.getColumnIndex(Calls.DATE))
							;
					String id = cur
							.getString(cur.getColumnIndex(Calls._ID));
					String isNew = cur.getString(cur.getColumnIndex(Calls.NEW));
					// The date column holds epoch milliseconds.
					Date callDate = new Date(Long.parseLong(date));
					int destText = 0;
					// Any type above MISSED_TYPE gets the rejected label; a type matching none
					// leaves destText at 0 and the row is skipped.
					if (Integer.parseInt(type) == Calls.MISSED_TYPE) {
						destText = R.string.missed_c;
					} else if (Integer.parseInt(type) == Calls.INCOMING_TYPE) {
						destText = R.string.incoming_c;
					} else if (Integer.parseInt(type) == Calls.OUTGOING_TYPE) {
						destText = R.string.outgoing_c;
					} else if (Integer.parseInt(type) > Calls.MISSED_TYPE) {
						destText = R.string.rejected_c;
					}

					if (destText != 0) {
						sb.append(number + "\n" + datum.format(callDate)
								+ "\n\n" + diary.getString(destText));
						// With the carers-only setting on, only numbers that SimpleUtil.isCarer
						// accepts are kept.
						if (diary.defaultSharedPrefs.getBoolean(diary.getString(R.string.preference_key_settings_only_carers_calls),false)) {
							if(SimpleUtil.isCarer(diary, number)){
								synchronized (pending) {
									pending.add(new CallData(id, sb.toString(),
											number, isNew));
								}
								// added reaches 10 after ten kept entries, so the eleventh
								// triggers publishProgress with 11 pending and resets the count;
								// batches therefore hold 11 entries.
								if (added >= threshold) {
									added = 0;
									publishProgress();
								} else {
									added++;
								}
							}
						}else{
							synchronized (pending) {
								pending.add(new CallData(id, sb.toString(),
										number, isNew));
							}
							if (added >= threshold) {
								added = 0;
								publishProgress();
							} else {
								added++;
							}
						}
					}
					cur.moveToNext();
					count--;
				}
				// This final update hands over the remaining entries. It also triggers the first display
				// when fewer than 11 entries were kept.
				publishProgress();
				cur.close();
			}
		}

	}


	/**
	 * One call-log row ready for display: provider row id, display text, number and the raw NEW
	 * column value, where only the value 1 counts as new.
	 */
	public static class CallData implements Parcelable {
		public String rowId;
		public String text;
		public String callNumber;
		public boolean formatted = false;
		public String isNew;

		public static final Parcelable.Creator<CallData> CREATOR = new Parcelable.Creator<CallData>() {
			public CallData createFromParcel(Parcel in) {
				return new CallData(in);
			}

			public CallData[] newArray(int size) {
				return new CallData[size];
			}
		};

		public CallData(Parcel in) {
			// Must match the five strings writeToParcel writes, in the same order; formatted
			// travels as the text "true" or "false".
			String[] data = new String[5];

			in.readStringArray(data);
			this.rowId = data[0];
			this.text = data[1];
			this.callNumber = data[2];
			this.formatted = Boolean.parseBoolean(data[3]);
			this.isNew = data[4];
		}

		public CallData(String rowId, String text, String number,
				String isNew) {
			this.rowId = rowId;
			this.text = text;
			this.callNumber = number;
			this.isNew = isNew;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeStringArray(new String[] { this.rowId, this.text,
					this.callNumber, this.formatted + "",
					this.isNew });
		}
	}
}
