package com.daltetra.scoring;

/**
 * The outcome of a step that may fail: a value on success, a message (possibly null) on failure.
 * Gson writes it as a result line, so its fields are that line's keys: "success" always, then
 * "value" or "message".
 */
public class Try<T> {

    private final boolean success;
    private final T value;
    private final String message;

    private Try(boolean success, T value, String message) {
        this.success = success;
        this.value = value;
        this.message = message;
    }

    public static <T> Try<T> success(T value) {
        return new Try<>(true, value, null);
    }

    public static <T> Try<T> failure(String message) {
        return new Try<>(false, null, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isError() {
        return !success;
    }

    /**
     * Throws on a failure, carrying its message.
     */
    public T get() {
        if (!success) {
            throw new IllegalStateException(message);
        }
        return value;
    }

    // Nullable
    public String getMessage() {
        return message;
    }
}
