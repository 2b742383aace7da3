/*
 * Provides the shared base for generated scoring models. The base constructor finds a per-class
 * resource folder on the classpath and builds the coercion and normalization steps from it. Each
 * nested subclass constructor then builds its own pipeline from the same folder, so the base
 * constructor must finish first. A prediction goes through the observation builder, which applies
 * coercion and normalization, then through the subclass pipeline, and comes back as a Try holding
 * a Prediction value. All fields are transient, so serialization keeps only the class, and
 * readResolve rebuilds the model from its resources.
 */
package com.daltetra.scoring.generated;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.daltetra.scoring.ClassificationModel;
import com.daltetra.scoring.ClassificationResult;
import com.daltetra.scoring.Model;
import com.daltetra.scoring.Observation;
import com.daltetra.scoring.RegressionModel;
import com.daltetra.scoring.RegressionResult;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.builders.ObservationBuilder;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClassificationPipeline;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.util.RawObservation;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Scanner;

// Base class for generated models; resources are loaded from "<package>/_<ClassName>/"
@SuppressWarnings("serial")
public abstract class AbstractGeneratedModel<T> implements Model<T>, Serializable {

    /**
     * Set from the class loader's getResource, which returns null when no such folder exists on
     * the classpath.
     */
    protected final transient URL resources;
    protected final transient Coercion coercion;
    protected final transient Normalization normalization;

    public AbstractGeneratedModel() {
        String pkg = getClass().getPackage().getName();
        String cls = getClass().getSimpleName();

        // For a class named Churn in package a.b, this gives "a/b/_Churn/", a folder beside the
        // class file whose name starts with an underscore.
        String path = pkg.replace('.', '/') + "/_" + cls + "/";

        // The class loader resolves names from the classpath root, so the path must not start with
        // a slash.
        resources = getClass().getClassLoader().getResource(path);

        try {
            coercion = Build.coercion(resources);
            // Normalization needs the pipeline metadata read from the same folder, so that
            // metadata is loaded first and passed in. IOException is rethrown unchecked, so a
            // model whose resources cannot be read fails at construction.
            normalization = Build.normalization(resources, Build.pipelineMeta(resources));
        } catch (IOException e) {
            throw new IllegalStateException("Could not initialize model", e);
        }
    }

    @Override
    public Observation.Builder observationBuilder() {
        // Each call returns a new builder, and every builder shares this model's coercion and
        // normalization.
        return new ObservationBuilder.NormalizingCoercingBuilder(coercion, normalization);
    }

    /**
     * Takes the class count and the labels from the pipeline's classes array. scoreJsonStream uses
     * the position of each label in that array to pair it with a probability.
     */
    public static abstract class Classification extends AbstractGeneratedModel<ClassificationResult> implements ClassificationModel {

        protected abstract ClassificationPipeline getPipeline();

        @Override public int getNumClasses() {
            return getPipeline().getClasses().length;
        }

        @Override public Collection<String> getClassLabels() {
            return Arrays.asList(getPipeline().getClasses());
        }
    }

    public static class Regression extends AbstractGeneratedModel<RegressionResult> implements RegressionModel {

        protected final transient RegressionPipeline pipe;

        /**
         * Runs after the base constructor, so resources is already set when the pipeline is read
         * from it.
         */
        public Regression() {
            try {
                pipe = Build.regressionPipeline(resources);
            } catch (IOException e) {
                throw new IllegalStateException("Could not initialize model pipeline", e);
            }
        }

        @Override
        public Try<RegressionResult> predict(Observation o) {
            Try<Double> res = pipe.predict(RawObservation.cast(o));

            // A failure keeps only the pipeline's message. A success wraps the raw double in
            // Prediction.Regression.
            return res.isError() ? Try.failure(res.getMessage()) :
                    Try.<RegressionResult>success(new Prediction.Regression(res.get()));
        }
    }

    public static class NPClassification extends Classification {

        protected final transient NonProbabilisticClassificationPipeline pipe;

        public NPClassification() {
            try {
                pipe = Build.nonProbabilisticClassificationPipeline(resources);
            } catch (IOException e) {
                throw new IllegalStateException("Could not initialize model pipeline", e);
            }
        }

        @Override protected ClassificationPipeline getPipeline() {
            return pipe;
        }

        @Override
        public Try<ClassificationResult> predict(Observation o) {
            Try<String> res = pipe.predict(RawObservation.cast(o));

            return res.isError() ? Try.failure(res.getMessage()) :
                    Try.<ClassificationResult>success(new Prediction.NPClassification(res.get()));
        }
    }

    /**
     * Marker shared by both probabilistic variants; scoreJsonStream tests for it to choose the
     * label-keyed output.
     */
    abstract static class PClassification extends Classification {}

    public static class BPClassification extends PClassification {

        protected final transient BinaryProbabilisticPipeline pipe;

        public BPClassification() {
            try {
                pipe = Build.binaryProbabilisticPipeline(resources);
            } catch (IOException e) {
                throw new IllegalStateException("Could not initialize model pipeline", e);
            }
        }

        @Override protected ClassificationPipeline getPipeline() {
            return pipe;
        }

