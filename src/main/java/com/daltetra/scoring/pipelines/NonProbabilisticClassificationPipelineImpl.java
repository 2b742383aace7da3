/*
 * Predicts a single class label. It preprocesses the observation, asks the classifier for a class
 * index and maps that index to a label from classes. Preprocessing, model and index failures all
 * come back as failed Try values.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.util.RawObservation;

public class NonProbabilisticClassificationPipelineImpl extends AbstractClassificationPipeline<Classifier> implements NonProbabilisticClassificationPipeline {

    private static final long serialVersionUID = 0L;

    public NonProbabilisticClassificationPipelineImpl(PreprocessingPipeline preprocessing, Classifier model, String[] classes) {
        super(preprocessing, model, classes);
    }

    @Override
    public Try<String> predict(RawObservation r) {
        Try<Vector> v = preprocessing.process(r);
        if (v.isError()) {
            return Try.failure(v.getMessage());
        }
        Try<Integer> i = model.predict(v.get());
        if (i.isError()) {
            return Try.failure(i.getMessage());
        }
        Integer res = i.get();
        // A null, negative or too-large index fails here instead of indexing out of bounds; for
        // example, 3 with three classes fails.
        if (res != null && res >= 0 && res < classes.length) {
            return Try.success(classes[res]);
        } else {
            return Try.failure("Classification yielded an invalid (null or out of bounds) index.");
        }
    }

    /**
     * Only predict is supported; asking for probability results throws.
     */
    @Override
    public Try<Result> getPredictionResults(RawObservation r) {
        throw new UnsupportedOperationException("Not implemented");
    }

}
