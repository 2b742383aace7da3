/*
 * Reads model parameters from a gzipped file named MODEL_FILE, resolved against a base URL, into
 * plain data classes, then turns them into scoring model objects. Each nested builder handles one
 * model family: it parses the file into its data class through parseModel, then calls the model
 * constructor. Decision trees are rebuilt from flat node and leaf arrays by the tree data classes,
 * which the single-tree, forest and gradient boosting builders share. parseCalibrator reads the
 * same file a second time into a different shape to choose a probability calibrator.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.models.DecisionTreeClassifier;
import com.daltetra.scoring.models.DecisionTreeModel;
import com.daltetra.scoring.models.DecisionTreeRegressor;
import com.daltetra.scoring.models.ForestClassifier;
import com.daltetra.scoring.models.ForestRegressor;
import com.daltetra.scoring.models.GenericMLP;
import com.daltetra.scoring.models.GradientBoostingClassifier;
import com.daltetra.scoring.models.GradientBoostingRegressor;
import com.daltetra.scoring.models.LinearRegression;
import com.daltetra.scoring.models.LogisticRegression;
import com.daltetra.scoring.models.MLPClassifier;
import com.daltetra.scoring.models.MLPRegressor;
import com.daltetra.scoring.pipelines.AbstractCalibrator;
import com.daltetra.scoring.pipelines.DummyCalibrator;
import com.daltetra.scoring.pipelines.IsotonicCalibrator;
import com.daltetra.scoring.pipelines.SigmoidCalibrator;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public abstract class AlgorithmBuilder<T> {

	/**
	 * algorithmType lets a builder pick a regression or classification variant; builders serving a
	 * single type ignore it.
	 */
	public abstract T importFrom(URL resources, AlgorithmBuilding.AlgorithmType algorithmType) throws IOException;

	public static final String MODEL_FILE = "dss_pipeline_model.gz";

	/**
	 * The file name is resolved relative to resources with java.net.URL rules, so a directory URL
	 * needs a trailing slash or its last segment is replaced.
	 */
	private static <T> T parseModel(URL resources, Class<T> modelClass) throws IOException {
		return BuildUtils.parseGzippedURL(new URL(resources, MODEL_FILE), modelClass);
	}

	static class CalibratorData {
		static enum CalibrationMethod {SIGMOID, ISOTONIC}
		/**
		 * Non-static inner class, so each instance belongs to an enclosing CalibratorData.
		 */
		class CalibrationParams {
			CalibrationMethod method;
			/**
			 * Passed to both calibrator kinds; sigmoid uses a_array and b_array, isotonic uses
			 * x_array and y_array.
			 */
			boolean from_proba;
			double[] a_array;
			double[] b_array;
			double[][] x_array;
			double[][] y_array;
		}

		/**
		 * Starts with a null method, which parseCalibrator treats as no calibration.
		 */
		CalibrationParams calibrator = new CalibrationParams();
	}
	/**
	 * Parses MODEL_FILE separately from parseModel; a missing calibrator section or a null method
	 * gives a DummyCalibrator.
	 */
	AbstractCalibrator parseCalibrator(URL resources) throws IOException {
		CalibratorData dat = BuildUtils.parseGzippedURL(new URL(resources, MODEL_FILE), CalibratorData.class);

		if (dat.calibrator == null || dat.calibrator.method == null)
			return new DummyCalibrator();

		AbstractCalibrator calibrator;

		switch(dat.calibrator.method) {
			case SIGMOID:
				calibrator = new SigmoidCalibrator(dat.calibrator.a_array, dat.calibrator.b_array, dat.calibrator.from_proba);
				break;
			case ISOTONIC:
				calibrator = new IsotonicCalibrator(dat.calibrator.x_array, dat.calibrator.y_array, dat.calibrator.from_proba);
				break;
			default:
				calibrator = new DummyCalibrator();
		}

		return calibrator;
	}

	/**
	 * Builds from one intercept and a coefficient array; the algorithm type is not used.
	 */
	static class LinearBuilder extends AlgorithmBuilder<LinearRegression> {
		static class LinearRegressionData{
			double intercept;
			double[] coefficients;
		}

		public LinearRegression importFrom(URL resources, AlgorithmBuilding.AlgorithmType t) throws IOException {
			final LinearRegressionData dat = parseModel(resources, LinearRegressionData.class);
			return new LinearRegression(dat.intercept, dat.coefficients);
		}
	}

	/**
	 * A tree in heap numbering: root 0, children of n at 2n+1 (left) and 2n+2 (right). node_id,
	 * feature and threshold are parallel arrays for internal nodes; leaf_id and label are parallel
	 * arrays for leaves.
	 */
	private static class RegressionTreeData {
		long[] node_id;
		int[] feature;
		double[] threshold;

		long[] leaf_id;
		double[] label;

		/**
		 * Selects XGBoostNode or SKLearnNode for every node of this tree.
		 */
		boolean xgboost;

		DecisionTreeRegressor buildModel() {
			// Maps a node id to its array position so a parent's feature and threshold can be
			// found.
			Map<Long, Integer> nodeIdIndex = new HashMap<>();
			for (int i = 0; i < node_id.length; ++i)
				nodeIdIndex.put(this.node_id[i], i);

			TreeMap<Long, DecisionTreeModel.Node<Double>> nodes = new TreeMap<>();
			for (int i = 0; i < leaf_id.length; ++i) {
				if (xgboost)
					nodes.put(leaf_id[i], DecisionTreeModel.XGBoostNode.leaf(leaf_id[i], label[i]));
				else
					nodes.put(leaf_id[i], DecisionTreeModel.SKLearnNode.leaf(leaf_id[i], label[i]));
			}
			// Merges bottom-up. Every descendant id exceeds its ancestor's, so the largest
			// remaining key and its sibling have no unmerged children. Example: leaves {2,3,4}:
			// take 4, brother 3, parent 1, map {1,2}; take 2, brother 1, parent 0, map {0}. An
			// empty leaf list makes lastEntry null and throws.
			while (nodes.size() != 1) {
				final Map.Entry<Long, DecisionTreeModel.Node<Double>> e = nodes.lastEntry();
				final DecisionTreeModel.Node<Double> toMerge =  e.getValue();
				final long index = e.getKey();
				final long brotherIndex = (index % 2 == 0) ? index - 1 : index + 1;
				final DecisionTreeModel.Node<Double> brother = nodes.get(brotherIndex);
				// Odd ids are left children, even ids right children.
				final DecisionTreeModel.Node<Double> left = (index % 2 == 0) ? brother : toMerge;
				final DecisionTreeModel.Node<Double> right = (left == brother) ? toMerge : brother;
				final long fatherIndex = (index - 1)/2;
				// Throws NullPointerException on unboxing if the parent id is not in node_id.
				final int fatherArrayIndex = nodeIdIndex.get(fatherIndex);

				if (xgboost)
					nodes.put(fatherIndex, DecisionTreeModel.XGBoostNode.<Double>internal(fatherIndex, feature[fatherArrayIndex], threshold[fatherArrayIndex], left, right));
				else
					nodes.put(fatherIndex, DecisionTreeModel.SKLearnNode.<Double>internal(fatherIndex, feature[fatherArrayIndex], threshold[fatherArrayIndex], left, right));

				// Children go after the parent is added, so the next lastEntry sees the new,
				// lower-numbered parent.
				nodes.remove(index);
				nodes.remove(brotherIndex);
			}
			// The one remaining entry is expected to be the root, id 0.
			return new DecisionTreeRegressor(nodes.get(0L));
		}
	};

	/**
	 * Same merge as RegressionTreeData, but each leaf holds an array of values.
	 */
	static class ClassificationTreeData {
		long[] node_id;
		int[] feature;
		double[] threshold;

		long[] leaf_id;
		double[][] label;

		boolean xgboost;

		DecisionTreeClassifier buildModel() {
			Map<Long, Integer> nodeIdIndex = new HashMap<>();
			for (int i = 0; i < node_id.length; ++i)
				nodeIdIndex.put(this.node_id[i], i);

			TreeMap<Long, DecisionTreeModel.Node<double[]>> nodes = new TreeMap<>();
			for (int i = 0; i < leaf_id.length; ++i) {
				if (xgboost)
					nodes.put(leaf_id[i], DecisionTreeModel.XGBoostNode.leaf(leaf_id[i], label[i]));
				else
					nodes.put(leaf_id[i], DecisionTreeModel.SKLearnNode.leaf(leaf_id[i], label[i]));
			}
			while (nodes.size() != 1) {
				final Map.Entry<Long, DecisionTreeModel.Node<double[]>> e = nodes.lastEntry();
				final DecisionTreeModel.Node<double[]> toMerge =  e.getValue();
				final long index = e.getKey();
				final long brotherIndex = (index % 2 == 0) ? index - 1 : index + 1;
				final DecisionTreeModel.Node<double[]> brother = nodes.get(brotherIndex);
				final DecisionTreeModel.Node<double[]> left = (index % 2 == 0) ? brother : toMerge;
				final DecisionTreeModel.Node<double[]> right = (left == brother) ? toMerge : brother;
				final long fatherIndex = (index - 1)/2;
				final int fatherArrayIndex = nodeIdIndex.get(fatherIndex);

				if (xgboost)
					nodes.put(fatherIndex, DecisionTreeModel.XGBoostNode.<double[]>internal(fatherIndex, feature[fatherArrayIndex], threshold[fatherArrayIndex], left, right));
				else
					nodes.put(fatherIndex, DecisionTreeModel.SKLearnNode.<double[]>internal(fatherIndex, feature[fatherArrayIndex], threshold[fatherArrayIndex], left, right));

				nodes.remove(index);
				nodes.remove(brotherIndex);
			}
			return new DecisionTreeClassifier(nodes.get(0L));
		}
	};

	/**
	 * REGRESSION reads regression tree data; PROBABILISTIC and CLASSIFICATION_ONLY both read
	 * classification data.
	 */
	static class DecisionTreeBuilder extends AlgorithmBuilder<DecisionTreeModel<?>> {
		public DecisionTreeModel<?> importFrom(URL resources, AlgorithmBuilding.AlgorithmType algorithmType) throws IOException {
			if (algorithmType == AlgorithmBuilding.AlgorithmType.REGRESSION) {
				final RegressionTreeData data = parseModel(resources, RegressionTreeData.class);
				return data.buildModel();
			} else {
				final ClassificationTreeData data = parseModel(resources, ClassificationTreeData.class);
				return data.buildModel();
			}
		}
	}

	static class ForestRegressorData {
		RegressionTreeData[] trees;

		/**
		 * Rebuilds each tree independently, keeping file order.
		 */
		DecisionTreeRegressor[] buildTrees() {
			DecisionTreeRegressor[] res = new DecisionTreeRegressor[trees.length];
			for (int i = 0; i < trees.length; ++i)
				res[i] = trees[i].buildModel();
			return res;
		}
	}

	static class ForestRegressorBuilder extends AlgorithmBuilder<ForestRegressor> {
		public ForestRegressor importFrom(URL resources, AlgorithmBuilding.AlgorithmType t) throws IOException {
			final ForestRegressorData dat = parseModel(resources, ForestRegressorData.class);
			return new ForestRegressor(dat.buildTrees());
		}
	}

	static class ForestClassifierData {
		ClassificationTreeData[] trees;

		public DecisionTreeClassifier[] buildTrees() {
			DecisionTreeClassifier[] res = new DecisionTreeClassifier[trees.length];
			for (int i = 0; i < trees.length; ++i)
				res[i] = trees[i].buildModel();
			return res;
		}
	}

	static class ForestClassifierBuilder extends AlgorithmBuilder<ForestClassifier> {
		public ForestClassifier importFrom(URL resources, AlgorithmBuilding.AlgorithmType t) throws IOException {
			final ForestClassifierData dat = parseModel(resources, ForestClassifierData.class);
			return new ForestClassifier(dat.buildTrees());
		}
	}

	/**
	 * Reuses the inherited trees and buildTrees; gamma_regression is initialised to false.
	 */
	static class GradientBoostingRegressorData extends ForestRegressorData {
		double baseline;
		double shrinkage;

		boolean gamma_regression = false;
	}

	static class GradientBoostingRegressorBuilder extends AlgorithmBuilder<GradientBoostingRegressor> {
		public GradientBoostingRegressor importFrom(URL resources, AlgorithmBuilding.AlgorithmType algorithmType) throws IOException {
			final GradientBoostingRegressorData dat = parseModel(resources, GradientBoostingRegressorData.class);
			return new GradientBoostingRegressor(dat.baseline, dat.shrinkage, dat.buildTrees(), dat.gamma_regression);
		}
	}

	/**
	 * One intercept per row of the coefficient matrix, passed with the policy unchanged.
	 */
	static class LogisticRegressionData {
		LogisticRegression.Policy policy;
		double[] intercept;
		double[][] coefficients;
	}

	static class LogisticRegressionBuilder extends AlgorithmBuilder<LogisticRegression> {
		public LogisticRegression importFrom(URL resources, AlgorithmBuilding.AlgorithmType algorithmType) throws IOException {
			final LogisticRegressionData data = parseModel(resources, LogisticRegressionData.class);
			return new LogisticRegression(data.policy, data.intercept, data.coefficients);
		}
	}

	static class GradientBoostingClassifierData {
		double[] baseline;
		double shrinkage;

		RegressionTreeData[][] trees;

		/**
		 * Result rows all take the first row's length, so trees must be non-empty and no row may
		 * be longer than the first.
		 */
		DecisionTreeRegressor[][] buildTrees() {
			DecisionTreeRegressor[][] res = new DecisionTreeRegressor[trees.length][trees[0].length];
			for (int i = 0; i < trees.length; ++i)
				for (int j = 0; j < trees[i].length; ++j) {
					res[i][j] = trees[i][j].buildModel();
				}
			return res;
		}
	}

	static class GradientBoostingClassifierBuilder extends AlgorithmBuilder<GradientBoostingClassifier> {
		public GradientBoostingClassifier importFrom(URL resources, AlgorithmBuilding.AlgorithmType algorithmType) throws IOException {
			final GradientBoostingClassifierData dat = parseModel(resources, GradientBoostingClassifierData.class);
			return new GradientBoostingClassifier(dat.baseline, dat.shrinkage, dat.buildTrees());
		}
	}

	static class MLPData {
		GenericMLP.Activation activation;

		double[][] biases;
		double[][][] weights;
	}

	/**
	 * Both variants share the same activation, biases and weights layout; only the returned class
	 * differs by type.
	 */
	static class MLPBuilder extends AlgorithmBuilder<GenericMLP> {
		public GenericMLP importFrom(URL resources, AlgorithmBuilding.AlgorithmType algorithmType) throws IOException {
			final MLPData data = parseModel(resources, MLPData.class);
			if (algorithmType == AlgorithmBuilding.AlgorithmType.REGRESSION)
				return new MLPRegressor(data.activation, data.biases, data.weights);
			else
				return new MLPClassifier(data.activation, data.biases, data.weights);
		}
	}
}
