package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;

/**
 * One preprocessing stage. It reads and writes features of the observation in place, and records
 * a failure with RawObservation.setError.
 */
public interface Processor extends Serializable {
    void process(RawObservation data);
}
