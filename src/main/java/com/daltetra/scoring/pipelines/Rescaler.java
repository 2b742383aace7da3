/*
 * Standardises numeric columns of a raw observation in place. Each listed column's value becomes
 * (value - shift) * inv_scale, using the shift and factor at the same index in the parallel
 * arrays.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.Arrays;
import java.util.List;

public class Rescaler implements Processor {
    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final double[] shifts;
    private final double[] inv_scales;

    /**
     * Arrays are kept as passed, so later changes by the caller show through; the getters below
     * hand out copies instead.
     */
    public Rescaler(String[] columns, double[] shifts, double[] inv_scales) {
        this.columns = columns;
        this.shifts = shifts;
        this.inv_scales = inv_scales;
    }
    
    /**
     * shifts and inv_scales must each hold at least columns.size() entries; any extra entries are
     * ignored.
     */
    public Rescaler(List<String> columns, List<Double> shifts, List<Double> inv_scales) {
        this.columns = new String[columns.size()];
        this.shifts = new double[columns.size()];
        this.inv_scales = new double[columns.size()];
        for (int i = 0; i < columns.size(); i++) {
            this.columns[i] = columns.get(i);
            this.shifts[i] = shifts.get(i);
            this.inv_scales[i] = inv_scales.get(i);
        }
    }
    
    public String[] getColumns() {
    	return Arrays.copyOf(columns, columns.length);
    }

    public double[] getShifts() {
    	return Arrays.copyOf(shifts, shifts.length);
    }

    public double[] getInv_scales() {
    	return Arrays.copyOf(inv_scales, inv_scales.length);
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; i++) {
            String col = columns[i];
            
            // Missing or null values are skipped. For example, 10.0 with shift 4.0 and inv_scale
            // 0.5 becomes (10.0 - 4.0) * 0.5 = 3.0.
            Object x = data.get(col);
            if (x == null) {
            	continue;
            } else if (x instanceof Double) {
                data.put(col, ((Double)x - shifts[i]) * inv_scales[i]);
            } else {
                // Processing stops at the first bad value, and columns handled before it stay
                // rescaled.
                data.setError("Column " + col + " could not be rescaled due to non-double value");
                return;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("Rescaler(");
        for (int i = 0; i < columns.length; i++) {
            s.append(columns[i]).append(" (shift, inv_scale)=(").append(shifts[i]).append(", ").append(inv_scales[i]).append(")");
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }
}
