/*
 * Turns the preprocessing file of a saved model folder into Processor objects, one per stage, in
 * file order. importAllFrom reads the whole array into StageData records, and build picks a
 * constructor from each record's type, passing only the fields that type uses. Interactions stages
 * keep their items as raw JSON, so that interaction can read each item twice: once into
 * InteractionData for the fixed keys, and once for its "values" according to the item's type. An
 * unknown stage or interaction type stops the import with an IllegalArgumentException.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.pipelines.Binarizer;
import com.daltetra.scoring.pipelines.CountVectorizer;
import com.daltetra.scoring.pipelines.DerivativesGenerator;
import com.daltetra.scoring.pipelines.HashingVectorizer;
import com.daltetra.scoring.pipelines.ImpactCoder;
import com.daltetra.scoring.pipelines.Interactions;
import com.daltetra.scoring.pipelines.Interactions.CategoricalCategoricalInteraction.StringPair;
import com.daltetra.scoring.pipelines.Processor;
import com.daltetra.scoring.pipelines.Rescaler;
import com.daltetra.scoring.pipelines.Tokenizer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the preprocessing stages from their JSON serialization.
 */
public class Processors {

    /**
     * A JSON array of stages, applied in array order. Resolved against the folder URL, which must
     * end with "/".
     */
    public static final String PREPROCESSING_FILE = "preprocessing.json";

    /**
     * Filled in by Gson from one stage: type is the processor's class name, and the other keys
     * are its constructor's parameters by name.
     */
    static class StageData {
        /**
         * Gson fills these by exact field name, so each must be spelled like its JSON key,
         * inv_scales included. A key that a stage leaves out leaves its field null.
         */
        String type;
        String[] columns;
        double[] shifts;
        double[] inv_scales;
        String[] outputColumns;
        double[] thresholds;
        String[][] vocabularies;
        HashingVectorizer.Method method;
        int[] numFeatures;
        String[][] levels;
        String[][] outputNames;
        double[][][] encodings;
        double[][] defaults;
        JsonObject[] interactions;
    }

    /**
     * One item of an Interactions stage. "values" is a list of levels for NumericalCategorical
     * and a list of pairs for CategoricalCategorical, so it is read by type.
     */
    static class InteractionData {
        /**
         * Keys absent from an item leave these fields at Java defaults: null strings, false for
         * rescale, and 0.0 for shift and invScale. NumericalCategorical reads num and cat, and the
         * other two types read column_1 and column_2.
         */
        String type;
        String column_1;
        String column_2;
        boolean rescale;
        double shift;
        double invScale;
        String num;
        String cat;
    }

    /**
     * One shared instance serves every import, and Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();

    public static List<Processor> importAllFrom(URL resources) throws IOException {
        // For a folder URL ending in .../models/x/, this reads .../models/x/preprocessing.json.
        StageData[] stages = BuildUtils.parseURL(new URL(resources, PREPROCESSING_FILE), StageData[].class);
        List<Processor> processors = new ArrayList<>(stages.length);
        for (StageData stage : stages) {
            processors.add(build(stage));
        }
        return processors;
    }

    private static Processor build(StageData s) {
        switch (s.type) {
            case "Rescaler":
                // For example, columns ["age"], shifts [40] and inv_scales [0.1] become new
                // Rescaler(["age"], [40.0], [0.1]).
                return new Rescaler(s.columns, s.shifts, s.inv_scales);
            case "Binarizer":
                return new Binarizer(s.columns, s.outputColumns, s.thresholds);
            case "DerivativesGenerator":
                return new DerivativesGenerator(s.columns);
            case "CountVectorizer":
                // Tokenizers are not read from the file: each text column gets its own new
                // Tokenizer, so the array always has the columns' length.
                return new CountVectorizer(s.columns, tokenizers(s.columns.length), s.vocabularies);
            case "HashingVectorizer":
                return new HashingVectorizer(s.columns, s.method, tokenizers(s.columns.length), s.numFeatures);
            case "ImpactCoder":
                return new ImpactCoder(s.columns, s.levels, s.outputNames, s.encodings, s.defaults);
            case "Interactions":
                // Items are built in file order, and the list keeps that order.
                List<Interactions.Interaction> interactions = new ArrayList<>(s.interactions.length);
                for (JsonObject item : s.interactions) {
                    interactions.add(interaction(item));
                }
                return new Interactions(interactions);
            default:
                throw new IllegalArgumentException("Unknown preprocessing stage type: " + s.type);
        }
    }

    private static Tokenizer[] tokenizers(int count) {
        Tokenizer[] res = new Tokenizer[count];
        for (int i = 0; i < count; i++) {
            res[i] = new Tokenizer();
        }
        return res;
    }

    private static Interactions.Interaction interaction(JsonObject item) {
        // No field here matches "values", so Gson skips that key in this pass.
        InteractionData d = gson.fromJson(item, InteractionData.class);
        switch (d.type) {
            case "NumericalNumerical":
                return new Interactions.NumericalNumericalInteraction(d.column_1, d.column_2, d.rescale, d.shift, d.invScale);
            case "NumericalCategorical":
                // The levels go into a set, so duplicates collapse and their order is lost.
                Set<String> levels = new HashSet<>(Arrays.asList(gson.fromJson(item.get("values"), String[].class)));
                return new Interactions.NumericalCategoricalInteraction(d.num, d.cat, levels);
            case "CategoricalCategorical":
                Set<StringPair> pairs = new HashSet<>();
                // Each inner array gives one pair from its first two strings. Because the pairs go
                // into a HashSet, pairs that StringPair treats as equal are kept once.
                for (String[] pair : gson.fromJson(item.get("values"), String[][].class)) {
                    pairs.add(new StringPair(pair[0], pair[1]));
                }
                return new Interactions.CategoricalCategoricalInteraction(d.column_1, d.column_2, pairs);
            default:
                throw new IllegalArgumentException("Unknown interaction type: " + d.type);
        }
    }
}
