/*
 * Scores a vector with one linear model per class and turns the scores into probabilities by one
 * of three policies. decisionFunction builds baseline plus coefficients times the vector.
 * probabilities rejects a wrong vector size and then applies the policy. predict takes the argmax
 * or passes on the failure.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

import java.util.Arrays;

public class LogisticRegression implements ProbabilisticClassifier {
	private static final long serialVersionUID = 0L;

	public static enum Policy {
		ONE_VERSUS_ALL, MULTINOMIAL, MODIFIED_HUBER
	}

	private final Policy policy;
	private final double[] baseline;
	private final double[][] coefficients;

	private final int vectorSize;
	private final int nClasses;

	public LogisticRegression(Policy policy, double[] baseline, double[][] coefficients) {
		this.policy = policy;
		this.baseline = baseline;
		this.coefficients = coefficients;
		// coefficients[k][i] is class k's weight on feature i, so the row count is the class count
		// and the row length is the expected vector size.
		this.vectorSize = coefficients[0].length;
		this.nClasses = coefficients.length;
	}

	private double[] multinomialProbabilities(double[] dec) {
		return MathUtils.softmax(dec);
	}

	private double[] oneVersusAllProbabilities(double[] dec) {
		double[] p = new double[baseline.length];
		double norm = 0.0;
		for (int i = 0; i < baseline.length; i++) {
			// Each class gets an independent logistic value, then all are rescaled to sum to 1:
			// scores {0, 0} give {0.5, 0.5}.
			p[i] = 1.0 / (1.0 + Math.exp(-dec[i]));
			norm += p[i];
		}
		for (int i = 0; i < baseline.length; i++)
			p[i] /= norm;

		return p;
	}

	private double[] modifiedHuberProbabilities(double[] dec) {
		double[] p = new double[baseline.length];
		for (int i = 0; i < baseline.length; i++) {
			// Clips each score to [-1, 1] and maps it to [0, 1]. Scores {-3, -2, -5} all become 0,
			// so the sum falls under 1e-15 and the uniform value 1/3 replaces a division by zero.
			p[i] = 0.5 * (1.0 + Math.min(1.0, Math.max(-1.0, dec[i])));
		}
		if (nClasses == 2)
			p[0] = 1 - p[1]; // binary case: class 0 is the complement of class 1
		double norm = 0.0;
		for (int i = 0; i < baseline.length; i++)
			norm += p[i];

		if (norm < 1e-15)
			Arrays.fill(p, 1.0 / baseline.length);
		else
			for (int i = 0; i < baseline.length; i++)
				p[i] /= norm;

		return p;
	}

	@Override
	public Try<double[]> probabilities(Vector v) {
		if (v.size() != vectorSize)
			return Try.failure("Vector size and coefficient length do not match.");
		final double[] dec = decisionFunction(v).get();
		switch (policy) {
			case ONE_VERSUS_ALL:
				return Try.success(oneVersusAllProbabilities(dec));
			case MULTINOMIAL:
				return Try.success(multinomialProbabilities(dec));
			case MODIFIED_HUBER:
				return Try.success(modifiedHuberProbabilities(dec));
			default:
				throw new IllegalArgumentException("Policy " + policy + " is unknown.");
		}
	}

	@Override
	public Try<double[]> decisionFunction(Vector v) {
		// Cloned so the baseline array is never changed. Only active indices contribute, and the
		// vector size is not checked here.
		double[] dec = baseline.clone();
		for (int i : v.activeIndices()) {
			double x = v.get(i);
			for (int k = 0; k < baseline.length; k++)
				dec[k] += coefficients[k][i] * x;
		}
		return Try.success(dec);
	}

	@Override
	public Try<Integer> predict(Vector v) {
		Try<double[]> p = probabilities(v);
		if (p.isError())
			return Try.failure(p.getMessage());
		else
			return Try.success(MathUtils.argmax(p.get()));
	}

	@Override
	public int getNumClasses() {
		return nClasses;
	}

	public double[] getBaseline() {
		return baseline;
	}

	public double[][] getCoefficients() {
		return coefficients;
	}

	public Policy getPolicy() {
		return policy;
	}
}
