package com.galroren.util;

/**
 * A callback that receives one value and returns nothing. Not to be confused with
 * java.util.function.Function.
 */
public interface Function<T> {

    void run(T param);
}
