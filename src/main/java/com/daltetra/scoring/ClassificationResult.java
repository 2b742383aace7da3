/*
 * Exposes a predicted label string and an array of probabilities.
 */
package com.daltetra.scoring;

public interface ClassificationResult {
	public String getPrediction();
	public double[] getProbabilities();
}
