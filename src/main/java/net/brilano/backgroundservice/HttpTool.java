package net.brilano.backgroundservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reading of the push server's answers. */
public class HttpTool {
    /** The whole stream as text in the given charset; the stream is closed. */
    public static String readData(InputStream in, String charsetName) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(charsetName);
        }
    }
}
