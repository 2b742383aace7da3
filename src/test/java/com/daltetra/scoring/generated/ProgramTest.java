/*
 * Runs BPClassificationTemplate.main with stdin and stdout swapped for in-memory streams. It then
 * checks the lines written: one per valid JSON observation, none for the blank line, and one with
 * success false for the line that is not JSON.
 */
package com.daltetra.scoring.generated;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ProgramTest {

    @Test
    public void mainWritesOneLineForEachObservation() {
        String input = "{\"age\": 30, \"income\": 60}\n{\"age\": \"52\", \"income\": 45}\n\nnot json\n";
        // The real streams are saved so that the finally block can restore them even if main
        // throws. Without this, later tests would write into the buffer.
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(out, true));
            BPClassificationTemplate.main(new String[0]);
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }
        // \R splits on any line break sequence.
        String[] lines = out.toString().split("\\R");
        // The input has four lines. The blank one yields no output, which leaves two results plus
        // one error line.
        assertEquals(3, lines.length);

        JsonObject first = JsonParser.parseString(lines[0]).getAsJsonObject().getAsJsonObject("value");
        assertEquals("no", first.get("prediction").getAsString());
        // "yes" at about 0.378 and "no" at about 0.622 sum to 1, so the prediction is "no".
        assertEquals(0.37754066879814546, first.getAsJsonObject("probabilities").get("yes").getAsDouble(), 1e-9);
        assertEquals(0.62245933120185460, first.getAsJsonObject("probabilities").get("no").getAsDouble(), 1e-9);

        JsonObject second = JsonParser.parseString(lines[1]).getAsJsonObject().getAsJsonObject("value");
        // The age given as the string "52" is coerced, giving the same probability that
        // GeneratedModelTest expects.
        assertEquals("yes", second.get("prediction").getAsString());
        assertEquals(0.549833997312478, second.getAsJsonObject("probabilities").get("yes").getAsDouble(), 1e-9);

        assertFalse(JsonParser.parseString(lines[2]).getAsJsonObject().get("success").getAsBoolean());
    }
}
