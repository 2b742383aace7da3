/*
 * Scores a raw observation into calibrated class probabilities and a predicted label.
 * getProbabilities preprocesses the observation and takes either the model's probabilities or its
 * decision scores, depending on what the calibrator expects. It checks that there is one score per
 * class, then calibrates them. getPredictionResults picks the label with the highest calibrated
 * value. Every failure travels upward as a failed Try carrying the upstream message, so nothing
 * here throws for bad input.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.util.MathUtils;
import com.daltetra.scoring.util.RawObservation;

public class MulticlassProbabilisticPipelineImpl extends AbstractClassificationPipeline<ProbabilisticClassifier> implements MulticlassProbabilisticPipeline {

    private static final long serialVersionUID = 0L;

    protected final AbstractCalibrator     calibrator;
    /**
     * Partition name copied into every Result this pipeline returns; partitioned wrappers read it
     * from a Result to find the matching sub-pipeline again.
     */
    protected final String                 partition;

    public MulticlassProbabilisticPipelineImpl(PreprocessingPipeline preprocessing, ProbabilisticClassifier model, String[] classes, AbstractCalibrator calibrator, String partition) {
        super(preprocessing, model, classes);
        this.calibrator = calibrator;
        this.partition = partition;
    }

    private Try<double[]> getProbabilities(RawObservation r) {
        Try<Vector> v = preprocessing.process(r);
        if (v.isError()) {
            return Try.failure(v.getMessage());
        }
        double[] X;
        // The calibrator chooses its input: model probabilities when isFromProba is true, raw
        // decision-function scores otherwise. Either way the array must hold one entry per class,
        // so three classes need a length-3 array.
        if (calibrator.isFromProba()) {
            Try<double[]> probas = model.probabilities(v.get());
            if (probas.isError()) {
                return Try.failure(probas.getMessage());
            }
            X = probas.get();
            if (X.length != classes.length) {
                return Try.failure("Probability vector had length different from number of classes.");                
            }
        } else {            
            Try<double[]> dec = model.decisionFunction(v.get());
            if (dec.isError()) {
                return Try.failure(dec.getMessage());
            }
            X = dec.get();
            if (X.length != classes.length) {
               return Try.failure("Probability vector had length different from number of classes.");                
            }
        }
        // Calibration runs only after the length check, so the calibrator always receives exactly
        // classes.length values.
        double[] calibratedProbas = calibrator.getCalibratedProbabilities(X);
        return Try.success(calibratedProbas);
    }
    
    private int predictFromProba(double[] probas){
        return MathUtils.argmax(probas);
    }
    
    @Override
    public Try<Result> getPredictionResults(RawObservation r) {
        Try<double[]> v = getProbabilities(r);
        if (v.isError()) {
            return Try.failure(v.getMessage());
        }
        double[] calibratedProbas = v.get();
        // The predicted index is the position of the largest calibrated value. The bounds check
        // turns any index outside classes into a failed Try instead of an
        // ArrayIndexOutOfBoundsException.
        int predIndex = predictFromProba(calibratedProbas);
        if (predIndex < classes.length && predIndex >= 0) {
            return Try.success(new Result(classes[predIndex], calibratedProbas, partition));
        } else {
            return Try.failure("Classification yielded an invalid (null or out of bounds) index.");
        }
    }
}
