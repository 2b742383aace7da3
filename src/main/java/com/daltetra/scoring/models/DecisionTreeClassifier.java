/*
 * Classifies a vector by walking the tree to a leaf whose label holds per-class scores, and
 * predicts the argmax of a copy of those scores. Probabilities are that copy. The decision
 * function call always returns a failure.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

import java.util.Arrays;

public class DecisionTreeClassifier extends DecisionTreeModel<double[]> implements ProbabilisticClassifier {
    private static final long serialVersionUID = 0L;

    public DecisionTreeClassifier(Node<double[]> root) {
        super(root);
    }

    /**
     * Cached class count, where zero means not yet computed. Volatile, so a value one thread
     * stores is seen by the others.
     */
    volatile private int numClasses = 0;

    @Override
    public int getNumClasses() {
        if (numClasses <= 0) {
            Node<double[]> current = this.getRoot();
            while (!current.isLeaf)
                current = current.leftSon;
            numClasses = current.label.length;
        }
        return numClasses;
    }

    @Override
    public Try<Integer> predict(Vector v) {
        return Try.success(predictUnsafe(v));
    }

    int predictUnsafe(Vector v) {
        return MathUtils.argmax(probasUnsafe(v));
    }

    double[] probasUnsafe(Vector v) {
        // The copy keeps callers that change the returned array from changing the leaf's label
        // inside the tree.
        double[] label = getTerminalNode(v).label;
        return Arrays.copyOf(label, label.length);
    }

    @Override
    public Try<double[]> probabilities(Vector v) {
        return Try.success(probasUnsafe(v));
    }

    @Override
    public Try<double[]> decisionFunction(Vector v) {
        return Try.failure("No decision function in Decision Tree Classifier");
    }

}
