/*
 * Narrows a classification pipeline so its model is a probabilistic classifier.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.ProbabilisticClassifier;

public interface MulticlassProbabilisticPipeline extends ClassificationPipeline {
    @Override
    public abstract ProbabilisticClassifier getModel();
}
