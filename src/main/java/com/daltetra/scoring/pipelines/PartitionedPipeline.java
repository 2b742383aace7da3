/*
 * Routes each raw observation to one of several sub-pipelines keyed by a partition name built from
 * the observation's partitioning columns. getPartition converts each dimension in order into a
 * string and joins the pieces with '|'. Discrete dimensions use the raw value, and time dimensions
 * use a UTC year, month, day or hour prefix. getPipeline then looks that name up in the partitions
 * map. The nested classes adapt this routing to the regression and classification contracts:
 * predictions are delegated to the chosen sub-pipeline, and calls on an existing Result are routed
 * by the partition name stored in that Result.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.DimensionType;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.util.DateUtils;
import com.daltetra.scoring.util.RawObservation;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

/**
 * P is the sub-pipeline type stored per partition. M is only the model type declared by getModel,
 * which always throws here.
 */
public abstract class PartitionedPipeline<P, M> extends AbstractPipeline<M> {
    protected final String[]              partitioning;
    protected final DimensionType[]       partitioningTypes;
    /**
     * Maps a partition name, in the exact form built by getPartition, to its sub-pipeline. The
     * constructor requires at least one entry.
     */
    protected final Map<String, P> partitions;

    protected PartitionedPipeline(String[] partitioning, DimensionType[] partitioningTypes, Map<String, P> partitions) {
        // There is no shared preprocessing or model, which is why getModel and getPreprocessing
        // throw instead of exposing these nulls.
        super(null, null);
        this.partitioning = partitioning;
        this.partitions = partitions;

        if (partitioning.length == 0) {
            throw new IllegalArgumentException("Empty partitioning");
        }

        if (partitions.isEmpty()) {
            throw new IllegalArgumentException("Partitioned pipeline with no partitions");
        }
        
        // A null types array means every dimension is discrete; two partitioning columns become
        // two DISCRETE entries. The length check below therefore only rejects a caller-supplied
        // array of the wrong size.
        if (null == partitioningTypes) {
            partitioningTypes = new DimensionType[this.partitioning.length];
            for (int i = 0; i < this.partitioning.length; i++)
                partitioningTypes[i] = DimensionType.DISCRETE;
        }

        if (partitioningTypes.length != this.partitioning.length) {
            throw new IllegalArgumentException("Different length of partitioning dimensions and types");
        }
        this.partitioningTypes = partitioningTypes;
    }

    @Override
    public M getModel() {
        throw new UnsupportedOperationException("Trying to fetch unpartitioned model of partitioned pipeline");
    }

    @Override
    public PreprocessingPipeline getPreprocessing() {
        throw new UnsupportedOperationException("Trying to fetch unpartitioned perprocessing of partitioned pipeline");
    }

    public String[] getPartitioning() {
        return partitioning;
    }

    /**
     * Exact key lookup. A missing partition gives a failed Try, not an exception, so a value never
     * seen during training fails softly at scoring time.
     */
    public Try<P> getPipeline(String partition) {
        if (!partitions.containsKey(partition)) {
            return Try.failure("Couldn't find model partition: " + partition);
        }
        return Try.success(partitions.get(partition));
    }

    public Try<P> getPipeline(RawObservation o) {
        Try<String> partition = getPartition(o);
        if (partition.isError()) {
            return Try.failure(partition.getMessage());
        }
        return getPipeline(partition.get());
    }

    public Try<String> getPartition(RawObservation o) {
        if (partitioning == null) {
            return Try.success(null);
        }
        StringBuilder sb = new StringBuilder();
        boolean separate = false;
        // Example: partitioning [country, ts] with types [DISCRETE, MONTH] gives the country
        // value, a '|', then the year, '-' and the zero-padded month. The order of partitioning
        // therefore fixes the order inside the name.
        for (int curPartitioning = 0; curPartitioning < partitioning.length; curPartitioning++) {
            String dimension = partitioning[curPartitioning];
            DimensionType dimensionType = partitioningTypes[curPartitioning];
            // Only presence is checked. A present time dimension whose value is null reaches
            // getTimeDimensionValue, which throws rather than returning a failed Try.
            if (!o.contains(dimension)) {
                return Try.failure("Can't get model partition without missing dimension: " + dimension);
            }
            // The separator goes before every dimension except the first, so a single dimension
            // yields its bare value.
            if (separate) {
                sb.append('|'); 
            } else {
                separate = true;
            }
            String dimensionValue;
            if (DimensionType.DISCRETE == dimensionType) {
                logger.fine("Handling dimension " + dimension + " as discrete");
                dimensionValue = o.getAsString(dimension);
            } else {
                logger.fine("Handling dimension " + dimension + " as time based");
                dimensionValue = getTimeDimensionValue(o, dimension, dimensionType);
            }
            logger.fine("Appending value " + dimensionValue + " to partition name for dimension " + dimension);
            sb.append(dimensionValue);
        }
        return Try.success(sb.toString());
    }