        @Override
        public Try<ClassificationResult> predict(Observation o) {
            // getPredictionResults returns the label and the probability array together, so one
            // pipeline call fills both fields of the prediction.
            Try<ClassificationPipeline.Result> res = pipe.getPredictionResults(RawObservation.cast(o));

            return res.isError() ? Try.failure(res.getMessage()) :
                    Try.<ClassificationResult>success(new Prediction.PClassification(
                            res.get().getPrediction(),
                            res.get().getProbabilities()));
        }
    }

    public static class MPClassification extends PClassification {

        protected final transient MulticlassProbabilisticPipeline pipe;

        public MPClassification() {
            try {
                pipe = Build.multiclassProbabilisticPipeline(resources);
            } catch (IOException e) {
                throw new IllegalStateException("Could not initialize model pipeline", e);
            }
        }

        @Override protected ClassificationPipeline getPipeline() {
            return pipe;
        }

        @Override
        public Try<ClassificationResult> predict(Observation o) {
            // Same handling as the binary variant; here the probability array has one entry per
            // class.
            Try<ClassificationPipeline.Result> res = pipe.getPredictionResults(RawObservation.cast(o));

            return res.isError() ? Try.failure(res.getMessage()) :
                    Try.<ClassificationResult>success(new Prediction.PClassification(
                            res.get().getPrediction(),
                            res.get().getProbabilities()));
        }
    }

    /**
     * Reads one JSON object per line from the input, scores it and writes the
     * JSON-serialized result to the output, one line per observation.
     * Scoring continues until the end of the input stream.
     * @param in input stream of JSON objects
     * @param out where results are written
     * @param err where stack traces of failures are written, may be null
     */
    public void scoreJsonStream(InputStream in, PrintStream out, PrintStream err) {

        // A single Gson instance serializes every output line, either the Try itself or a wrapper
        // around it.
        Gson gson = new GsonBuilder().create();

        Scanner input = new Scanner(in);

        while (input.hasNextLine()) {

            String line = input.nextLine();
            // Blank or whitespace-only lines produce no output, so output lines match non-blank
            // input lines one for one.
            if (line.trim().isEmpty())
                continue;

            String output;

            try {

                JsonReader obj = new JsonReader(new StringReader(line));
                // Lenient mode lets the reader accept non-standard JSON, such as unquoted names.
                obj.setLenient(true);
                // A line whose top-level value is not an object throws here, and the catch below
                // reports it as a failure.
                obj.beginObject();

                Observation.Builder obsBuilder = observationBuilder();

                while (obj.hasNext()) {
                    String name = obj.nextName();
                    switch (obj.peek()) {
                        case NUMBER:
                            // A number becomes a double only when coercion marks the field
                            // numeric. Otherwise its literal text is kept, so 42 in a categorical
                            // field arrives as "42". The identity comparison treats a null answer
                            // as non-numeric without unboxing it.
                            if (coercion.isNumeric(name) == Boolean.TRUE)
                                obsBuilder.with(name, obj.nextDouble());
                            else
                                obsBuilder.with(name, obj.nextString());
                            break;
                        case STRING:
                            obsBuilder.with(name, obj.nextString());
                            break;
                        case BOOLEAN:
                            // Booleans reach the builder as the strings "true" or "false".
                            obsBuilder.with(name, Boolean.toString(obj.nextBoolean()));
                            break;
                        case NULL:
                            // The cast selects the String overload of with, so the field is
                            // recorded with a null value. nextNull then consumes the token.
                            obsBuilder.with(name, (String) null);
                            obj.nextNull();
                            break;
                        // Nested objects and arrays are skipped whole, so such fields are left out
                        // of the observation.
                        default: // skip values we can't parse (Object/Array/End_Document)
                            obj.skipValue();
                    }
                }
                // Only the first object on the line is read; anything after it is ignored.
                obj.endObject();

                Try<? extends T> result = predict(obsBuilder.build());

                // A successful result from a probabilistic model is rewrapped so its probabilities
                // print as a label-to-probability map. Failures and other model types print the
                // Try unchanged.
                if (this instanceof PClassification && result.isSuccess()) {
                    // Output probabilities as a {label: probability} map
                    Try<Prediction.PClassificationWithMap> wrapped = Try.success(
                            new Prediction.PClassificationWithMap(
                                    (Prediction.PClassification) result.get(),
                                    ((Classification) this).getPipeline().getClasses()));
                    output = gson.toJson(wrapped);
                }
                else {
                    output = gson.toJson(result);
                }

            } catch (Exception e) {
                // Any exception from parsing or scoring becomes a failed Try carrying the
                // exception message, and the loop moves on to the next line.
                output = gson.toJson(Try.failure(e.getMessage()));
                if (err != null)
                    e.printStackTrace(err);
            }

            // Exactly one line is written per non-blank input line, whether it holds a result or a
            // failure.
            out.println(output);
        }
    }

    // All state is transient, so deserialization re-creates the model from its resources
    protected Object readResolve() throws ObjectStreamException {
        // Class.newInstance needs an accessible no-argument constructor; the new instance reloads
        // everything from the class's resource folder.
        try {
            return getClass().newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Error when de-serializing " + getClass().getCanonicalName(), e);
        }
    }
}
