/*
 * Builds the VIP purchase screen's benefit list from an inflated view tree, then supplies two
 * small action bar helpers. setupBenefitList runs four steps in order: suite app icons, name gem
 * samples, the gem count text and an optional stretch of the list to the visible height. Each step
 * looks up its views by id and quietly does nothing when the first lookup fails, so layouts
 * lacking a section still work. The gem sample steps share index-aligned arrays of view ids and
 * colors, and text measurement decides both the sample name and how far the outer samples are
 * shifted.
 */
package com.ixdaria.cardgame.ui.vip;

import android.text.TextPaint;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.view.OutlineTextView;
import com.ixdaria.android.view.PlayerNameColorStyle;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerNameColor;

import java.util.Locale;

public class VIPUtils {

    /**
     * Order here sets which app lands in the left and which in the right side icon once the
     * current app is skipped.
     */
    private static final String[] SuiteAppGroupNames = { "euchre", "hearts", "spades" };
    /**
     * Index-aligned with NameGemSampleTextViewIds: sample i is styled and measured with color i.
     */
    private static final PlayerNameColor[] NameGemSampleColors = { PlayerNameColor.Ruby, PlayerNameColor.Emerald, PlayerNameColor.Sapphire };
    private static final int[] NameGemSampleTextViewIds = { R.id.textViewBenefitNameGem1, R.id.textViewBenefitNameGem2, R.id.textViewBenefitNameGem3 };
    /**
     * Share of the widest sample text width used as the horizontal offset of the outer samples,
     * before clamping to the free space.
     */
    private static final float NameGemStaggerTextWidthFraction = 0.2f;

    /**
     * Must run once per freshly inflated layout, because the gem count step uses the view's
     * current text as its format pattern.
     */
    public static void setupBenefitList(View rootView) {
        setupSuiteAppIcons(rootView);
        setupNameGemSamples(rootView);
        setupNameGemCount(rootView);
        spreadBenefitListOverVisibleHeight(rootView);
    }

