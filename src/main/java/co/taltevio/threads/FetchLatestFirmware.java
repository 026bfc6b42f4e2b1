/*
 * Runnable that downloads a firmware file, its checksum file and a list of voice files to external
 * storage under laser. run reads both the firmware and the checksum fully into memory, writes them
 * as firmware.li and sum.S, and then calls downloadVoices, which empties laser/voice and saves
 * each URL in turn as 1.pcm, 2.pcm and so on. onFilesDownloaded is sent only once every file has
 * been written; a URL or I/O failure sends onDownloadFailed and stops the run.
 */
package co.taltevio.threads;

import android.os.Environment;
import android.util.Log;

import co.taltevio.laser.interfaces.DownloadLatestFirmwareListner;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FetchLatestFirmware implements Runnable {

    private DownloadLatestFirmwareListner listener;
    private String firmwareUrl;
    private String sumUrl;

    private ArrayList<String> voiceUrls;

    public FetchLatestFirmware(DownloadLatestFirmwareListner listener, String
            firmwareUrlString, String sumUrlString, ArrayList<String> voiceUrlStrings) {
        this.listener = listener;
        this.sumUrl = sumUrlString;
        this.firmwareUrl = firmwareUrlString;

        this.voiceUrls = voiceUrlStrings;

    }

    @Override
    public void run() {
        try {
            // Both connections are opened before any file is written, so a bad URL or an
            // unreachable checksum file fails while the earlier downloads on disk are still
            // untouched.
            URL url = new URL(firmwareUrl);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            URL sumFile = new URL(sumUrl);
            URLConnection sumConnection = sumFile.openConnection();
            sumConnection.connect();


            InputStream is = urlConnection.getInputStream();
            InputStream isSum = sumConnection.getInputStream();

            // Each file is buffered whole in memory, so its size is limited by the available heap.
            byte[] bytes = IOUtils.toByteArray(is);
            byte[] bytesSum = IOUtils.toByteArray(isSum);
            is.close();
            isSum.close();

            // Writing under the external storage root needs the storage permission; without it,
            // the output streams below throw IOException and onDownloadFailed follows.
            File root = Environment.getExternalStorageDirectory();

            File dir = new File(root.getAbsolutePath() + "/laser");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Fixed names, so each run overwrites the previous firmware and checksum.
            File file = new File(dir.getAbsolutePath(), "/firmware.li");
            File sumF = new File(dir.getAbsolutePath(), "/sum.S");

            BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(file));

            bo.write(bytes);
            bo.flush();
            bo.close();
            BufferedOutputStream boSum = new BufferedOutputStream(new FileOutputStream(sumF));

            boSum.write(bytesSum);
            boSum.flush();
            boSum.close();
            // A false result has already sent onDownloadFailed inside downloadVoices, so no
            // further callback is needed here.
            if (downloadVoices(voiceUrls)) {
                listener.onFilesDownloaded();
            }


        } catch (MalformedURLException e) {
            Log.d("laserlog", "URL exception ", e);
            listener.onDownloadFailed();
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("laserlog", "IO exception ", e);
            e.printStackTrace();
            listener.onDownloadFailed();
        }

    }

    /**
     * Deletes any existing voice folder and recreates it, so no file from an older and longer list
     * remains. Names are one-based, so the URL at index 0 becomes 1.pcm. Returns false at the
     * first failure, and files saved before it stay on disk; an empty list returns true with an
     * empty folder.
     */
    private boolean downloadVoices(ArrayList<String> urls) {
        File root = Environment.getExternalStorageDirectory();
        File voiceDir = new File(root.getAbsolutePath() + "/laser/voice");
        if (!voiceDir.exists()) {
            voiceDir.mkdirs();
        } else {
            FileUtils.deleteQuietly(voiceDir);
            voiceDir.mkdir();
        }

        for (int i = 0; i < urls.size(); i++) {
            try {
                URL voiceUrl = new URL(urls.get(i));
                URLConnection voiceConnection = voiceUrl.openConnection();
                voiceConnection.connect();
                InputStream is = voiceConnection.getInputStream();
                byte[] bytes = IOUtils.toByteArray(is);
                is.close();
                // For example, with three URLs, index 2 is written as 3.pcm.
                File file = new File(voiceDir.getAbsolutePath(), "/" + (i + 1) + ".pcm");
                BufferedOutputStream voiceOS = new BufferedOutputStream(new FileOutputStream(file));
                voiceOS.write(bytes);
                voiceOS.flush();
                voiceOS.close();
            } catch (MalformedURLException e) {
                listener.onDownloadFailed();
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                listener.onDownloadFailed();
                e.printStackTrace();
                return false;
            }
        }
        return true;

    }
}
