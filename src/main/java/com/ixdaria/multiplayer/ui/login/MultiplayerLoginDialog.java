/*
 * Shows a dialog with Facebook, Google and Cancel buttons and passes the user's choice to the
 * injected MultiplayerConnectionController. A dismiss listener terminates multiplayer connections
 * when the dialog is dismissed. A login button is the exception:
 * dismissWithoutTerminatingConnections clears that listener before dismissing, and the controller
 * is then told which service was picked. onStart installs the listener again, so a dialog that is
 * shown again still terminates connections when it is cancelled.
 */
package com.ixdaria.multiplayer.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;
import com.ixdaria.multiplayer.ui.R;

/**
 * Lets the user choose which multiplayer service to log in with.
 */
public class MultiplayerLoginDialog extends GameDialog {

  /**
   * Every listener below calls this controller, so it must be set before any button is pressed or
   * the dialog is dismissed.
   */
  MultiplayerConnectionController multiplayerConnectionController;

  public MultiplayerLoginDialog(final Context context) {
    super(context);
  }

  public MultiplayerLoginDialog(final Context context, final int themeResId) {
    super(context, themeResId);
  }

  @Override
  protected void setup() {
    super.setup();

    // The field named here is the one that every click and dismiss handler in this method uses.
    DependencyInjector.requestInjection(this, "MultiplayerConnectionController",
                                        "multiplayerConnectionController");

    setContentView(R.layout.multiplayer_login_dialog);

    setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(final DialogInterface dialog) {
        multiplayerConnectionController.terminateMultiplayerConnections();
      }
    });

    final GameButton buttonFacebook = (GameButton)findViewById(R.id.buttonFacebook);
    buttonFacebook.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // The listener is removed before dismissing, so choosing a service does not terminate
        // connections; the controller is told about the choice afterwards.
        dismissWithoutTerminatingConnections();
        multiplayerConnectionController.onLoginDialogCompleted("facebook");
      }
    });

    final GameButton buttonGoogle = (GameButton)findViewById(R.id.buttonGoogle);
    buttonGoogle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dismissWithoutTerminatingConnections();
        multiplayerConnectionController.onLoginDialogCompleted("google");
      }
    });

    final GameButton cancel = (GameButton)findViewById(R.id.buttonCancel);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dismiss();
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();

    // This puts back the listener that dismissWithoutTerminatingConnections removed.
    setOnDismissListener(new OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        multiplayerConnectionController.terminateMultiplayerConnections();
      }
    });
  }

  public void dismissWithoutTerminatingConnections() {
    // Clearing the listener is what makes dismiss skip terminateMultiplayerConnections.
    setOnDismissListener(null);
    dismiss();
  }

  public void setMultiplayerConnectionController(final MultiplayerConnectionController multiplayerConnectionController) {
    this.multiplayerConnectionController = multiplayerConnectionController;
  }

}
