/*
 * Shows one line of user-facing text on a TextQuad named "UserMessage" that hangs off the "UIBase"
 * node, and fades it in response to show, hide and reset notifications. Each handler does its fade
 * inside a scene transaction. targetMessageOpacity is the opacity that a show fades back to: hide
 * leaves it alone, while reset zeroes it. initializeSceneGraph needs "UIBase" to exist already,
 * and fadeText and setText need initializeSceneGraph to have run, since they look objects up by
 * name.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TextQuad;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationObserver;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class UserMessageController extends CardGameSceneController {
    /**
     * Opacity that showGraphics restores; resetGraphics clears it to 0.
     */
    private float targetMessageOpacity;

    public UserMessageController() {
        DependencyInjector.registerObject(this, "UserMessageController");
        targetMessageOpacity = 0.0f;

        // Each handler defers its work into scene.runInTransaction instead of changing the scene
        // directly from the notification call.
        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                scene.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        showGraphics();
                    }
                });
            }
        }, "ShowGraphicsNotification");

        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                scene.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        hideGraphics();
                    }
                });
            }
        }, "HideGraphicsNotification");

        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                scene.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        resetGraphics();
                    }
                });
            }
        }, "ResetGraphicsNotification");
    }

    @Override
    public void initializeSceneGraph() {
        super.initializeSceneGraph();

        // Look up the UI base node that the message is attached to
        SceneNode uiBaseSceneNode = scene.getSceneNodeByName("UIBase");

        // Add a text quad to show the user message
        TextQuad userMessage = new TextQuad();
        userMessage.addName("UserMessage");
        // Starts fully transparent, so the message stays invisible until a fade raises its
        // opacity.
        userMessage.setOpacity(0);
        userMessage.setTextAppearanceResourceId(R.style.UserMessageController_UserMessage, null);
        userMessage.setIntersectable(false);

        SceneNode messageSceneNode = uiBaseSceneNode.createChild();
        messageSceneNode.addName("UserMessage");
        messageSceneNode.addSceneObject(userMessage);
        // The offset is relative to UIBase, placing the text off centre on y and just in front of
        // the base plane on z.
        messageSceneNode.translateTo(0.000f, 0.415f, 0.010f);

        setText("Deal goes to the first black jack", null);
    }

    /**
     * Reset and hide both fade to 0 with zero duration, so the change is immediate; reset also
     * clears the target, so a later show stays invisible.
     */
    private void resetGraphics() {
        fadeText(0.0f, 0.0f);
        targetMessageOpacity = 0;
    }

    private void hideGraphics() {
        fadeText(0.0f, 0.0f);
    }

    /**
     * Fades over one second to the remembered target opacity.
     */
    private void showGraphics() {
        fadeText(targetMessageOpacity, 1.0f);
    }


    public Finishable fadeText(float targetOpacity, float duration) {
        return fadeObject("UserMessage", targetOpacity, duration);
    }

    /**
     * Returns a set holding each animation the scene created for the opacity change, so callers
     * can wait for the fade to end. The named object must be a TextQuad.
     */
    private Finishable fadeObject(String name, float targetOpacity, float duration) {
        TextQuad textQuad = (TextQuad)scene.getSceneObjectByName(name);
        FinishableSet finishableSet = new FinishableSet();
        finishableSet.setName("UserMessageController.fadeObject");

        List<EndPropertyAnimationDesc> animationSet = Arrays.asList(
                new EndPropertyAnimationDesc(textQuad, "opacity", targetOpacity, duration, -1.0f));

        Collection<Animation> animationCollection = scene.submitAnimations(animationSet);
        for (Animation animation : animationCollection) {
            finishableSet.add(animation);
        }

        return finishableSet;
    }

    /**
     * The callback is passed straight to TextQuad.setText along with the new text.
     */
    public void setText(String text, Runnable afterAnimation) {
        TextQuad messageQuad = (TextQuad)scene.getSceneObjectByName("UserMessage");
        messageQuad.setText(text, afterAnimation);
    }
}
