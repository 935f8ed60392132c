/*
 * Wraps a RandomAccessInputStream and XOR-decrypts every byte read through CryptoUtils. It passes
 * the byte's file position as the key offset, so reads after any seek decrypt consistently. A null
 * or empty key leaves bytes unchanged.
 */
package de.ixvara.tinnitracks.media.streams;

import com.lorrirel.utils.CryptoUtils;

import java.io.IOException;
import java.io.InputStream;

public class DecryptRandomAccessInputStream extends InputStream {

    /**
     * Logcat tag.
     */
    private static final String TAG = DecryptRandomAccessInputStream.class.getSimpleName();


    private RandomAccessInputStream rais;

    private byte[] dataDecryptKey;


    public DecryptRandomAccessInputStream(RandomAccessInputStream rais, byte[] key) {
        this.rais = rais;

        this.dataDecryptKey = key == null ? new byte[0] : key;
    }


    public void seek(long pos) throws IOException {
        rais.seek(pos);
    }


    @Override
    public int available() throws IOException {
        return rais.available();
    }

    @Override
    public int read() throws IOException {
        // Read before reading, because it is the file offset of the byte about to be returned.
        long pos = rais.getPos();

        int val = rais.read();
        if (val != -1 && dataDecryptKey.length > 0) {
            // The 0xFF mask maps the result into 0 to 255, so a decrypted 0xFF byte is not
            // mistaken for end of stream.
            val = CryptoUtils.xorWithKey((byte) val, dataDecryptKey, (int) pos) & 0xFF;
        }

        return val;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long pos = rais.getPos();

        int count = rais.read(b, off, len);
        if (count != -1 && dataDecryptKey.length > 0) {
            // Decrypts in place the count bytes just read, using pos as the offset of the first
            // one.
            CryptoUtils.xorWithKey(b, b, off, off, count, dataDecryptKey, (int) pos);
        }

        return count;
    }

    @Override
    public void close() throws IOException {
        rais.close();
    }
}
