/*
 * Shows the Hearts dialog where a player who took every point picks how the points are scored.
 * Each of the two buttons builds a ShootersChoiceAction with its own option, passes it to the game
 * and closes the dialog. A press counts only when acceptInputAttempt() returns true.
 */
package com.ixdaria.hearts.view;

import android.app.Activity;
import android.view.View;

import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.ShootersChoiceOption;
import com.ixdaria.cardgame.hearts.action.ShootersChoiceAction;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.cardgame.ui.view.GameplayDialog;
import com.ixdaria.hearts.R;

public class ShootersChoiceDialog extends GameplayDialog<HeartsGame> {

    /**
     * Instance field initializers run after the superclass constructor returns and before the rest
     * of this constructor, so this lookup sees the dialog the super call set up.
     */
    private GameButton addButton = (GameButton)dialog.findViewById(R.id.buttonAdd);
    private GameButton subtractButton;

    public ShootersChoiceDialog(Activity context) {
        super(context, R.layout.shooters_choice_dialog);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAdd();
            }
        });

        subtractButton = (GameButton)dialog.findViewById(R.id.buttonSubtract);
        subtractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubtract();
            }
        });
    }

    protected void onAdd() {
        // If the input attempt is refused, nothing is sent to the game and the dialog stays open.
        if (!acceptInputAttempt()) {
            return;
        }

        ShootersChoiceAction action = new ShootersChoiceAction();
        action.setChoice(ShootersChoiceOption.AddToOpponents);
        game.playAction(action);
        close();
    }

    protected void onSubtract() {
        if (!acceptInputAttempt()) {
            return;
        }

        ShootersChoiceAction action = new ShootersChoiceAction();
        // This is the only step that differs from onAdd: the other of the two options.
        action.setChoice(ShootersChoiceOption.SubtractFromSelf);
        game.playAction(action);
        close();
    }
}
