/*
 * Wraps an input stream so that skip() keeps going until n bytes are passed. Whenever the wrapped
 * skip() makes no progress, it reads a single byte instead.
 */
package com.galnovio.gfan.bbs.common;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream whose skip() skips the whole count asked for, unless the stream ends first.
 * BitmapFactory.decodeStream can fail on a slow stream whose skip() skips less.
 */
public class FlushedInputStream extends FilterInputStream {

    public FlushedInputStream(InputStream inputStream) {
        super(inputStream);
    }

    @Override
    public long skip(long n) throws IOException {
        long totalBytesSkipped = 0L;
        while (totalBytesSkipped < n) {
            // Only the missing part is requested. Example: skip(100) where the wrapped skip
            // returns 40, then 0 with data left, gives 40, then 41 after the byte read, then asks
            // for the remaining 59.
            long bytesSkipped = in.skip(n - totalBytesSkipped);
            if (bytesSkipped == 0L) {
                // Nothing skipped: read one byte to tell a slow stream from its end.
                if (read() < 0) {
                    break;
                }
                bytesSkipped = 1;
            }
            totalBytesSkipped += bytesSkipped;
        }
        return totalBytesSkipped;
    }
}
