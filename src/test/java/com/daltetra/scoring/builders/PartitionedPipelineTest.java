/*
 * Checks that a partitioned regression pipeline builds its partition key from the country as given
 * and from a month truncated out of several date forms. It also checks that a key with no
 * partition is reported, and that part folders can be supplied from a map.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.Observation;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.util.RawObservation;
import org.junit.Test;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static com.daltetra.scoring.TestModels.folder;
import static org.junit.Assert.assertEquals;

/**
 * Partitions "FR|2023-11" (intercept 100) and "New York|2023-11" (intercept 200), by country and
 * month.
 */
public class PartitionedPipelineTest {

    /**
     * x0 = 1 adds 1 to each intercept, so 101 means the FR partition and 201 the New York one.
     */
    private static RawObservation obs(String country, Object month) {
        Observation.Builder b = Observation.Utils.rawBuilder().with("x0", 1.0).with("country", country);
        // The month goes in through the Number or the String overload of with, matching how it was
        // passed.
        return RawObservation.cast((month instanceof Number ? b.with("month", (Number) month) : b.with("month", (String) month)).build());
    }

    @Test
    public void routesByDiscreteAndMonthDimensions() throws IOException {
        RegressionPipeline p = Build.regressionPipeline(folder("partitioned"));
        // epoch milliseconds of 2023-11-14
        assertEquals(101.0, p.predict(obs("FR", 1700000000000L)).get(), 0);
        // the microseconds do not carry the date into December
        assertEquals(201.0, p.predict(obs("New York", "2023-11-30T23:59:59.999999Z")).get(), 0);
        // neither an epoch nor a date: kept as it is
        assertEquals(101.0, p.predict(obs("FR", "2023-11")).get(), 0);

        Try<Double> missing = p.predict(obs("DE", 1700000000000L));
        // The message shows the whole key, with the month already truncated.
        assertEquals("Couldn't find model partition: DE|2023-11", missing.getMessage());
    }

    @Test
    public void partitionUrlsReplaceThePartsFolders() throws IOException {
        Map<String, URL> urls = new HashMap<>();
        // The two folders are swapped, so an FR observation is scored with the New York model.
        urls.put("FR|2023-11", folder("partitioned/parts/New York|2023-11"));
        urls.put("New York|2023-11", folder("partitioned/parts/FR|2023-11"));
        RegressionPipeline p = Build.regressionPipeline(folder("partitioned"), urls);
        assertEquals(201.0, p.predict(obs("FR", 1700000000000L)).get(), 0);
    }
}
