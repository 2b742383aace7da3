/*
 * Turns the raw outputs of the network's last layer into class probabilities and picks the most
 * probable class index.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

/**
 * An MLP whose last layer has one unit for two classes (the logit of class 1), or one unit per
 * class (softmax).
 */
public class MLPClassifier extends GenericMLP implements ProbabilisticClassifier {
    private static final long serialVersionUID = 0L;

    public MLPClassifier(Activation activation, double[][] biases, double[][][] weights) {
        super(activation, biases, weights);
    }

    private int outputWidth() {
        return getBiases()[getBiases().length - 1].length;
    }

    @Override
    public int getNumClasses() {
        // One output unit stands for two classes, while a width of 3 gives 3 classes.
        return outputWidth() == 1 ? 2 : outputWidth();
    }

    @Override
    public Try<double[]> probabilities(Vector v) {
        double[] outputs = getRawOutputs(v);
        if (outputs.length == 1) {
            // A raw output of 1 gives p = sigmoid(1) ≈ 0.731, so the result is {0.269, 0.731}.
            double p = MathUtils.sigmoid(outputs[0]);
            return Try.success(new double[] {1.0 - p, p});
        }
        return Try.success(MathUtils.softmax(outputs));
    }

    @Override
    public Try<double[]> decisionFunction(Vector v) {
        return Try.failure("No decision function in MLP Classifier");
    }

    @Override
    public Try<Integer> predict(Vector v) {
        // Ties go to the lower index, so p = 0.5 exactly predicts class 0.
        return Try.success(MathUtils.argmax(probabilities(v).get()));
    }
}
