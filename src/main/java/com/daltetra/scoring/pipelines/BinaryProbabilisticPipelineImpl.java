/*
 * Scores an observation with a two-class probabilistic model. The preprocessing turns the raw
 * observation into a vector, and the model yields either probabilities or decision values; the
 * calibrator's isFromProba flag picks which one. The calibrator turns the class-1 value into
 * calibrated probabilities, and the threshold then decides the label. Each Result carries the
 * partition string given at construction, and an ascending percentile array can rank a result's
 * class-1 probability.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.util.RawObservation;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BinaryProbabilisticPipelineImpl extends AbstractClassificationPipeline<ProbabilisticClassifier> implements BinaryProbabilisticPipeline {

    private static final long serialVersionUID = 0L;

    private final double threshold;
    private final AbstractCalibrator calibrator;
    private final String partition;
    private final double[] probaPercentiles;


    public BinaryProbabilisticPipelineImpl(PreprocessingPipeline ppipeline, ProbabilisticClassifier model, String[] classes,
            double threshold, double[] probaPercentiles, AbstractCalibrator calibrator, String partition) {

        super(ppipeline, model, classes);
        this.calibrator = calibrator;
        this.partition = partition;

        if (classes.length != 2) throw new IllegalArgumentException("Failed to build binary probabilistic pipeline, found " + classes.length + " class names instead of 2.");
        if (model.getNumClasses() != 2) throw new IllegalArgumentException("Failed to build binary probabilistic pipeline, model required " + classes.length + " classes instead of 2.");

        // Extreme thresholds are clipped for XGBoost models calibrated with isotonic regression
        boolean clipThreshold = false;
        // Thresholds closer than 5e-7 to 0 or 1 are moved to that distance only when the
        // calibrator is isotonic and the first tree's root is an XGBoost node; e.g. 0 becomes 5e-7
        // and 1 becomes 1 - 5e-7.
        if (threshold < COMPAT_THRESHOLD_EPS || threshold > 1 - COMPAT_THRESHOLD_EPS) {
            if (calibrator instanceof IsotonicCalibrator && model instanceof GradientBoostingClassifier) {
                try {
                    // Any exception while reading the first tree, such as an empty tree array, is
                    // logged, and the threshold is then kept as given.
                    clipThreshold = ((GradientBoostingClassifier)model).getTrees()[0][0].getRoot() instanceof DecisionTreeModel.XGBoostNode;
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Could not check first node of GBT model", e);
                }
            }
        }

        if (clipThreshold) {
            this.threshold = threshold < COMPAT_THRESHOLD_EPS ? COMPAT_THRESHOLD_EPS : 1 - COMPAT_THRESHOLD_EPS;
        } else {
            this.threshold = threshold;
        }

        this.probaPercentiles = probaPercentiles;
    }

    public double getThreshold() {
        return threshold;
    }

    /**
     * Only a value strictly greater than the threshold picks classes[1]; a value equal to the
     * threshold picks classes[0].
     */
    private String predictFromProba(double d) {
        if (d > threshold) {
            return classes[1];
        } else {
            return classes[0];
        }
    }

    /**
     * Yields only the raw class-1 probability. Preprocessing and model failures are passed on as
     * failure messages, and an output length other than 2 is also a failure.
     */
    protected Try<Double> probabilityNotCalibrated(RawObservation r) {
        Try<Vector> v = preprocessing.process(r);
        if (v.isError()) return Try.failure(v.getMessage());

        Try<double[]> probas = getModel().probabilities(v.get());
        if (probas.isError()) return Try.failure(probas.getMessage());

        double[] p = probas.get();
        if (p.length != 2) {
            return Try.failure("Had " + p.length + " classes instead of 2");
        }
        return Try.success(p[1]);
    }

    /**
     * Same steps as the probability path, but it takes the class-1 entry of the model's decision
     * function.
     */
    protected Try<Double> decisionFunctionNotCalibrated(RawObservation r) {
        Try<Vector> v = preprocessing.process(r);
        if (v.isError()) return Try.failure(v.getMessage());

        Try<double[]> dec = getModel().decisionFunction(v.get());
        if (dec.isError()) return Try.failure(dec.getMessage());

        double[] d = dec.get();
        if (d.length != 2) {
            return Try.failure("Had " + d.length + " classes instead of 2");
        }
        return Try.success(d[1]);
    }

    public Try<Result> getPredictionResults(RawObservation r) {

        // A probability-based calibrator receives {1 - p, p}; otherwise it receives {0, d}, where
        // index 0 is a fixed 0 rather than a complement of the decision value.
        if (calibrator.isFromProba()) {
            final Try<Double> proba = probabilityNotCalibrated(r);
            if (proba.isError()) return Try.failure(proba.getMessage());

            double p = proba.get();
            final double[] calibratedProbas = calibrator.getCalibratedProbabilities(new double[] {1 - p, p});
            return Try.success(new Result(predictFromProba(calibratedProbas[1]), calibratedProbas, partition));

        } else {
            final Try<Double> dec = decisionFunctionNotCalibrated(r);
            if (dec.isError()) return Try.failure(dec.getMessage());

            double d = dec.get();
            final double[] calibratedProbas = calibrator.getCalibratedProbabilities(new double[] {0, d});
            return Try.success(new Result(predictFromProba(calibratedProbas[1]), calibratedProbas, partition));
        }
    }

    @Override
    public Try<Short> getProbaPercentile(Result result) {
        // Returns a 1-based count of percentile bounds at or below the class-1 probability. The
        // array must be sorted ascending for binarySearch, and an empty or null array gives a
        // failure.
        if (probaPercentiles != null && probaPercentiles.length != 0) {
            double p = result.getProbabilities()[1];
            int i = Arrays.binarySearch(probaPercentiles, p);
            // On an exact hit, the index moves past equal bounds and then adds one; e.g. {0.1,
            // 0.5, 0.9} with p 0.5 goes from 1 to 2 and then to 3.
            if (i >= 0) {
                while (i < probaPercentiles.length && probaPercentiles[i] <= p) {
                    ++i;
                }
                ++i;
            } else {
                // On a miss, binarySearch returns -(insertion point) - 1, so negating gives
                // insertion point + 1; e.g. p 0.6 returns -3, which gives 3.
                i = -i;
            }
            return Try.success((short) i);
        } else {
            return Try.failure("No proba percentiles for this model");
        }
    }

    /**
     * The margin from 0 and 1 that is used when clipping extreme thresholds.
     */
    private static final double COMPAT_THRESHOLD_EPS = 5e-7;
    private static final Logger logger = Logger.getLogger("dku.scoring");
}
