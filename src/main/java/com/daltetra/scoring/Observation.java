package com.daltetra.scoring;

import com.daltetra.scoring.builders.ObservationBuilder;

import java.io.Serializable;
import java.util.Map;

/**
 * The observation is the input of a predictive model, in the "raw" feature space, before preparation.
 *
 * It consists of a key-value map, where the key is the feature variable name, and the value is a String representing the value of the feature
 */
public interface Observation extends Serializable {
	boolean hasError();
	// Nullable
	String getErrorMessage();

	/**
	 * Collects raw feature values keyed by feature name, then build() produces the Observation.
	 */
	public interface Builder {
		Builder with(String feature, String value);
		Builder with(String feature, Number value);
		Builder withAll(Map<String, String> values);
		Observation build();
	}

	/**
	 * Holds only static factories; rawBuilder returns a new ObservationBuilder.RawBuilder on every
	 * call.
	 */
	public static abstract class Utils {
		public static Builder rawBuilder() {
			return new ObservationBuilder.RawBuilder();
		}
	}
}
