/*
 * Adds three derived features for each numeric column: log, square root and square. Their names
 * come from public static helpers, so the same names can be rebuilt elsewhere. The output names
 * are built once in the constructor, in arrays parallel to the columns.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.Arrays;

public class DerivativesGenerator implements Processor {

    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final String[] logNames;
    private final String[] sqrtNames;
    private final String[] squareNames;

    public DerivativesGenerator(String[] columns) {
        this.columns = columns;
        logNames = new String[columns.length];
        sqrtNames = new String[columns.length];
        squareNames = new String[columns.length];

        for (int i = 0; i < columns.length; i++) {
            String c = columns[i];
            logNames[i] = logName(c);
            sqrtNames[i] = sqrtName(c);
            squareNames[i] = squareName(c);
        }
    }

    public static String logName(String c) {
        return "NUM_DERIVATIVE:log(" + c + ")";
    }

    public static String sqrtName(String c) {
        return "NUM_DERIVATIVE:sqrt(" + c + ")";
    }

    public static String squareName(String c) {
        return "NUM_DERIVATIVE:" + c + "^2";
    }

    public String[] getColumns() {
        return Arrays.copyOf(columns, columns.length);
    }

    public String[] getLogNames() {
        return logNames;
    }

    public String[] getSqrtNames() {
        return sqrtNames;
    }

    public String[] getSquareNames() {
        return squareNames;
    }

    /**
     * Negative inputs give 0, and the 1e-8 offset keeps log(0) finite at about -18.42 instead of
     * negative infinity.
     */
    private static double log(double x) {
        return x < 0 ? 0 : Math.log(x + 1e-8);
    }

    /**
     * Zero and negative inputs give 0, so a negative value never produces NaN here.
     */
    private static double sqrt(double x) {
        return x <= 0 ? 0 : Math.sqrt(x);
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; ++i) {
            final Object val = data.get(columns[i]);
            // A missing or non-Double value sets an error and stops the loop; derivatives already
            // written for earlier columns stay in the observation.
            if (val == null || !(val instanceof Double)) {
                data.setError("Invalid format or missing value for " + columns[i] + " for derivatives generation.");
                return;
            }
            double d = (Double)val;
            data.put(logNames[i], log(d));
            data.put(sqrtNames[i], sqrt(d));
            // The square is not clamped like log and sqrt; e.g. -3 writes log 0, sqrt 0 and square
            // 9.
            data.put(squareNames[i], d*d);
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("DerivativesGenerator(");
        for (int i = 0; i < columns.length; ++i) {
            s.append(columns[i]);
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }

}
