/*
 * Writes byte ranges into a file through one RandomAccessFile whose position is shared state. The
 * constructor or seek() sets that position, and each write() starts there and advances it by nLen.
 */
package com.galnovio.gfan.market.download;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 将数据写入文件的指定位置。
 */
public class FileAccessI {

    private RandomAccessFile oSavedFile;

    /** 打开（或创建）文件，并定位到 nPos */
    public FileAccessI(String sName, long nPos) throws IOException {
        oSavedFile = new RandomAccessFile(sName, "rw");
        oSavedFile.seek(nPos);
    }

    /** 在当前位置写入数据，返回写入的字节数 */
    public synchronized int write(byte[] b, int nStart, int nLen) throws IOException {
        oSavedFile.write(b, nStart, nLen);
        return nLen;
    }

    /** 重新定位到 nPos */
    public synchronized void seek(long nPos) throws IOException {
        oSavedFile.seek(nPos);
    }
}
