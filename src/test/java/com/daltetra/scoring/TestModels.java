package com.daltetra.scoring;

import com.daltetra.scoring.util.RawObservation;

import java.net.URL;

/**
 * The saved model folders under src/test/resources/models/.
 */
public class TestModels {

    /**
     * The folder's URL, ending in "/" as Build needs.
     */
    public static URL folder(String name) {
        return TestModels.class.getClassLoader().getResource("models/" + name + "/");
    }

    /**
     * The observation x0 = 3, x1 = 1, scored by every model over those two features.
     */
    public static RawObservation x0x1() {
        return RawObservation.cast(Observation.Utils.rawBuilder().with("x0", 3.0).with("x1", 1.0).build());
    }
}
