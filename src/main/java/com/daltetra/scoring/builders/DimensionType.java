package com.daltetra.scoring.builders;

/**
 * How a partitioning dimension's value becomes part of the partition name: as it is (DISCRETE),
 * or as a date truncated to the year, month, day or hour.
 */
public enum DimensionType {
    DISCRETE, YEAR, MONTH, DAY, HOUR
}
