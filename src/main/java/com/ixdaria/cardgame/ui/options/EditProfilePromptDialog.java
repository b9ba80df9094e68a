/*
 * Shows a dialog where the player sets a display name and avatar before starting a single-player
 * game. setup wires the views: the name field writes every change straight to the key/value store,
 * tapping the image opens an avatar picker activity, and the start button dismisses the dialog and
 * starts the game. Because the picker runs as a separate activity, onStart attaches an observer to
 * the owning lifecycle that refreshes the avatar on each resume, and dismiss removes that observer
 * again. show and dismiss also log analytics events, with dismiss recording whether a non-blank
 * name was entered.
 */
package com.ixdaria.cardgame.ui.options;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.android.dialog.GameDialog;
import com.ixdaria.android.view.AvatarImageView;
import com.ixdaria.cardgame.ui.CardGameLifecycleManager;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.ixdaria.multiplayer.ui.MultiplayerAvatarSelectionUIDelegate;

/**
 * Its dependencies arrive by name through the injection requested in setup, or through the setters
 * at the end.
 */
public class EditProfilePromptDialog extends GameDialog {
    protected AppKeyValueStore appKeyValueStore;
    protected CardGameLifecycleManager<?> cardGameLifecycleManager;
    protected Analytics analytics;
    protected CardGamePlayerImageService cardGamePlayerImageService;
    /**
     * Added to the owning lifecycle in onStart. It is kept in this field so it is added at most
     * once and can be removed in dismiss.
     */
    private DefaultLifecycleObserver resumeObserver;

    public EditProfilePromptDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public EditProfilePromptDialog(@NonNull Context context) {
        super(context);
    }

    /**
     * Sizes the window to 678 by 340 dp, clamped to the visible display frame; the width limit is
     * the frame width less a 20 dp inset.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int screenWidth = Integer.MAX_VALUE;
        int screenHeight = Integer.MAX_VALUE;

        Window window = getWindow();
        if (window != null) {
            Rect r = new Rect();
            View decorView = window.getDecorView();
            decorView.getWindowVisibleDisplayFrame(r);
            int insetWidth = (int)AndroidUtils.dpToPx(20f);
            screenWidth = r.width() - insetWidth;
            screenHeight = r.height();
        }

        int dialogWidth = (int)AndroidUtils.dpToPx(678);
        int dialogHeight = (int)AndroidUtils.dpToPx(340);

        // For example, at a density of 1.5, 678 dp is 1017 px and the inset is 30 px, so a 700 px
        // wide frame limits the width to 670.
        if (dialogWidth > screenWidth) {
            dialogWidth = screenWidth;
        }

        if (dialogHeight > screenHeight) {
            dialogHeight = screenHeight;
        }

        getWindow().setLayout(dialogWidth, dialogHeight);

        // Adjust layout for landscape if needed (landscape isn't well supported for this panel, but we
        // can at least do our best...)
        boolean isLandscape = dialogHeight == screenHeight;

        // Counts as landscape whenever the height was clamped, meaning the frame is no taller than
        // 340 dp, and not by device orientation; the human player container is then shrunk to 100
        // dp.
        if (isLandscape) {
            ConstraintLayout main = findViewById(R.id.playerContainerHuman);
            ConstraintLayout.LayoutParams mainParams = (ConstraintLayout.LayoutParams) main.getLayoutParams();
            mainParams.height = (int)AndroidUtils.dpToPx(100);
            main.setLayoutParams(mainParams);
            main.requestLayout();
        }
    }

    /**
     * Injection is requested before updateProfileImage, which needs cardGamePlayerImageService,
     * and the layout is set before any findViewById call.
     */
    protected void setup() {
        super.setup();

        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "CardGameLifecycleManager", "cardGameLifecycleManager");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");

        setContentView(R.layout.edit_profile_prompt);

        GameButton startGameButton = findViewById(R.id.startGameButton);
        startGameButton.setOnClickListener(v -> startGame());

        updateProfileImage();

        EditText displayNameTextField = findViewById(R.id.displayNameTextField);
        // Caps the typed name at 20 characters; the stored value is trimmed, so it can be shorter.
        InputFilter limit = new InputFilter.LengthFilter(20);
        displayNameTextField.setFilters(new InputFilter[] {limit});

        // Set the initial text value
        String initialName = appKeyValueStore.getString("ASHumanNameKey");
        if (initialName != null) {
            // The text watcher is not attached yet, so this initial setText does not write back to
            // the store.
            displayNameTextField.setText(initialName.trim());
        }

