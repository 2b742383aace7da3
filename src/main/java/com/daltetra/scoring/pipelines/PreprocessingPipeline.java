package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.SparseVector;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the stages in order, then reads columns[i] into entry i of the model vector.
 */
public class PreprocessingPipeline implements Serializable {

    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final List<Processor> stages;

    public PreprocessingPipeline(String[] columns, List<Processor> stages) {
        this.columns = columns;
        this.stages = stages;
    }

    /**
     * The stages work on a copy, so the caller's observation is left as it was. A missing or null
     * column is left out of the vector (0); a value that is not a Number is a failure.
     */
    public Try<Vector> process(RawObservation r) {
        RawObservation data = r.copy();
        for (Processor stage : stages) {
            stage.process(data);
            if (data.hasError()) {
                return Try.failure(data.getErrorMessage());
            }
        }
        Map<Integer, Double> values = new HashMap<>();
        for (int i = 0; i < columns.length; i++) {
            Object value = data.get(columns[i]);
            if (value instanceof Number) {
                values.put(i, ((Number) value).doubleValue());
            } else if (value != null) {
                return Try.failure("Column " + columns[i] + " has a non-numeric value: " + value);
            }
        }
        return Try.success(new SparseVector(values, columns.length));
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("PreprocessingPipeline(").append(columns.length).append(" columns");
        for (Processor stage : stages) {
            s.append("\n\t").append(stage);
        }
        return s.append(")").toString();
    }
}
