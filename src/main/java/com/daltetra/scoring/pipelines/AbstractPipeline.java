/*
 * Holds the preprocessing step and the model that a pipeline pairs; both are set once in the
 * constructor and read through getters, with the model type chosen by subclasses.
 */
package com.daltetra.scoring.pipelines;

import java.io.Serializable;

public abstract class AbstractPipeline<T> implements Serializable, Pipeline {

    private static final long serialVersionUID = 0L;

    protected final PreprocessingPipeline preprocessing;
    protected final T model;

    public AbstractPipeline(PreprocessingPipeline preprocessing, T model) {
        this.preprocessing = preprocessing;
        this.model = model;
    }

    public PreprocessingPipeline getPreprocessing() { return preprocessing; }
    public T getModel() { return model; }
}
