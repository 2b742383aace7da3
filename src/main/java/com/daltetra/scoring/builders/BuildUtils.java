/*
 * Gson-based helpers that read a JSON document from a URL or stream into a given class, decoding
 * as UTF-8 and optionally gunzipping first. Every parse builds a new Gson from one shared static
 * builder, so adapters added through registerAdapter apply to all parses made after the
 * registration.
 */
package com.daltetra.scoring.builders;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class BuildUtils {
    /**
     * Combinator for easily creating sets.
     */
    @SafeVarargs
    public static <T> Set<T> set(T...e) {
        // Duplicates collapse and order is not kept. For example, set("a", "b", "a") has two
        // elements.
        HashSet<T> set = new HashSet<>();
        for (T t: e) set.add(t);
        return set;
    }

    public static <T> T parseURL(URL url, Class<T> classOfT) throws IOException {
        // The stream is closed when parsing finishes or throws, so callers never manage it.
        try (InputStream is = url.openStream()) {
            return parse(is, classOfT);
        }
    }

    public static <T> T parse(InputStream in, Class<T> classOfT) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // Gson returns null when the input is empty. Callers such as the pipeline builders
            // then fail when dereferencing a field.
            return gson().fromJson(reader, classOfT);
        }
    }

    public static <T> T parseGzippedURL(URL url, Class<T> classOfT) throws IOException {
        try (InputStream is = url.openStream()) {
            return parseGzipped(is, classOfT);
        }
    }

    public static <T> T parseGzipped(InputStream in, Class<T> classOfT) throws IOException {
        // Decompression wraps the raw stream before UTF-8 decoding. Input that is not gzip fails
        // when the GZIPInputStream is constructed, with an IOException.
        try (GZIPInputStream gis = new GZIPInputStream(in);
             InputStreamReader reader = new InputStreamReader(gis, StandardCharsets.UTF_8)) {
            return gson().fromJson(reader, classOfT);
        }
    }

    /**
     * Mutates the shared builder. An adapter only affects parses started after this call, since
     * each parse creates its own Gson.
     */
    public static void registerAdapter(Type t, Object a){
    	gsonBuilder.registerTypeAdapter(t, a);
    }
    
    private static GsonBuilder gsonBuilder = new GsonBuilder();

	private static Gson gson() {
		// A new Gson is created on every call so that it reflects the current set of registered
		// adapters.
		return gsonBuilder.create(); 
	}
	


}
