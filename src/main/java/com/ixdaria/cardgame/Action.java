/*
 * Base for game moves whose coding hooks do nothing and whose hashCode returns 0 unless a subclass
 * overrides it.
 */
package com.ixdaria.cardgame;

import com.ixdaria.coding.Codable;
import com.ixdaria.coding.Coder;

public abstract class Action implements Codable {

    public Action() { }

    @Override
    public void initializeWithCoder(Coder coder) { }

    @Override
    public void encodeWithCoder(Coder coder) { }

    @Override
    public int hashCode() {
        return 0;
    }
}
