/*
 * Base delegate that feeds remote game traffic held in MultiplayerState into the local card game.
 * The constructor asks DependencyInjector for its collaborators and registers itself as
 * "MultiplayerDelegate", which is how MessageFactory obtains it. Queued remote actions are
 * replayed strictly in order, and only once the matching asynchronous player has signalled through
 * playerIsAwaitingPlayInUI that it is waiting. Remote decks are consumed only while the state is
 * awaiting one. replaceDecodedObject swaps decoded Player objects for players from the current
 * game, or for newly built local or networked players.
 */
package com.ixdaria.multiplayer;

import com.ixdaria.cardgame.Action;
import com.ixdaria.cardgame.Card;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameAsynchronousAIPlayer;
import com.ixdaria.cardgame.CardGameOptions;
import com.ixdaria.cardgame.Player;
import com.ixdaria.coding.Coder;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.json.JsonSerializer;
import com.ixdaria.json.JsonUnarchiverDelegate;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.NotificationCenterAware;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseMultiplayerDelegate<CardGameType extends CardGame, CardGameOptionsType extends CardGameOptions>
	implements MultiplayerDelegate<CardGameType, CardGameOptionsType>, JsonUnarchiverDelegate,
		NotificationCenterAware {
	
	private static final Logger logger = LoggerFactory.getLogger(BaseMultiplayerDelegate.class);
	
	protected NotificationCenter notificationCenter;
	protected ServerConnection gameServerConnection;
	protected ServerConnection roomServerConnection;
	protected MessageFactory messageFactory;
	protected MessageUtils messageUtils;
	protected MultiplayerState multiplayerState;
	protected MultiplayerUiDelegate<CardGameType> multiplayerUIDelegate;
	
	/**
	 * Players that have said they are waiting for a move. playRemoteActions removes an entry each
	 * time it hands that player an action, and startNewGame empties the list.
	 */
	protected List<Player> playersAwaitingPlayInUI;
	
	public BaseMultiplayerDelegate() {
		this.playersAwaitingPlayInUI = new ArrayList<Player>();
		
		DependencyInjector.requestInjection(this, "NotificationCenter", "NotificationCenter");
		DependencyInjector.requestInjection(this, "GameServerConnection", "gameServerConnection");
		DependencyInjector.requestInjection(this, "RoomServerConnection", "roomServerConnection");
		DependencyInjector.requestInjection(this, "MessageFactory", "messageFactory");
		DependencyInjector.requestInjection(this, "MessageUtils", "messageUtils");
		DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
		DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
		// Registered under the name that MessageFactory requests for its multiplayerDelegate.
		DependencyInjector.registerObject(this, "MultiplayerDelegate");
	}
	
	@Override
	public Set<String> getClientSupportedOptions() {
		// A new set is built on each call, so callers may change it freely.
		HashSet<String> supportedOptions = new HashSet<String>();
		
		supportedOptions.add("publicGame");
		supportedOptions.add("rated");
		
		return supportedOptions;
	}
	
	@Override
	public void playRemoteActions() {
		// Only the head of the queue is considered, and the loop stops at the first action that
		// cannot be played yet, so later actions never overtake earlier ones. With a queue of
		// [north action, east action] and only east waiting, nothing is played.
		while (!multiplayerState.getRemoteGameActions().isEmpty()) {
			GameMessage actionMessage = multiplayerState.getRemoteGameActions().get(0);
			
			PlayerPosition actionPlayerPosition = messageUtils.getPlayerPositionFromMessage(actionMessage);
			
			Player player = multiplayerState.getGame().playerWithPosition(actionPlayerPosition);
			
			if (player instanceof CardGameAsynchronousAIPlayer) {
				// The player must both be in the waiting list and report isAwaitingPlay; either
				// alone is not enough.
				if (playersAwaitingPlayInUI.contains(player) && ((CardGameAsynchronousAIPlayer)player).isAwaitingPlay()) {
					// The waiting entry and the queue head are both removed before playAction
					// runs, so if playing leads back into this method the same action is not
					// played twice.
					playersAwaitingPlayInUI.remove(player);
					
					// The payload is expected to be the UTF-8 JSON text that
					// MessageFactory.createGameActionMessage builds from an Action.
					String actionText = new String(actionMessage.getPayload(), Charset.forName("UTF-8"));

					JsonSerializer gameSerializer = createGameSerializer();
					
					Action action = (Action)gameSerializer.deserialize(actionText);
					
					multiplayerState.getRemoteGameActions().remove(0);
					((CardGameAsynchronousAIPlayer)player).playAction(action);
				} else {
					break;
				}
			} else {
				// The message stays at the head of the queue, so every later call stops on it
				// again.
				logger.warn("Received remote action for non-async player");
				
				break;
			}
		}
	}
	
	@Override
	public void playerIsAwaitingPlayInUI(Player player) {
		// A wrong type is only logged; the player is still added and replay is still attempted.
		if (!(player instanceof CardGameAsynchronousAIPlayer)) {
			logger.error("playerIsAwaitingPlayInUI should be passed instance of CardGameAsynchronousAIPlayer");
		}
		
		// Adding the same player twice leaves one entry behind after a single played action,
		// because only one occurrence is removed.
		playersAwaitingPlayInUI.add(player);
		
		playRemoteActions();
	}
	
	@Override
	public void startNewHandWithRemoteDeck() {
		// Does nothing unless a deck is both expected and queued. If prepareDeckForNewHandInGame
		// runs before the deck arrives, the flag stays set and a later call starts the hand.
		if (multiplayerState.isAwaitingDeck() && !multiplayerState.getRemoteGameDecks().isEmpty()) {
			GameMessage message = multiplayerState.getRemoteGameDecks().remove(0);
			
			List<Card> cards = messageUtils.getCardsFromGameDeckMessage(message);
			
			// Cleared before the hand starts, so a further call cannot take a second deck for the
			// same hand.
			multiplayerState.setAwaitingDeck(false);
			
			multiplayerState.getGame().startNewHandWithShuffledDeck(cards);
		}
	}
	
	@Override
	public void prepareDeckForNewHandInGame(CardGame<?, ?> expectedGame) {
		// Identity comparison: a request made for a game other than the current one is ignored.
		if (expectedGame != multiplayerState.getGame()) {
			logger.error("prepareDeckForNewHandInGame game mismatch");
			return;
		}
		
		multiplayerState.setAwaitingDeck(true);
		
		startNewHandWithRemoteDeck();
	}
	
	@Override
	public void startNewGame(CardGameType game) {
		// Drops waiting players left over from the previous game.
		playersAwaitingPlayInUI.clear();
		
		multiplayerUIDelegate.startNewGame(game);
	}
	
	@Override
	public Object replaceDecodedObject(Coder coder, Object object) {
		// Three cases. If a game exists, its own player at the decoded position is returned and
		// the decoded name is ignored. With no game, the local position gets a new local player,
		// and any other position gets a networked player built with the decoded AI flag.
		// Non-Player objects return null.
		if (object instanceof Player) {
			Player decodedPlayer = (Player)object;
			
			if (multiplayerState.getGame() != null) {
				return multiplayerState.getGame().playerWithPosition(decodedPlayer.getPosition());
			} else if (decodedPlayer.getPosition() == multiplayerState.getPlayerPosition()) {
				Player correctPlayer = createLocalPlayer();
				
				correctPlayer.setName(decodedPlayer.getName());
				correctPlayer.setPosition(decodedPlayer.getPosition());
				return correctPlayer;
			} else {
				Player correctPlayer = createNetworkedPlayer(decodedPlayer.isAi());
				
				correctPlayer.setName(decodedPlayer.getName());
				correctPlayer.setPosition(decodedPlayer.getPosition());
				
				return correctPlayer;
			}
		} else {
			return null;
		}
	}
	
	@Override
	public void setNotificationCenter(NotificationCenter notificationCenter) {
		this.notificationCenter = notificationCenter;
	}
	
	public void setGameServerConnection(ServerConnection gameServerConnection) {
		this.gameServerConnection = gameServerConnection;
	}
	
	public void setRoomServerConnection(ServerConnection roomServerConnection) {
		this.roomServerConnection = roomServerConnection;
	}
	
	public void setMessageFactory(MessageFactory messageFactory) {
		this.messageFactory = messageFactory;
	}
	
	public void setMessageUtils(MessageUtils messageUtils) {
		this.messageUtils = messageUtils;
	}
	
	public void setMultiplayerState(MultiplayerState multiplayerState) {
		this.multiplayerState = multiplayerState;
	}
	
	public void setMultiplayerUIDelegate(MultiplayerUiDelegate<CardGameType> multiplayerUIDelegate) {
		this.multiplayerUIDelegate = multiplayerUIDelegate;
	}
}
