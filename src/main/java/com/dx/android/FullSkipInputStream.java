package com.dx.android;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final class FullSkipInputStream extends FilterInputStream {
    public FullSkipInputStream(InputStream paramInputStream) {
        super(paramInputStream);
    }

    // Keeps skipping until the requested count is reached or the stream ends
    public final long skip(long paramLong)
            throws IOException {
        long l1 = 0L;
        while (true) {
                if (l1 >= paramLong) return l1;
                long l2 = this.in.skip(paramLong - l1);
                // When the wrapped skip makes no progress, reading one byte tells end of stream
                // (-1 returns the count so far) from a stall (the byte read counts as one
                // skipped).
                if (l2 == 0L) {
                    if (read() < 0) {
                  return l1;
                  }
                    l2 = 1L;
                }
            l1 += l2;
            }
    }
}
