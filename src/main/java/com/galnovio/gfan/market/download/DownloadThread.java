/*
 * Runs one download on its own thread. It starts a FileFetch for the stored LocalDownloadInfo and
 * registers itself as that fetch's listener. Every half second it copies the fetch's byte
 * positions into the info and writes the info to the database. When the fetch is over, it chooses
 * one outcome from the saved positions and flags (finished, cancelled with the row deleted, or
 * paused) and announces it by broadcast. stopDownloadThread and cancelDownloadThread only set
 * flags or stop the fetch, and run() does the closing work afterwards.
 */
package com.galnovio.gfan.market.download;

import android.content.Context;
import android.content.Intent;

import com.galnovio.gfan.market.util.Constants;
import com.galnovio.gfan.market.util.DBUtil;

import java.io.DataOutputStream;

public class DownloadThread extends Thread implements MyDownloadListener {

    /**
     * Shared record of this download: run() writes the fetch's positions and status back into it,
     * and the other methods read its pId and uId.
     */
    LocalDownloadInfo downloadInfo = null; // 文件信息Bean

    FileFetch fileFetch;

    boolean bFirst = true;

    /**
     * Set only by listenDownloadFailed, on the fetch's thread; volatile so the polling loop in
     * run() sees the change.
     */
    volatile boolean bStop = false; // 停止标志

    DataOutputStream output;

    /**
     * Set by cancelDownloadThread so that run() deletes the row instead of pausing it when the
     * fetch stops short.
     */
    private volatile boolean isCancel = false;

    private Context mContext;

    public DownloadThread(Context context, LocalDownloadInfo bean) {
        downloadInfo = bean;
        mContext = context;
    }

    /** 下载线程开始 */
    @Override
    public void run() {
        try {
            // Offset and size come from the saved info, so a paused download resumes at its stored
            // currentSize.
            fileFetch = new FileFetch(downloadInfo);
            // The listener must be set before start(), since the fetch thread calls it for
            // progress and failure.
            fileFetch.setListener(this);
            fileFetch.start();
            Intent intentStart = new Intent(
                    Constants.BROADCAST_DOWNLOAD_START);
            mContext.sendBroadcast(intentStart);
            // Each pass stores the fetch position, so a later run can resume from currentSize. The
            // loop ends once the fetch reports it is over, or failed.
            while (!bStop) {
                // 循环判断下载是否完成，并保存当前进度
                downloadInfo.currentSize = fileFetch.getStartPosition();
                downloadInfo.fileSize = fileFetch.getEndPosition();
                DBUtil.updateDownloadInfo(mContext, downloadInfo);
                if (fileFetch.isFetchOver()) {
                    break;
                }
                Thread.sleep(500);
            }
            if (bStop) { // listenDownloadFailed has already deleted the row and sent cancel
                return;
            }
            // Read again after the loop, because the fetch may have written more bytes after the
            // last poll.
            downloadInfo.currentSize = fileFetch.getStartPosition();
            downloadInfo.fileSize = fileFetch.getEndPosition();
            DBUtil.updateDownloadInfo(mContext, downloadInfo);
            // Equal values mean every byte up to the size learned from Content-Length is written;
            // a stop or cancel leaves currentSize below fileSize.
            if (downloadInfo.currentSize == downloadInfo.fileSize) {
                downloadInfo.status = Constants.STATUS_DOWNLOADED;
                DBUtil.updateDownloadInfo(mContext, downloadInfo);
                // The success broadcast carries the whole info object, which works because
                // LocalDownloadInfo is Serializable.
                Intent intent = new Intent(
                        Constants.BROADCAST_DOWNLOAD_SUCCESS);
                intent.putExtra(Constants.EXTRA_KEY_DOWNLOAD_INFO,
                        downloadInfo);
                mContext.sendBroadcast(intent);
            } else {
                // A cancel that came while the fetch was running: cancelDownloadThread left the
                // delete and the cancel broadcast to this point.
                if (isCancel) {
                    DBUtil.deleteDownloadInfo(mContext, downloadInfo.pId,
                            downloadInfo.uId);
                    Intent intent = new Intent(
                            Constants.BROADCAST_DOWNLOAD_CANCEL);
                    intent.putExtra(Constants.EXTRA_KEY_PRODUCT_ID, downloadInfo.pId);
                    mContext.sendBroadcast(intent);
                } else {
                    // Reached after stopDownloadThread; the row keeps its offset so that a later
                    // DownloadThread can resume from currentSize.
                    downloadInfo.status = Constants.STATUS_PAUSE;
                    DBUtil.updateDownloadInfo(mContext, downloadInfo);
                    Intent intent = new Intent(
                            Constants.BROADCAST_DOWNLOAD_STOP);
                    mContext.sendBroadcast(intent);
                }
            }

            System.err.println("main download file is over!");
        } catch (Exception e) {
            // Any exception, such as the IOException from the FileFetch constructor or an
            // interrupted sleep, ends the thread without a final broadcast.
            e.printStackTrace();
        }
    }

    @Override
    public void listenProgress(int pid, long currentPos) {
        Intent intent = new Intent(Constants.BROADCAST_DOWNLOAD_UPDATE);
        intent.putExtra(Constants.EXTRA_KEY_PRODUCT_ID, pid);
        intent.putExtra(Constants.EXTRA_KEY_CURRENT_POSITION, currentPos);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void listenDownloadFailed(int pid) {
        // A failed fetch is handled like a cancel: the row is deleted and the cancel broadcast is
        // sent. bStop ends the polling loop in run(), which then leaves the row alone.
        bStop = true;
        DBUtil.deleteDownloadInfo(mContext, downloadInfo.pId, downloadInfo.uId);
        Intent intent = new Intent(Constants.BROADCAST_DOWNLOAD_CANCEL);
        intent.putExtra(Constants.EXTRA_KEY_PRODUCT_ID, downloadInfo.pId);
        mContext.sendBroadcast(intent);
    }

    public void stopDownloadThread() {
        // Call only after run() has created fileFetch; the pause status set here is saved by the
        // pause branch of run().
        downloadInfo.status = Constants.STATUS_PAUSE;
        fileFetch.stopFetchThread();
    }

    public void cancelDownloadThread() {
        // While the fetch still runs, stopping it is enough, because run() then sees isCancel and
        // does the delete and broadcast. If the fetch is over or was never created, the row is
        // removed here directly.
        isCancel = true;
        if (fileFetch != null && !fileFetch.isFetchOver()) {
            fileFetch.stopFetchThread();
        } else {
            DBUtil.deleteDownloadInfo(mContext, downloadInfo.pId,
                    downloadInfo.uId);
            Intent intent = new Intent(
                    Constants.BROADCAST_DOWNLOAD_CANCEL);
            intent.putExtra(Constants.EXTRA_KEY_PRODUCT_ID, downloadInfo.pId);
            mContext.sendBroadcast(intent);

        }
    }

    public LocalDownloadInfo getDownloadInfo() {
        return downloadInfo;
    }

}
