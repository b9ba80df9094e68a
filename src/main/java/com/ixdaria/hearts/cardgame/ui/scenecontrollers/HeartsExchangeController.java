/*
 * Runs the card-passing step of a Hearts hand on screen. startExchange turns on card play and
 * fades in three slots, a note naming the pass direction, and a Pass button.
 * moveGraphicsCardToExchangeSlots animates each chosen card into the next free slot and enables
 * Pass once all three are claimed, while removeGraphicsCardFromExchangeSlots frees one and closes
 * the gap. pass sends the three cards to the game as a HeartsExchangeAction, and endExchange hides
 * the UI, animates the cards away toward their receiver and clears the selection. The exchanging
 * flag gates showing and hiding, and initializeSceneGraph must run first because every later step
 * finds slots and notes by name.
 */
package com.ixdaria.hearts.cardgame.ui.scenecontrollers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.audio.Sound;
import com.ixdaria.android.view.GameplayViewContainer;
import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.hearts.HeartsExchangeDirection;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.cardgame.hearts.action.HeartsExchangeAction;
import com.ixdaria.cardgame.ui.SceneController;
import com.ixdaria.cardgame.ui.scenecontrollers.HandController;
import com.ixdaria.cardgame.ui.sceneobjects.GraphicsCard;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.cardgame.ui.view.GameButtonSize;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.hearts.R;
import com.ixdaria.mobilestorm.animation.Animation;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TextQuad;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;
import com.ixdaria.notification.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HeartsExchangeController extends SceneController {
	
	private TextureLoader textureLoader;
	private Context       context;
	private HandController<HeartsGame> handController;
	private GameplayViewContainer      gameplayViewContainer;
	private HeartsGame                 game;
	private HeartsExchangeDirection    exchangeDirection;
	private Player                     localPlayer;
	private Sound                      playCardSound;
	/**
	 * Cards in slot order; a card is appended only when its move animation finishes, so for a
	 * short time this list can be shorter than firstSlot.
	 */
	private List<GraphicsCard>         selectedCards;
	private Activity                   mainActivity;
	
	private GameButton                 passButton;
	
	/**
	 * Number of slots claimed, which is also the index of the next free slot (0 to 3); it changes
	 * as soon as a move or removal starts, not when the animation ends.
	 */
	private int     firstSlot;
	/**
	 * Counts notes made by makeUserNote so each note gets its own depth offset.
	 */
	private int     userNoteCount;
	/**
	 * True from startExchange until pass, endExchange or resetGraphics; showUI and hideUI do
	 * nothing while it is false.
	 */
	private boolean exchanging;
	
	/**
	 * Fade-in of the waiting note, kept so hideWaitingUserNote can stop it before fading the note
	 * out.
	 */
	private Animation waitingAnimation;
	
	public HeartsExchangeController() {
		DependencyInjector.requestInjection(this, TextureLoader.class);
		DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
		DependencyInjector.requestInjection(this, "Game", "game");
		DependencyInjector.requestInjection(this, "GameplayViewContainer", "gameplayViewContainer");
		DependencyInjector.requestInjection(this, "HandController", "handController");
		DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
		DependencyInjector.requestInjection(this, "MainActivity", "mainActivity");

		this.playCardSound = new Sound(R.raw.swoosh);
		this.selectedCards = new ArrayList<>();

		// Each notification name is routed to the method of the same string name on this object.
		this.notificationCenter.addObserver(this, "showGraphics", "ShowGraphicsNotification");
		this.notificationCenter.addObserver(this, "hideGraphics", "HideGraphicsNotification");
		this.notificationCenter.addObserver(this, "resetGraphics", "ResetGraphicsNotification");
		
		this.firstSlot = 0;
		this.userNoteCount = 0;
		this.exchanging = false;
	}
	
	@Override
	public void initializeSceneGraph() {
		super.initializeSceneGraph();
		
		// The pivot node tilts the card slots.
		SceneNode pivotNode = this.scene.getSceneNodeByName("pivotNode").createChild();
		pivotNode.pitch(13f);

		// The exchange slots.
		Texture texture = this.textureLoader.loadTextureFromImageAsset("images/exchange-slot.png", "exchangeSlot", null);

		// The three starting positions are identical; positionExchangeSlots later moves slots 1
		// and 3 sideways, and slot 2 stays at x = 0.
		float[][] exchangePositions = new float[][] {{0.0f, 0.0f, 0.5f}, {0.0f, 0.0f, 0.5f}, {0.0f, 0.0f, 0.5f}};
		// i runs from 1 to 3 so the nodes are named ExchangeSlot1 to ExchangeSlot3, while position
		// lookup uses i-1.
		for (int i = 1; i < 4; ++i) {
			TexturedQuad exchangeSlot = new TexturedQuad();
			exchangeSlot.setFrontTexture(texture);
			exchangeSlot.addName("ExchangeSlot" + i);
			exchangeSlot.addToGroup("ExchangeSlots");
			// Slots start invisible and only appear when showUI fades them in.
			exchangeSlot.setOpacity(0.0f);
			exchangeSlot.setWidth(1.25f);
			exchangeSlot.setHeight(1.6750001f);
			exchangeSlot.setIntersectable(false);

			SceneNode exchangeSlotNode = pivotNode.createChild();
			exchangeSlotNode.addName("ExchangeSlot" + i);
			exchangeSlotNode.addToGroup("ExchangeSlots");
			exchangeSlotNode.addSceneObject(exchangeSlot);
			float[] position = exchangePositions[i-1];
			exchangeSlotNode.translate(position[0], position[1], position[2]);
		}

		// Has to come after the loop because it finds the slot nodes by name.
		this.positionExchangeSlots();

		// Created with empty text; showUI fills it in for the current direction. Being made first,
		// it gets depth 0.01 and the waiting note 0.02.
		this.makeUserNote("ExchangeUserNote", "");
		this.makeUserNote("WaitingExchangeUserNote", "Waiting for other players to pass cards");
	}
	
	public void showGraphics(Notification notification) {
		this.showUI();
	}
	
	public void hideGraphics(Notification notification) {
		this.hideWaitingUserNote();
		this.hideUI();
	}
	
	public void resetGraphics(Notification notification) {
		this.hideWaitingUserNote();
		this.hideUI();
		
		this.selectedCards.clear();
		this.firstSlot = 0;
		this.exchanging = false;
		
		if (this.passButton != null) {
			this.passButton.setEnabled(false);
		}
	}
	
	public void gameDidStart(Notification notification) {
		this.exchanging = false;
	}
	
	public Finishable startExchange(HeartsExchangeDirection exchangeDirection) {
		handController.setCardPlayingAllowed(true);
		this.exchangeDirection = exchangeDirection;
		this.exchanging = true;
		this.firstSlot = 0;

		return showUI();
	}

	private Finishable showUI() {
		FinishableSet finishableSet = new FinishableSet();

		// When no exchange is running, the returned set holds no animations.
		if (this.exchanging) {
			List<TexturedQuad> exchangeSlots = this.scene.getSceneObjectGroupByName("ExchangeSlots");
			for (TexturedQuad slot : exchangeSlots) {
				finishableSet.add(scene.submitAnimation(new EndPropertyAnimationDesc(slot, "opacity", 1.0f, 0.5f, 0.0f)));
			}

			TextQuad userNote = (TextQuad) this.scene.getSceneObjectByName("ExchangeUserNote");
			// Any other direction leaves the note with whatever text it last held.
			if (this.exchangeDirection == HeartsExchangeDirection.Left) {
				userNote.setText("Pick 3 cards to pass to the Left", null);
			} else if (this.exchangeDirection == HeartsExchangeDirection.Right) {
				userNote.setText("Pick 3 cards to pass to the Right", null);
			} else if (this.exchangeDirection == HeartsExchangeDirection.Across) {
				userNote.setText("Pick 3 cards to pass Across", null);
			}

			finishableSet.add(scene.submitAnimation(new EndPropertyAnimationDesc(userNote, "opacity", 1.0f, 0.5f, 0.0f)));

			// The button is built once and reused for every later exchange.
			if (this.passButton == null) {
				this.passButton = new GameButton(this.mainActivity);
				this.passButton.setText("Pass");
				this.passButton.setAlpha(0f);
				this.passButton.setSize(this.getGameButtonSize());
				this.passButton.setEnabled(false);
				this.passButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						pass();
					}
				});

				Rect buttonRect = this.getButtonRect();

				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonRect.width(), buttonRect.height());
				layoutParams.leftMargin = buttonRect.left;
				layoutParams.topMargin = buttonRect.top;
				this.passButton.setLayoutParams(layoutParams);
			}

			// An Android View can have only one parent, so the button is detached from any earlier
			// layout before being added again.
			if (this.passButton.getParent() != null) {
				((ViewGroup)this.passButton.getParent()).removeView(this.passButton);
			}

			gameplayViewContainer.getGameplayFrameLayout().addView(this.passButton);
			// Only a full selection gets full alpha; other selections stay slightly dimmed. The
			// enabled state is not touched here.
			this.passButton.animate().alpha(this.selectedCards.size() == 3 ? 1.0f : 0.9f).setDuration(500L).setListener(null);
		}

		return finishableSet;
	}

	protected Rect getButtonRect() {
		// Button width is 100 dp for the Small size and 150 dp otherwise, converted to pixels.
		float buttonWidth = AndroidUtils.convertDpToPixel(this.getGameButtonSize().equals(GameButtonSize.Small) ? 100.0 : 150.0);
		float buttonHeight = this.context.getResources().getDimension(R.dimen.game_button_height);
		DisplayMetrics displayMetrics = AndroidUtils.getDisplayMetrics();
		// Taking the longer side as width and the shorter as height lays the button out for
		// landscape whatever way the display reports its size.
		float gameWidth = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		float gameHeight = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);

		// Center the button horizontally.  Leave more room at the top when a 728x90 banner fits.
		float left = (gameWidth-buttonWidth)/2.0f;
		float top;
		if (AdManagementUtil.screenCanAccommodate728x90()) {
			top = AndroidUtils.convertDpToPixel(110);
		} else {
			top = AndroidUtils.convertDpToPixel(70);
		}

		return new Rect(Math.round(left), Math.round(top), Math.round(left+buttonWidth), Math.round(top+buttonHeight));
	}

	protected GameButtonSize getGameButtonSize() {
		// valueOf throws IllegalArgumentException if the resource string does not match a
		// GameButtonSize constant name.
		return GameButtonSize.valueOf(this.context.getResources().getString(R.string.game_button_size));
	}
	
	private Finishable hideUI() {
		FinishableSet finishableSet = new FinishableSet();
		finishableSet.setName("HeartsExchangeController.hideUI");
		
		if (this.exchanging) {
			List<TexturedQuad> exchangeSlots = this.scene.getSceneObjectGroupByName("ExchangeSlots");
			for (TexturedQuad slot : exchangeSlots) {
				finishableSet.add(scene.submitAnimation(new EndPropertyAnimationDesc(slot, "opacity", 0.0f, 0.5f, 0.0f)));
			}

			TextQuad userNote = (TextQuad) this.scene.getSceneObjectByName("ExchangeUserNote");
			finishableSet.add(scene.submitAnimation(new EndPropertyAnimationDesc(userNote, "opacity", 0.0f, 0.5f, 0.0f)));

			// passButton exists here because exchanging is only set by startExchange, which goes
			// through showUI.
			this.passButton.animate().alpha(0.0f).setDuration(500L);
		}

		// Covers the not-exchanging case, where no animation was added to the set.
		finishableSet.runIfEmpty();
		
		return finishableSet;
	}

	private void pass() {
		// Checks the list, not firstSlot, so a tap while the third card is still moving is
		// ignored.
		if (this.selectedCards.size() != 3) {
			return;
		}

		// Card play is switched off before the action goes to the game, so the hand cannot change
		// during the pass.
		handController.setCardPlayingAllowed(false);
		HeartsExchangeAction exchangeAction = new HeartsExchangeAction();
		exchangeAction.setPlayer(this.localPlayer);
		exchangeAction.setC1(this.selectedCards.get(0).getCard());
		exchangeAction.setC2(this.selectedCards.get(1).getCard());
		exchangeAction.setC3(this.selectedCards.get(2).getCard());
		this.game.playAction(exchangeAction);

		this.passButton.setEnabled(false);

		// hideUI must run while exchanging is still true; once it is false hideUI skips the slots,
		// note and button.
		this.scene.runInTransaction(new Runnable() {
			@Override
			public void run() {
				hideUI();
			}
		});

		this.exchanging = false;

		// In a multiplayer game, the user may have to wait for other players to pass their cards.
		if (this.game.isMultiplayer() && this.game.getCurrentHand().getCurrentStage() == HeartsHandGameplayStage.ExchangeCardsWaitStage) {
			this.scene.runInTransaction(new Runnable() {
				@Override
				public void run() {
					TextQuad textQuad = (TextQuad)HeartsExchangeController.this.scene.getSceneObjectByName("WaitingExchangeUserNote");
					HeartsExchangeController.this.waitingAnimation = HeartsExchangeController.this.scene.submitAnimation(new EndPropertyAnimationDesc(textQuad, "opacity", 1.0f, 0.5f, 0.0f));
				}
			});
		}
	}
	
	public boolean readyToPass() {
		return this.exchanging && this.selectedCards.size() >= 3 && this.passButton.isEnabled();
	}
	
	private Finishable animatePassingCards() {
		FinishableSet finishableSet = new FinishableSet();
		
		// Run a series of animations to move our passing cards out of view.
		for (GraphicsCard graphicsCard : this.selectedCards) {
			final SceneNode graphicsCardNode = graphicsCard.getSceneNode();
			final SceneNode cardRollNode = graphicsCardNode.getParent();
			final SceneNode cardTranslateNode = cardRollNode.getParent();
			final SceneNode cardPitchNode = cardTranslateNode.getParent();
			
			// Turn the card so it's facedown.
			finishableSet.add(scene.submitAnimation(new EndPropertyAnimationDesc(graphicsCardNode, "yawAngle", 180.0f, 0.25f, 0.0f)));

			// Center the card horizontally.
			finishableSet.add(scene.submitAnimation(new EndPropertyAnimationDesc(graphicsCardNode, "xPos", 0.0f, 0.125f, 0.0f)));

			// Slide it away depending on where it's going.
			if (this.exchangeDirection == HeartsExchangeDirection.Left) {
				// The slide is delayed 0.125 so it starts once the 0.125-long centering has ended;
				// Left and Right also roll the card a quarter turn in opposite directions.
				finishableSet.addAll(this.scene.submitAnimations(Arrays.asList(new EndPropertyAnimationDesc(graphicsCardNode, "rollAngle", 90.0f, 0.5f, 0.0f),
						new EndPropertyAnimationDesc(graphicsCardNode, "xPos", -4.0f, 0.375f, 0.125f))));
			} else if (this.exchangeDirection == HeartsExchangeDirection.Right) {
				finishableSet.addAll(this.scene.submitAnimations(Arrays.asList(new EndPropertyAnimationDesc(graphicsCardNode, "rollAngle", -90.0f, 0.5f, 0.0f),
						new EndPropertyAnimationDesc(graphicsCardNode, "xPos", 4.0f, 0.375f, 0.125f))));
			} else if (this.exchangeDirection == HeartsExchangeDirection.Across) {
				finishableSet.addAll(this.scene.submitAnimations(Arrays.asList(new EndPropertyAnimationDesc(graphicsCardNode, "yPos", 4.0f, 0.375f, 0.125f))));
			}
			
			// Reset the card.
			AndroidUtils.runOnMainLooperAfterDelay(new Runnable() {
				@Override
				public void run() {
					scene.runInTransaction(new Runnable() {
						@Override
						public void run() {
							graphicsCardNode.setVisible(false);
							cardTranslateNode.setyPos(0.0f);
							cardTranslateNode.setzPos(0.0f);
							cardRollNode.resetRotation();
							cardPitchNode.resetRotation();
						}
					});
				}
			}, 1.0f);
		}
		
		return finishableSet;
	}

	private void positionExchangeSlots() {
		// Position our slots.
		SceneNode slot1Node = this.scene.getSceneNodeByName("ExchangeSlot1");
		SceneNode slot3Node = this.scene.getSceneNodeByName("ExchangeSlot3");

		float slot1XPos, slot3XPos;
		// Portrait displays use slightly different outer slot positions than landscape ones.
		if (AndroidUtils.getDisplayMetrics().heightPixels > AndroidUtils.getDisplayMetrics().widthPixels) {
			slot1XPos = -1.375f;
			slot3XPos = 1.36f;
		} else {
			slot1XPos = -1.41f;
			slot3XPos = 1.4f;
		}
		slot1Node.setxPos(slot1XPos);
		slot3Node.setxPos(slot3XPos);
	}

	private void makeUserNote(final String name, String text) {
		this.userNoteCount++;

		TextQuad textQuad = new TextQuad();
		textQuad.addName(name);
		textQuad.setOpacity(0.0f);
		textQuad.setTextAppearanceResourceId(R.style.ExchangeController_UserMessages, null);
		textQuad.setIntersectable(false);

		SceneNode textNode = this.scene.getSceneNodeByName("UIBase").createChild();
		textNode.addName(name);
		textNode.addToGroup("ExchangeController.UserNoteNodes");
		textNode.addSceneObject(textQuad);
		// The depth offset keeps notes apart: the first note sits at z 0.01, the second at 0.02.
		textNode.translateTo(0.0f, -0.6f, this.userNoteCount * 0.01f);

		textQuad.setText(text, null);
	}

	public Finishable endExchange() {
		FinishableSet finishableSet = new FinishableSet();
		
		// Hide the slots.
		finishableSet.add(this.hideUI());
		
		this.exchanging = false;
		
		finishableSet.add(this.animatePassingCards());

		if (this.game.isMultiplayer()) {
			finishableSet.add(this.hideWaitingUserNote());
		}
		
		// Clear out our existing cards.
		this.selectedCards.clear();
		
		return finishableSet;
	}
	
	public void moveGraphicsCardToExchangeSlots(final GraphicsCard graphicsCard) {
		// All three slots are claimed, so further cards are ignored.
		if (this.firstSlot > 2) {
			return;
		}
		
		final SceneNode graphicsCardNode = graphicsCard.getSceneNode();
		SceneNode cardRollNode = graphicsCardNode.getParent();
		SceneNode cardPitchNode = cardRollNode.getParent();
		
		if (this.selectedCards.contains(graphicsCard)) {
			return;
		}
		
		FinishableSet finishableSet = new FinishableSet();
		// The card joins selectedCards only when every move animation has finished.
		finishableSet.afterFinished(new Runnable() {
			@Override
			public void run() {
				HeartsExchangeController.this.selectedCards.add(graphicsCard);
			}
		});
		// Target x is -1.25 + slot*1.25, so slots 0, 1, 2 land at -1.25, 0 and 1.25; z rises by
		// 0.001 per slot so later cards sit above earlier ones.
		finishableSet.addAll(this.scene.submitAnimations(Arrays.asList(new EndPropertyAnimationDesc(graphicsCardNode, "xPos", -1.25f + (firstSlot * 1.25f), 0.2f, 0.0f),
				                                                            new EndPropertyAnimationDesc(cardRollNode, "rollAngle", 0.0f, 0.2f, 0.0f),
				                                                            new EndPropertyAnimationDesc(graphicsCardNode, "yPos", 0.0f, 0.2f, 0.0f),
				                                                            new EndPropertyAnimationDesc(cardPitchNode, "yPos", 0.0f, 0.2f, 0.0f),
				                                                            new EndPropertyAnimationDesc(graphicsCardNode, "zPos", 0.001f + (firstSlot * 0.001f), 0.1f, 0.0f))));
		this.playCardSound.play();
		finishableSet.runIfEmpty();
		
		this.firstSlot++;
		
		// Reached when the third slot is claimed: firstSlot goes from 2 to 3.
		if (this.firstSlot > 2) {
			this.passButton.setEnabled(true);
			this.passButton.animate().alpha(1.0f).setDuration(500L);
		}
	}
	
	/**
	 * Returns true only when an exchange is running and the card was selected; the slot is freed,
	 * the rest shift left, and Pass is disabled and dimmed.
	 */
	public boolean removeGraphicsCardFromExchangeSlots(final GraphicsCard graphicsCard) {
		if (this.exchanging && this.selectedCards.contains(graphicsCard)) {
			this.selectedCards.remove(graphicsCard);
			this.firstSlot--;
			
			this.reorganizeExchangeSlots();
			// The map is built with an anonymous HashMap subclass and carries the removed card
			// under the key graphicsCard.
			this.notificationCenter.postNotification("CardWasRemovedFromExchangeSlot", null, new HashMap<String,Object>() {{put("graphicsCard", graphicsCard);}});
			
			this.passButton.setEnabled(false);
			this.passButton.animate().alpha(0.9f).setDuration(500L);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Uses the same x formula as moving a card in, by list position: removing the middle card of
	 * three moves the other two to -1.25 and 0.
	 */
	private void reorganizeExchangeSlots() {
		int index = 0;
		for (GraphicsCard card : this.selectedCards) {
			SceneNode cardNode = card.getSceneNode();
			this.scene.submitAnimation(new EndPropertyAnimationDesc(cardNode, "xPos", -1.25f + (index * 1.25f), 0.2f, -1.0f));
			index++;
		}
	}

	private Finishable hideWaitingUserNote() {
		FinishableSet finishableSet = new FinishableSet();

		// A fade-in still running is stopped first so it does not work against the fade-out below.
		if (this.waitingAnimation != null) {
			this.waitingAnimation.stop();
			this.waitingAnimation = null;
		}

		TextQuad textQuad = (TextQuad)this.scene.getSceneObjectByName("WaitingExchangeUserNote");
		finishableSet.add(this.scene.submitAnimation(new EndPropertyAnimationDesc(textQuad, "opacity", 0.0f, 0.5f, 0.0f)));

		return finishableSet;
	}

	/**
	 * These setters match the field names passed to requestInjection in the constructor.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void setTextureLoader(TextureLoader textureLoader) {
		this.textureLoader = textureLoader;
	}

	public void setGameplayViewContainer(GameplayViewContainer gameplayViewContainer) {
		this.gameplayViewContainer = gameplayViewContainer;
	}

	public void setHandController(HandController<HeartsGame> handController) {
		this.handController = handController;
	}

	public void setGame(HeartsGame game) {
		this.game = game;
	}

	public void setLocalPlayer(Player localPlayer) {
		this.localPlayer = localPlayer;
	}
}
