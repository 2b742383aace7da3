package com.daltetra.scoring;

/**
 * A predictive model that scores observations built with its own builder.
 */
public interface Model<T> {
    Observation.Builder observationBuilder();

    Try<T> predict(Observation o);
}
