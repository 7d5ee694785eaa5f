package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtil {
    // reads the stream whole as UTF-8 and closes it; name is the file it comes from
    public static String readStream(InputStream in, String name) throws IOException {
        // The try closes the stream even when reading fails.
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // writes the file in the app's files dir
    public static void writeFile(Context context, String filename, String content) throws IOException {
        // MODE_PRIVATE replaces an existing file rather than appending to it, and keeps it private
        // to the app.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
