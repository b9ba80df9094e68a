package com.galroren.util;

/**
 * A test on one value.
 */
public interface Predicate<T> {

    boolean apply(T input);
}
