/*
 * Downloads the rest of one file over HTTP on its own thread and writes the bytes at their offset
 * through FileAccessI. The written and total byte counts are kept in volatile fields that other
 * threads poll. Each pass requests the bytes from nStartPos onward with a Range header, so a
 * stream that breaks off is resumed at the last written byte on the next pass. Progress and final
 * failure go to the MyDownloadListener, which must be set before start(). isFetchOver turns true
 * only once run() is about to return.
 */
package com.galnovio.gfan.market.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 该类获取文件中特定的位置的数据。
 */
public class FileFetch extends Thread {
    private volatile boolean bDownOver = false; // 下载是否完成

    private volatile boolean bStop = false; // 停止标志

    private String sURL; // 下载路径

    /**
     * The next byte to write, which is also the count downloaded so far and is read by other
     * threads.
     */
    private volatile long nStartPos; // 当前位置

    /**
     * Long.MAX_VALUE marks a size not yet known; run() replaces it from Content-Length.
     */
    private volatile long nEndPos; // 结束位置

    private int nProductId; // 产品ID

    /**
     * Position at the last progress report, used to space the reports about 10 KB apart.
     */
    private long flagPos;

    /**
     * Counts every failed pass of this fetch and is never reset.
     */
    private int retryTimes;

    private MyDownloadListener mListener; // 下载进度监听器

    private FileAccessI fileAccessI = null; // 负责保存特定的文件指定位置的数据

    /** 初始化一些信息 */
    public FileFetch(LocalDownloadInfo downloadInfo) throws IOException {
        this.sURL = downloadInfo.sSiteURL;
        this.nStartPos = downloadInfo.currentSize;
        this.nEndPos = downloadInfo.fileSize;
        this.nProductId = downloadInfo.pId;
        // The file is opened at the stored offset so that a resumed download continues where the
        // saved currentSize left off.
        fileAccessI = new FileAccessI(downloadInfo.sFilePath + File.separator
                + downloadInfo.sFileName, nStartPos);
    }

    /** 构造方法 */
    public FileFetch(String sURL, String sName, long nStart, long nEnd, int id)
            throws IOException {
        this.sURL = sURL;
        this.nStartPos = nStart;
        this.nEndPos = nEnd;
        this.nProductId = id;
        fileAccessI = new FileAccessI(sName, nStartPos);
    }

    public void setListener(MyDownloadListener listener) {
        mListener = listener;
    }

    /** 下载该文件指定的位置 */
    @Override
    public void run() {
        while (nStartPos < nEndPos && !bStop) {
            HttpURLConnection httpConnection = null;
            try {
                URL url = new URL(sURL);
                httpConnection = (HttpURLConnection) url
                        .openConnection();
                // Open-ended range: for example, a resume at 4096 asks for bytes=4096-, which is
                // the rest of the file.
                String sProperty = "bytes=" + nStartPos + "-"; // 下载指定区域
                httpConnection.setRequestProperty("RANGE", sProperty);
                InputStream input = httpConnection.getInputStream(); // 得到输入流
                // A server that ignores the range sends the whole file, so it is written from the start.
                if (nStartPos > 0 && httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    nStartPos = 0;
                    fileAccessI.seek(0);
                }

                if (nEndPos == Long.MAX_VALUE) { // 准备获取文件大小
                    String sHeader;
                    // Starts at 1 because key 0 belongs to the status line and can be null, which
                    // would end the search at once.
                    for (int i = 1;; i++) {
                        sHeader = httpConnection.getHeaderFieldKey(i); // 得到响应报文头域名
                        if (sHeader == null) {
                            break;
                        }
                        // For example, resuming at 4096 with a Content-Length of 6000 sets nEndPos
                        // to 10096.
                        if (sHeader.equalsIgnoreCase("Content-Length")) {
                            // A range answer's length counts only the bytes from nStartPos on.
                            nEndPos = nStartPos + Long.parseLong(httpConnection
                                    .getHeaderField(sHeader));
                            break;
                        }
                    }
                }
                byte[] b = new byte[1024];
                int nRead; // 读取的字节
                // Progress reports are measured from where this pass began.
                flagPos = nStartPos;
                // The loop ends at end of stream, at the known size, or on a stop request; a short
                // stream only ends this pass.
                while ((nRead = input.read(b, 0, 1024)) > 0 && nStartPos < nEndPos
                        && !bStop) { // 写文件特定部分
                    // The position advances by the count that write returns, so it follows what
                    // actually reached the file.
                    nStartPos += fileAccessI.write(b, 0, nRead);
                    // For example, if each write takes 1024 bytes, the 11th write raises the gap
                    // to 11264, which exceeds 10240, and a report is sent.
                    if (nStartPos - flagPos > 10 * 1024) {
                        flagPos = nStartPos;
                        mListener.listenProgress(nProductId, nStartPos);
                    }
                }
            } catch (Exception e) {
                // 重试超过3次则停止并通知下载失败
                if(retryTimes++ > 3){
                    // retryTimes++ compares the old value, so failures one to four are retried and
                    // the fifth ends the fetch; bStop then ends the outer loop.
                    bStop = true;
                    mListener.listenDownloadFailed(nProductId);
                }
                e.printStackTrace();
            } finally {
                if (httpConnection != null) {
                    // Each pass opens a new connection, so the connection is released whether the
                    // pass ended normally or by an exception.
                    httpConnection.disconnect();
                }
            }
        }
        // Over only once the whole file is here, a stop was asked for, or the download failed: a
        // stream that ends early is fetched on by the next pass.
        bDownOver = true;
    }

    /** 停止读取和写的线程 */
    public void stopFetchThread() {
        // Only sets the flag; the read loop checks it after each block, so run() ends once the
        // current read returns.
        bStop = true;
    }

    /** 查询下载是否完成 */
    public boolean isFetchOver() {
        return bDownOver;
    }

    /** 查询已经下载的文件大小 */
    public long getStartPosition() {
        return nStartPos;
    }

    /** 查询下载文件的总大小 */
    public long getEndPosition() {
        return nEndPos;
    }
}
