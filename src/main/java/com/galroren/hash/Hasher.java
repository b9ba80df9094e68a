package com.galroren.hash;

/**
 * Computes a hash of an input value.
 */
public interface Hasher<InputType, OutputType> {

    OutputType hash(InputType input);
}
