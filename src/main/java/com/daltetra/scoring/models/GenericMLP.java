/*
 * Runs a fully connected feed-forward network. Each layer sets every unit to its bias plus a
 * weighted sum of the previous layer's outputs and applies the activation on every layer but the
 * last, then feeds the result forward. biases[l][j] is unit j's bias in layer l, and
 * weights[l][j][k] is the weight from input k into that unit, so each weights[l] needs as many
 * rows as biases[l].
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

/**
 * A multi-layer perceptron implementation. The activation is applied to every
 * layer except the last one.
 */
public class GenericMLP implements Serializable {

    /**
     * LOGISTIC maps 0 to 0.5. RELU maps negatives to 0.0, and also NaN, because NaN > 0.0 is
     * false.
     */
    public static enum Activation {
        LOGISTIC(new ActivationFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public double apply(double d) {
        return 1.0 / (1.0 + Math.exp(-d));
            }
        }),
        TANH(new ActivationFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public double apply(double d) {
        return Math.tanh(d);
            }
        }),
        RELU(new ActivationFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public double apply(double d) {
        return d > 0.0 ? d : 0.0;
            }
        }),
        IDENTITY(new ActivationFunction() {
            private static final long serialVersionUID = 1L;

            @Override
            public double apply(double d) {
        return d;
            }
        }); 

        final ActivationFunction function;

        Activation(ActivationFunction fun) {
            this.function = fun;
        }
    }

    protected interface ActivationFunction extends Serializable {
        public double apply(double d);
    }

    private final Activation activation;
    private final double[][] biases;
    private final double[][][] weights;

    public GenericMLP(Activation activation, double[][] biases, double[][][] weights) {
        this.activation = activation;
        this.biases = biases;
        this.weights = weights;
    }

    private void applyActivation(double[] output) {
        for (int i = 0; i < output.length; ++i) {
            output[i] = activation.function.apply(output[i]);
        }
    }

    protected double[] getRawOutputs(Vector v) {
        double[] outputs = new double[biases[0].length];
        for (int i = 0; i < biases[0].length; ++i) {
            outputs[i] = biases[0][i];
        }
        // The first layer reads only the indices from activeIndices(), so other entries add
        // nothing. Each such index must be a valid column of weights[0].
        for (int i : v.activeIndices()) {
            for (int j = 0; j < biases[0].length; ++j) {
                outputs[j] += weights[0][j][i] * v.get(i);
            }
        }

        // If biases has a single row, the loop below never runs, and these activated values are
        // returned.
        applyActivation(outputs);

        for (int i = 1; i < biases.length; ++i) {
            double[] newOutput = new double[biases[i].length];
            for (int j = 0; j < biases[i].length; ++j) {
                newOutput[j] = biases[i][j];
                for (int k = 0; k < weights[i][j].length; ++k) {
                    newOutput[j] += weights[i][j][k] * outputs[k];
                }
            }
            // Only the final layer stays raw: with three layers, the activation follows layers 0
            // and 1 but not layer 2.
            if (i != biases.length - 1) {
                applyActivation(newOutput);
            }
            outputs = newOutput;
        }
        return outputs;
    }

    public Activation getActivation() {
        return activation;
    }

    public double[][] getBiases() {
        return biases;
    }

    public double[][][] getWeights() {
        return weights;
    }
}
