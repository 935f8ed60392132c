package com.lorrirel.utils.io.request;

/**
 * Runs a filter into one output buffer that every apply call reuses and overwrites.
 */
public class URLRequestFilter {

    public interface Filter {
        /*
         * Filters the input into the provided output array and returns the number of
         * output bytes written.
         */
        int filter(byte[] input, byte[] output, int offset, long totalBytesReceived);
    }

    private final Filter mFilterFunc;
    private final byte[] mOutputBuffer;
    private int mOutputBufferLen;

    /**
     * The capacity is fixed for the lifetime of this object; the filter writes into this buffer.
     */
    public URLRequestFilter(Filter filter, int outputBufferCapacity) {
        mFilterFunc = filter;
        mOutputBuffer = new byte[outputBufferCapacity];
        mOutputBufferLen = 0;
    }

    public URLRequestFilter(Filter filter) {
        // Default output buffer of 4096 bytes.
        this(filter, 4096);
    }

    public Filter getFilterFunc() {
        return mFilterFunc;
    }

    public byte[] getOutputBuffer() {
        return mOutputBuffer;
    }

    public int getOutputBufferLen() {
        return mOutputBufferLen;
    }

    /*
     * returns the result of the filter method
     */
    public int apply(byte[] input, int offset, long totalBytesReceived) {
        // The filter's returned count is stored as the valid output length, which holds only until
        // the next apply.
        mOutputBufferLen = mFilterFunc.filter(input, mOutputBuffer, offset, totalBytesReceived);
        return mOutputBufferLen;
    }

}
