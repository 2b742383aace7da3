/*
 * Builds scoring pipelines from a saved model folder given as a base URL, reading JSON files such
 * as the pipeline metadata, preprocessing parameters, split schema, user metadata and performance
 * data, each resolved relative to that URL. Each of the four typed builders reads the algorithm
 * from the metadata and rejects algorithms that do not support the requested task. It then takes
 * one of two paths. Without partitioning, it combines one preprocessing pipeline and one imported
 * model. With partitioning, it builds one sub-pipeline per partition folder and wraps them in a
 * partitioned pipeline. The shorter overloads load the metadata from the folder and pass null for
 * the threshold and partition URLs. Coercion and normalization are built separately from the same
 * preprocessing parameters file.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.builders.Build.SplitDesc.Schema;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.pipelines.AbstractCalibrator;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipelineImpl;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipelineImpl;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipelineImpl;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.PartitionedPipeline;
import com.daltetra.scoring.pipelines.PreprocessingPipeline;
import com.daltetra.scoring.pipelines.Processor;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.pipelines.RegressionPipelineImpl;
import com.daltetra.scoring.util.StringUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.logging.Logger;

import static com.daltetra.scoring.builders.BuildUtils.parseURL;

/**
 * Utilities to build a Pipeline object from its JSON serialization, typically a DSS Saved Model folder.
 */
public class Build {

    /**
     * Resolved with new URL(base, name), so the base must end with a slash: "file:/m/x/" gives
     * "file:/m/x/dss_pipeline_meta.json", while "file:/m/x" gives
     * "file:/m/dss_pipeline_meta.json".
     */
    public static final String PIPELINE_META_FILE = "dss_pipeline_meta.json";

    /**
     * Filled by Gson from the metadata JSON, so field names must match the JSON keys exactly. This
     * is why algorithm_name keeps its underscore. Keys absent from the file leave these fields
     * null, or false for isValid.
     */
    public static class DssPipelineMeta {
        public enum ModelType { REGRESSION, CLASSIFICATION_ONLY, BINARY_PROBABILISTIC, MULTICLASS_PROBABILISTIC }

        public boolean isValid = false;

        public ModelType type;
        public String trainedWithDSSVersion;
        public String backend;
        public AlgorithmBuilding algorithm_name;

        public String[] columns;
        public String[] classes;
        public String[] partitions;
        public String[] partitioning;
        public DimensionType[] partitioningTypes;
    }

    /**
     * Loads the metadata from the folder's root. The partition builders also call this on each
     * partition URL to get that partition's own column list.
     */
    public static DssPipelineMeta pipelineMeta(URL resources) throws IOException {
        return parseURL(new URL(resources, PIPELINE_META_FILE), DssPipelineMeta.class);
    }

    /**
     * Only checks for null. An algorithm name that Gson cannot map to an AlgorithmBuilding value
     * leaves the field null and ends up here as an IllegalArgumentException.
     */
    private static AlgorithmBuilding getAlgorithm(DssPipelineMeta meta) throws IOException {
        if (meta.algorithm_name != null) return meta.algorithm_name;

        throw new IllegalArgumentException("Failed to parse a valid algorithm name from " + PIPELINE_META_FILE);
    }

    //
    // NORMALIZATION AND COERCION BUILDER
    //
    static class MinifiedResolvedPreprocessingParams {
        /**
         * One entry of the preprocessing parameters. Role decides whether a feature is coerced or
         * skipped, and type decides which conversion it gets.
         */
        static class FeaturePreprocessingParams {
            public static enum Role { INPUT, REJECT, PROFILING, TARGET, WEIGHT }
            public static enum FeatureType { NUMERIC, CATEGORY, TEXT, VECTOR }

            public String name;
            public Role role;
            public FeatureType type;
        }

        /**
         * Keyed by feature name. The same key is used to look up the schema column and to key the
         * coercion and normalization maps.
         */
        public Map<String,FeaturePreprocessingParams> per_feature;

