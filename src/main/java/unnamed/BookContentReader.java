package unnamed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one page of an owned EPUB: the entry holds the page's text encrypted with CryptoUtils under
 * the book's key.
 */
public class BookContentReader {

    /**
     * Reads the stream to its end, then closes it. The trimmed UTF-8 text is decrypted, and a
     * wrong key gives "" rather than an error.
     */
    public String readContent(Context context, InputStream stream, String key) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = stream.read(buffer)) != -1)
            out.write(buffer, 0, count);
        stream.close();
        return CryptoUtils.decrypt(out.toString("UTF-8").trim(), key);
    }
}
