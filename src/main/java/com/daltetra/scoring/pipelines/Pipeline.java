/*
 * Root pipeline contract: exposes the preprocessing stage run before a model.
 */
package com.daltetra.scoring.pipelines;

public interface Pipeline {
    public PreprocessingPipeline getPreprocessing();

}
