/*
 * Tests generated model classes and the BPClassificationTemplate. Each nested subclass of
 * AbstractGeneratedModel reads its model from the folder named after it. The tests cover value
 * coercion by the observation builder, predict, and scoring of JSON lines through scoreJsonStream.
 * They also cover Java serialization round trips of models and pipelines. scoreLine and roundTrip
 * are the shared helpers that carry data through the stream and serialization paths, so each test
 * compares both paths against the same expected values.
 */
package com.daltetra.scoring.generated;

import com.daltetra.scoring.ClassificationResult;
import com.daltetra.scoring.Observation;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.util.RawObservation;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static com.daltetra.scoring.TestModels.folder;
import static com.daltetra.scoring.TestModels.x0x1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * Each model's folder is src/test/resources/com/daltetra/scoring/generated/_<class name>/.
 */
public class GeneratedModelTest {

    /** LINEAR 1 + 2 * x; the dates signup (numeric) and day (categorical). */
    public static class GeneratedRegression extends AbstractGeneratedModel.Regression {}

    /** A tree: x above 0.5 is "high". */
    public static class GeneratedNPClassification extends AbstractGeneratedModel.NPClassification {}

    /** An MLP with three output units, classes a, b, c. */
    public static class GeneratedMPClassification extends AbstractGeneratedModel.MPClassification {}

    /**
     * These are the expected probabilities of classes a, b and c for x = 1. The direct prediction,
     * the JSON scoring and the serialized-model checks all reuse them, which ties the three paths
     * to one result.
     */
    private static final double[] MP_PROBABILITIES = {0.7361247243125939, 0.16425162762508783, 0.09962364806231833};

    /** The value of the single result line that scoreJsonStream writes for the line given. */
    private static JsonObject scoreLine(AbstractGeneratedModel<?> model, String line) {
        // Captures the output in memory so the single written line can be parsed back as a JSON
        // object.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The input holds exactly one line, encoded as UTF-8. The third argument is passed as
        // null.
        model.scoreJsonStream(new ByteArrayInputStream(line.getBytes(StandardCharsets.UTF_8)), new PrintStream(out, true), null);
        // A result line is a JSON object whose "value" member holds "prediction" and, for
        // probabilistic models, "probabilities".
        return JsonParser.parseString(out.toString()).getAsJsonObject().getAsJsonObject("value");
    }

    /**
     * Writes the object with Java serialization and reads it back as a new instance. The
     * try-with-resources block closes, and so flushes, the ObjectOutputStream before the bytes are
     * read. The cast is unchecked.
     */
    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(T o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Test
    public void observationBuilderNormalizesDatesAndCoercesNumbers() {
        RawObservation o = RawObservation.cast(new GeneratedRegression().observationBuilder()
                .with("x", "2.5")
                .with("signup", "2023-11-14T22:13:20Z")
                .with("day", 1700000000000L)
                .build());
        // The string "2.5" is coerced to a double for the plain feature x.
        assertEquals(2.5, o.get("x"));
        // signup is a numeric date, so an ISO string becomes epoch seconds plus
        // Normalization.EPOCH_SHIFT.
        assertEquals(1700000000.0 + Normalization.EPOCH_SHIFT, o.get("signup"));
        // day is a categorical date, so epoch milliseconds become an ISO string with milliseconds.
        // The expected values show that both inputs denote the same instant.
        assertEquals("2023-11-14T22:13:20.000Z", o.get("day"));
    }

    @Test
    public void regressionModelPredictsAndScoresJson() {
        GeneratedRegression model = new GeneratedRegression();
        // 1 + 2 * 2.5 = 6.
        assertEquals(6.0, model.predict(model.observationBuilder().with("x", 2.5).build()).get().getPrediction(), 0);
        // The extra nested object in the JSON input does not stop scoring, and the prediction
        // matches the direct one.
        assertEquals(6.0, scoreLine(model, "{\"x\": 2.5, \"nested\": {\"a\": 1}}").get("prediction").getAsDouble(), 0);
    }

    @Test
    public void nonProbabilisticModelPredictsAndScoresJson() {
        GeneratedNPClassification model = new GeneratedNPClassification();
        assertEquals(2, model.getNumClasses());
        assertEquals(Arrays.asList("low", "high"), model.getClassLabels());
        assertEquals("high", model.predict(model.observationBuilder().with("x", 1.0).build()).get().getPrediction());
        assertEquals("low", scoreLine(model, "{\"x\": 0.2}").get("prediction").getAsString());
    }

    @Test
    public void multiclassModelPredictsAndScoresJsonWithLabelMap() {
        GeneratedMPClassification model = new GeneratedMPClassification();
        assertEquals(3, model.getNumClasses());
        ClassificationResult r = model.predict(model.observationBuilder().with("x", 1.0).build()).get();
        assertEquals("a", r.getPrediction());
        assertArrayEquals(MP_PROBABILITIES, r.getProbabilities(), 1e-9);
        JsonObject line = scoreLine(model, "{\"x\": 1}");
        assertEquals("a", line.get("prediction").getAsString());
        // In JSON output, probabilities are keyed by class label, so "c" maps to the third entry.
        assertEquals(MP_PROBABILITIES[2], line.getAsJsonObject("probabilities").get("c").getAsDouble(), 1e-9);
    }

    @Test
    public void binaryModelPredicts() {
        BPClassificationTemplate model = new BPClassificationTemplate();
        assertEquals(Arrays.asList("no", "yes"), model.getClassLabels());
        // Income given as the string "45" is still accepted. Index 1 of the probabilities belongs
        // to "yes" under the label order no, yes.
        ClassificationResult r = model.predict(model.observationBuilder().with("age", 52).with("income", "45").build()).get();
        assertEquals("yes", r.getPrediction());
        assertEquals(0.549833997312478, r.getProbabilities()[1], 1e-9);
    }

    @Test
    public void serializedModelAndPipelineScoreAsTheOriginals() throws Exception {
        // The deserialized model must reproduce the same probabilities, so everything that scoring
        // needs survives serialization.
        GeneratedMPClassification model = roundTrip(new GeneratedMPClassification());
        assertArrayEquals(MP_PROBABILITIES, model.predict(model.observationBuilder().with("x", 1.0).build()).get().getProbabilities(), 1e-9);

        BinaryProbabilisticPipeline mlp = roundTrip(Build.binaryProbabilisticPipeline(folder("binary/mlp")));
        assertEquals(0.7310585786300049, mlp.getPredictionResults(x0x1()).get().getProbabilities()[1], 1e-9);

        RegressionPipeline stages = Build.regressionPipeline(folder("preprocessing"));
        RawObservation o = RawObservation.cast(Observation.Utils.rawBuilder().with("age", 50.0).with("x", 4.0)
                .with("a", 3.0).with("b", 4.0).with("text", "good movie").with("city", "Paris").with("c", "x").with("d", "u").build());
        // The preprocessing pipeline mixes numeric, text and categorical inputs. Its prediction
        // after a round trip must equal the original exactly, with a tolerance of 0.
        assertEquals(stages.predict(o).get(), roundTrip(stages).predict(o).get(), 0);
    }
}
