/*
 * Empty Codable marker: encoding writes nothing and decoding reads nothing, so instances carry no
 * state.
 */
package com.ixdaria.accountclient.model;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

public class AppGroupUser implements Codable {
    @Override
    public void initializeWithCoder(Coder coder) {
    }

    @Override
    public void encodeWithCoder(Coder coder) {

    }
}
