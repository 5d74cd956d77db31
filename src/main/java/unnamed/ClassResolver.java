package unnamed;

/** Finds a class a manifest names, the name being whole, or relative to the package (".App" or "App"). */
public class ClassResolver<T> {

    private final String packageName, className;

    public ClassResolver(String packageName, String className) {
        this.packageName = packageName;
        this.className = className;
    }

    @SuppressWarnings("unchecked")
    public Class<T> resolve() throws ClassNotFoundException {
        // With package com.a: ".App" and "App" both give com.a.App, while "x.App" is taken as a
        // full name.
        String name = className.startsWith(".") ? packageName + className
                : className.contains(".") ? className : packageName + "." + className;
        // The cast is unchecked: a class of another type comes back without error and fails only
        // where it is used as T.
        return (Class<T>) Class.forName(name);
    }
}
