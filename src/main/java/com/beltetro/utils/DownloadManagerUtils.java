/*
 * Wraps Android's DownloadManager for song files: downloadSong enqueues a request built from
 * Const.HOST_URL plus the audio's URL and returns the download id, and the other methods look a
 * download up by that id, or by local file name, to report its status or content URI. Each lookup
 * gets the system service, builds a Query, reads the first matching row and closes the cursor
 * before returning. isThisSongDownloading joins this with PreferenceHelper by checking the saved
 * download ids against their live status.
 */
package com.beltetro.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.beltetro.models.Audio;

import java.util.ArrayList;

public class DownloadManagerUtils {


    /**
     * Scans every download that is paused, pending, running or already successful and compares
     * each row's local file name with filePath ignoring case, so "/music/A.mp3" matches a row
     * "/music/a.mp3". Finished downloads count as a match too.
     */
    public static boolean isDownloading(Context context, String filePath) {
        DownloadManager mgr = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        boolean isDownloading = false;

        DownloadManager.Query query = new DownloadManager.Query();
        // The status constants are separate bits, so OR-ing them makes the query accept a row in
        // any of the four states; failed downloads are left out.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL);
        Cursor cur = mgr.query(query);

        int col = cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the body never
        // runs and the result stays false.
        for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
            if (isDownloading || filePath.equalsIgnoreCase(cur.getString(col))) {
                isDownloading = true;
            }
        }
        cur.close();

        return isDownloading;
    }

    private void createDirectoryIfNeeded() {
    }

    /**
     * Returns the id from enqueue, which is the value the id-based checks below expect. Wi-Fi and
     * mobile are allowed but roaming is not, the entry is hidden from the Downloads app while a
     * notification shows progress and stays after completion, and no destination is set, so the
     * DownloadManager picks where the file goes.
     */
    public static long downloadSong(Context context, Audio audio) {
        Uri downloadUri = Uri.parse(Const.HOST_URL + audio.getUrl());
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        request.setTitle(audio.getName());
        request.setDescription("Downloading..");
        request.setVisibleInDownloadsUi(false);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        // enqueue the download
        return manager.enqueue(request);
    }

    /**
     * @param context
     * @param downloadID Id of the requested download,
     * @return true if the download is pending, running, paused or completed, false otherwise
     */
    public static boolean isDownloading(Context context, long downloadID) {
        boolean downloading = false;
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadID);
        Cursor cursor = manager.query(q);
        // A download that was removed has no row, and is not downloading.
        int status = cursor.moveToFirst() ? cursor.getInt(cursor
                .getColumnIndex(DownloadManager.COLUMN_STATUS)) : -1;
        cursor.close();
        // Pending, running, paused and successful all count, so a finished file still returns
        // true; STATUS_FAILED and the -1 used for a missing row fall to default and give false.
        switch (status) {
            case DownloadManager.STATUS_SUCCESSFUL:
                downloading = true;
                break;
            case DownloadManager.STATUS_RUNNING:
                downloading = true;
                break;
            case DownloadManager.STATUS_PAUSED:
                downloading = true;
                break;
            case DownloadManager.STATUS_PENDING:
                downloading = true;
                break;
            default:
                break;
        }
        return downloading;
    }


    /**
     * Stricter than isDownloading: true only when the row exists and its status is successful, so
     * a running or paused download returns false.
     */
    public static boolean isDownloadSuccessfully(Context context, long downloadID) {
        boolean isDownloaded = false;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadID);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (c.getInt(columnIndex) == DownloadManager.STATUS_SUCCESSFUL) {
                isDownloaded = true;
            }
        }
        c.close();
        return isDownloaded;
    }

    /**
     * @param context
     * @param downloadID
     * @return true if Downloading is failed false if it's not failed yet.
     */
    public static boolean isDownloadFailed(Context context, long downloadID) {
        boolean isFailed = false;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadID);
        Cursor c = downloadManager.query(query);
        if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            // A missing row leaves the result false, so false means either not failed or unknown
            // to the DownloadManager.
            isFailed = (c.getInt(columnIndex) == DownloadManager.STATUS_FAILED);
        }
        c.close();
        return isFailed;
    }

    /**
     * Returns false when no list is stored, including after clearCurrentDownloadSongs, whose empty
     * string reads back as null. Song ids are compared ignoring case.
     */
    public static boolean isThisSongDownloading(Context context, Audio audio) {
        ArrayList<Audio> audioArrayList = PreferenceHelper.getInstance(context).getCurrentDownloadSongs();

        if (audioArrayList != null && audioArrayList.size() > 0) {
            for (Audio audioObj : audioArrayList) {
                // A removed download may still be listed, so each entry for the song is checked.
                if (audioObj.getId().equalsIgnoreCase(audio.getId()) && isDownloading(context, audioObj.getDownloadId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Despite the name, returns the string form of the content URI from getUriForDownloadedFile,
     * and only for a successful download; any other status or an unknown id gives null.
     */
    public static String getFilePathFromDownloadId(Context context, long downloadID) {
        String filePath = null;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadID);
        Cursor cursor = downloadManager.query(q);

        if (cursor.moveToFirst()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                filePath = downloadManager.getUriForDownloadedFile(downloadID).toString();
            }
        }

        cursor.close();

        return filePath;
    }
}
