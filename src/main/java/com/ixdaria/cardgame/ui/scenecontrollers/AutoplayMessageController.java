/*
 * Shows a translucent text banner while the game plays a hand automatically. It fades in on an
 * "AutoplayStarted" notification and fades out on "AutoplayEnded" or a graphics reset.
 * initializeSceneGraph must run before any handler, because each one uses the message quad it
 * builds under the "UIBase" node. The subclass supplies the text through getAutoplayText, and the
 * callback given to setText places the banner once at the bottom of the UI plane and fades it in.
 * isAutoplaying is shared state that limits show and hide graphics requests to the time autoplay
 * is active.
 */
package com.ixdaria.cardgame.ui.scenecontrollers;

import android.os.Handler;
import android.os.Looper;

import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.notifications.CardGameNotifications;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TextQuad;
import com.ixdaria.mobilestorm.util.ObjectSpaceMapper;
import com.ixdaria.mobilestorm.util.Quad;
import com.ixdaria.notification.Notification;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AutoplayMessageController<CardGameType extends CardGame<?, ?>, HandType extends CardGameHand> extends CardGameSceneController<CardGameType> {

    private static final Logger logger = LoggerFactory.getLogger(AutoplayMessageController.class.getSimpleName());

    /**
     * Set by beginAutoplay and cleared by endAutoplay; showGraphics and hideGraphics act only
     * while it is true.
     */
    private boolean isAutoplaying;
    private TextQuad message;
    private SceneNode messageNode;
    private ObjectSpaceMapper objectSpaceMapper;
    /**
     * Keeps the one-time translate in beginAutoplay from being applied again on later autoplays.
     */
    private boolean messagePositioned;

    public AutoplayMessageController() {
        DependencyInjector.registerObject(this, AutoplayMessageController.class.getSimpleName());
        // objectSpaceMapper is read only inside beginAutoplay's deferred callback, to find the
        // bottom edge of the UI plane.
        DependencyInjector.requestInjection(this, ObjectSpaceMapper.class);

        // The second argument names the handler method below that receives each notification.
        notificationCenter.addObserver(this, "autoplayStarted", "AutoplayStarted");
        notificationCenter.addObserver(this, "autoplayEnded", "AutoplayEnded");

        notificationCenter.addObserver(this, "showGraphics", "ShowGraphicsNotification");
        notificationCenter.addObserver(this, "hideGraphics", "HideGraphicsNotification");
        notificationCenter.addObserver(this, "resetGraphics", "ResetGraphicsNotification");

        // Init
        this.messagePositioned = false;
    }

    public void initializeSceneGraph() {
        this.message = new TextQuad();
        this.message.setTextAppearanceResourceId(R.style.AutoplayMessageController_Message, null);
        this.message.setBackgroundResourceId(R.drawable.black_10x10_90_percent_opaque, null);
        this.message.setWidthInDp(1000, null);
        this.message.setHeightInDp(35, null);

        this.message.addName("AutoplayMessage");
        // Starts fully transparent and out of intersection tests, so it is invisible and catches
        // no touches until a fade-in.
        this.message.setOpacity(0.0f);
        this.message.setIntersectable(false);

        this.messageNode = this.scene.getSceneNodeByName("UIBase").createChild();
        this.messageNode.addName("AutoplayMessage");

        this.messageNode.addSceneObject(this.message);
    }

    public void autoplayStarted(Notification notification) {
        // The cast is unchecked against HandType, so a hand of the wrong subtype may only fail
        // later, inside getAutoplayText.
        HandType hand = (HandType)notification.getUserData().get(CardGameNotifications.UserInfoHandKey);

        this.beginAutoplay(hand);
    }

    public void autoplayEnded(Notification notification) {
        this.endAutoplay();
    }

    public void showGraphics(Notification notification) {
        // A general show-graphics request reveals the banner only during autoplay.
        if (this.isAutoplaying) {
            this.scene.runInTransaction(new Runnable() { public void run() {
                AutoplayMessageController.this.scene.submitAnimation(new EndPropertyAnimationDesc(AutoplayMessageController.this.message, "opacity", 1.0f, 0.5f, 0.0f));
            }});
        }
    }

    public void hideGraphics(Notification notification) {
        if (this.isAutoplaying) {
            this.scene.runInTransaction(new Runnable() { public void run() {
                AutoplayMessageController.this.scene.submitAnimation(new EndPropertyAnimationDesc(AutoplayMessageController.this.message, "opacity", 0.0f, 0.5f, 0.0f));
            }});
        }
    }

    public void resetGraphics(Notification notification) {
        // A reset is treated like the end of autoplay: the flag is cleared and the banner fades
        // out.
        this.endAutoplay();
    }

    public void beginAutoplay(HandType hand) {
        this.isAutoplaying = true;

        this.message.setText(this.getAutoplayText(hand), new Runnable() { public void run() {
            // Re-posts the callback's work onto the main looper, so it runs there whatever thread
            // calls the callback.
            new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
                scene.runInTransaction(new Runnable() { public void run() {
                    if (!messagePositioned) {
                        Quad uiCorners = objectSpaceMapper.getUiPlaneCorners();
                        // The y offset is the plane's bottom edge plus 0.48 of the banner height.
                        // With a bottom of -5 and a height of 1, this gives -4.52, which keeps
                        // nearly the whole banner on screen if the quad is centred on its node.
                        messageNode.translate(0, uiCorners.getBottomRight().getY() + message.getHeight() * 0.48f, 0.0f);
                        messagePositioned = true;
                    }

                    scene.submitAnimation(new EndPropertyAnimationDesc(message, "opacity", 1.0f, 0.5f, 0.0f));
                }});
            }});
        }});
    }

    public void endAutoplay() {
        // The flag is cleared before the fade starts, so a showGraphics that arrives during the
        // fade-out does not bring the banner back.
        this.isAutoplaying = false;

        this.scene.runInTransaction(new Runnable() { public void run() {
            AutoplayMessageController.this.scene.submitAnimation(new EndPropertyAnimationDesc(AutoplayMessageController.this.message, "opacity", 0.0f, 1.0f, 0.0f));
        }});
    }

    public void setObjectSpaceMapper(ObjectSpaceMapper objectSpaceMapper) {
        this.objectSpaceMapper = objectSpaceMapper;
    }

    /**
     * Supplies the banner text for the hand; it is called again on every beginAutoplay.
     */
    protected abstract String getAutoplayText(HandType hand);
}
