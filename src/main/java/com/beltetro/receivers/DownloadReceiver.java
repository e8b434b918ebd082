/*
 * Handles the download manager's completion broadcast by taking the finished song out of the
 * in-progress list kept in PreferenceHelper, matched by download id. On success the removed Audio
 * gets its downloaded file path and is saved through DatabaseManager; on failure it is only
 * dropped from the list. Both paths then send an "action_download_completed" broadcast so other
 * parts of the app can refresh.
 */
package com.beltetro.receivers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltetro.db.DatabaseManager;
import com.beltetro.models.Audio;
import com.beltetro.utils.DownloadManagerUtils;
import com.beltetro.utils.PreferenceHelper;

import java.util.ArrayList;

public class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        if (action != null && action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

            // Falls back to -1 when the intent carries no download id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            boolean isSuccess = DownloadManagerUtils.isDownloadSuccessfully(context, downloadId);
            if (isSuccess) {

                String file_path = DownloadManagerUtils.getFilePathFromDownloadId(context, downloadId);

                // Opened before the list update and closed after addSong, so the insert runs while
                // the database is open.
                DatabaseManager.getInstance(context).openDatabase();

                //removed from current download:
                Audio audio = removedFromCurrentDownload(downloadId, context);

                // Null when no in-progress entry has this download id; nothing is stored then.
                if (audio != null) {
                    audio.setFilePath(file_path);

                    //add song in downloaded:
                    DatabaseManager.getInstance(context).addSong(audio);
                }

                DatabaseManager.getInstance(context).closeDatabase();


                // Sent even when no matching song was found.
                Intent i = new Intent();
                i.setAction("action_download_completed");
                context.sendBroadcast(i);

            } else {
                // A download reported neither successful nor failed leaves the list untouched and
                // sends no broadcast.
                boolean isFailed = DownloadManagerUtils.isDownloadFailed(context, downloadId);
                if (isFailed) {

                    //removed from current download:
                    removedFromCurrentDownload(downloadId, context);

                    Intent i = new Intent();
                    i.setAction("action_download_completed");
                    context.sendBroadcast(i);
                }
            }
        }
    }


    /**
     * Scans for the first entry with this download id, removes it and rewrites the stored list,
     * returning the removed Audio or null. Example: stored ids [5, 9, 12] and id 9 match position
     * 1, so [5, 12] is saved and the id-9 song is returned.
     */
    public Audio removedFromCurrentDownload(long downloadId, Context context) {

        Audio audio = null;

        ArrayList<Audio> audioArrayList = PreferenceHelper.getInstance(context).getCurrentDownloadSongs();
        if (audioArrayList != null && audioArrayList.size() > 0) {
            int completedPosition = -1;

            for (int i = 0; i < audioArrayList.size(); i++){
                if (downloadId == audioArrayList.get(i).getDownloadId()) {
                    completedPosition = i;
                    break;
                }
            }

            if (completedPosition != -1) {
                audio = audioArrayList.remove(completedPosition);
                // The list is cleared and written back only when entries remain, so removing the
                // last entry leaves the preference cleared.
                PreferenceHelper.getInstance(context).clearCurrentDownloadSongs();
                if (audioArrayList.size() > 0)
                    PreferenceHelper.getInstance(context).putCurrentDownloadSongs(audioArrayList);
            }
        }

        return audio;
    }


}
