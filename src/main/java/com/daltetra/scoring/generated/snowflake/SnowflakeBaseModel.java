/*
 * Turns one JSON object string into an Observation by passing each field to a builder that the
 * caller supplies. Numbers become doubles and booleans become their text. Nulls are recorded as
 * null strings, and nested objects or arrays are skipped.
 */
package com.daltetra.scoring.generated.snowflake;

import com.google.gson.stream.JsonReader;
import com.daltetra.scoring.Observation;

import java.io.StringReader;

public class SnowflakeBaseModel {

    protected Observation observationFromInput(String input, Observation.Builder obsBuilder) throws Exception {
        // Try-with-resources closes the reader; malformed input throws out to the caller.
        try (JsonReader parser = new JsonReader(new StringReader(input))) {
            parser.setLenient(true);
            parser.beginObject();
            while(parser.hasNext()) {
                String name = parser.nextName();
                switch (parser.peek()) {
                    case NUMBER:
                        // Every number is passed as a double, with no per-field check of whether
                        // the field is numeric.
                        obsBuilder.with(name, parser.nextDouble());
                        break;
                    case STRING:
                        obsBuilder.with(name, parser.nextString());
                        break;
                    case BOOLEAN:
                        obsBuilder.with(name, Boolean.toString(parser.nextBoolean()));
                        break;
                    case NULL:
                        obsBuilder.with(name, (String) null);
                        parser.nextNull();
                        break;
                    default: // skip values we can't parse (Object/Array/End_Document)
                        parser.skipValue();
                }
            }
            parser.endObject();
        }

        // Builds only after the whole object has been read and the parser has been closed.
        return obsBuilder.build();
    }
}
