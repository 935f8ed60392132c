/*
 * Presents a file opened read-only as an InputStream that can also seek and report its file
 * pointer; DecryptRandomAccessInputStream reads that pointer as its key offset. Reads delegate to
 * RandomAccessFile.
 */
package de.ixvara.tinnitracks.media.streams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class RandomAccessInputStream extends InputStream {
    private static final String TAG = RandomAccessInputStream.class.getSimpleName();

    private final RandomAccessFile raf;

    public RandomAccessInputStream(File file) throws FileNotFoundException {
        // Throws FileNotFoundException when the file cannot be opened for reading.
        raf = new RandomAccessFile(file, "r");
    }

    public long length() {
        try {
            // Falls through to return 0 when the length cannot be read, after printing the error.
            return raf != null ? raf.length() : 0;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0L;
    }

    @Override
    public int available() throws IOException {
        // Bytes left between the file pointer and the end, narrowed to int.
        return (int) (length() - raf.getFilePointer());
    }

    public void seek(long pos) throws IOException {
        raf.seek(pos);
    }

    @Override
    public int read() throws IOException {
        return raf.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return raf.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return raf.read(b, off, len);
    }

    public long getPos() throws IOException {
        return raf.getFilePointer();
    }

    @Override
    public void close() throws IOException {
        raf.close();
    }
}
