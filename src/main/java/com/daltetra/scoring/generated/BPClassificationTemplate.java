/*
 * Scores JSON lines from standard input with a binary probabilistic model and writes results to
 * standard output.
 */
package com.daltetra.scoring.generated;

public class BPClassificationTemplate extends AbstractGeneratedModel.BPClassification {

    public static void main(String[] args) {
        BPClassificationTemplate model = new BPClassificationTemplate();
        model.scoreJsonStream(System.in, System.out, System.err);
    }
}
