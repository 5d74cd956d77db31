/*
 * Wraps a fixed instance in a Guice Provider whose get returns that same instance on every call.
 */
package unnamed;

import com.google.inject.Provider;

public final class Providers {
    public static <T> Provider<T> of(final T instance) {
        return new Provider<T>() {
            @Override
            public T get() {
                return instance;
            }

            @Override
            public String toString() {
                return "of(" + instance + ")";
            }
        };
    }

}
