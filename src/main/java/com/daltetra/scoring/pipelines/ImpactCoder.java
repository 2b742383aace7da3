/*
 * Replaces categorical columns with per-class numeric encodings. Each column's value is looked up
 * in a map from level to vector, built at construction, and the nClasses values found are written
 * under that column's output names. Missing values and unseen levels both fall back to the
 * column's default vector.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImpactCoder implements Processor {

    private static final long serialVersionUID = 1L;

    final String[] columns;
    final String[][] levels;
    final String[][] outputNames;
    final double[][] defaults;
    final int nClasses;
    final List<Map<String, double[]>> encodings;


    /**
     * levels[i][j] is paired with encodings[i][j]; if a level is listed twice, the map keeps the
     * later encoding.
     */
    public ImpactCoder(String[] columns, String[][] levels, String[][] outputNames, double[][][] encodings, double[][] defaults) {
        this.columns = columns;
        this.levels = levels;
        this.outputNames = outputNames;
        this.encodings = new ArrayList<>(columns.length);
        for (int i = 0; i < columns.length; i++) {
            Map<String, double[]> e = new HashMap<>();
            for (int j = 0; j < levels[i].length; j++) {
                e.put(levels[i][j], encodings[i][j]);
            }
            this.encodings.add(e);
        }
        this.defaults = defaults;
        // The class count comes from the first column's defaults, so every default, encoding and
        // output-name row is read up to that length for all columns.
        nClasses = defaults[0].length;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; ++i) {
            String c = data.getAsString(columns[i]);
            // A null category selects the defaults directly; a level missing from the map gives
            // null, which the next branch also replaces with the defaults.
            final double[] vals = c == null ? defaults[i] : encodings.get(i).get(c);
            if (vals == null) {
                for (int j = 0; j < nClasses; j++) {
                    data.put(outputNames[i][j], defaults[i][j]);
                }
            } else {
                for (int j = 0; j < nClasses; j++) {
                    data.put(outputNames[i][j], vals[j]);
                }
            }
        }
    }

    public String[] getColumns() {
        return columns;
    }

    public String[][] getLevels() {
        return levels;
    }

    public String[][] getOutputNames() {
        return outputNames;
    }

    public double[][] getDefaults() {
        return defaults;
    }

    public int getnClasses() {
        return nClasses;
    }

    public List<Map<String, double[]>> getEncodings() {
        return encodings;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("ImpactCoder(");
        for (int i = 0; i < columns.length; ++i) {
            s.append(columns[i]).append(" coded [");
            final Map<String, double[]> enc = encodings.get(i);
            for (int j = 0 ; j < levels[i].length; j++) {
                // Each configured level is printed with its stored encoding and a trailing
                // separator, including the last one.
                s.append(levels[i][j]).append("->").append(Arrays.toString(enc.get(levels[i][j]))).append(", ");
            }
            s.append("]");
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }

}
