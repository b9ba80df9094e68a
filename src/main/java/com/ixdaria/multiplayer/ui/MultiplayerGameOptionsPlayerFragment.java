/*
 * Renders one seat of a table in the game options menu: a seated multiplayer player with name,
 * rating, avatar and ready badge; otherwise the running card game's player at that position,
 * marked when AI; otherwise an empty seat. The owner passes data through the setters and then
 * calls refresh, which reads it all and updates the views. refresh dereferences
 * relativePlayerPosition and multiplayerState, so both must be set before it runs. Avatars load
 * asynchronously through the image service and are keyed by currentPlayerId, so a result that
 * arrives after the seat has changed is dropped. The ready badge animates only when its shown
 * state changes.
 */
package com.ixdaria.multiplayer.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import com.ixdaria.android.Resources;
import com.ixdaria.android.view.AvatarImageView;
import com.ixdaria.android.view.OutlineTextView;
import com.ixdaria.android.view.PlayerNameColorStyle;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameDebugConstants;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Shows a single player in the multiplayer game options menu.
 */
public class MultiplayerGameOptionsPlayerFragment extends Fragment {
    /**
     * When true, the rating shows on unrated tables too, still only for a positive rating.
     */
    private static final boolean DebugAlwaysShowRating = false;

    private UserImageService userImageService;

    private MultiplayerState multiplayerState;

    /**
     * User id whose avatar is loaded or loading, or 0 for none; refresh compares it to skip repeat
     * loads, and image callbacks compare it to drop stale bitmaps.
     */
    private long currentPlayerId;

    /**
     * Held as fields so the layout listener can change their corner radii after the view is sized.
     */
    private final GradientDrawable backgroundDrawable = new GradientDrawable();
    private final GradientDrawable readyBadgeDrawable = new GradientDrawable();

    private ImageView menuButtonEllipsis;
    private OutlineTextView playerNameLabel;
    private TextView emptyLabel;
    private TextView ratingLabel;
    private GameButton menuButton;
    private AvatarImageView avatarImageView;
    private FrameLayout menuButtonWrapper;
    private ImageView readyBadge;

    private PlayerInfo playerInfo;
    private TableInfo tableInfo;
    private CardGame cardGame;
    private View.OnClickListener onClickListener;
    private PlayerPosition playerPosition;
    private RelativePlayerPosition relativePlayerPosition;

    /**
     * The badge state last applied; setReadyToPlayShown returns early when asked for this same
     * state.
     */
    private boolean readyToPlayShown;

    public MultiplayerGameOptionsPlayerFragment() {
        // Fills the two services by field name; the setters further down can replace them, for
        // example in tests.
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        return inflater.inflate(R.layout.game_options_player_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);

        menuButtonWrapper = view.findViewById(R.id.menuButtonWrapper);
        menuButtonEllipsis = view.findViewById(R.id.menuButtonEllipsis);
        avatarImageView = view.findViewById(R.id.avatarImageView);
        playerNameLabel = view.findViewById(R.id.playerNameLabel);
        emptyLabel = view.findViewById(R.id.emptyLabel);
        ratingLabel = view.findViewById(R.id.ratingLabel);
        menuButton = view.findViewById(R.id.menuButton);
        readyBadge = view.findViewById(R.id.readyBadge);

        // Reads the listener stored by setOnClickListener, so that setter must run before the view
        // is created; a later call updates only the field.
        menuButton.setOnClickListener(onClickListener);

        backgroundDrawable.setColor(0xFF3E3E3E);
        view.setBackground(backgroundDrawable);

        readyBadgeDrawable.setColor(Resources.color(R.color.multiplayer_ready_to_play));
        readyBadge.setBackground(readyBadgeDrawable);

        // Pivot at x equal to the badge size and the top edge, so for a badge that wide the scale
        // animation grows from its top-right corner.
        readyBadge.setPivotX(Resources.dimenPx(R.dimen.multiplayer_game_options_player_ready_badge_size));
        readyBadge.setPivotY(0.0f);

        readyToPlayShown = false;
        // A new view has no avatar loaded yet, so the next refresh loads it again.
        currentPlayerId = 0;

        // Radii are recomputed on every layout, because they depend on the measured size.
        view.addOnLayoutChangeListener((layoutView, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            int height = bottom - top;
            if (width > 0 && height > 0) {
                // A tenth of the shorter side, rounded: a 300 by 180 view gets 18, and the badge
                // gets 9 for its small corner.
                int radius = Math.round(Math.min(width, height) / 10.0f);
                backgroundDrawable.setCornerRadius(radius);
                float badgeRadius = radius / 2.0f;
                // GradientDrawable takes pairs in the order top-left, top-right, bottom-right,
                // bottom-left, so only the badge's top-right and bottom-left corners are rounded.
                readyBadgeDrawable.setCornerRadii(new float[] {
                        0.0f, 0.0f,
                        radius, radius,
                        0.0f, 0.0f,
                        badgeRadius, badgeRadius });
            }
        });

        // Keeps the ellipsis drawn above its siblings; refresh repeats this after changing
        // visibility.
        menuButtonEllipsis.bringToFront();
    }

