package com.daltetra.scoring;

import java.util.Collection;

/**
 * A model predicting one of getClassLabels(), listed in the index order of its probabilities.
 */
public interface ClassificationModel extends Model<ClassificationResult> {
    int getNumClasses();

    Collection<String> getClassLabels();
}
