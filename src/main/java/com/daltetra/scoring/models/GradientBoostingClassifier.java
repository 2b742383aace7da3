/*
 * Scores a vector with boosted regression trees, where trees[i][j] is stage i's tree for class j.
 * Each class score is its baseline plus shrinkage times the sum of that class's tree outputs.
 * Probabilities derive from these scores, and predict takes their argmax or passes on a failure
 * message.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

public class GradientBoostingClassifier implements ProbabilisticClassifier {

    private static final long serialVersionUID = 0L;
    private final double[] baseline;
    private final double shrinkage;
    private final DecisionTreeRegressor[][] trees;

    public GradientBoostingClassifier(double[] baseline, double shrinkage, DecisionTreeRegressor[][] trees) {
        // trees[0] must exist and have one column per baseline entry. A single column marks the
        // binary case.
        if (baseline.length != trees[0].length) {
            throw new IllegalArgumentException("Baseline and trees had different lengths");
        }
        this.baseline = baseline;
        this.shrinkage = shrinkage;
        this.trees = trees;
    }

    public double[] getBaseline() {
        return baseline;
    }

    public double getShrinkage() {
        return shrinkage;
    }

    public DecisionTreeRegressor[][] getTrees() {
        return trees;
    }

    @Override
    public int getNumClasses() {
        // One tree per stage encodes two classes as a single score.
        return trees[0].length == 1 ? 2 : trees[0].length;
    }

    @Override
    public Try<double[]> decisionFunction(Vector v) {
        double[] scores;
        if (getNumClasses() == 2) {
            double score = 0.0;
            for (DecisionTreeRegressor[] tree : trees) {
                score += tree[0].predictUnsafe(v);
            }
            // Baseline 0.2, shrinkage 0.1 and stage outputs 1 and 3 give 0.2 + 0.1 * 4 = 0.6,
            // stored as {0.0, 0.6} so index 1 is the positive class.
            score = baseline[0] + shrinkage * score;
            scores = new double[] {0.0, score};
        } else {
            scores = new double[baseline.length];
            for (DecisionTreeRegressor[] tree : trees) {
                for (int j = 0; j < baseline.length; ++j) {
                    scores[j] += tree[j].predictUnsafe(v);
                }
            }
            for (int i = 0; i < scores.length; ++i) {
                scores[i] = baseline[i] + scores[i] * shrinkage;
            }
        }
        return Try.success(scores);
    }

    @Override
    public Try<double[]> probabilities(Vector v) {
        final double[] scores = decisionFunction(v).get();
        if (getNumClasses() == 2) {
            // The sigmoid of the class-1 score becomes its probability and class 0 takes the rest,
            // so the pair sums to 1.
            double p = MathUtils.sigmoid(scores[1]);
            return Try.success(new double[] {1.0 - p, p});
        } else {
            return Try.success(MathUtils.softmax(scores));
        }
    }

    @Override
    public Try<Integer> predict(Vector v) {
        final Try<double[]> p = probabilities(v);
        if (p.isError())
            return Try.failure(p.getMessage());
        return Try.success(MathUtils.argmax(p.get()));
    }

}
