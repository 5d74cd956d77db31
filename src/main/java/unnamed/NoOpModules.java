package unnamed;

public final class NoOpModules {
    /**
     * Module whose configure adds no bindings, usable wherever a BindingModule is required but
     * nothing should be bound.
     */
    public static final BindingModule noOpModule = new BindingModule() {
        @Override
        public void configure(ModuleBinder binder) {
        }
    };

}
