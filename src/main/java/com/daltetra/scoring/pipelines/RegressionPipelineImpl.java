/*
 * Runs the preprocessing pipeline on a raw observation and feeds the resulting vector to the
 * regressor. A preprocessing failure becomes a failed Try with the same message; otherwise the
 * regressor's own Try is returned unchanged.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.util.RawObservation;

public class RegressionPipelineImpl extends AbstractPipeline<Regressor> implements RegressionPipeline {

    private static final long serialVersionUID = 0L;

    public RegressionPipelineImpl(PreprocessingPipeline preprocessing, Regressor model) {
        super(preprocessing, model);
    }

    @Override
    public Try<Double> predict(RawObservation r) {
        Try<Vector> v = preprocessing.process(r);
        if (v.isError()) {
            return Try.failure(v.getMessage());
        }
        return model.predict(v.get());
    }

}
