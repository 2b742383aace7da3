/*
 * Stores only the indices it is given in a hash map, and get returns zero for any other index. The
 * size is kept apart from the keys, and toArray and toList walk indices 0 to size-1 through get.
 */
package com.daltetra.scoring.linalg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sparse vector backed by a map from index to value; missing indices are zero.
 */
public class SparseVector implements Vector {

    private static final long serialVersionUID = 0;

    private final Map<Integer, Double> data;
    private final int size;

    /**
     * Keeps the given map itself, so later changes by the caller show up in this vector.
     */
    public SparseVector(Map<Integer, Double> data, int size) {
        this.data = data;
        this.size = size;
    }

    /**
     * Indices are paired with values by position; if an index repeats, the later value wins.
     */
    public SparseVector(int[] indices, double[] values, int size) {
        if (indices.length != values.length) {
            throw new IllegalArgumentException("Indices and values must have same length.");
        }
        this.size = size;
        data = new HashMap<>();
        for (int i = 0; i < indices.length; ++i) {
            data.put(indices[i], values[i]);
        }
    }

    /**
     * Every position is stored, zeros included, so activeIndices returns all indices of the array.
     */
    public SparseVector(double[] dense) {
        this.size = dense.length;
        data = new HashMap<>();
        for (int i = 0; i < size; ++i) {
            data.put(i, dense[i]);
        }
    }

    @Override
    public double get(int i) {
        Double res = data.get(i);
        // An index with no entry, including one outside 0 to size-1, reads as zero.
        if (res == null) {
            return 0;
        }
        return res;
    }

    @Override
    public Iterable<Integer> activeIndices() {
        return data.keySet();
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public double[] toArray() {
        // Keys at or beyond size are not copied into the result.
        double[] values = new double[size()];
        for (int i=0; i < size(); ++i) {
            values[i] = get(i);
        }
        return values;
    }

    @Override
    public List<Double> toList() {
        List<Double> values = new ArrayList<>(size());

        for (int i=0; i < size(); ++i) {
            values.add(get(i));
        }

        return values;
    }
}
