/*
 * Builds classification pipelines from saved model folders and scores the single observation x0 =
 * 3, x1 = 1 with each one. The tests check labels, probabilities, thresholds, calibration and the
 * failure messages passed through.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClassificationPipeline.Result;
import org.junit.Test;

import java.io.IOException;
import java.util.Map;

import static com.daltetra.scoring.TestModels.folder;
import static com.daltetra.scoring.TestModels.x0x1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ClassificationPipelineTest {

    /**
     * get() throws IllegalStateException with the failure message, so a pipeline that fails to
     * score fails the test with that message.
     */
    private static Result binary(String name) throws IOException {
        return Build.binaryProbabilisticPipeline(folder("binary/" + name)).getPredictionResults(x0x1()).get();
    }

    @Test
    public void binaryLogisticUsesStoredOrGivenThreshold() throws IOException {
        BinaryProbabilisticPipeline stored = Build.binaryProbabilisticPipeline(folder("binary/logistic"));
        Result r = stored.getPredictionResults(x0x1()).get();
        // sigmoid(0.5 * 3 - 1), under the stored threshold 0.7
        assertEquals(0.7, stored.getThreshold(), 0);
        // 0.622 falls short of 0.7, so the prediction is the class at index 0.
        assertEquals("no", r.getPrediction());
        assertArrayEquals(new double[] {0.3775406687981454, 0.6224593312018546}, r.getProbabilities(), 1e-9);
        // percentiles 0.2, 0.4, 0.6, 0.8
        assertEquals(4, (short) stored.getProbaPercentile(r).get());
        // The keys are the class labels: index 0 is "no" and index 1 is "yes".
        Map<String, Double> remapped = stored.remapProbabilities(r);
        assertEquals(0.3775406687981454, remapped.get("no"), 1e-9);
        assertEquals(0.6224593312018546, remapped.get("yes"), 1e-9);

        // The given 0.5 replaces the stored 0.7, and the same 0.622 now clears it.
        BinaryProbabilisticPipeline given = Build.binaryProbabilisticPipeline(folder("binary/logistic"), 0.5, null);
        assertEquals("yes", given.getPredictionResults(x0x1()).get().getPrediction());
    }

    @Test
    public void binaryAlgorithmsGiveProbabilities() throws IOException {
        assertEquals(0.8, binary("forest").getProbabilities()[1], 1e-9);
        // sigmoid(0.1 + 0.5 * 1.8)
        assertEquals(0.7310585786300049, binary("gbc").getProbabilities()[1], 1e-9);
        assertEquals(0.75, binary("tree").getProbabilities()[1], 1e-9);
        // one output unit: sigmoid(-1 + 0.5 * 3 + 0.5 * 1)
        Result mlp = binary("mlp");
        // This is the same value as the gbc case, because both reduce to sigmoid(1).
        assertArrayEquals(new double[] {0.2689414213699951, 0.7310585786300049}, mlp.getProbabilities(), 1e-9);
        assertEquals("yes", mlp.getPrediction());
    }

    @Test
    public void sigmoidCalibratorIsFedTheDecisionFunction() throws IOException {
        // decision 0.5, a = -2, b = 0: 1 / (1 + exp(-2 * 0.5))
        assertArrayEquals(new double[] {0.2689414213699951, 0.7310585786300049}, binary("logistic_sigmoid").getProbabilities(), 1e-9);
    }

    @Test
    public void isotonicCalibratorInterpolatesProbabilitiesAndXGBoostThresholdIsClipped() throws IOException {
        BinaryProbabilisticPipeline p = Build.binaryProbabilisticPipeline(folder("binary/gbc_isotonic"));
        assertEquals(5e-7, p.getThreshold(), 0);
        // p = sigmoid(1) = 0.731 lies between the points (0.5, 0.2) and (1, 1)
        Result r = p.getPredictionResults(x0x1()).get();
        // Class 1 gets 0.2 + (1 - 0.2) * (0.731 - 0.5) / (1 - 0.5) ≈ 0.5697, and class 0 gets the
        // rest.
        assertArrayEquals(new double[] {1 - 0.5696937258080079, 0.5696937258080079}, r.getProbabilities(), 1e-9);
    }

    @Test
    public void multiclassWithSigmoidCalibrator() throws IOException {
        // softmax(3, 1, 0), each calibrated with a = -4, b = 0, divided by their sum
        Result r = Build.multiclassProbabilisticPipeline(folder("multiclass")).getPredictionResults(x0x1()).get();
        // softmax(3, 1, 0) ≈ (0.844, 0.114, 0.042), which the calibrator maps to about 0.967,
        // 0.612 and 0.542, summing to 2.121. Class "a" at index 0 stays the largest.
        assertEquals("a", r.getPrediction());
        assertArrayEquals(new double[] {0.45586167649565545, 0.28865002552094476, 0.2554882979833998}, r.getProbabilities(), 1e-9);
        // a calibrator fed decision values, on a tree that has none
        Try<Result> none = Build.multiclassProbabilisticPipeline(folder("multiclass_tree")).getPredictionResults(x0x1());
        // The model's decision-function failure comes back unchanged as the message of the
        // pipeline's result.
        assertEquals("No decision function in Decision Tree Classifier", none.getMessage());
    }

    @Test
    public void nonProbabilisticPipelinePredictsLabel() throws IOException {
        // Without probabilities, predict gives the label itself.
        assertEquals("yes", Build.nonProbabilisticClassificationPipeline(folder("binary/tree")).predict(x0x1()).get());
    }
}
