/*
 * Shows a dialog offering three ways out when the player has no tokens for multiplayer: close it,
 * open the token store through the UI delegate, or leave multiplayer through the controller. Both
 * collaborators are filled in by the dependency injector during setup(), and the setters at the
 * end of the class accept them by field name. Every button dismisses the dialog first and then
 * does its own action.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.view.View;

import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;

public class MultiplayerOutOfTokensDialog extends GameDialog {

    MultiplayerController<?> multiplayerController;
    MultiplayerUiDelegate<?> multiplayerUIDelegate;

    public MultiplayerOutOfTokensDialog(Context context) {
        super(context);
    }

    public MultiplayerOutOfTokensDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void setup() {
        super.setup();

        // These strings name the fields that receive the objects, so they must stay in step with
        // the field names and setters; a mismatch would leave a field null until a button tries to
        // use it.
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");

        setContentView(R.layout.multiplayer_out_of_tokens_dialog);

        GameButton cancelButton = findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close the dialog.
                dismiss();
            }
        });

        GameButton buyTokensButton = this.findViewById(R.id.buttonTokenStore);
        buyTokensButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go to the store
                dismiss();
                multiplayerUIDelegate.showAddTokens();
            }
        });

        GameButton singlePlayerButton = this.findViewById(R.id.buttonPlaySinglePlayer);
        singlePlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Single-player play here means disconnecting from multiplayer; this dialog opens
                // no separate single-player screen.
                multiplayerController.disconnectMultiplayer();
            }
        });
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }
}
