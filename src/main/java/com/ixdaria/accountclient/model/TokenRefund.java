package com.ixdaria.accountclient.model;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

/**
 * A stored type name that the account object factory can create, so an archive holding one
 * decodes. Nothing in this client makes or reads a refund, so it carries no fields: encoding writes
 * nothing and decoding reads nothing.
 */
public class TokenRefund implements Codable {
    @Override
    public void initializeWithCoder(Coder coder) {
    }

    @Override
    public void encodeWithCoder(Coder coder) {
    }
}
