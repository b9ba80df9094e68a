/*
 * An action that carries one ShootersChoiceOption. It is serialized through a Coder under the key
 * "choice", after the base Action fields.
 */
package com.ixdaria.cardgame.hearts.action;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.hearts.ShootersChoiceOption;
import com.ixdaria.coding.Coder;

public class ShootersChoiceAction extends Action {
    private ShootersChoiceOption choice;

    public ShootersChoiceOption getChoice() {
        return choice;
    }

    public void setChoice(ShootersChoiceOption choice) {
        this.choice = choice;
    }

    @Override
    public void initializeWithCoder(Coder coder) {
        super.initializeWithCoder(coder);

        // The decode must use the same "choice" key that encodeWithCoder writes. It must also run
        // after the superclass call, mirroring the encode order.
        choice = coder.decodeEnum("choice", ShootersChoiceOption.class);
    }

    @Override
    public void encodeWithCoder(Coder coder) {
        super.encodeWithCoder(coder);

        coder.encodeEnum("choice", choice);
    }

    @Override
    public String toString() {
        return "ShootersChoiceAction(" + choice + ")";
    }
}
