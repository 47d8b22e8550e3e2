package callback;

import io.reactivex.functions.Consumer;

/**
 * Receives a request's result or its error.
 */
public interface ConsumerCallback<T> extends Consumer<T> {
}
