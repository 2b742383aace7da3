/*
 * Combines decision tree classifiers either by averaging their leaf score arrays (AVERAGE, from
 * the one-argument constructor) or by majority vote (VOTE, when a default vote is passed). The
 * class count is fixed at construction and sizes every score and vote array.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.SparseVector;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.MathUtils;

import java.util.HashMap;

public class ForestClassifier implements ProbabilisticClassifier {
	private static final long serialVersionUID = 1L;

	public static enum EnsemblingPolicy {
		AVERAGE, VOTE
	}

	private final EnsemblingPolicy policy;
	private final DecisionTreeClassifier[] trees;
	private final int defaultVote;
	private final int numClasses;

	public ForestClassifier(DecisionTreeClassifier[] trees, int defaultVote) {
		policy = EnsemblingPolicy.VOTE;
		this.trees = trees;
		this.defaultVote = defaultVote;
		// Routes an empty sparse vector through the first tree to some leaf and takes that leaf's
		// label length as the class count. trees must be non-empty, or trees[0] throws.
		numClasses = trees[0].getTerminalNode(new SparseVector(new HashMap<Integer, Double>(), Integer.MAX_VALUE)).label.length;
	}

	public ForestClassifier(DecisionTreeClassifier[] trees) {
		policy = EnsemblingPolicy.AVERAGE;
		this.trees = trees;
		defaultVote = -1;
		numClasses = trees[0].getTerminalNode(new SparseVector(new HashMap<Integer, Double>(), Integer.MAX_VALUE)).label.length;
	}

	public EnsemblingPolicy getPolicy() {
		return policy;
	}

	public DecisionTreeClassifier[] getTrees() {
		return trees;
	}

	@Override
	public int getNumClasses() {
		return numClasses;
	}

	public int getDefaultVote() {
		return defaultVote;
	}

	/**
	 * Each tree adds one vote to its argmax class. For example, trees predicting 2, 0 and 2 give
	 * votes {1, 0, 2}, and class 2 wins.
	 */
	private int vote(Vector v) {
		double[] votes = new double[numClasses];
		for (int i = 0; i < trees.length; i++)
			votes[trees[i].predictUnsafe(v)]++;
		return MathUtils.argmax(votes);
	}

	@Override
	public Try<Integer> predict(Vector v) {
		switch (policy) {
			case AVERAGE:
				return Try.success(MathUtils.argmax(probasUnsafe(v)));
			case VOTE:
				return Try.success(vote(v));
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Sums the leaf arrays and divides by the tree count: leaves {0.2, 0.8} and {0.6, 0.4} average
	 * to {0.4, 0.6}.
	 */
	double[] probasUnsafe(Vector v) {
		double[] p = new double[numClasses];
		for (int i = 0; i < trees.length; i++) {
			double[] p2 = trees[i].getTerminalNode(v).label;
			for (int j = 0; j < p2.length; j++)
				p[j] += p2[j];
		}
		for (int i = 0; i < p.length; i++)
			p[i] /= trees.length;

		return p;
	}

	@Override
	public Try<double[]> probabilities(Vector v) {
		return Try.success(probasUnsafe(v));
	}

	@Override
	public Try<double[]> decisionFunction(Vector v) {
		return Try.failure("No decision function in Random Forest Classifier");
	}
}