    /**
     * Refreshes the contents of this UI.
     */
    public void refresh() {
        // Rated only when the table's options hold a "rated" number that is not zero; a null table
        // or a missing key counts as unrated.
        boolean rated = tableInfo != null && tableInfo.getOptions().get("rated") != null && ((Number)tableInfo.getOptions().get("rated")).intValue() != 0;
        boolean showReadyToPlay = false;
        if (CardGameDebugConstants.AlwaysShowReadyToPlay) {
            showReadyToPlay = true;
        }

        if (playerInfo != null) {
            playerNameLabel.setVisibility(View.VISIBLE);
            emptyLabel.setVisibility(View.GONE);

            // A full table shows players ready to autoplay; a smaller table shows players ready to play
            if (tableInfo != null) {
                int tableSize = tableInfo.getPlayers().size();

                // The badge is considered only while the table is neither matchmaking nor running
                // a game; for example, a 4-player table checks isReadyToAutoplay and a 3-player
                // table checks isReadyToPlay.
                if (!tableInfo.isMatchmaking() && !tableInfo.isActiveGame()) {
                    boolean playerReadyToAutoplay = (tableSize == 4 && playerInfo.isReadyToAutoplay());
                    boolean playerReadyToPlay = (tableSize < 4 && playerInfo.isReadyToPlay());
                    if (playerReadyToAutoplay || playerReadyToPlay) {
                        showReadyToPlay = true;
                    }
                }
            }

            playerNameLabel.setText(playerInfo.getName());
            PlayerNameColorStyle.applyToTextViewWithFlatDefault(playerNameLabel, playerInfo.getPlayerNameColor());

            // Both conditions must hold: a player rated 0 on a rated table gets no rating label.
            if ((DebugAlwaysShowRating || rated) && playerInfo.getRating() > 0) {
                ratingLabel.setText("Rating\n" + playerInfo.getRating());
                ratingLabel.setVisibility(View.VISIBLE);
            } else {
                ratingLabel.setText("");
                ratingLabel.setVisibility(View.GONE);
            }

            // Captured before the field is overwritten, so the change test below still sees the
            // old id.
            long previousPlayerId = currentPlayerId;
            currentPlayerId = playerInfo.getUserId();

            if (currentPlayerId > 0) {
                // Only hit the user image service if the ID of our current player changed
                if (previousPlayerId != currentPlayerId) {
                    // A local copy fixed at request time, which the callback compares against the
                    // field once the load finishes.
                    long loadImageUserId = currentPlayerId;
                    // The default avatar shows while loading and stays if the load fails, because
                    // onBitmapFailed does nothing.
                    avatarImageView.setImageDrawable(Resources.drawable(R.drawable.avatar_default));
                    userImageService.loadImage(loadImageUserId, true, new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                        {
                            // check that the current player ID hasn't changed -- just in case the
                            // request loaded too late
                            if (loadImageUserId == currentPlayerId) {
                                avatarImageView.setImageBitmap(bitmap);
                            }
                        }

                        @Override
                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {}
                    });
                }
            } else  {
                // Ids of 0 or below get the default avatar and no load.
                avatarImageView.setImageDrawable(Resources.drawable(R.drawable.avatar_default));
            }

            if (relativePlayerPosition == RelativePlayerPosition.Bottom) {
                menuButtonWrapper.setVisibility(View.GONE);
            } else {
                menuButtonWrapper.setVisibility(View.VISIBLE);
            }
        } else if (cardGame != null && !cardGame.isGameOver()) {
            // Cleared so that a multiplayer player seated here later always triggers a fresh
            // avatar load.
            currentPlayerId = 0;

            playerNameLabel.setVisibility(View.VISIBLE);
            ratingLabel.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.GONE);

