/*
 * Turns numeric columns into indicator features: for column i, a value above thresholds[i] writes
 * 1.0 under outputColumns[i]. The three arrays are read in parallel by index, so they need
 * matching lengths.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

public class Binarizer implements Processor {

    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final String[] outputColumns;
    private final double[] thresholds;

    public Binarizer(String[] columns, String[] outputColumns, double[] thresholds) {
        this.columns = columns;
        this.outputColumns = outputColumns;
        this.thresholds = thresholds;
    }

    public String[] getColumns() {
        return columns;
    }

    public String[] getOutputColumns() {
        return outputColumns;
    }

    public double[] getThresholds() {
        return thresholds;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; ++i) {
            String col = columns[i];
            Object o = data.get(col);
            // A null or non-Double value sets an error on the observation and stops the loop, but
            // outputs already written for earlier columns stay.
            if (o == null || !(o instanceof Double)) {
                data.setError("Failed to binarize " + col + " due to improper (null or non-numeric) value");
                return;
            }
            // Nothing is written when the value is at or below the threshold; e.g. threshold 0.5
            // with value 0.5 leaves the output column absent rather than 0.0.
            if ((Double)data.get(col) > thresholds[i]) {
                data.put(outputColumns[i], 1.0);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("Binarizer(");
        for (int i = 0; i < columns.length; ++i) {
            s.append(columns[i]).append(">").append(thresholds[i]);
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }
}