    /**
     * Gives the benefit list a minimum height equal to the scroll view's inner height minus the
     * list parent's padding, so the list fills the screen on configurations whose resource flag
     * allows it.
     */
    private static void spreadBenefitListOverVisibleHeight(View rootView) {
        final View scrollView = rootView.findViewById(R.id.vipPurchaseRootView);
        final View benefitList = rootView.findViewById(R.id.layoutBenefitList);
        if (scrollView == null || benefitList == null) {
            return;
        }
        if (!scrollView.getResources().getBoolean(R.bool.vip_benefit_list_fills_visible_height)) {
            return;
        }
        // The listener fires on every global layout, so the minimum height follows later size
        // changes, not only the first pass.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View listParent = (View)benefitList.getParent();
                // Example: scroll view 1000px tall with 20px top and bottom padding, list parent
                // with 16px each, gives 1000 - 40 - 32 = 928.
                int targetHeight = scrollView.getHeight()
                        - scrollView.getPaddingTop()
                        - scrollView.getPaddingBottom()
                        - listParent.getPaddingTop()
                        - listParent.getPaddingBottom();
                // Skipping non-positive heights ignores passes before the view is measured, and
                // skipping unchanged values avoids asking for another layout on every pass.
                if (targetHeight > 0 && benefitList.getMinimumHeight() != targetHeight) {
                    benefitList.setMinimumHeight(targetHeight);
                }
            }
        });
    }

    /**
     * The center icon shows the running app and the two side icons show the other suite apps in
     * SuiteAppGroupNames order; running "hearts" gives euchre on the left and spades on the right.
     */
    private static void setupSuiteAppIcons(View rootView) {
        ImageView centerIconView = (ImageView)rootView.findViewById(R.id.imageViewBenefitSuiteAppIconCenter);
        if (centerIconView == null) {
            return;
        }

        String currentAppGroupName = AndroidUtils.getAppGroupName();
        int currentAppIconResource = getAppIconResourceIdForAppGroupName(currentAppGroupName);
        centerIconView.setImageResource(currentAppIconResource);

        ImageView[] sideIconViews = new ImageView[] {
                (ImageView)rootView.findViewById(R.id.imageViewBenefitSuiteAppIconLeft),
                (ImageView)rootView.findViewById(R.id.imageViewBenefitSuiteAppIconRight)
        };

        int sideIconIndex = 0;
        for (String appGroupName : SuiteAppGroupNames) {
            // The index check keeps at most two side icons filled, even if more than two names
            // differ from the current one.
            if (appGroupName.equals(currentAppGroupName) || sideIconIndex >= sideIconViews.length) {
                continue;
            }

            sideIconViews[sideIconIndex].setImageResource(getAppIconResourceIdForAppGroupName(appGroupName));
            sideIconIndex++;
        }
    }

    /**
     * Any name other than hearts or spades, including euchre itself, maps to the euchre icon.
     */
    private static int getAppIconResourceIdForAppGroupName(String appGroupName) {
        switch (appGroupName) {
            case "hearts":
                return R.drawable.app_icon_hearts;
            case "spades":
                return R.drawable.app_icon_spades;
            case "euchre":
            default:
                return R.drawable.app_icon_euchre;
        }
    }

    /**
     * Either all three samples are styled or none: a missing view ends the method before any text
     * or color is applied.
     */
    private static void setupNameGemSamples(View rootView) {
        OutlineTextView[] nameGemSampleViews = new OutlineTextView[NameGemSampleTextViewIds.length];
        for (int i = 0; i < nameGemSampleViews.length; i++) {
            nameGemSampleViews[i] = (OutlineTextView)rootView.findViewById(NameGemSampleTextViewIds[i]);
            if (nameGemSampleViews[i] == null) {
                return;
            }
        }

        // Null here keeps the sample text from the layout while the gem colors are still applied.
        String playerName = getNameGemSamplePlayerName(nameGemSampleViews);
        for (int i = 0; i < nameGemSampleViews.length; i++) {
            if (playerName != null) {
                nameGemSampleViews[i].setText(playerName);
            }
            PlayerNameColorStyle.applyToTextView(nameGemSampleViews[i], NameGemSampleColors[i]);
        }
        // Runs after the text is set, since the stagger distance is measured from the final sample
        // text.
        staggerNameGemSamples(nameGemSampleViews);
    }

    private static void setupNameGemCount(View rootView) {
        TextView gemDescriptionView = (TextView)rootView.findViewById(R.id.textViewBenefitNameGemsDescription);
        if (gemDescriptionView == null) {
            return;
        }

        // Example: a pattern of "%d name gems" becomes "13 name gems", since thirteen of the
        // fourteen colors are not Default.
        gemDescriptionView.setText(String.format(Locale.getDefault(), gemDescriptionView.getText().toString(), getNameGemCount()));
    }

    /**
     * Counts every color except Default, so adding an enum constant changes the shown count.
     */
    private static int getNameGemCount() {
        int colorCount = 0;
        for (PlayerNameColor color : PlayerNameColor.values()) {
            if (color == PlayerNameColor.Default) {
                continue;
            }

            colorCount++;
        }
        return colorCount;
    }

    /**
     * Shifts the first sample left and the last right by the same distance, leaving any middle
     * samples in place. Example: 300px of space, widest sample 200px with padding and widest text
     * 180px gives min(36, 50) = 36px.
     */
    private static void staggerNameGemSamples(OutlineTextView[] nameGemSampleViews) {
        int availableSampleSpaceWidth = nameGemSampleViews[0].getResources().getDimensionPixelSize(R.dimen.vip_benefit_item_image_space_width);
        float maxTextWidth = 0;
        float maxSampleOuterWidth = 0;
        for (int i = 0; i < nameGemSampleViews.length; i++) {
            OutlineTextView sampleView = nameGemSampleViews[i];
            float textWidth = gemSampleTextWidth(sampleView, NameGemSampleColors[i], sampleView.getText());
            maxTextWidth = Math.max(maxTextWidth, textWidth);
            float sampleOuterWidth = textWidth + sampleView.getPaddingLeft() + sampleView.getPaddingRight();
            maxSampleOuterWidth = Math.max(maxSampleOuterWidth, sampleOuterWidth);
        }

        // Half the spare width per side, clamped at zero so a sample wider than the space is never
        // shifted.
        float availableStaggerDistance = Math.max(0, (availableSampleSpaceWidth - maxSampleOuterWidth) / 2);
        float staggerDistance = Math.min(maxTextWidth * NameGemStaggerTextWidthFraction, availableStaggerDistance);
        nameGemSampleViews[0].setTranslationX(-staggerDistance);
        nameGemSampleViews[nameGemSampleViews.length - 1].setTranslationX(staggerDistance);
    }

    /**
     * Returns the trimmed display name of the signed-in user, or null when no account service is
     * registered, the name is null or blank, or the name is too wide for any one sample.
     */
    private static String getNameGemSamplePlayerName(OutlineTextView[] nameGemSampleViews) {
        AccountService accountService = (AccountService)DependencyInjector.getObjectWithClass(AccountService.class);
        if (accountService == null) {
            return null;
        }

        String playerName = accountService.getCurrentUserDisplayName();
        if (playerName == null) {
            return null;
        }

        playerName = playerName.trim();
        if (playerName.length() == 0) {
            return null;
        }

        for (int i = 0; i < nameGemSampleViews.length; i++) {
            if (!nameFitsGemSample(nameGemSampleViews[i], playerName, NameGemSampleColors[i])) {
                return null;
            }
        }
        return playerName;
    }

    /**
     * Compares the measured width with the image space width less this sample's left and right
     * padding.
     */
    private static boolean nameFitsGemSample(OutlineTextView sampleView, String playerName, PlayerNameColor color) {
        int availableSampleSpaceWidth = sampleView.getResources().getDimensionPixelSize(R.dimen.vip_benefit_item_image_space_width);
        int availableTextWidth = availableSampleSpaceWidth - sampleView.getPaddingLeft() - sampleView.getPaddingRight();
        float textWidth = gemSampleTextWidth(sampleView, color, playerName);
        return textWidth <= availableTextWidth;
    }

    /**
     * Measures with a copy of the view's paint so changing its typeface leaves the view itself
     * untouched, then adds twice the outline stroke width for the outline on both sides; a 3px
     * stroke adds 6px.
     */
    private static float gemSampleTextWidth(OutlineTextView sampleView, PlayerNameColor color, CharSequence text) {
        TextPaint textPaint = new TextPaint(sampleView.getPaint());
        textPaint.setTypeface(PlayerNameColorStyle.getTypeface(color));
        float glyphExtensionAllowance = PlayerNameColorStyle.getStrokeWidth(color, sampleView.getTextSize()) * 2;
        return textPaint.measureText(text, 0, text.length()) + glyphExtensionAllowance;
    }

    private static final String VIPTitlePrefix = "VIP ";
    /**
     * The logo only appears while the home area is shown and the logo is preferred over the icon,
     * so both flags are set before the badge drawable.
     */
    public static void showVIPBadgeInActionBar(ActionBar actionBar) {
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(R.drawable.vip_action_bar_badge);
    }

    /**
     * The match is case-sensitive and needs the trailing space: "VIP Lounge" becomes "Lounge",
     * while "VIPER" and "vip Lounge" are set unchanged.
     */
    public static void setVIPTitle(ActionBar actionBar, String title) {
        // drop a leading "VIP " from the title
        actionBar.setTitle(title.startsWith(VIPTitlePrefix) ? title.substring(VIPTitlePrefix.length()) : title);
    }
}
