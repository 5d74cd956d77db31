package unnamed;

import com.google.inject.Binder;
import com.google.inject.Module;

public final class NoOpModules {
    /**
     * Module whose configure adds no bindings, usable wherever a Module is required but nothing
     * should be bound.
     */
    public static final Module noOpModule = new Module() {
        @Override
        public void configure(Binder binder) {
        }
    };

}
