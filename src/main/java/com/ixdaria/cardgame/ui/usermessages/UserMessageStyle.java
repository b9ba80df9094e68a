/*
 * A mutable holder of display settings for on-screen user messages: text size and weight, ARGB
 * colors, shadow, background, border, padding, minimum size, animation timings and gameplay
 * priority. The static factories each build a new instance, keep the field defaults, and fill only
 * the fields their message kind needs from Android resources. Callers read the public fields
 * directly, and may change them after a factory returns.
 */
package com.ixdaria.cardgame.ui.usermessages;

import android.util.Size;

import com.ixdaria.android.Durations;
import com.ixdaria.android.EnterHoldExitAnimationDurations;
import com.ixdaria.android.Resources;
import com.ixdaria.cardgame.ui.GameplayViewPriority;
import com.ixdaria.cardgame.ui.R;

public class UserMessageStyle {
    /**
     * Null unless a factory sets it. Only playerActionMessage and chatMessage set it, and
     * chatMessage uses 0 by 0.
     */
    public Size minSize;
    public Size padding;

    // Text.
    public float textSizeDp;
    public boolean textIsBold;
    /**
     * Colors are packed ARGB ints. By default, text is opaque white and the shadow colour is
     * opaque black, but no shadow is drawn until textHasShadow is set.
     */
    public int textColor = 0xFFFFFFFF;
    public boolean textHasShadow = false;
    public int shadowColor = 0xFF000000;
    public float shadowBlurRadius = 0;
    public float shadowOffsetX = 0;
    public float shadowOffsetY = 0;

    /**
     * The background fields stay zero unless a preset sets them. Only playerActionMessage sets the
     * gradient and border colours on top of a drawable.
     */
    public int backgroundDrawableId = 0;
    public int backgroundColor = 0;
    public int gradientTopColor = 0;
    public int gradientBottomColor = 0;
    public float cornerRadiusPx;
    public float borderWidthPx;
    /**
     * Alpha is 0x00, so the default border is fully transparent.
     */
    public int borderColor = 0x00000000;

    /**
     * Each new instance gets its own durations object with the three values 0.25, 1.0 and 0.25.
     * Presets that assign a Durations field replace this object with that shared reference.
     */
    public EnterHoldExitAnimationDurations animationDurations = new EnterHoldExitAnimationDurations(0.25f, 1.0f, 0.25f);
    /**
     * Both stay 0 unless a preset sets them. Only playerActionMessage sets gameplayDuration (1.4),
     * and only playerActionMessage and chatMessage set the priority.
     */
    public float gameplayDuration;
    public int gameplayContainerPriority;

    /**
     * Sets bold text, padding and a drawable background. It leaves minSize null and keeps the
     * default colours and animation timings.
     */
    public static UserMessageStyle base() {
        UserMessageStyle result = new UserMessageStyle();
        result.textSizeDp = Resources.dimenDp(R.dimen.user_message_text_size);
        result.textIsBold = true;
        result.padding = new Size(Resources.dimenPx(R.dimen.user_message_padding_x), Resources.dimenPx(R.dimen.user_message_padding_y));
        result.backgroundDrawableId = R.drawable.user_message_bg;
        return result;
    }

    /**
     * The fullest preset: it sets sizes, a drawable, a gradient, a border, shared animation
     * timings, a display duration and a gameplay priority.
     */
    public static UserMessageStyle playerActionMessage() {
        UserMessageStyle result = new UserMessageStyle();
        result.textSizeDp = Resources.dimenDp(R.dimen.player_action_message_text_size);
        result.textIsBold = true;
        result.padding = new Size(Resources.dimenPx(R.dimen.player_action_message_padding_x), Resources.dimenPx(R.dimen.player_action_message_padding_y));
        result.minSize = new Size(Resources.dimenPx(R.dimen.player_action_message_min_width), Resources.dimenPx(R.dimen.player_action_message_min_height));
        result.backgroundDrawableId = R.drawable.player_action_message_bg;
        result.cornerRadiusPx = Resources.dimenPx(R.dimen.player_action_message_corner_radius);
        result.gradientTopColor = Resources.color(R.color.player_action_message_background_gradient_top);
        result.gradientBottomColor = Resources.color(R.color.player_action_message_background_gradient_bottom);
        result.borderWidthPx = Resources.dimenPx(R.dimen.player_action_message_border_thickness);
        result.borderColor = Resources.color(R.color.player_action_message_border_color);

        result.animationDurations = Durations.playerActionMessageAnimations;
        result.gameplayDuration = 1.4f;
        result.gameplayContainerPriority = GameplayViewPriority.GameActionMessage.getValue();

        return result;
    }

    public static UserMessageStyle chatMessage() {
        UserMessageStyle result = new UserMessageStyle();
        result.gameplayContainerPriority = GameplayViewPriority.ChatMessage.getValue();
        result.textSizeDp = Resources.dimenDp(R.dimen.chat_bubble_text_size);
        result.padding = new Size(Resources.dimenPx(R.dimen.chat_bubble_padding), Resources.dimenPx(R.dimen.chat_bubble_padding));
        result.minSize = new Size(0, 0);
        result.backgroundDrawableId = R.drawable.chat_bubble_bg;
        result.animationDurations = Durations.chatMessageAnimations;
        result.gameplayContainerPriority = GameplayViewPriority.ChatMessage.getValue();
        return result;
    }

    /**
     * Shadowed bold text with blur 6, offset (1, 3) and zero padding, leaving minSize null.
     * euchreDiscardMessage matches it except for its text-size resource.
     */
    public static UserMessageStyle euchreBlackjackDealMessage() {
        UserMessageStyle result = new UserMessageStyle();
        result.textSizeDp = Resources.dimenDp(R.dimen.euchre_blackjack_deal_message_text_size);
        result.textIsBold = true;
        result.textHasShadow = true;
        result.shadowColor = 0xff000000;
        result.shadowBlurRadius = 6;
        result.shadowOffsetX = 1;
        result.shadowOffsetY = 3;
        result.padding = new Size(0, 0);
        return result;
    }

    public static UserMessageStyle euchreDiscardMessage() {
        UserMessageStyle result = new UserMessageStyle();
        result.textSizeDp = Resources.dimenDp(R.dimen.euchre_discard_message_text_size);
        result.textIsBold = true;
        result.textHasShadow = true;
        result.shadowColor = 0xff000000;
        result.shadowBlurRadius = 6;
        result.shadowOffsetX = 1;
        result.shadowOffsetY = 3;
        result.padding = new Size(0, 0);
        return result;
    }

    /**
     * Uses the same shadow values as the euchre presets but never assigns padding, so padding
     * stays null for this style.
     */
    public static UserMessageStyle heartsExchangeMessage() {
        UserMessageStyle result = new UserMessageStyle();
        result.textSizeDp = Resources.dimenDp(R.dimen.hearts_exchange_message_text_size);
        result.textIsBold = true;
        result.textHasShadow = true;
        result.shadowBlurRadius = 3;
        result.shadowOffsetX = 1;
        result.shadowOffsetY = 3;
        result.shadowColor = 0xff000000;
        return result;
    }
}
