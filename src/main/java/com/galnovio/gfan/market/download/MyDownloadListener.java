package com.galnovio.gfan.market.download;

/**
 * 下载监听器接口，显示下载的当前进度
 */
public interface MyDownloadListener {

    /**
     * 监听下载的进度
     * @param pid     下载的app ID
     * @param currentPos  当前已下载的文件大小
     */
    void listenProgress(int pid, long currentPos);

    /**
     * 监听下载失败事件
     * @param pid      下载的app ID
     */
    void listenDownloadFailed(int pid);
}
