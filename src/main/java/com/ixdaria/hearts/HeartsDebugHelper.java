/*
 * Supplies Hearts games to the shared card-game debug tooling and adds one action: on a tap of
 * debug button 2 it builds a moon-shot badge image and message and passes them to the reveal
 * message manager from the dependency injector, alternating message wording on each tap.
 */
package com.ixdaria.hearts;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixdaria.achievements.ui.AchievementRevealOptions;
import com.ixdaria.android.Resources;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.ui.CardGameDebugHelper;
import com.ixdaria.cardgame.ui.reveal.RevealMessageManager;
import com.ixdaria.cardgame.ui.reveal.RevealOptions;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.notification.Notification;

import org.apache.commons.lang3.StringUtils;

public class HeartsDebugHelper extends CardGameDebugHelper {

    /**
     * Count of moon-shot reveals shown; even values give the named message, odd values the "You"
     * message.
     */
    private int m_alternator = 0;

    public HeartsDebugHelper() {
    }

    @Override
    public CardGame createNewGame() {
        return new HeartsGame();
    }

    @Override
    public void debugButtonTapped(Notification notification) {
        // The base handler runs first, so shared debug buttons keep their behaviour.
        super.debugButtonTapped(notification);
        Integer buttonId = null;
        // Without user data no button id is read and the tap is ignored here.
        if (notification.getUserData() != null) {
            buttonId = (Integer) notification.getUserInfoKey("ButtonId");
        }

        if (buttonId != null) {
            if (buttonId == 2) {
                showMoonShotReveal();
            }
        }
    }

    private void showMoonShotReveal() {
        FinishableSet finishableSet = new FinishableSet();
        finishableSet.setName("HeartsDebugHelper.showMoonShotReveal");

        String message;
        if (m_alternator % 2 == 0) {
            // Shortens to at most 20 characters; this 10-character name passes through unchanged.
            String abbreviatedName = StringUtils.abbreviate("AceOfBytes", 20);
            message = String.format("%s\nshot the moon!", abbreviatedName);
        } else {
            message = "You shot the moon!";
        }
        ++m_alternator;

        // The context comes from the injector's MainActivity entry, which must be registered
        // before a reveal runs.
        Context context = (Context) DependencyInjector.getObjectWithGlobalId("MainActivity");
        int imageSize = Resources.dimenPx(R.dimen.moonshot_reveal_image_width);
        ImageView iv = new ImageView(context);
        iv.setImageResource(R.drawable.moonshot_badge);
        iv.setLayoutParams(new ViewGroup.LayoutParams(imageSize, imageSize));
        RevealOptions options = RevealOptions.heartsMoonshot();
        options.setSound(AchievementRevealOptions.achievementSound());
        RevealMessageManager revealMessageManager = (RevealMessageManager) DependencyInjector.getObjectWithGlobalId("RevealMessageManager");

        finishableSet.add(revealMessageManager.showMessage(message, iv, options, null));
    }
}
