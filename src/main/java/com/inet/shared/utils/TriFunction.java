package com.inet.shared.utils;

/**
 * Functional interface for functions with three arguments.
 * 
 * @param <T> the type of the first argument of the function
 * @param <U> the type of the second argument of the function
 * @param <V> the type of the third argument of the function
 * @param <R> the return type of the function
 */
@FunctionalInterface
public interface TriFunction<T, U, V, R>
{

    /**
     * Calls the function with the given arguments.
     * 
     * @param t the first argument of the function
     * @param u the second argument of the function
     * @param v the third argument of the function
     * @return the output of the function
     */
    R apply(T t, U u, V v);
}