            Player player = cardGame.playerWithPosition(playerPosition);
            if (player != null) {
                String name = player.getName();
                if (player.isAi()) {
                    name += " (AI)";
                }
                playerNameLabel.setText(name);
                PlayerNameColorStyle.applyToTextViewWithFlatDefault(playerNameLabel, player.getPlayerNameColor());

                if (player.isAi()) {
                    avatarImageView.setImageDrawable(Resources.drawable(R.drawable.avatar_ai));
                    // For an AI seat the rating label shows the game's AI level name in place of a
                    // rating.
                    ratingLabel.setText(cardGame.getOptions().getAiLevel().getDisplayName());
                    ratingLabel.setVisibility(View.VISIBLE);

                } else {
                    avatarImageView.setImageDrawable(Resources.drawable(R.drawable.avatar_default));
                }

                if (relativePlayerPosition.equals(RelativePlayerPosition.Bottom) || player.isAi()) {
                    menuButtonWrapper.setVisibility(View.GONE);
                } else {
                    menuButtonWrapper.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // Reached when there is no player info and no game in progress, either because
            // cardGame is null or because it is over.
            currentPlayerId = 0;

            playerNameLabel.setVisibility(View.GONE);
            ratingLabel.setVisibility(View.GONE);
            emptyLabel.setVisibility(View.VISIBLE);
            menuButtonWrapper.setVisibility(View.VISIBLE);
            avatarImageView.setImageDrawable(Resources.drawable(R.drawable.avatar_default));
        }

        // If a player previously sat in this position, always show the menu button.
        if (!relativePlayerPosition.equals(RelativePlayerPosition.Bottom) &&
                multiplayerState.getLastPlayerForPosition(playerPosition) != null) {
            // Overrides any hiding above for seats other than Bottom.
            menuButtonWrapper.setVisibility(View.VISIBLE);
        }

        // If the rating label is hidden, we don't need to bias the ellipsis as far to the right
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams)menuButtonWrapper.getLayoutParams();
        // Bias 0 pins the wrapper to the left and 1 to the right; setLayoutParams is needed to
        // apply the change.
        params.horizontalBias = (ratingLabel.getVisibility() == View.GONE) ? 0.0f : 1.0f;
        menuButtonWrapper.setLayoutParams(params);

        menuButtonEllipsis.bringToFront();
        // Applied last, after all visibility changes, because the badge only animates when it is
        // actually on screen.
        setReadyToPlayShown(showReadyToPlay);
    }

    /**
     * Updates the accessibility state description on the name label, then either jumps straight to
     * the final alpha at full scale (fragment not resumed or badge not on screen) or animates over
     * 250 ms: shown starts at half scale and overshoots to full, hidden fades out with
     * deceleration.
     */
    private void setReadyToPlayShown(boolean showReadyToPlay) {
        if (showReadyToPlay == readyToPlayShown) {
            return;
        }

        readyToPlayShown = showReadyToPlay;
        ViewCompat.setStateDescription(playerNameLabel, showReadyToPlay ? "Ready to play" : null);

        float badgeAlpha = showReadyToPlay ? 1.0f : 0.0f;
        // Cancels a running animation so that a toggle partway through starts from the current
        // alpha and scale.
        readyBadge.animate().cancel();

        if (!isResumed() || !readyBadge.isShown()) {
            readyBadge.setAlpha(badgeAlpha);
            readyBadge.setScaleX(1.0f);
            readyBadge.setScaleY(1.0f);
            return;
        }

        if (showReadyToPlay)  {
            readyBadge.setScaleX(0.5f);
            readyBadge.setScaleY(0.5f);
        }
        readyBadge.animate()
            .alpha(badgeAlpha)
            .scaleX(1.0f)
            .scaleY(1.0f)
            .setInterpolator(showReadyToPlay
                    ? new OvershootInterpolator(1.5f)
                    : new DecelerateInterpolator())
            .setDuration(250);
    }

    /**
     * Setters below only store values; nothing updates on screen until refresh runs.
     */
    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setUserImageService(UserImageService userImageService) {
        this.userImageService = userImageService;
    }

    /**
     * Null until onViewCreated has run.
     */
    public GameButton getMenuButton() {
        return menuButton;
    }

    public void setPlayerInfo(PlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
    }

    public void setTableInfo(TableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public void setCardGame(CardGame cardGame) {
        this.cardGame = cardGame;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setPlayerPosition(PlayerPosition playerPosition) {
        this.playerPosition = playerPosition;
    }

    public void setRelativePlayerPosition(RelativePlayerPosition relativePlayerPosition) {
        this.relativePlayerPosition = relativePlayerPosition;
    }
}