        /**
         * Only INPUT features enter the map, with true for NUMERIC and false for any other type.
         * For example, INPUT numeric "age" maps to true, INPUT category "city" maps to false, and
         * a REJECT "id" is left out.
         */
        Coercion buildCoercion() {
            Map<String,Boolean> mapping = new HashMap<>();

            for (Entry<String,FeaturePreprocessingParams> e : per_feature.entrySet()) {
                if (e.getValue().role == FeaturePreprocessingParams.Role.INPUT) {
                    mapping.put(e.getKey(), e.getValue().type.equals(FeaturePreprocessingParams.FeatureType.NUMERIC));
                }
            }

            return new Coercion(mapping);
        }

        /**
         * Picks a per-feature conversion for features whose schema column has type "date".
         * Features with no entry get no action.
         */
        Normalization buildNormalization(Schema schema, Build.DssPipelineMeta meta) {
            Map<String,Normalization.Action> actions = new HashMap<>();

            // A backend starting with "MLLIB" switches date conversions to the MLLIB variants. A
            // null backend counts as not MLLIB.
            boolean isMLlib = meta.backend != null && meta.backend.startsWith("MLLIB");

            for (Entry<String,MinifiedResolvedPreprocessingParams.FeaturePreprocessingParams> e : per_feature.entrySet()) {
                SplitDesc.Schema.SchemaColumn column = schema.getColumn(e.getKey());

                // A feature missing from the schema is tolerated only if it is REJECT, TARGET or
                // WEIGHT. An INPUT or PROFILING feature with no column throws. Past this block,
                // column is non-null.
                if (column == null) {
                    switch (e.getValue().role) {
                        case REJECT:
                        case TARGET:
                        case WEIGHT:
                            continue;
                        default:
                            throw new IllegalArgumentException("Unknown feature " + e.getKey());
                    }
                }
                
                // The target never gets a normalization action, even when its column is a date.
                if (e.getValue().role == MinifiedResolvedPreprocessingParams.FeaturePreprocessingParams.Role.TARGET) {
                    continue;
                } if (e.getValue().type == MinifiedResolvedPreprocessingParams.FeaturePreprocessingParams.FeatureType.NUMERIC
                        && "date".equals(column.type)) {
                    actions.put(e.getKey(), isMLlib ? Normalization.Action.TO_MLLIB_EPOCH : Normalization.Action.TO_EPOCH);
                } else if (e.getValue().type == MinifiedResolvedPreprocessingParams.FeaturePreprocessingParams.FeatureType.CATEGORY
                        && "date".equals(column.type)) {
                    actions.put(e.getKey(), isMLlib ? Normalization.Action.TO_MLLIB_STRING : Normalization.Action.TO_STRING);
                }
            }

            return new Normalization(actions);
        }
    }

    /**
     * Reads the preprocessing parameters from the folder root and keeps only the
     * numeric/non-numeric flag per input feature.
     */
    public static Coercion coercion(URL resources) throws IOException {
        return parseURL(new URL(resources, "rpreprocessing_params.json"), MinifiedResolvedPreprocessingParams.class).buildCoercion();
    }

    /**
     * Only the schema part of the split description is read. The field initializers give an empty
     * schema and column list when the JSON omits those keys.
     */
    public static class SplitDesc {
        public static class Schema {
            public static class SchemaColumn {
                public String name;
                public String type;

                public SchemaColumn(String name, String type) {
                    this.name = name;
                    this.type = type;
                }
            }

            public List<SchemaColumn> columns = new ArrayList<>();

            /**
             * Linear scan that returns the first column with a matching name, or null when none
             * matches. Objects.equals makes a null key match a column whose name is null.
             */
            public SchemaColumn getColumn(String key) {
                for (SchemaColumn column: columns) {
                    if (Objects.equals(key, column.name)) return column;
                }
                return null;
            }
        }

        public Schema schema = new Schema();
    }

    /**
     * Reads the split schema from the "split" subfolder, then parses the preprocessing parameters
     * again and combines both with the metadata's backend.
     */
    public static Normalization normalization(URL resources, DssPipelineMeta meta) throws IOException {
        Schema schema = parseURL(new URL(resources, "split/split.json"), SplitDesc.class).schema;
        return parseURL(new URL(resources, "rpreprocessing_params.json"), MinifiedResolvedPreprocessingParams.class).buildNormalization(schema, meta);
    }

    //
    // PREPROC PIPELINE BUILDER
    //