        // Monitor changes and store the value to the app key/value store
        displayNameTextField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Saves on every edit, trimmed, so clearing the field stores an empty string rather
            // than removing the key.
            @Override
            public void afterTextChanged(Editable s) {
                String newText = s.toString().trim();

                appKeyValueStore.setString("ASHumanNameKey", newText);
            }
        });

        AvatarImageView profileImageView = findViewById(R.id.profileImageView);
        // The picker runs as its own activity; the resume observer added in onStart refreshes the
        // image when the owner resumes. Any failure to start it is rethrown as an unchecked
        // exception.
        profileImageView.setOnClickListener(v -> {
            try {
                Intent intent = new Intent(getContext(), AvatarSelectionActivity.class);
                // Passed as an intent extra, so the delegate has to be Serializable or Parcelable.
                intent.putExtra("delegate", new MultiplayerAvatarSelectionUIDelegate());

                getContext().startActivity(intent);
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /**
     * Uses the owner activity when it is a LifecycleOwner, otherwise walks the chain of wrapped
     * base contexts and returns the first LifecycleOwner found, or null when there is none.
     */
    @Nullable
    private LifecycleOwner resolveLifecycleOwner() {
        Activity owner = getOwnerActivity();
        if (owner instanceof LifecycleOwner) {
            return (LifecycleOwner)owner;
        }

        // Dialogs are often owned by a ContextThemeWrapper, not the Activity directly.
        Context ctx = getContext();
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof LifecycleOwner) {
                return (LifecycleOwner)ctx;
            }

            ctx = ((ContextWrapper)ctx).getBaseContext();
        }

        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refresh the profile image whenever the owning activity returns to the foreground.
        // This ensures that if an avatar was changed from another activity,
        // the state of this dialog will be updated when it becomes visible again.
        LifecycleOwner lifecycleOwner = resolveLifecycleOwner();
        // The null check on resumeObserver keeps repeated onStart calls from adding a second
        // observer; with no owner found, the image is not refreshed on resume.
        if (lifecycleOwner != null && resumeObserver == null) {
            resumeObserver = new DefaultLifecycleObserver() {
                @Override
                public void onResume(@NonNull LifecycleOwner owner) {
                    // The observer can outlive a hide that is not a dismiss, so it refreshes only
                    // while the dialog is showing.
                    if (isShowing()) {
                        updateProfileImage();
                    }
                }
            };
            lifecycleOwner.getLifecycle().addObserver(resumeObserver);
        }
    }

    @Override
    public void show() {
        super.show();
        analytics.trackEvent("EditProfilePromptShow", null);
    }

    /**
     * Logs whether a non-blank name is present at close, then removes the resume observer before
     * closing. If no lifecycle owner can be resolved at this point, the observer is left
     * registered and resumeObserver keeps its value.
     */
    @Override
    public void dismiss() {
        // Check if a name was entered when the dialog is dismissed
        EditText displayNameTextField = findViewById(R.id.displayNameTextField);

        // Get the text from the EditText and remove whitespace
        if (displayNameTextField != null) {
            if (displayNameTextField.getText() != null && !displayNameTextField.getText().toString().trim().isEmpty()) {
                analytics.trackEvent("EditProfilePromptWithName", null);
            } else {
                analytics.trackEvent("EditProfilePromptWithoutName", null);
            }
        }

        LifecycleOwner lifecycleOwner = resolveLifecycleOwner();
        if (resumeObserver != null && lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(resumeObserver);
            resumeObserver = null;
        }

        super.dismiss();
    }

    /**
     * Shows the human player's image and hides the select-avatar hint when the service reports a
     * non-empty current avatar id. Otherwise it clears the image, shows a round coloured
     * placeholder and shows the hint. It does nothing when either view is not found.
     */
    protected void updateProfileImage() {
        AvatarImageView profileImageView = findViewById(R.id.profileImageView);
        TextView messageView = findViewById(R.id.selectAvatarLabel);

        if (profileImageView != null && messageView != null) {
            boolean hasAvatar = false;
            String avatarId = cardGamePlayerImageService.getCurrentAvatarId();
            if (avatarId != null && !avatarId.isEmpty()) {
                hasAvatar = true;
            }

            if (hasAvatar) {
                Drawable avatarImage = cardGamePlayerImageService.getImageForHumanPlayer();
                profileImageView.setImageDrawable(avatarImage);
                profileImageView.setBackgroundColor(Color.TRANSPARENT);
                messageView.setVisibility(View.GONE);
            } else {
                profileImageView.setImageDrawable(null);
                profileImageView.setRoundBackground(true);
                profileImageView.setBackgroundColor(getContext().getColor(R.color.edit_profile_display_name_bg_color));
                messageView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * dismiss runs first, so the name analytics and observer removal happen before the
     * single-player game is started; the start event is logged last.
     */
    protected void startGame() {
        dismiss();
        cardGameLifecycleManager.onSinglePlayerButtonPressed();
        analytics.trackEvent("EditProfilePromptStartGame", null);
    }

    /**
     * Setters through which the dependencies requested in setup can be supplied.
     */
    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setCardGameLifecycleManager(CardGameLifecycleManager<?> cardGameLifecycleManager) {
        this.cardGameLifecycleManager = cardGameLifecycleManager;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
        this.cardGamePlayerImageService = cardGamePlayerImageService;
    }
}
