/*
 * Classification contract that returns only a predicted class label, with no probabilities.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.util.RawObservation;

public interface NonProbabilisticClassificationPipeline extends ClassificationPipeline {

    public Try<String> predict(RawObservation r);

}
