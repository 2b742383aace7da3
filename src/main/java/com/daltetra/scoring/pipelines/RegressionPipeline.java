/*
 * Regression contract: predicts one numeric value for a raw observation, with failures carried in
 * Try.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.util.RawObservation;

public interface RegressionPipeline extends Pipeline {
    public abstract Try<Double> predict(RawObservation r);

    public abstract Regressor getModel();
}
