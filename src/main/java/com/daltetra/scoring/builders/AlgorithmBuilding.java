/*
 * Registers, for each model family, one builder instance created with the enum constant and the
 * set of prediction types it can serve. supports checks a requested type against that set, and a
 * CLASSIFICATION_ONLY request also counts as served by any model that supports PROBABILISTIC.
 */
package com.daltetra.scoring.builders;

import java.util.Set;

public enum AlgorithmBuilding {
	LINEAR(new AlgorithmBuilder.LinearBuilder(), BuildUtils.set(AlgorithmType.REGRESSION)),
	LOGISTIC(new AlgorithmBuilder.LogisticRegressionBuilder(), BuildUtils.set(AlgorithmType.PROBABILISTIC)),
	FOREST_REGRESSOR(new AlgorithmBuilder.ForestRegressorBuilder(), BuildUtils.set(AlgorithmType.REGRESSION)),
	FOREST_CLASSIFIER(new AlgorithmBuilder.ForestClassifierBuilder(), BuildUtils.set(AlgorithmType.PROBABILISTIC)),
	GRADIENT_BOOSTING_REGRESSOR(new AlgorithmBuilder.GradientBoostingRegressorBuilder(), BuildUtils.set(AlgorithmType.REGRESSION)),
	GRADIENT_BOOSTING_CLASSIFIER(new AlgorithmBuilder.GradientBoostingClassifierBuilder(), BuildUtils.set(AlgorithmType.PROBABILISTIC)),
	DECISION_TREE(new AlgorithmBuilder.DecisionTreeBuilder(), BuildUtils.set(AlgorithmType.REGRESSION, AlgorithmType.PROBABILISTIC)),
	MULTI_LAYER_PERCEPTRON(new AlgorithmBuilder.MLPBuilder(), BuildUtils.set(AlgorithmType.REGRESSION, AlgorithmType.PROBABILISTIC));

	public final AlgorithmBuilder<?> builder;
	private final Set<AlgorithmType> supportedTypes;

	AlgorithmBuilding(AlgorithmBuilder<?> builder, Set<AlgorithmType> supportedTypes) {
		this.builder = builder;
		this.supportedTypes = supportedTypes;
	}

	/**
	 * Example: LINEAR with CLASSIFICATION_ONLY finds it missing, recurses with PROBABILISTIC, also
	 * missing, so false; LOGISTIC gives true.
	 */
	public boolean supports(AlgorithmType t) {
		if (t == AlgorithmType.CLASSIFICATION_ONLY) {
			return supportedTypes.contains(AlgorithmType.CLASSIFICATION_ONLY) || supports(AlgorithmType.PROBABILISTIC);
		}
		else return supportedTypes.contains(t);
	}

	/**
	 * No constant lists CLASSIFICATION_ONLY itself, so supports answers it only through
	 * PROBABILISTIC.
	 */
	enum AlgorithmType {
		REGRESSION, PROBABILISTIC, CLASSIFICATION_ONLY
	};
}
