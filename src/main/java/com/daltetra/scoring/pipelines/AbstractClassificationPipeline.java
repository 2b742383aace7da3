/*
 * Adds ordered class labels to a pipeline built around a classifier. The constructor checks that
 * the label count equals the model's class count, so that probability index i can be read as label
 * classes[i].
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.Classifier;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractClassificationPipeline<T extends Classifier> extends AbstractPipeline<T> implements ClassificationPipeline {

    private static final long serialVersionUID = 0L;

    protected final String[] classes;

    AbstractClassificationPipeline(PreprocessingPipeline pre, T m, String[] classes) {
        super(pre, m);
        if (classes.length != m.getNumClasses())
            throw new IllegalArgumentException("Class number mismatch: model required " + m.getNumClasses() + " but " + classes.length + " class labels were provided.");
        this.classes = classes;
    }
    public String[] getClasses() { return classes; }

    /**
     * Pairs each label with the probability at the same index; if a label appears twice, the map
     * keeps only the later index's value.
     */
    public Map<String, Double> remapProbabilities(Result r) {
        Map<String, Double> res = new HashMap<>();
        for (int i = 0; i < classes.length; ++i) {
            res.put(classes[i], r.getProbabilities()[i]);
        }
        return res;
    }
}
