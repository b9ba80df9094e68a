/*
 * Shows timed speech-bubble messages from other players at three screen spots: Left, Top and
 * Right. initializeSceneGraph builds one hidden bubble quad and parent node per spot under the
 * "UIBase" node, then positionMessageBubbles places them, putting the Top bubble lower when ads
 * are active. Ad-status notifications re-run that placement inside a scene transaction.
 * displayAlert picks the sender's bubble by its position relative to the local player, sets the
 * text and, once the text is applied, submits fade animations, returning a FinishableSet that
 * callers can wait on.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.android.AndroidTimedFinishable;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.callbacks.ManualFinishable;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.GameSpeedUtil;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.ads.AdHelper;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Interpolators;
import com.ixdaria.mobilestorm.animation.StartEndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TextQuad;
import com.ixdaria.notification.Notification;

import java.util.Arrays;
import java.util.List;

public class PlayerMessageController<CardGameType extends CardGame<?, ?>> extends CardGameSceneController<CardGameType> {
  /**
   * Read by positionMessageBubbles, so it must be set before initializeSceneGraph runs.
   */
  private AdHelper adHelper;

  public PlayerMessageController() {
    DependencyInjector.registerObject(this, "PlayerMessageController");
    DependencyInjector.requestInjection(this, AdHelper.class);

    // Both notifications go to one handler, which re-reads the current ad status instead of
    // relying on which notification arrived.
    notificationCenter.addObserver(this, "adsStatusDidChange", "AdsWereActivated");
    notificationCenter.addObserver(this, "adsStatusDidChange", "AdsWereDeactivated");
  }

  @Override
  public void initializeSceneGraph() {
    SceneNode uiBaseNode = scene.getSceneNodeByName("UIBase");

    TextQuad quad;
    SceneNode node;

    // Each row is position name, x, y and z. The names form the "SpeechBubble:" and
    // "SpeechBubbleNode:" keys that displayAlert and positionMessageBubbles look up.
    for (Object[] data : Arrays.asList(new Object[][] {
        new Object[] { "Left", -1.25, 0, 0 },
        new Object[] { "Top", 0, 0.6, 0.02 },
        new Object[] { "Right", 1.25, 0, 0 },
    })) {
      String position = (String) data[0];
      float x = ((Number) data[1]).floatValue();
      float y = ((Number) data[2]).floatValue();
      float z = ((Number) data[3]).floatValue();

      quad = new TextQuad();
      quad.setBackgroundResourceId(R.drawable.speech_bubble, null);
      quad.setText("", null);
      // Starts fully transparent, so the bubble stays invisible until displayAlert fades it in.
      quad.setOpacity(0.0f);
      quad.setWidthInDp(140.0f, null);
      quad.setHeightInDp(70.0f, null);
      quad.setTextAppearanceResourceId(R.style.PlayerMessageController_SpeechBubble, null);
      quad.addName(String.format("SpeechBubble:%s", position));
      quad.addToGroup("SpeechBubbles");
      quad.setIntersectable(false);
      node = uiBaseNode.createChild();
      node.translate(x, y, z);
      node.addName(String.format("SpeechBubbleNode:%s", position));
      node.addToGroup("SpeechBubbleNodes");
      node.addSceneObject(quad);
    }

    // Its translateTo calls replace the offsets applied above, so the Top y here is overridden by
    // the ad-dependent value.
    positionMessageBubbles();
  }

  public Finishable displayAlert(CharSequence message, Player playerMessageFrom, float minSeconds) {
    return displayAlert(message, playerMessageFrom, 2.0f, minSeconds);
  }

  /**
   * minInSeconds is the fade timing span, raised to at least 2. For example, 3 seconds makes the
   * 1.5 s fade-out start after a 1.5 s delay.
   */
  public Finishable displayAlert(CharSequence message, Player playerMessageFrom, float minInSeconds, float minSeconds) {
    if (minInSeconds < 2.0f) { minInSeconds = 2.0f; }

    final FinishableSet finishableSet = new FinishableSet();
    finishableSet.setName("PlayerMessageController.displayAlert");

    // Only Left, Top and Right bubbles exist, so the sender's relative position must be one of
    // these names.
    final TextQuad speechBubble = (TextQuad) scene.getSceneObjectByName(String.format("SpeechBubble:%s", playerMessageFrom.getPositionStringRelativeToPlayer(localPlayer)));
    // Holds the set open until the text callback has run and the timed finishable has been added.
    // Without it the set could finish before the fades start.
    final ManualFinishable animationsStartedFinishable = new ManualFinishable();
    finishableSet.add(animationsStartedFinishable);
    final float finalDuration = minInSeconds;

    final float duration = minSeconds;
    speechBubble.setText(message, new Runnable() {
      @Override
      public void run() {
        PlayerMessageController.this.scene.runInTransaction(new Runnable() {
          @Override
          public void run() {
            float fadeInDuration = 0.5f;
            float fadeOutDuration = 1.5f;
            List<StartEndPropertyAnimationDesc> fades = Arrays.asList(
                new StartEndPropertyAnimationDesc(speechBubble, "opacity", 0.0f, 1.0f, fadeInDuration, -1.0f, Interpolators.EaseInInterpolator),
                new StartEndPropertyAnimationDesc(speechBubble, "opacity", 1.0f, 0.0f, fadeOutDuration, finalDuration - fadeOutDuration, Interpolators.EaseInInterpolator)
            );
            scene.submitAnimations(fades);
            // minSeconds, the 1.5 s fade-out and the game speed decide how long the returned set
            // stays unfinished.
            finishableSet.add(AndroidTimedFinishable.withTime(GameSpeedUtil.speedForRange(duration, fadeOutDuration, 1.0f, 0.7f)));
            // Called only after the timer is in the set, so the set still has a pending member
            // when this finishes.
            animationsStartedFinishable.done();
          }
        });
      }
    });

    return finishableSet;
  }

  private void positionMessageBubbles() {
    scene.getSceneNodeByName("UIBase");

    TextQuad quad;
    SceneNode node;

    boolean hasAds = adHelper.isAdvertisingActive();
    // With ads active the Top bubble sits at y 0.6; without ads it moves to y 0.775.
    Object[] topNode = hasAds ?
        new Object[] { "Top", 0, 0.6, 0.02 }
      : new Object[] { "Top", 0, 0.775, 0.02 };

    for (Object[] data : Arrays.asList(new Object[][] {
        new Object[] { "Left", -1.25, 0, 0 },
        topNode,
        new Object[] { "Right", 1.25, 0, 0 },
    })) {
      String position = (String) data[0];
      float x = ((Number) data[1]).floatValue();
      float y = ((Number) data[2]).floatValue();
      float z = ((Number) data[3]).floatValue();

      quad = (TextQuad) scene.getSceneObjectByName(String.format("SpeechBubble:%s", position));
      quad.setWidthInDp(140.0f, null);
      quad.setHeightInDp(70.0f, null);
      node = scene.getSceneNodeByName(String.format("SpeechBubbleNode:%s", position));
      // Sets an absolute position, so repeated calls after ad changes don't stack offsets the way
      // translate would.
      node.translateTo(x, y, z);
    }
  }

  public void adsStatusDidChange(Notification notification) {
    // Wraps the repositioning so all three moves are committed together.
    scene.startTransaction();
    positionMessageBubbles();
    scene.commitTransaction();
  }

  /**
   * Target of the AdHelper injection requested in the constructor.
   */
  public void setAdHelper(AdHelper adHelper) {
      this.adHelper = adHelper;
  }
}
