/*
 * Declares a two-class classification pipeline that exposes its probabilistic model, its decision
 * threshold and a percentile rank for a result's probability.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.models.ProbabilisticClassifier;

public interface BinaryProbabilisticPipeline extends ClassificationPipeline {

    @Override
    ProbabilisticClassifier getModel();

    double getThreshold();
    Try<Short> getProbaPercentile(Result r);

}
