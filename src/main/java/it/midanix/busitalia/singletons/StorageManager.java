/*
 * Gets a SAS URL for a blob from the storage service. getSasUrlForNewBlob POSTs an empty JSON
 * object to the service's BlobBlobs table, with the container and blob names in the query string.
 * It reads the whole response on a background thread and hands the sasUrl field to the completion
 * on the UI thread. The service base URL is read once from resources when the singleton is made.
 */
package it.midanix.busitalia.singletons;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import it.midanix.busitalia.Common;
import it.midanix.busitalia.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the storage service (string storage_service_url) for SAS URLs that let the app read its
 * blobs.
 */
public class StorageManager {
    private static StorageManager instance;

    private final String serviceUrl;

    public static StorageManager getInstance(Context context) {
        if (instance == null) {
            instance = new StorageManager(context.getApplicationContext());
        }
        return instance;
    }

    private StorageManager(Context context) {
        // Paths are appended straight to this base, so it must end with a slash.
        serviceUrl = context.getString(R.string.storage_service_url);
    }

    /**
     * Inserts a row in the service's BlobBlobs table, off the UI thread; the service answers with
     * the blob's SAS URL. The completion gets it, or null on any failure, on the UI thread.
     */
    public void getSasUrlForNewBlob(final String blobName, final String containerName, final CompletionWithSasBlock completion) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    // Both names are URL-encoded, so a name with spaces or '&' stays in its own
                    // parameter, e.g. "a b" becomes "a+b".
                    URL url = new URL(serviceUrl + "tables/BlobBlobs?containerName=" + URLEncoder.encode(containerName, "UTF-8")
                            + "&blobName=" + URLEncoder.encode(blobName, "UTF-8"));
                    connection = (HttpURLConnection) url.openConnection();
                    // setDoOutput must come before getOutputStream; the body is only "{}" because
                    // the names travel in the query string.
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setDoOutput(true);
                    OutputStream output = connection.getOutputStream();
                    output.write("{}".getBytes("UTF-8"));
                    output.close();

                    // getInputStream throws on an HTTP error status, so an error answer reaches
                    // the catch and yields null.
                    InputStream input = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte data[] = new byte[4096];
                    int count;
                    // Copies in 4096-byte chunks until read returns -1, so a body of any length is
                    // read whole before parsing.
                    while ((count = input.read(data)) != -1) {
                        body.write(data, 0, count);
                    }
                    input.close();
                    // getString throws when sasUrl is absent or the body is not JSON, which also
                    // yields null.
                    return new JSONObject(body.toString("UTF-8")).getString("sasUrl");
                } catch (Exception e) {
                    Log.e(Common.TAG, "SAS URL request failed", e);
                    return null;
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }

            @Override
            protected void onPostExecute(String sasUrl) {
                // Runs on the UI thread, once per request, with null after any failure.
                completion.handler(sasUrl);
            }
        }.execute();
    }
}
