/*
 * A Model whose predictions are RegressionResult values.
 */
package com.daltetra.scoring;

public interface RegressionModel extends Model<RegressionResult> {
}