    public static PreprocessingPipeline preprocessingPipeline(URL resources, DssPipelineMeta meta) throws IOException {
        // Stages come from the folder itself. In the partitioned builders this is each partition
        // folder, with that partition's column list from its own metadata.
        List<Processor> stages = Processors.importAllFrom(resources);
        PreprocessingPipeline pipe = new PreprocessingPipeline(meta.columns, stages);

        logger.info("Loaded preprocessing pipeline: ");
        logger.info(pipe.toString());

        return pipe;
    }

    //
    // REGRESSION PIPELINE BUILDER
    //
    public static RegressionPipeline regressionPipeline(URL resources) throws IOException {
        return regressionPipeline(resources, pipelineMeta(resources));
    }

    public static RegressionPipeline regressionPipeline(URL resources, DssPipelineMeta meta) throws IOException {
        return regressionPipeline(resources, meta, null);
    }

    public static RegressionPipeline regressionPipeline(URL resources, Map<String, URL> partitionUrls) throws IOException {
        return regressionPipeline(resources, pipelineMeta(resources), partitionUrls);
    }

    /**
     * Partitioned models reuse the root algorithm and check it once. Every partition is imported
     * with that same algorithm builder.
     */
    public static RegressionPipeline regressionPipeline(URL resources, DssPipelineMeta meta, Map<String, URL> partitionUrls) throws IOException {
        AlgorithmBuilding algo = getAlgorithm(meta);
        if (! algo.supports(AlgorithmBuilding.AlgorithmType.REGRESSION)) {
            throw new IllegalArgumentException("Trying to import a model trained with the " + algo + " algorithm, which does not support regression.");
        }
        // A null partitioning in the metadata selects the single-model path. Any non-null value
        // requires meta.partitions to be present, because its length and entries are read.
        if (meta.partitioning == null) {
            PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
            Regressor model = (Regressor)algo.builder.importFrom(resources, AlgorithmBuilding.AlgorithmType.REGRESSION);
            logger.info("Loaded model: " + model.toString());

            return new RegressionPipelineImpl(preproc, model);

        } else {
            // Keys are partition names from the metadata. The partitioned pipeline receives the
            // partitioning dimensions, their types and this map.
            Map<String, RegressionPipeline> partitions = new HashMap<>(meta.partitions.length);

            for (String partition: meta.partitions) {
                // A supplied map replaces the default layout entirely, and each partition is
                // looked up by its raw name. Otherwise the folder is "parts/<escaped name>/" under
                // the root, and the trailing slash keeps its files resolving inside that folder.
                URL partUrl = partitionUrls != null ? partitionUrls.get(partition) : new URL(resources, "parts/" + StringUtils.escape(partition) + "/");
                // Each partition reads its own metadata file for the preprocessing columns. The
                // algorithm check still uses the root metadata.
                PreprocessingPipeline preproc = preprocessingPipeline(partUrl, pipelineMeta(partUrl));
                Regressor model = (Regressor)algo.builder.importFrom(partUrl, AlgorithmBuilding.AlgorithmType.REGRESSION);
                partitions.put(partition, new RegressionPipelineImpl(preproc, model));
            }

            logger.info("Loading partitioned pipeline from " + meta.partitions.length + " partitions");
            return new PartitionedPipeline.Regression(meta.partitioning, meta.partitioningTypes, partitions);
        }
    }