    /**
     * Only Strings and Numbers are accepted. Numbers are truncated to long and read as epoch
     * milliseconds. Anything else, including null, throws UnsupportedOperationException.
     */
    private String getTimeDimensionValue(RawObservation o, String dimension, DimensionType dimensionType) {
        Object dimensionObjValue = o.get(dimension);
        logger.fine("Analyzing time dimension " + dimension + " with value " + dimensionObjValue);
        String dimensionValue = null;
        if (dimensionObjValue instanceof String) {
            dimensionValue = getTimeDimensionValueFromString((String)dimensionObjValue, dimensionType);
        } else if (dimensionObjValue instanceof Number) {
            dimensionValue = getTimeDimensionValueFromTimeStamp(((Number)dimensionObjValue).longValue(), dimensionType);
        } else {
            throw new UnsupportedOperationException("Unknown dimension value type for " + dimension + " / " + dimensionType + ": " +
                                                    (dimensionObjValue == null ? "null" : dimensionObjValue.getClass().getName()));
        }
        return dimensionValue;
    }

    private String getTimeDimensionValueFromTimeStamp(long value, DimensionType dt) {
        String dimensionValue = "";
        Date date = new Date(value);
        // The calendar comes from DateUtils.getUTCCalendar, so the year, month, day and hour
        // pieces are taken in UTC rather than the JVM zone.
        Calendar cal = DateUtils.getUTCCalendar();
        cal.setTime(date);
        // Finer dimensions fall through to prepend the coarser components
        switch (dt) {
        // Resulting shapes: HOUR gives year-MM-dd-HH, DAY gives year-MM-dd, MONTH gives year-MM
        // and YEAR gives just the year. Each piece is zero-padded to two digits.
        case HOUR:
            dimensionValue = String.format("-%02d", cal.get(Calendar.HOUR_OF_DAY));
        case DAY:
            dimensionValue = String.format("-%02d", cal.get(Calendar.DAY_OF_MONTH)) + dimensionValue;
        case MONTH:
            // Calendar.MONTH is zero-based, hence the +1: January is 0 and becomes "-01".
            dimensionValue = String.format("-%02d", cal.get(Calendar.MONTH) + 1) + dimensionValue;
        case YEAR:
            break;
        // DISCRETE or any other non-time type lands here and throws.
        default:
            throw new UnsupportedOperationException("Unhandled dimension type " + dt.name());
        }
        // The year is prepended last for every accepted type, because the switch only builds the
        // finer suffix.
        dimensionValue = String.format("%02d", cal.get(Calendar.YEAR)) + dimensionValue;
        logger.fine("Generated dimension value " + dimensionValue + " from epoch " + value);
        return dimensionValue;
    }


    /**
     * A string is tried as a decimal long first, so "12345" is treated as epoch milliseconds. Next
     * it is tried as an ISO UTC date through DateUtils. Otherwise the raw string itself becomes
     * the dimension value and matches only a partition key holding that same text.
     */
    private String getTimeDimensionValueFromString(String value, DimensionType dt) {
        try {
            long epoch = Long.parseLong(value);
            logger.fine("Matched " + value + " as long / timestamp");
            return getTimeDimensionValueFromTimeStamp(epoch, dt);
        } catch (NumberFormatException nfe) {
            try {
                long epoch = DateUtils.parseISOUTCWithMicroseconds(value);
                logger.fine("Matched " + value + " as ISO UTC");
                return getTimeDimensionValueFromTimeStamp(epoch, dt);
            } catch (ParseException pe) {
                logger.fine("Not an epoch nor a date ; returning as is");
                return value;
            }
        }
    }

    public static class Regression extends PartitionedPipeline<RegressionPipeline, Regressor> implements RegressionPipeline {
        public Regression(String[] partitioning, DimensionType[] partitioningTypes, Map<String, RegressionPipeline> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }

