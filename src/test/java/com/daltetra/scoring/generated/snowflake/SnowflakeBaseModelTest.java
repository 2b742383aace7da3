/*
 * Checks how observationFromInput in SnowflakeBaseModel turns one JSON object into an observation.
 * Numbers become doubles and booleans become strings. A JSON null stays as a key that is present
 * with a null value, and arrays are dropped.
 */
package com.daltetra.scoring.generated.snowflake;

import com.daltetra.scoring.Observation;
import com.daltetra.scoring.util.RawObservation;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SnowflakeBaseModelTest {

    /**
     * A minimal subclass that lets the test call observationFromInput with a raw builder.
     */
    static class Model extends SnowflakeBaseModel {
        Observation read(String input) throws Exception {
            return observationFromInput(input, Observation.Utils.rawBuilder());
        }
    }

    @Test
    public void readsOneJsonObject() throws Exception {
        RawObservation o = RawObservation.cast(new Model().read("{\"n\": 2, \"s\": \"abc\", \"b\": true, \"z\": null, \"arr\": [1, 2]}"));
        assertEquals(2.0, o.get("n"));
        assertEquals("abc", o.get("s"));
        assertEquals("true", o.get("b"));
        assertTrue(o.contains("z"));
        assertNull(o.get("z"));
        assertFalse(o.contains("arr"));
    }
}
