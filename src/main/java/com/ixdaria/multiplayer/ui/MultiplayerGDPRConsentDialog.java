/*
 * A consent dialog that shows consent text bundled as an app asset and stores the player's choice
 * in the key-value store. Agreeing stores true, closes the dialog and tells the connection
 * controller to go on. Cancelling stores false and closes the dialog without calling the
 * controller.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class MultiplayerGDPRConsentDialog extends GameDialog {
    private AppKeyValueStore appKeyValueStore;
    private MultiplayerConnectionController multiplayerConnectionController;

    public MultiplayerGDPRConsentDialog(Context context) {
        super(context);
    }

    public MultiplayerGDPRConsentDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void setup() {
        super.setup();

        // Dependencies are requested here, so they are available only once setup has run.
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");

        setContentView(R.layout.multiplayer_gdpr_consent_dialog);

        // The asset is read as UTF-8 text. A missing or unreadable asset is rethrown as an
        // unchecked exception, so setup fails rather than showing an empty dialog.
        try (InputStream gdprStream = getContext().getAssets().open("gdpr_consent.txt")) {
            String gdprText = IOUtils.toString(gdprStream, "UTF-8");
            TextView textView = findViewById(R.id.textViewGDPRConsent);
            textView.setText(gdprText);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }

        GameButton buttonAgree = findViewById(R.id.buttonAgree);
        buttonAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Consent is stored before the dialog is dismissed and before the controller is
                // called, so the controller can read the stored value.
                appKeyValueStore.setBoolean("GDPRAccountConsentKey", true);
                MultiplayerGDPRConsentDialog.this.dismiss();

                multiplayerConnectionController.onGDPRConsentDialogCompleted();
            }
        });

        GameButton buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores an explicit refusal under the same key; the connection controller is not
                // called.
                appKeyValueStore.setBoolean("GDPRAccountConsentKey", false);
                MultiplayerGDPRConsentDialog.this.dismiss();
            }
        });
    }

    /**
     * These setters let the two dependencies be supplied or replaced directly.
     */
    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
        this.multiplayerConnectionController = multiplayerConnectionController;
    }
}