        @Override
        public Try<Double> predict(RawObservation o) {
            // Routing failures, such as a missing dimension or an unknown partition, come back as
            // failed Try values; otherwise the chosen sub-pipeline's result is returned unchanged.
            Try<RegressionPipeline> p = getPipeline(o);
            if (p.isError()) {
                return Try.failure(p.getMessage());
            }
            return p.get().predict(o);
        }
    }

    static abstract class Classification<P extends ClassificationPipeline, M extends Classifier> extends PartitionedPipeline<P, M> implements ClassificationPipeline {
        protected Classification(String[] partitioning, DimensionType[] partitioningTypes, Map<String, P> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }

        @Override
        public String[] getClasses() {
            // Reports the classes of whichever sub-pipeline the map iterator yields first; the
            // constructor's non-empty check keeps next() from failing. The answer stands for every
            // partition only when all partitions share one class list.
            return partitions.values().iterator().next().getClasses();
        }

        @Override
        public Try<Result> getPredictionResults(RawObservation o) {
            // The partition is recomputed from the observation itself, so it must still contain
            // every partitioning column.
            Try<P> p = getPipeline(o);
            if (p.isError()) {
                return Try.failure(p.getMessage());
            }
            return p.get().getPredictionResults(o);
        }

        /**
         * Unlike the Try-based lookups, this throws IllegalArgumentException for a Result with no
         * partition or an unknown one. The partition name carried by the Result selects the
         * sub-pipeline that produced it.
         */
        protected P getPipeline(Result result) {
            if (result.getPartition() == null) {
                throw new IllegalArgumentException("No partition specified");
            }
            Try<P> p = getPipeline(result.getPartition());
            if (p.isError()) {
                throw new IllegalArgumentException(p.getMessage());
            }
            return p.get();
        }

        @Override
        public Map<String, Double> remapProbabilities(Result result) {
            return getPipeline(result).remapProbabilities(result);
        }
    }

    public static class NonProbabilisticClassification extends PartitionedPipeline.Classification<NonProbabilisticClassificationPipeline, Classifier> implements NonProbabilisticClassificationPipeline {
        public NonProbabilisticClassification(String[] partitioning, DimensionType[] partitioningTypes, Map<String, NonProbabilisticClassificationPipeline> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }

        @Override
        public Try<String> predict(RawObservation o) {
            // Only predict routes to a sub-pipeline in this variant; both probability-based
            // operations below throw.
            Try<NonProbabilisticClassificationPipeline> p = getPipeline(o);
            if (p.isError()) {
                return Try.failure(p.getMessage());
            }
            return p.get().predict(o);
        }

        @Override
        public Try<Result> getPredictionResults(RawObservation o) {
            throw new UnsupportedOperationException("Probabilistic request on non-probabilistic pipeline");
        }

        @Override
        public Map<String, Double> remapProbabilities(Result result) {
            throw new UnsupportedOperationException("Probabilistic request on non-probabilistic pipeline");
        }
    }

    /**
     * Adds nothing beyond the inherited routing of getPredictionResults and remapProbabilities.
     */
    public static class MulticlassProbabilistic extends PartitionedPipeline.Classification<MulticlassProbabilisticPipeline, ProbabilisticClassifier> implements MulticlassProbabilisticPipeline {
        public MulticlassProbabilistic(String[] partitioning, DimensionType[] partitioningTypes, Map<String, MulticlassProbabilisticPipeline> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }
    }

    public static class BinaryProbabilistic extends PartitionedPipeline.Classification<BinaryProbabilisticPipeline, ProbabilisticClassifier> implements BinaryProbabilisticPipeline {
        public BinaryProbabilistic(String[] partitioning, DimensionType[] partitioningTypes, Map<String, BinaryProbabilisticPipeline> partitions) {
            super(partitioning, partitioningTypes, partitions);
        }

        /**
         * There is no observation or Result to pick a partition from, so the threshold cannot be
         * answered and the call throws.
         */
        @Override
        public double getThreshold() {
            throw new UnsupportedOperationException("Unpartitioned operation on partitioned pipeline");
        }

        @Override
        public Try<Short> getProbaPercentile(Result result) {
            // Routed by the Result's partition name, so it throws IllegalArgumentException if that
            // name is null or unknown.
            return getPipeline(result).getProbaPercentile(result);
        }
    }

    public static final Logger logger = Logger.getLogger("dku.scoring");
}