    //
    // NONPROBA PIPELINE BUILDER
    //
    public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources) throws IOException {
        return nonProbabilisticClassificationPipeline(resources, pipelineMeta(resources));
    }

    public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources, DssPipelineMeta meta) throws IOException {
        return nonProbabilisticClassificationPipeline(resources, meta, null);
    }

    public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources, Map<String, URL> partitionUrls) throws IOException {
        return nonProbabilisticClassificationPipeline(resources, pipelineMeta(resources), partitionUrls);
    }

    /**
     * Same structure as the regression builder. Each pipeline, partitioned or not, also gets the
     * root metadata's class labels.
     */
    public static NonProbabilisticClassificationPipeline nonProbabilisticClassificationPipeline(URL resources, DssPipelineMeta meta, Map<String, URL> partitionUrls) throws IOException {
        AlgorithmBuilding algo = getAlgorithm(meta);

        if (! algo.supports(AlgorithmBuilding.AlgorithmType.CLASSIFICATION_ONLY)) {
            throw new IllegalArgumentException("Trying to import a model trained with the " + algo + " algorithm, which does not support classification.");
        }

        if (meta.partitioning == null) {
            PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
            Classifier model = (Classifier) algo.builder.importFrom(resources, AlgorithmBuilding.AlgorithmType.CLASSIFICATION_ONLY);
            logger.info("Loaded model: " + model.toString());
            return new NonProbabilisticClassificationPipelineImpl(preproc, model, meta.classes);

        } else {
            Map<String, NonProbabilisticClassificationPipeline> partitions = new HashMap<>(meta.partitions.length);

            for (String partition: meta.partitions) {
                URL partUrl = partitionUrls != null ? partitionUrls.get(partition) : new URL(resources, "parts/" + StringUtils.escape(partition) + "/");
                PreprocessingPipeline preproc = preprocessingPipeline(partUrl, pipelineMeta(partUrl));
                Classifier model = (Classifier)algo.builder.importFrom(partUrl, AlgorithmBuilding.AlgorithmType.CLASSIFICATION_ONLY);
                partitions.put(partition, new NonProbabilisticClassificationPipelineImpl(preproc, model, meta.classes));
            }

            logger.info("Loading partitioned pipeline from " + meta.partitions.length + " partitions");
            return new PartitionedPipeline.NonProbabilisticClassification(meta.partitioning, meta.partitioningTypes, partitions);
        }
    }

    //
    // BINARY PIPELINE BUILDER
    //
    private static class BinaryData {
        /**
         * Filled from the "activeClassifierThreshold" key of user_meta.json. A missing key leaves
         * Gson's primitive default of 0.0.
         */
        public double activeClassifierThreshold;
    }

    private static class BinaryPerfData {
        /**
         * Filled from the "probaPercentiles" key of perf.json. A missing key leaves the array
         * null.
         */
        public double[] probaPercentiles;
    }

    public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources) throws IOException {
        return binaryProbabilisticPipeline(resources, pipelineMeta(resources));
    }

    public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, DssPipelineMeta meta) throws IOException {
        return binaryProbabilisticPipeline(resources, meta, null, null);
    }

    public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, Double threshold, Map<String, URL> partitionUrls) throws IOException {
        return binaryProbabilisticPipeline(resources, pipelineMeta(resources), threshold, partitionUrls);
    }

    /**
     * Validated against PROBABILISTIC, the same capability the multiclass builder checks.
     */
    public static BinaryProbabilisticPipeline binaryProbabilisticPipeline(URL resources, DssPipelineMeta meta, Double threshold, Map<String, URL> partitionUrls) throws IOException {
        AlgorithmBuilding algo = getAlgorithm(meta);

        if (! algo.supports(AlgorithmBuilding.AlgorithmType.PROBABILISTIC)) {
            throw new IllegalArgumentException("Trying to import a model trained with the " + algo + " algorithm, which does not support binary probabilities.");
        }

        if (meta.partitioning == null) {
            double th;
            // A non-null argument takes precedence over the stored threshold. For example, passing
            // 0.3 ignores user_meta.json, while passing null reads it.
            if (threshold == null) {
                th = parseURL(new URL(resources, "user_meta.json"), BinaryData.class).activeClassifierThreshold;
            } else {
                th = threshold;
            }
            PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
            ProbabilisticClassifier model = (ProbabilisticClassifier) algo.builder.importFrom(resources, AlgorithmBuilding.AlgorithmType.PROBABILISTIC);
            logger.info("Loaded model: " + model.toString());
            // The calibrator is parsed by the algorithm's builder from the same folder as the
            // model.
            AbstractCalibrator calibrator = algo.builder.parseCalibrator(resources);
            double[] probaPercentiles = parseURL(new URL(resources, "perf.json"), BinaryPerfData.class).probaPercentiles;

            // The last argument is the partition name, which is null here and the partition's name
            // in the partitioned branch.
            return new BinaryProbabilisticPipelineImpl(preproc, model, meta.classes, th, probaPercentiles, calibrator, null);

        } else {
            Map<String, BinaryProbabilisticPipeline> partitions = new HashMap<>(meta.partitions.length);

            for (String partition: meta.partitions) {
                URL partUrl = partitionUrls != null ? partitionUrls.get(partition) : new URL(resources, "parts/" + StringUtils.escape(partition) + "/");
                PreprocessingPipeline preproc = preprocessingPipeline(partUrl, pipelineMeta(partUrl));
                ProbabilisticClassifier model = (ProbabilisticClassifier)algo.builder.importFrom(partUrl, AlgorithmBuilding.AlgorithmType.PROBABILISTIC);
                AbstractCalibrator calibrator = algo.builder.parseCalibrator(partUrl);
                // In this branch the threshold argument is not consulted. Each partition always
                // reads the threshold from its own user_meta.json.
                double th = parseURL(new URL(partUrl, "user_meta.json"), BinaryData.class).activeClassifierThreshold;
                double[] probaPercentiles = parseURL(new URL(partUrl, "perf.json"), BinaryPerfData.class).probaPercentiles;
                partitions.put(partition, new BinaryProbabilisticPipelineImpl(preproc, model, meta.classes, th, probaPercentiles, calibrator, partition));
            }

            logger.info("Loading partitioned pipeline from " + meta.partitions.length + " partitions");
            return new PartitionedPipeline.BinaryProbabilistic(meta.partitioning, meta.partitioningTypes, partitions);
        }
    }

    //
    // MULTI PIPELINE BUILDER
    //
    public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources) throws IOException {
        return multiclassProbabilisticPipeline(resources, pipelineMeta(resources));
    }

    public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources, DssPipelineMeta meta) throws IOException {
        return multiclassProbabilisticPipeline(resources, meta, null);
    }

    public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources, Map<String, URL> partitionUrls) throws IOException {
        return multiclassProbabilisticPipeline(resources, pipelineMeta(resources), partitionUrls);
    }

    /**
     * Same two paths as the binary builder, but with no threshold and no percentiles. Only the
     * model, class labels and calibrator are loaded.
     */
    public static MulticlassProbabilisticPipeline multiclassProbabilisticPipeline(URL resources, DssPipelineMeta meta, Map<String, URL> partitionUrls) throws IOException {
        AlgorithmBuilding algo = getAlgorithm(meta);

        if (! algo.supports(AlgorithmBuilding.AlgorithmType.PROBABILISTIC)) {
            throw new IllegalArgumentException("Trying to import a model trained with the " + algo + " algorithm, which does not support multiclass probabilities.");
        }

        if (meta.partitioning == null) {
            PreprocessingPipeline preproc = preprocessingPipeline(resources, meta);
            ProbabilisticClassifier model = (ProbabilisticClassifier)algo.builder.importFrom(resources, AlgorithmBuilding.AlgorithmType.PROBABILISTIC);
            logger.info("Loaded model: " + model.toString());
            AbstractCalibrator calibrator = algo.builder.parseCalibrator(resources);

            return new MulticlassProbabilisticPipelineImpl(preproc, model, meta.classes, calibrator, null);

        } else {
            Map<String, MulticlassProbabilisticPipeline> partitions = new HashMap<>(meta.partitions.length);

            for (String partition: meta.partitions) {
                URL partUrl = partitionUrls != null ? partitionUrls.get(partition) : new URL(resources, "parts/" + StringUtils.escape(partition) + "/");
                PreprocessingPipeline preproc = preprocessingPipeline(partUrl, pipelineMeta(partUrl));
                ProbabilisticClassifier model = (ProbabilisticClassifier) algo.builder.importFrom(partUrl, AlgorithmBuilding.AlgorithmType.PROBABILISTIC);
                AbstractCalibrator calibrator = algo.builder.parseCalibrator(partUrl);
                // The partition name is passed through to the sub-pipeline, as in the binary
                // builder. The unpartitioned path passes null.
                partitions.put(partition, new MulticlassProbabilisticPipelineImpl(preproc, model, meta.classes, calibrator, partition));
            }

            logger.info("Loading partitioned pipeline from " + meta.partitions.length + " partitions");
            return new PartitionedPipeline.MulticlassProbabilistic(meta.partitioning, meta.partitioningTypes, partitions);
        }
    }

    /**
     * A single shared java.util.logging logger for every builder. It is declared last but
     * initialized when the class loads, before any static builder method can run.
     */
    public static final Logger logger = Logger.getLogger("dku.scoring");

}
