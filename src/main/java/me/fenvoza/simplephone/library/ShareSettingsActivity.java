/*
 * Lists the XML settings files in the folder named by xmlLocation and lets the user select one,
 * with buttons for import, refresh and back. onResume rebuilds the list through fillListView and
 * updateXmlList, storing each file name without its extension under the key "title". The refresh
 * button constructs a MessageAPI whose runnable, on a reply not starting with "denied", records
 * the sender's file name in unlockedXML. Selecting a row whose name matches unlockedXML writes the
 * current default preferences to an XML file on external storage, so that export depends on the
 * value the refresh reply sets.
 */
package me.fenvoza.simplephone.library;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import me.fenvoza.library.communication.MessageAPI;
import me.fenvoza.library.communication.MessageRunnable;
import me.fenvoza.simplephone.generic.SimplePhoneActivity;
import me.fenvoza.simplephone.util.WriteXML;

import si.torvenia.library.mobilisuperlibrary.R;

public class ShareSettingsActivity extends SimplePhoneActivity {
    private static final String TAG = "ShareSettingsActivity";

    /**
     * Adapter of the current list; replaced on every resume and read by the refresh and list
     * listeners to get a row's title.
     */
    private SimpleAdapter adapter;

    // reference to the listview (where the settings files are listed)
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_settings_activity_layout);
        setupClickListeners();

    }

    @Override
    protected void onResume() {
        super.onResume();
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar calForUnlockTime = new GregorianCalendar();
        calForUnlockTime.setTimeInMillis(unlockXMLTime + 10 * 60 * 1000L);
        // set the adapter
        fillListView();
    }

    private void setupClickListeners() {
        Button getSettingsFromNewContact = (Button) findViewById(R.id.buttonImportNewSettings);
        // The import button only shows a toast.
        getSettingsFromNewContact.setOnClickListener(new ImportButtonListener());

        Button refreshSettings = (Button) findViewById(R.id.buttonRefreshXml);
        refreshSettings.setOnClickListener(new SettingsRefreshButtonListener(this));

        ImageButton back = (ImageButton) findViewById(R.id.footer_btn_share_settings);
        back.setOnClickListener(new BackButtonListener(this));

        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        boolean editable = defaultSharedPrefs.getBoolean(
                this.getString(R.string.preference_key_editing_senior_settings), false);
    }

    /**
     * Closes the activity held in the weak reference when the footer's back button is pressed.
     */
    private class BackButtonListener implements View.OnClickListener {
        private WeakReference<ShareSettingsActivity> ref;

        public BackButtonListener(ShareSettingsActivity act) {
            ref = new WeakReference<ShareSettingsActivity>(act);
        }

        @Override
        public void onClick(View v) {
            ref.get().finish();
        }

    }

    /**
     * Sets all the gui elements, its click-listeners and finds the correct elements in the view.
     */
    private void fillListView() {
        // Called from onResume, so the list, its adapter and its item listener are built afresh
        // each time the activity returns, picking up files added meanwhile.
        lv = (ListView) findViewById(R.id.listViewSettingXMLFiles);
        List<HashMap<String, Object>> fillMaps = new ArrayList<HashMap<String, Object>>();

        updateXmlList(fillMaps, xmlLocation);

        // Only the "title" value is bound, into the row's simple_tv text view.
        String[] from = new String[] { "title" };
        int[] to = new int[] { R.id.simple_tv };

        adapter = new SimpleAdapter(this.getApplicationContext(), fillMaps, R.layout.simple_list_item, from, to);
        lv.setAdapter(adapter);
        // Single choice lets the list track one checked row, which the refresh listener reads
        // back.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setOnItemClickListener(new SettingsFileListListener(this));
    }

    /**
     * Adds an entry (file name without extension, under "title") for every xml file in the given folder.
     */
    private void updateXmlList(List xmlList, String location) {
        File folder = new File(location);
        // A missing folder, or a path that names a plain file, leaves the list empty.
        if (folder.exists() && folder.isDirectory()) {
            String[] files = folder.list();
            // File.list returns null on an I/O error, which is treated as no files; entries keep
            // the order the file system returns.
            for (String file : files != null ? files : new String[0]) {
                // Only the exact suffixes .xml and .XML are accepted, so a name such as a.Xml is
                // skipped.
                if (file.endsWith(".xml") || file.endsWith(".XML")) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    // Drops the four-character suffix: "bob.xml" gives "bob".
                    map.put("title", file.substring(0, file.length() - 4));
                    xmlList.add(map);
                }
            }
        }
    }

    private class ImportButtonListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Toast.makeText(ShareSettingsActivity.this.getApplicationContext(), "Clicked on import", Toast.LENGTH_LONG)
                    .show();

        }

    }

    private class SettingsRefreshButtonListener implements View.OnClickListener {
        private WeakReference<ShareSettingsActivity> ref;

        public SettingsRefreshButtonListener(ShareSettingsActivity act) {
            ref = new WeakReference<ShareSettingsActivity>(act);
        }

        @Override
        public void onClick(View v) {
            // Create a runnable to do something witht the message you receive
            MessageRunnable refreshXmLRunnable = new MessageRunnable() {
                @Override
                public void run() {
                    // A reply starting with "denied" shows the denied message; any other reply is
                    // shown as is, and its sender plus ".xml" becomes unlockedXML, the file whose
                    // selection triggers the export.
                    if (getMessage().startsWith("denied")) {
                        Toast.makeText(ShareSettingsActivity.this.getApplicationContext(),
                                R.string.request_settings_denied, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(ShareSettingsActivity.this.getApplicationContext(), getMessage(),
                                Toast.LENGTH_LONG).show();
                        ref.get().unlockedXML = getSender() + ".xml";
                    }
                }
            };
            MessageRunnable[] runnables = new MessageRunnable[] { refreshXmLRunnable };
            // One runnable and one key, "edit_settings", are handed to MessageAPI.
            String keys[] = new String[] { "edit_settings" };
            // where the message queue server is handling the messagens
            String server = ShareSettingsActivity.this.getString(R.string.rabbit_server_address);

            // create the new api to send settings messages
            Log.i(TAG, "creating sender API");

            // The new instance is not stored; the click only constructs it.
            new MessageAPI(runnables, ShareSettingsActivity.this.getApplicationContext(), keys, server);
            try {
                // Blocks the calling thread for 200 ms after creating the API and before the
                // checked row is read.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // get receiver
            long[] checkedIds = ref.get().lv.getCheckItemIds();
            // With no row checked the click ends here, after the API has already been constructed.
            if (checkedIds.length == 0) {
                return;
            }
            String receiver = (String) ((HashMap) ref.get().adapter.getItem((int) checkedIds[0]))
                    .get("title");
            Log.i(TAG, "sending request");
            Toast.makeText(ShareSettingsActivity.this.getApplicationContext(), "Receiver:" + receiver,
                    Toast.LENGTH_SHORT).show();

        }
    }

    private class SettingsFileListListener implements AdapterView.OnItemClickListener {
        private WeakReference<ShareSettingsActivity> ref;

        public SettingsFileListListener(ShareSettingsActivity act) {
            ref = new WeakReference<ShareSettingsActivity>(act);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The title comes from the clicked row's text view, which holds the file name without
            // ".xml".
            TextView textView = (TextView) view.findViewById(R.id.simple_tv);
            String title = textView.getText().toString();
            Toast.makeText(ShareSettingsActivity.this.getApplicationContext(), "Clicked on:" + title + ".xml",
                    Toast.LENGTH_LONG).show();

            // deselect all others
            for (int i = 0; i < parent.getChildCount(); i++) {
                // getChildCount counts only the row views currently laid out, and each index i is
                // both recoloured light blue and unchecked as a list position.
                parent.getChildAt(i).setBackgroundColor(
                        ShareSettingsActivity.this.getResources().getColor(R.color.sc_light_blue));
                ref.get().lv.setItemChecked(i, false);

            }
            // select this one
            ref.get().lv.setItemChecked(position, true);
            ref.get().lv.setSelection(position);
            // The clicked row is coloured yellow after the reset loop so it alone stands out;
            // notifyDataSetChanged then asks the list to refresh its rows.
            view.setBackgroundColor(ShareSettingsActivity.this.getResources().getColor(R.color.sc_light_yellow));
            ref.get().adapter.notifyDataSetChanged();

            // Case-insensitive match of the file name against unlockedXML. On a match, the current
            // default preferences are written to testExport/orig.xml on external storage.
            if ((title + ".xml").equalsIgnoreCase(ref.get().unlockedXML)) {
                // For unlockedXML "Bob.xml", selecting the row "bob" matches, because
                // equalsIgnoreCase ignores case.
                SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(ShareSettingsActivity.this
                        .getApplicationContext());
                File extStore = Environment.getExternalStorageDirectory();
                // The target is the same fixed path whichever matching file was selected.
                WriteXML.writeSettingsToFile(defaultSharedPrefs, new File(extStore.getAbsolutePath()
                        + "/testExport/orig.xml"));

            }

        }
    }

}
