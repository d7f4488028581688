package in.co.braberex.doctor.booking.classes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Reads a stream into one String using the platform default charset.
 */
public class ClassReadStream {
    public String readStream(InputStream in){
        StringBuilder response = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // readLine strips line breaks, so lines are joined with no separator; e.g. "a\nb"
                // becomes "ab".
                response.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // If reading fails partway, whatever was read so far is returned and no error is reported.
        return response.toString();
    }
}
