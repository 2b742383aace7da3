/*
 * Builds regression pipelines from test model folders and checks the prediction of each algorithm
 * on the shared x0x1 observation. It also checks that a linear model fed a vector of the wrong
 * length returns its failure as an error Try carrying a message.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.Try;
import org.junit.Test;

import java.io.IOException;
import java.net.URL;

import static com.daltetra.scoring.TestModels.folder;
import static com.daltetra.scoring.TestModels.x0x1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class RegressionPipelineTest {

    /**
     * Loads the folder "regression/<name>", builds a regression pipeline from it, scores x0x1 and
     * unwraps the Try with get(), so a failed prediction surfaces here rather than as a number.
     */
    private static double predict(String name) throws IOException {
        return Build.regressionPipeline(folder("regression/" + name)).predict(x0x1()).get();
    }

    @Test
    public void eachAlgorithmPredicts() throws IOException {
        assertEquals(1 + 2 * 3 - 1, predict("linear"), 1e-9);
        // trees split x0 at 0.5; the right leaves hold 3 and 6
        assertEquals(4.5, predict("forest"), 1e-9);
        assertEquals(2 + 0.1 * 10, predict("gbr"), 1e-9);
        assertEquals(2 * Math.exp(0.1 * 10), predict("gbr_gamma"), 1e-9);
        // right at the root (x0), then right again (x1): leaf 6
        assertEquals(30.0, predict("tree"), 1e-9);
        // hidden layer relu(3, 1 - 2) = (3, 0), output 0.5 + 3
        assertEquals(3.5, predict("mlp"), 1e-9);
    }

    @Test
    public void linearModelFailsOnVectorOfWrongSize() throws IOException {
        URL url = folder("regression/linear");
        Build.DssPipelineMeta meta = Build.pipelineMeta(url);
        // With the column list cut to x0, the pipeline builds a vector that no longer matches the
        // coefficient length stored in the folder.
        meta.columns = new String[] {"x0"};
        // The second overload takes the edited meta in place of the one stored with the model.
        Try<Double> res = Build.regressionPipeline(url, meta).predict(x0x1());
        assertTrue(res.isError());
        assertEquals("Vector size and coefficient length do not match.", res.getMessage());
    }
}
