/*
 * Lets the user download a database for each city and pick which one the app uses. onCreateView
 * wires one download button and one select button per city, using the ids 1 Turin, 2 Milan and 3
 * Rome that Common.getFilePathForCity also uses. A download first asks StorageManager for a URL to
 * the blob in "cities", then either shows an error dialog or runs DownloadTask. DownloadTask
 * streams the file to the city's path and drives that city's progress bar, which it finds through
 * cityHashMap. A select button is enabled only while its city's file exists; choosing it stores
 * the id in SettingsManager, tells DatabaseManager and broadcasts "ResetSearchList". The Flurry
 * session follows onStart and onStop.
 */
package it.midanix.busitalia;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import it.midanix.busitalia.singletons.CompletionWithSasBlock;
import it.midanix.busitalia.singletons.DatabaseManager;
import it.midanix.busitalia.singletons.SettingsManager;
import it.midanix.busitalia.singletons.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseSelectionFragment extends Fragment {

    private Button mSelectMilanButton;
    private Button mSelectTurinButton;
    private Button mSelectRomeButton;
    private Button mDownloadMilanButton;
    private Button mDownloadTurinButton;
    private Button mDownloadRomeButton;
    private ImageView mSelectedMilanImageView;
    private ImageView mSelectedTurinImageView;
    private ImageView mSelectedRomeImageView;
    private ProgressBar mMilanProgressBar;
    private ProgressBar mTurinProgressBar;
    private ProgressBar mRomeProgressBar;
    // city id -> [progress bar, select button]
    private HashMap<Integer, ArrayList> cityHashMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_database_selection, container, false);

        mSelectMilanButton = (Button) v.findViewById(R.id.selectMilanButton);
        mSelectTurinButton = (Button) v.findViewById(R.id.selectTurinButton);
        mSelectRomeButton = (Button) v.findViewById(R.id.selectRomeButton);

        // A city can only be selected once its database file is on disk.
        mSelectMilanButton.setEnabled(new File(Common.getFilePathForCity(2)).exists());
        mSelectTurinButton.setEnabled(new File(Common.getFilePathForCity(1)).exists());
        mSelectRomeButton.setEnabled(new File(Common.getFilePathForCity(3)).exists());

        mDownloadMilanButton = (Button) v.findViewById(R.id.downloadMilanButton);
        mDownloadTurinButton = (Button) v.findViewById(R.id.downloadTurinButton);
        mDownloadRomeButton = (Button) v.findViewById(R.id.downloadRomeButton);

        mMilanProgressBar = (ProgressBar) v.findViewById(R.id.milanProgressBar);
        mTurinProgressBar = (ProgressBar) v.findViewById(R.id.turinProgressBar);
        mRomeProgressBar = (ProgressBar) v.findViewById(R.id.romeProgressBar);

        mSelectedMilanImageView = (ImageView) v.findViewById(R.id.selectedMilanImageView);
        mSelectedTurinImageView = (ImageView) v.findViewById(R.id.selectedTurinImageView);
        mSelectedRomeImageView = (ImageView) v.findViewById(R.id.selectedRomeImageView);

        cityHashMap = new HashMap<Integer, ArrayList>();
        ArrayList milanArrayList = new ArrayList();
        milanArrayList.add(mMilanProgressBar);
        milanArrayList.add(mSelectMilanButton);
        cityHashMap.put(2, milanArrayList);

        ArrayList turinArrayList = new ArrayList();
        turinArrayList.add(mTurinProgressBar);
        turinArrayList.add(mSelectTurinButton);
        cityHashMap.put(1, turinArrayList);

        ArrayList romeArrayList = new ArrayList();
        romeArrayList.add(mRomeProgressBar);
        romeArrayList.add(mSelectRomeButton);
        cityHashMap.put(3, romeArrayList);

        // The bars stay hidden until a download for their city begins. onPreExecute shows one, and
        // onPostExecute hides it again.
        mMilanProgressBar.setVisibility(View.INVISIBLE);
        mTurinProgressBar.setVisibility(View.INVISIBLE);
        mRomeProgressBar.setVisibility(View.INVISIBLE);

        // Brings the checkmarks and the enabled state of the select buttons in line with the
        // stored selection and the files on disk.
        updateSelectedDatabase();
        updateSelectedButtonsEnabled();

        // Declared final so that the anonymous click listeners below can capture the activity.
        final Context finalContext = this.getActivity();

        mDownloadMilanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StorageManager sm = StorageManager.getInstance(finalContext);
                // The handler gets a null sasUrl when no download URL could be obtained. Only a
                // non-null URL starts a download, into the Milan path (id 2).
                sm.getSasUrlForNewBlob("milan.db", "cities", new CompletionWithSasBlock()
                {
                    @Override
                    public void handler(String sasUrl)
                    {
                        if (sasUrl == null)
                        {
                            // A one-button dialog that just dismisses itself, so a failed request
                            // leaves no other trace.
                            new AlertDialog.Builder(DatabaseSelectionFragment.this.getActivity())
                                    .setTitle(getString(R.string.s_title_error_download_database))
                                    .setMessage(getString(R.string.s_msg_error_download_database))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.cancel();
                                        }
                                    }).show();
                        }
                        else
                        {
                            // Id 2 selects both the Milan target file and the Milan progress bar
                            // and button through cityHashMap.
                            DownloadTask downloadTask = new DownloadTask(DatabaseSelectionFragment.this.getActivity(), 2);
                            downloadTask.execute(sasUrl);
                        }
                    }
                });
            }
        });

        mDownloadTurinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StorageManager sm = StorageManager.getInstance(finalContext);

                sm.getSasUrlForNewBlob("turin.db", "cities", new CompletionWithSasBlock() {
                    @Override
                    public void handler(String sasUrl) {
                        if (sasUrl == null) {
                            new AlertDialog.Builder(DatabaseSelectionFragment.this.getActivity())
                                    .setTitle(getString(R.string.s_title_error_download_database))
                                    .setMessage(getString(R.string.s_msg_error_download_database))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).show();
                        } else {

                            // Id 1 sends the Turin blob to the Turin file and progress bar.
                            DownloadTask downloadTask = new DownloadTask(DatabaseSelectionFragment.this.getActivity(), 1);
                            downloadTask.execute(sasUrl);
                        }
                    }
                });
            }
        });

        mDownloadRomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                StorageManager sm = StorageManager.getInstance(finalContext);
                sm.getSasUrlForNewBlob("rome.db", "cities", new CompletionWithSasBlock() {
                    @Override
                    public void handler(String sasUrl) {
                        if (sasUrl == null) {
                            new AlertDialog.Builder(DatabaseSelectionFragment.this.getActivity())
                                    .setTitle(getString(R.string.s_title_error_download_database))
                                    .setMessage(getString(R.string.s_msg_error_download_database))
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }).show();
                        } else {

                            // Id 3 sends the Rome blob to the Rome file and progress bar.
                            DownloadTask downloadTask = new DownloadTask(DatabaseSelectionFragment.this.getActivity(), 3);
                            downloadTask.execute(sasUrl);
                        }
                    }
                });
            }
        });

        mSelectMilanButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsManager sm = SettingsManager.getInstance(DatabaseSelectionFragment.this.getActivity());
                DatabaseManager dm = DatabaseManager.getInstance(DatabaseSelectionFragment.this.getActivity());
                // Tapping the city that is already selected does nothing, so no reset broadcast is
                // sent.
                if (sm.getCurrentlySelectedDatabase() != 2)
                {
                    // The id is stored before updateSelectedDatabase runs, because that method
                    // reads the stored id back to place the checkmark.
                    sm.setCurrentlySelectedDatabase(2);
                    updateSelectedDatabase();
                    dm.selectedDatabaseChanged();

                    // Local broadcast within the app, telling receivers of "ResetSearchList" that
                    // the database behind their search list has changed.
                    Intent intent = new Intent("ResetSearchList");
                    LocalBroadcastManager.getInstance(DatabaseSelectionFragment.this.getActivity()).sendBroadcast(intent);
                }
            }
        });

        mSelectTurinButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsManager sm = SettingsManager.getInstance(DatabaseSelectionFragment.this.getActivity());
                DatabaseManager dm = DatabaseManager.getInstance(DatabaseSelectionFragment.this.getActivity());
                // Same flow as Milan, with id 1.
                if (sm.getCurrentlySelectedDatabase() != 1)
                {
                    sm.setCurrentlySelectedDatabase(1);
                    updateSelectedDatabase();
                    dm.selectedDatabaseChanged();

                    Intent intent = new Intent("ResetSearchList");
                    LocalBroadcastManager.getInstance(DatabaseSelectionFragment.this.getActivity()).sendBroadcast(intent);
                }
            }
        });

        mSelectRomeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SettingsManager sm = SettingsManager.getInstance(DatabaseSelectionFragment.this.getActivity());
                DatabaseManager dm = DatabaseManager.getInstance(DatabaseSelectionFragment.this.getActivity());
                // Same flow as Milan, with id 3.
                if (sm.getCurrentlySelectedDatabase() != 3)
                {
                    sm.setCurrentlySelectedDatabase(3);
                    updateSelectedDatabase();
                    dm.selectedDatabaseChanged();

                    Intent intent = new Intent("ResetSearchList");
                    LocalBroadcastManager.getInstance(DatabaseSelectionFragment.this.getActivity()).sendBroadcast(intent);
                }
            }
        });

        return v;
    }

    /**
     * Shows the checkmark for the stored id and hides the others; 0 hides all three. An id outside
     * 0 to 3 leaves the checkmarks as they were.
     */
    private void updateSelectedDatabase()
    {
        SettingsManager sm = SettingsManager.getInstance(this.getActivity());
        switch (sm.getCurrentlySelectedDatabase())
        {
            case 0:
                mSelectedMilanImageView.setVisibility(View.INVISIBLE);
                mSelectedTurinImageView.setVisibility(View.INVISIBLE);
                mSelectedRomeImageView.setVisibility(View.INVISIBLE);
                break;
            case 1:
                mSelectedMilanImageView.setVisibility(View.INVISIBLE);
                mSelectedTurinImageView.setVisibility(View.VISIBLE);
                mSelectedRomeImageView.setVisibility(View.INVISIBLE);
                break;
            case 2:
                mSelectedMilanImageView.setVisibility(View.VISIBLE);
                mSelectedTurinImageView.setVisibility(View.INVISIBLE);
                mSelectedRomeImageView.setVisibility(View.INVISIBLE);
                break;
            case 3:
                mSelectedMilanImageView.setVisibility(View.INVISIBLE);
                mSelectedTurinImageView.setVisibility(View.INVISIBLE);
                mSelectedRomeImageView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Recomputes every select button from file presence. It runs after downloads so that a new or
     * deleted file is reflected.
     */
    private void updateSelectedButtonsEnabled()
    {
        mSelectMilanButton.setEnabled(new File(Common.getFilePathForCity(2)).exists());
        mSelectTurinButton.setEnabled(new File(Common.getFilePathForCity(1)).exists());
        mSelectRomeButton.setEnabled(new File(Common.getFilePathForCity(3)).exists());
    }


    /**
     * Takes the download URL, reports whole-number percentages and returns an error text, or null
     * on success. The city id fixes both the target file and the views it updates.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private PowerManager.WakeLock mWakeLock;
        private int mCity;
        private ProgressBar mProgressBar;
        private Button mSelectButton;

        public DownloadTask(Context context, int city) {
            this.context = context;
            mCity = city;
        }

        @Override
        protected String doInBackground(String... urls) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Only the first URL is used; one task downloads one file.
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // The status text becomes the result, so onPostExecute shows it in an error
                    // toast.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int lengthOfFile = connection.getContentLength();

                // FileOutputStream cannot create missing folders, so the folder is created first.
                // The result is ignored because an existing folder is fine.
                File databaseDirectory = new File(Common.getAppFolder());
                databaseDirectory.mkdirs();

                // download the file
                input = connection.getInputStream();
                // Opening the city's path overwrites any earlier database for that city.
                output = new FileOutputStream(Common.getFilePathForCity(mCity));

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    // total is a long and multiplied before dividing, so total*100 cannot overflow
                    // an int on files above about 21 MB. For example, 2048 of 8192 bytes gives 25.
                    total += count;
                    // publishing the progress....
                    if (lengthOfFile > 0) // only if total length is known
                        publishProgress((int) (total * 100 / lengthOfFile));
                    output.write(data, 0, count);
                }

                // Views may only be touched on the UI thread, so the button refresh is posted
                // there from this background thread.
                getActivity().runOnUiThread(new Runnable(){
                    @Override
                    public void run()
                    {
                        updateSelectedButtonsEnabled();
                    }
                });

            } catch (Exception e) {
                // A download cut short leaves no file, so its select button can't choose it.
                if (output != null)
                    new File(Common.getFilePathForCity(mCity)).delete();
                // The exception text becomes the result shown in the error toast.
                return e.toString();
            } finally {
                // Both streams are closed whether the copy succeeded, failed or was cancelled.
                // Close errors are swallowed so that the connection is still disconnected.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            // Null tells onPostExecute that the download succeeded.
            return null;
        }

        /**
         * Runs on the UI thread before doInBackground, so the views can be read and shown here.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            ArrayList arrayList = cityHashMap.get(mCity);
            mProgressBar = (ProgressBar) arrayList.get(0);
            mSelectButton = (Button) arrayList.get(1);

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running if the screen turns off mid-download. It
            // is released in onPostExecute.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // only published when the total length is known
            mProgressBar.setProgress(progress[0]);
        }

        /**
         * Runs on the UI thread with the value returned by doInBackground.
         */
        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();
            // GONE also removes the bar from layout, unlike the INVISIBLE set in onCreateView.
            mProgressBar.setVisibility(View.GONE);

            if (result != null) {
                Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
                // After a failure, files are rechecked, since a partial file may have been deleted
                // in the catch block.
                updateSelectedButtonsEnabled();
            }
            else {
                Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
                // On success only this city's button needs enabling, because its file was just
                // written.
                mSelectButton.setEnabled(true);
            }
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this.getActivity(), Common.FLURRY_KEY);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this.getActivity());
    }

}
