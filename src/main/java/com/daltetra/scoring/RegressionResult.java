/*
 * Exposes a single numeric prediction, boxed as a Double.
 */
package com.daltetra.scoring;

public interface RegressionResult {
	public Double getPrediction();
}
