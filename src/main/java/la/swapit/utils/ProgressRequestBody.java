/*
 * Passes a request body through a counting sink so upload progress can be reported. writeTo wraps
 * the destination in a new CountingSink and lets the wrapped body write into an Okio buffer over
 * it, then flushes. Each chunk reaching the CountingSink triggers onProgress with the running byte
 * total and contentLength.
 */
package la.swapit.utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Wraps a request body and reports upload progress as bytes are written.
 */
public class ProgressRequestBody extends RequestBody {

    public interface ProgressListener {
        void onProgress(long bytesUploaded, long bytesTotal);
    }

    public ProgressRequestBody(RequestBody delegate, ProgressListener progressListener) {
        this.delegate = delegate;
        this.progressListener = progressListener;
    }

    protected final ProgressListener progressListener;
    protected CountingSink countingSink;

    protected final RequestBody delegate;

    @Override
    public MediaType contentType(){
        return delegate.contentType();

    }

    /**
     * An IOException from the wrapped body is printed and -1 is returned. OkHttp reads -1 as an
     * unknown length, and listeners then receive it as the total.
     */
    @Override
    public long contentLength(){
        try {
            return delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;

    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // A fresh sink for each writeTo call, so a repeated write restarts the count at zero.
        countingSink = new CountingSink(sink);
        BufferedSink bufferedSink = Okio.buffer(countingSink);
        delegate.writeTo(bufferedSink);
        // Without this flush, the last buffered bytes would never reach the CountingSink and the
        // final progress call would be missing.
        bufferedSink.flush();

    }

    protected final class CountingSink extends ForwardingSink {
        private long bytesWritten = 0;

        public CountingSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            bytesWritten += byteCount;
            progressListener.onProgress(bytesWritten, contentLength());
        }
    }
}
