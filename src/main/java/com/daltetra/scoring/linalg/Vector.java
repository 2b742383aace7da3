package com.daltetra.scoring.linalg;

import java.io.Serializable;
import java.util.List;

/**
 * A stripped-down vector
 *
 */
public interface Vector extends Serializable {

	/**
	 * The i-th element of the value
	 * @param i i
	 * @return i-th element
	 */
	double get(int i);

	/**
	 * All indices that have *nonzero* values. 
	 * Warning: for dense vectors, this contains all indices.
	 * @return all indices that are not zero
	 */
	Iterable<Integer> activeIndices();

	/**
	 * The size of the vector. For sparse data representations,
	 * this is the representation size.
	 * @return size of the vector
	 */
	int size();

	/**
	 * The vector as an array.
	 * @return vector as array
	 */
	double[] toArray();
	
	/**
	 * The vector as a list
	 * @return vector as list
	 */
	List<Double> toList();
	
}
