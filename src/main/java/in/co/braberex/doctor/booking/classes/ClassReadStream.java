/*
 * Reads an input stream to its end and returns the text as one string, closing the reader
 * afterwards.
 */
package in.co.braberex.doctor.booking.classes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ClassReadStream {
    public String readStream(InputStream in) throws IOException {
        StringBuilder response = new StringBuilder();
        BufferedReader reader = null;
        try {
            // No charset is given, so bytes are decoded with the platform default.
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks and none are added back, so "a\nb" comes out as
                // "ab".
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A body cut short is no reply: the caller's own error path takes over
            throw e;
        } finally {
            // Errors while closing are only logged and never replace the returned text or an
            // earlier exception.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return response.toString();
    }
}
