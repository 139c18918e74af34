/*
 * Shows the conversations stored in one backup as a multi-select list, and lets the user restore
 * or view the checked ones. onCreate reads the backup path from the launching intent and starts
 * LoadBackupTask. That task loads the thread list through SmsLoader in the background, then builds
 * an HTML-rendering adapter on the main thread. The loaded LoadResult and the adapter are shared
 * state. Restore and view turn checked rows into thread ids through the LoadResult's name-to-id
 * map. Sorting reorders the adapter and clears the selection. The bottom button bar and the View
 * button follow the number of checked rows.
 */
package com.valvorio.smsbackuprestore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Comparator;
import java.util.Map;

public class RestoreViewActivity extends Activity {

    private String chosenBackup;
    /**
     * Set by loadBackup; getSelectedThreadIds looks up its thread id map by each row's plain-text
     * name.
     */
    private SmsLoader.LoadResult backupData;
    /**
     * Row texts kept as HTML; element 0 also serves as a status marker when loading fails or
     * reports a locked database.
     */
    private String[] conversations;
    private Bundle extras;
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private SmsLoader reader;
    private LayoutInflater inflater;
    private SmsRestorer restorer;
    private ProgressDialog progressDialog;
    private LinearLayout buttonsLayout;
    /**
     * Both sort flags start false, so the first click on either sort button sorts ascending, and
     * each later click flips direction.
     */
    private boolean azSortAscending;
    private boolean dateSortAscending;
    private Button viewButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.restoreview);

        // The tracker is fetched only for analytics, and any failure is ignored so the screen
        // still opens.
        try {
            ((AppBackupRestore) getApplication()).getTracker(AppBackupRestore.TrackerType.APP_TRACKER);
        } catch (Exception e) {
        }

        listView = (ListView) findViewById(R.id.restorelistview);
        // Multiple choice mode makes getCheckedItemPositions report every checked row, which both
        // button state and restore selection depend on.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        extras = getIntent().getExtras();
        // Without extras there is no backup path to load, so the activity closes at once.
        if (extras != null) {
            chosenBackup = extras.getString("chosenbackup");
            // Results reach populateList through onPostExecute on the main thread after loadBackup
            // finishes.
            new LoadBackupTask().execute(chosenBackup, null, null);
        } else {
            finish();
        }

    }

    class LoadBackupTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            return loadBackup(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            populateList(result);
        }

        @Override
        protected void onPreExecute() {
            try {
                // The list stays hidden until populateList makes it visible after a successful
                // load.
                listView.setVisibility(View.GONE);
            } catch (Exception e) {
            }
            // Dismissed in populateList once rows are ready, or in onDestroy if the activity
            // finishes first.
            progressDialog = ProgressDialog.show(RestoreViewActivity.this, getString(R.string.loading_conversation),
                    getString(R.string.please_wait), true);
        }

        /**
         * Runs on the background thread and fills reader, backupData and conversations for
         * populateList; any exception is replaced by a one-element marker array so the screen
         * closes instead of showing partial data.
         */
        protected Void loadBackup(String... chosenBackups) {
            try {
                reader = new SmsLoader(RestoreViewActivity.this);
                backupData = reader.loadThreads(chosenBackups[0]);
                conversations = backupData.getItems();
            } catch (Exception e) {
                conversations = new String[]{"EmptY"};
            }
            return null;
        }

        protected void populateList(Void result) {
            try {
                // Either marker in the first slot means there is nothing to show; an empty array
                // also ends in finish, because indexing it throws into the outer catch.
                if (conversations[0].contentEquals("DBLocked") || conversations[0].contentEquals("EmptY")) {
                    finish();
                    return;
                }
                try {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                }
                inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Rows are rendered with Html.fromHtml, so the stored strings keep their markup;
                // convertView is reused and a row is inflated only when none is supplied.
                adapter = new ArrayAdapter<String>(RestoreViewActivity.this, R.layout.listonebackup, conversations) {
                    public View getView(int position, View convertView,
                                        ViewGroup parent) {
                        View v = convertView;
                        if (v == null) {
                            try {
                                v = inflater.inflate(R.layout.listonebackup, null);
                            } catch (Exception ex) {
                                return v;
                            }
                        }
                        try {
                            String item = getItem(position);
                            ((CheckedTextView) v.findViewById(R.id.checked2)).setText(Html.fromHtml(item));
                        } catch (Exception ex) {
                        }
                        return v;
                    }
                };
            } catch (Exception e) {
                finish();
                return;
            }
            try {
                listView.setCacheColorHint(Color.TRANSPARENT);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Every tap recounts the checked rows and updates the buttons.
                        updateButtonState();
                    }
                });
                // Until these lookups run, both fields are null and the show, hide, enable and
                // disable helpers do nothing.
                buttonsLayout = (LinearLayout) findViewById(R.id.buttonsbotom);
                viewButton = (Button) findViewById(R.id.view2);
                listView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
        }

    }

    private void hideButtonBar() {
        if (buttonsLayout != null) {
            buttonsLayout.setVerticalFadingEdgeEnabled(true);
            buttonsLayout.setVisibility(View.GONE);
        }
    }

    private void showButtonBar() {
        if (buttonsLayout != null) {
            buttonsLayout.setVerticalFadingEdgeEnabled(true);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void disableViewButton() {
        if (viewButton != null) {
            viewButton.setEnabled(false);
        }
    }

    private void enableViewButton() {
        if (viewButton != null) {
            viewButton.setEnabled(true);
        }
    }

    /**
     * Counts checked positions over all rows. One or zero checked leaves View enabled, while two
     * or more disable it, since viewing takes a single conversation. The bar is shown when at
     * least one row is checked, and also on any error.
     */
    private void updateButtonState() {
        try {
            SparseBooleanArray checked = listView.getCheckedItemPositions();
            int checkedCount = 0;
            for (int i = 0; i < listView.getCount(); i++) {
                if (checked.get(i)) {
                    checkedCount = checkedCount + 1;
                }
            }
            if (checkedCount > 1) {
                disableViewButton();
            } else {
                enableViewButton();
            }
            if (checkedCount > 0) {
                showButtonBar();
            } else {
                hideButtonBar();
            }
        } catch (Exception e) {
            showButtonBar();
        }
    }

    /**
     * Hands the comma-separated thread ids of the checked rows and the backup path to SmsRestorer,
     * then marks the result OK; any exception closes the activity.
     */
    public void onClickRestorePart(View v) {
        final String checked = getSelectedThreadIds();
        extras = getIntent().getExtras();
        try {
            chosenBackup = extras.getString("chosenbackup");
            restorer = new SmsRestorer(RestoreViewActivity.this);
            restorer.startRestoreFiltered(checked, chosenBackup);
            setResult(RESULT_OK);
        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * Opens ConversationActivity with the same id string as "chosenconv" and the backup path as
     * "chosenbackup".
     */
    public void onClickViewPart(View v) {
        final String checked = getSelectedThreadIds();
        extras = getIntent().getExtras();
        try {
            chosenBackup = extras.getString("chosenbackup");
            Intent intent = new Intent(RestoreViewActivity.this, ConversationActivity.class);
            intent.putExtra("chosenconv", checked);
            intent.putExtra("chosenbackup", chosenBackup);
            startActivity(intent);
        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * Sorts by the name inside the row's font and bold tags; rows without that tag yield an empty
     * name and so come first when ascending.
     */
    public void onClickSortByAZ(View v) {
        try {
            if (azSortAscending) {
                azSortAscending = false;
                adapter.sort(new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return compareNameDesc(lhs, rhs);
                    }

                    public int compareNameDesc(String lhs, String rhs) {
                        return extractName(rhs).compareTo(extractName(lhs));
                    }
                });
            } else {
                azSortAscending = true;
                adapter.sort(new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return compareNameAsc(lhs, rhs);
                    }

                    public int compareNameAsc(String lhs, String rhs) {
                        return extractName(lhs).compareTo(extractName(rhs));
                    }
                });
            }
            adapter.notifyDataSetChanged();
            // Checked positions would point at rows that have moved, so the selection is cleared
            // and the button bar then hides.
            listView.clearChoices();
            updateButtonState();
        } catch (Exception ex) {
        }
    }

    /**
     * Sorts on RestoreActivity.extractSmallTitle, compared as plain strings, so the order is
     * lexicographic on that text.
     */
    public void onClickSortByDate(View v) {
        try {
            if (dateSortAscending) {
                dateSortAscending = false;
                adapter.sort(new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return compareDateDesc(lhs, rhs);
                    }

                    public int compareDateDesc(String lhs, String rhs) {
                        return RestoreActivity.extractSmallTitle(rhs).compareTo(RestoreActivity.extractSmallTitle(lhs));
                    }
                });
            } else {
                dateSortAscending = true;
                adapter.sort(new Comparator<String>() {
                    @Override
                    public int compare(String lhs, String rhs) {
                        return compareDateAsc(lhs, rhs);
                    }

                    public int compareDateAsc(String lhs, String rhs) {
                        return RestoreActivity.extractSmallTitle(lhs).compareTo(RestoreActivity.extractSmallTitle(rhs));
                    }
                });
            }
            adapter.notifyDataSetChanged();
            listView.clearChoices();
            updateButtonState();
        } catch (Exception ex) {
        }
    }

    /**
     * For each checked position it builds a fresh row view through adapter.getView, strips the
     * HTML from its text and looks up the thread id by that name. For example, checked rows with
     * ids 5 and 9 build ",5,9", which becomes "5,9".
     */
    private String getSelectedThreadIds() {
        String checked = "";
        try {
            SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
            Map<String, String> threadIds = backupData.getThreadIds();
            for (int i = 0; i < listView.getCount(); i++) {
                if (checkedItems.get(i)) {
                    View cv = adapter.getView(i,null, null);
                    CheckedTextView tv = (CheckedTextView) cv.findViewById(R.id.checked2);
                    final String name = AppUtils.stripHtml(tv.getText().toString());
                    final String id = threadIds.get(name);
                    checked = checked + "," + id;
                }
            }
            if (!checked.contentEquals("")) {
                // Drops the leading comma added before the first id.
                checked = checked.substring(1, checked.length());
            } else {
                // Null when no row is checked; callers pass it on unchanged.
                checked = null;
            }
        } catch (Exception ex) {
            // On error the activity finishes, but whatever string was built so far is still
            // returned.
            finish();
        }
        return checked;
    }

    /**
     * Text between the opening font-and-bold tag and the closing bold-and-font tag: "<font
     * color='#F0F0F0'><b>Ann</b></font>…" gives "Ann". Returns "" when the color marker is absent
     * or a split finds nothing.
     */
    private String extractName(String tagged) {
        String name = "";
        try {
            if (tagged.contains("F0F0F0")) {
                name = tagged.split("</b></font>", 2)[0].split("<font color='#F0F0F0'><b>", 2)[1];
            }
        } catch (Exception ex) {
        }
        return name;
    }

    @Override
    protected void onDestroy() {
        // The dialog can still be showing if the activity finishes during loading, so it is
        // dismissed here.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Reporting to Google Analytics happens only while the "analytics" preference is true,
        // which is its default.
        if (AppUtils.getBooleanPref(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (AppUtils.getBooleanPref(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }
}
