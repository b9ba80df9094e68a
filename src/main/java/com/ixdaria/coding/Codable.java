/*
 * Pairs writing an object's state to a Coder with restoring it from one.
 */
package com.ixdaria.coding;

public interface Codable {
    void encodeWithCoder(Coder encoder);
    void initializeWithCoder(Coder decoder);
}
