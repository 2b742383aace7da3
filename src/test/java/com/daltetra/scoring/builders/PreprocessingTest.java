/*
 * Runs the saved preprocessing on one valid observation and checks the model vector entry by
 * entry. It also checks that scoring leaves the input unchanged, and checks the message each stage
 * gives for a bad value.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.Observation;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.pipelines.Rescaler;
import com.daltetra.scoring.util.RawObservation;
import org.junit.Test;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static com.daltetra.scoring.TestModels.folder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The "preprocessing" folder runs the seven stage types, then a linear model summing the vector.
 */
public class PreprocessingTest {

    /**
     * The expected entries, in the order of the pipeline's columns.
     */
    private static final double[] VECTOR = {
            1.0,                  // age rescaled: (50 - 40) * 0.1
            1.0,                  // age_bin: rescaled age > 0.5
            Math.log(4 + 1e-8),   // NUM_DERIVATIVE:log(x)
            2.0,                  // NUM_DERIVATIVE:sqrt(x)
            16.0,                 // NUM_DERIVATIVE:x^2
            2.0,                  // countvec:text:good
            1.0,                  // countvec:text:bad
            2.0,                  // hvect:text:13, the bucket of "good"
            0.7,                  // impact:city:0 for Paris
            5.0,                  // interaction:a:b: (3 * 4 - 2) * 0.5
            3.0,                  // interaction:a:c:x
            1.0};                 // interaction:c:d:x:u

    private static Observation.Builder valid() {
        Map<String, String> texts = new HashMap<>();
        // This is tokenized to good 2, bad 1 and movie 1, and movie has no entry in the vector.
        texts.put("text", "Good good, BAD movie");
        texts.put("city", "Paris");
        texts.put("c", "x");
        texts.put("d", "u");
        return Observation.Utils.rawBuilder().with("age", 50.0).with("x", 4.0).with("a", 3.0).with("b", 4.0).withAll(texts);
    }

    private static RegressionPipeline pipeline() throws IOException {
        return Build.regressionPipeline(folder("preprocessing"));
    }

    @Test
    public void everyStageWritesItsFeatures() throws IOException {
        // Only the preprocessing runs here, so the stages' output is compared before the model
        // sees it.
        double[] v = pipeline().getPreprocessing().process(RawObservation.cast(valid().build())).get().toArray();
        assertArrayEquals(VECTOR, v, 1e-9);
    }

    @Test
    public void rawObservationIsScoredAndLeftAsItWas() throws IOException {
        RegressionPipeline p = pipeline();
        RawObservation o = RawObservation.cast(valid().build());
        double sum = 0;
        for (double d : VECTOR) sum += d;
        assertEquals(sum, p.predict(o).get(), 1e-9);
        // A second call gives the same sum, and age is still 50, because the stages rescale a
        // copy. Rescaling o itself would have turned age into 1.0.
        assertEquals(sum, p.predict(o).get(), 1e-9);
        assertEquals(50.0, o.get("age"));
    }

    private static void assertFails(String message, Observation.Builder b) throws IOException {
        Try<Double> res = pipeline().predict(RawObservation.cast(b.build()));
        assertEquals(message, res.getMessage());
    }

    @Test
    public void stagesReportImproperValues() throws IOException {
        // Each case spoils one feature of the valid observation. A null age gets past the rescaler
        // and is reported by the binarizer.
        assertFails("Column age could not be rescaled due to non-double value", valid().with("age", "old"));
        assertFails("Failed to binarize age due to improper (null or non-numeric) value", valid().with("age", (String) null));
        assertFails("Invalid format or missing value for x for derivatives generation.", valid().with("x", "four"));
        assertFails("Found non-text or missing data in text", valid().with("text", (String) null));
    }

    @Test
    public void rescalerGoesOnPastAMissingColumn() {
        // Built on a plain map, with no column "a" at all.
        RawObservation o = new RawObservation(new HashMap<>());
        o.put("b", 4.0);
        new Rescaler(new String[] {"a", "b"}, new double[] {0.0, 1.0}, new double[] {1.0, 2.0}).process(o);
        // Column a is missing, yet b is still rescaled: (4 - 1) * 2 = 6.
        assertEquals(6.0, o.get("b"));
    }
}
