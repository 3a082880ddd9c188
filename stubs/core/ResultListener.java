package core;

/**
 * Stand-in for the host framework's one-result listener.
 */
public interface ResultListener<T> {
    void onResult(T result);
}
