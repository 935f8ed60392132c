/*
 * Keeps the first non-null input buffer as an array of shorts. The first output check compares
 * that array with the output buffer's shorts and hands the result to the subclass's onChecked. The
 * stored input and the mChecked flag persist between calls, so queueInputBuffer must run before
 * the first checkOutputBuffer. reset rearms both the flag and the input, while clear drops only
 * the stored input.
 */
package com.google.android.exoplayer2.mediacodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Сравнивает первый выходной буфер с первым входным и сообщает, отличаются ли они
 */
public abstract class MediaCodecTester
{
    private boolean mChecked = false;
    private short[] mInputBytes = null;

    public boolean hasChecked()
    {
        return this.mChecked;
    }

    public void reset()
    {
        this.mChecked = false;
        this.clear();
    }

    public void clear()
    {
        mInputBytes = null;
    }

    void queueInputBuffer(ByteBuffer byteBuffer)
    {
        // Only the first non-null buffer is copied until clear or reset. The shorts run from the
        // buffer's position to its limit, in its byte order.
        if(byteBuffer != null && mInputBytes == null) {
            ShortBuffer shortBuffer = byteBuffer.asShortBuffer().duplicate();
            ((Buffer) shortBuffer).rewind();
            mInputBytes = new short[shortBuffer.limit() - shortBuffer.position()];
            shortBuffer.get(mInputBytes);
        }
    }

    void checkOutputBuffer(ByteBuffer byteBuffer)
    {
        if(!mChecked) {
            mChecked = true;
            ShortBuffer shortBuffer = byteBuffer.asShortBuffer().duplicate();
            int outputLimit = shortBuffer.limit();
            // A fresh short view starts at position 0, so arrLength equals its limit.
            int arrLength = outputLimit - shortBuffer.position();
            ((Buffer) shortBuffer).rewind();
            short[] outputBytes = new short[arrLength];
            shortBuffer.get(outputBytes);

            boolean wasReplaced = false;
            int idx = 0;
            // Only the shared prefix is compared. Input {1,2,3} against output {1,2} reports
            // false, while {1,2} against {1,5} reports true.
            int minLength = Math.min(mInputBytes.length, outputBytes.length);
            while (idx < minLength) {
                if (mInputBytes[idx] != outputBytes[idx]) {
                    wasReplaced = true;
                    break;
                }
                idx++;
            }
            onChecked(wasReplaced);
        } else {
            // Every call after the first reports false without comparing.
            onChecked(false);
        }
    }

    public abstract void onChecked(boolean wasReplaced);
}
