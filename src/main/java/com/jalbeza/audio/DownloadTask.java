package com.jalbeza.audio;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.jalbeza.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads an AudioView's downloadUrl to filePath/fileName; one download at a time.
 */
public class DownloadTask extends AsyncTask<Void, Void, Boolean> {

    public static boolean isDownloading;
    /** "bibleCode" of the running download. */
    public static final Map<String, Object> paramMap = new HashMap<>();

    private final DownloadButton button;
    private final String downloadUrl;
    private final File file;

    public DownloadTask(AudioView audioView, DownloadButton button) {
        this.button = button;
        this.downloadUrl = audioView.downloadUrl;
        this.file = new File(audioView.filePath, audioView.fileName);
        paramMap.put("bibleCode", audioView.bibleCode);
    }

    @Override
    protected void onPreExecute() {
        isDownloading = true;
        button.startSpin();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                Util.copy(in, out);
            }
            return part.renameTo(file);
        } catch (IOException e) {
            Log.e("jalbeza", "download " + downloadUrl + " error", e);
            part.delete();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        isDownloading = false;
        if (success) {
            button.setDownloadSuccess();
        } else {
            button.reset();
            Toast.makeText(button.getContext(), "Download failed: is the audio server running?", Toast.LENGTH_SHORT).show();
        }
    }
}
