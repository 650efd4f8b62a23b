/*
 * Downloads the body at one HTTPS address on a background thread and hands the bytes to a
 * HttpTaskListener on the main thread. doInBackground reads the whole stream and passes it through
 * publishProgress, so onProgressUpdate delivers it to onTaskFinished. An IOException cancels the
 * task, and onCancelled turns that into onError.
 */
package com.pelretro.common.managers;

import android.os.AsyncTask;

import com.pelretro.common.util.MLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpTask extends AsyncTask<String, byte[], HttpsURLConnection> {
    private final HttpTaskListener mHttpTaskListener;

    public HttpTask(HttpTaskListener httpTaskListener) {
        mHttpTaskListener = httpTaskListener;
    }

    public interface HttpTaskListener{
        void onTaskFinished(byte[] content);
        void onError(Error reason);
    }

    @Override
    protected HttpsURLConnection doInBackground(String... urls) {
        HttpsURLConnection urlConnection = null;
        try {
            // Only the first argument is used; any further URLs are ignored.
            URL url = new URL(urls[0]);
            urlConnection = (HttpsURLConnection) url.openConnection();
            InputStream in = new BufferedInputStream(urlConnection.getInputStream());

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Bytes are copied one at a time into a growing buffer, so the whole response is held
            // in memory before delivery.
            int nRead = in.read();
            while (nRead != -1) {
                buffer.write(nRead);
                nRead = in.read();
            }

            publishProgress(buffer.toByteArray());

        } catch (IOException ex) {
            if (ex.toString().contains("No address associated with hostname")) {
                MLog.w("HttpTask", "no internet to resolve " + urls[0]);
            } else {
                ex.printStackTrace();
            }
            // Cancelling makes onCancelled run instead of onPostExecute, and onCancelled reports
            // the failure to the listener.
            cancel(true);
        } finally {
            // Closes the stream and the socket whether the download succeeded or not.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return urlConnection;
    }

    @Override
    protected void onProgressUpdate(byte[]... values) {
        super.onProgressUpdate(values);
        // doInBackground always passes exactly one array, which may be empty.
        if(values.length > 0) {
            mHttpTaskListener.onTaskFinished(values[0]);
        } else {
            mHttpTaskListener.onError(new Error("No bytes received"));
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        mHttpTaskListener.onError(new Error("Could not open connection"));
    }
}
