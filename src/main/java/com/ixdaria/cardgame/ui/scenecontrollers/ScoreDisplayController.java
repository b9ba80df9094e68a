package com.ixdaria.cardgame.ui.scenecontrollers;

import android.content.Context;

import com.ixdaria.callbacks.Finishable;
import com.ixdaria.callbacks.FinishableSet;
import com.ixdaria.cardgame.CardGame;
import com.ixdaria.cardgame.CardGameHand;
import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.ui.CardGameSceneController;
import com.ixdaria.cardgame.ui.CardGameUIHumanPlayer;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.cardgame.ui.sceneobjects.OnTableScore;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.mobilestorm.animation.EndPropertyAnimationDesc;
import com.ixdaria.mobilestorm.scenegraph.SceneNode;
import com.ixdaria.mobilestorm.sceneobjects.TexturedQuad;
import com.ixdaria.mobilestorm.util.Texture;
import com.ixdaria.mobilestorm.util.TextureLoader;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.PlayerInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.ixdaria.multiplayer.ui.UserImageService;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;
import com.ixdaria.notification.NotificationObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A Controller responsible for displaying score information. Each score is split into two sections - a
 * game score and a score for each hand.
 */

public abstract class ScoreDisplayController<CardGameType extends CardGame<?,?>> extends CardGameSceneController<CardGameType>
{
    protected CardGameType game;
    protected Player localPlayer;
    protected NotificationCenter notificationCenter;
    protected Context context;
    protected MultiplayerState multiplayerState;
    protected UserImageService userImageService;
    protected CardGamePlayerImageService cardGamePlayerImageService;

    protected static final Logger logger = LoggerFactory.getLogger("ScoreDisplayController");

    /** Dependency injection.
     */
    protected TextureLoader textureLoader;

    /** Used to track info about which player had their image on which on-table score to ensure we don't overwrite
     *  a profile image while loading a new one
     */
    protected Map<RelativePlayerPosition, PlayerInfo> playerInfoByLocation;

    /** Cache of the onTableScore objects
     */
    protected Map<RelativePlayerPosition, OnTableScore> onTableScoresByPosition;

    public ScoreDisplayController()
    {
        // The observers registered below use notificationCenter, so its injection must already be
        // done here; if it is still null, this constructor throws NullPointerException.
        DependencyInjector.registerObject(this, "ScoreDisplayController");
        DependencyInjector.requestInjection(this, "Game", "game");
        DependencyInjector.requestInjection(this, "LocalPlayer", "localPlayer");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        DependencyInjector.requestInjection(this, "AndroidContext", "context");
        DependencyInjector.requestInjection(this, TextureLoader.class);
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");

        // Both maps are created before any observer is registered, because the UserAvatarDidUpdate
        // handler clears playerInfoByLocation.
        playerInfoByLocation = new HashMap<>();
        onTableScoresByPosition = new HashMap<>();

        // The handler methods are named by string. Renaming currentTableDidUpdate or
        // gamePlayersDidUpdate means changing these strings too.
        notificationCenter.addObserver(this, "currentTableDidUpdate", "MultiplayerCurrentTableUpdatedNotification");
        notificationCenter.addObserver(this, "gamePlayersDidUpdate", "MultiplayerGamePlayersUpdatedNotification");

        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                resetGraphics(notification);
            }
        }, "ResetGraphicsNotification");

        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                hideGraphics(notification);
            }
        }, "HideGraphicsNotification");

        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                showGraphics(notification);
            }
        }, "ShowGraphicsNotification");

        // Clearing the cache stops updateProfileImage from skipping a user whose id has not
        // changed, so the next update loads the new avatar.
        notificationCenter.addObserver(new NotificationObserver() {
            @Override
            public void notificationPosted(Notification notification) {
                clearPlayerInfoCaches();
            }
        }, "UserAvatarDidUpdate");
    }

    /** Call this function to update a hand score for a given hand, the number of tricks won by each player,
     * and the total number of tricks in the hand. Animate transitions.
     *
     * @param currentHand The current hand instance
     */
    public void updateTricksWonCountsForHand(CardGameHand currentHand)
    {
        updateScoreForHand(currentHand, true);
    }

    /** Call this function to update the visual effect for which player is currently taking an action in the game.
     *
     * @param currentPlayer The Player object whose turn it is
     * @param animate True if the transition should be animated
     * @return A Finishable that indicates when the animation is complete
     */
    public Finishable updateCurrentTurn(Player currentPlayer, boolean animate)
    {
        FinishableSet retval = new FinishableSet();
        retval.setName("ScoreDisplayController.updateCurrentTurn");

        for (Player player : game.getPlayers())
        {
            // Change the opacity of the highlight for each player so that it is enabled or disabled as necessary
            TexturedQuad quad = (TexturedQuad) scene.getSceneObjectByName(String.format("ScoreHighlightQuad%s", player.getPositionRelativeToPlayer(localPlayer)));

            // Only the current player's highlight ends visible, at 0.9. All other highlights end
            // at zero.
            float finalOpacity = (currentPlayer == player) ? 0.9f : 0.0f;
            float initialOpacity = (animate) ? 0.0f : 0.15f;

            EndPropertyAnimationDesc opacityAnimation = new EndPropertyAnimationDesc(quad,
                    "opacity", finalOpacity, initialOpacity, 0.0f);
            // Every player's animation joins the set, so the caller can wait for all highlight
            // changes together.
            Finishable finishable = scene.submitAnimation(opacityAnimation);
            retval.add(finishable);
        }

        return retval;
    }

    /** Call this to reset all scores
     *
     * @param game The CardGame
     */
    public void resetScores(CardGameType game)
    {
        // Hand scores are reset before game scores.
        resetHandScores(game);
        resetGameScores(game);
    }

    /** Call this to reset hand scores
     *
     * @param game The CardGame
     */
    public void resetHandScores(CardGameType game)
    {
        // for each hand score, reset the score for the given new hand size
        updateScoreForHand(game.getCurrentHand(), true);
    }

    /** Call this to reset game scores
     *
     * @param game The CardGame
     */
    public abstract void resetGameScores(CardGameType game);

    /** Creates the scene graph objects for the game score and the on-table hand scores.
     */
    @Override
    public void initializeSceneGraph()
    {
        // The on-table scores attach under "tableNode", which TableController creates. Its scene
        // graph must be built before this runs.
        initializeSceneGraphForGameScore();
        initializeSceneGraphForOnTableScores();
        logger.debug("Initializing score scene graph");
    }

    /** Set up hand score scene graph
     *
     */
    public void initializeSceneGraphForOnTableScores()
    {
        // Create a base node to hold all score objects, so we can adjust transforms and visibility for the entire set
        SceneNode parentNode = scene.getSceneNodeByName("tableNode").createChild();
        // The slight z offset keeps the scores in front of the table surface they sit on.
        parentNode.setzPos(0.001f);
        parentNode.addName("ScoreBaseNode");

        Texture highlightTexture = textureLoader.loadTextureFromImageResource(R.drawable.current_player_highlight, "currentPlayerHighlight", null); //$NON-NLS-1$

        // Create a score object for every relevant location
        for (RelativePlayerPosition location : RelativePlayerPosition.values())
        {
            // Create the node for the score object
            SceneNode scoreDisplayParentNode = parentNode.createChild();

            // The cached score object is put into the scene here. Later updateScoreForPlayer calls
            // reach this same object through the cache.
            OnTableScore score = dequeueOnTableScoreForPosition(location);
            score.setOpacity(0.0f);

            SceneNode transformNode = scoreDisplayParentNode.createChild();
            transformNode.scale(2.0f, 0.91145833333f, 2.0f);                    // Scale to reasonable size where all sizes are relative to the card table
            transformNode.addName(String.format("BaseScoreNode%s", location.name()));

            // Add highlight
            SceneNode highlightNode = transformNode.createChild();

            // Add the score display image
            SceneNode displayNode = transformNode.createChild();
            // The display node holds only the score. Show and hide take the last scene object of
            // "ScoreNode…" as the score quad, so adding objects here after the score would change
            // what they fade.
            displayNode.addSceneObject(score);

            // Add the highlight image but don't enable it yet
            highlightNode.setzPos(0.0f);
            // The score sits 0.0001 in front of the highlight, so the highlight draws behind it.
            displayNode.setzPos(0.0001f);
            // Show and hide look up this name.
            displayNode.addName(String.format("ScoreNode%s", location.name()));  //$NON-NLS-1$
            TexturedQuad highlightQuad = new TexturedQuad();
            highlightQuad.setFrontTexture(highlightTexture);
            highlightQuad.setOpacity(0.0f);
            // updateCurrentTurn, resetGraphics and the show/hide methods look up this name.
            highlightQuad.addName(String.format("ScoreHighlightQuad%s", location.name()));

            highlightNode.addSceneObject(highlightQuad); // This will be the current player highlight. Initialize it off.

            // Set the position of the node based on the location relative to the current player
            if (location  == RelativePlayerPosition.Top)
            {
                scoreDisplayParentNode.setyPos(1.7f);
                scoreDisplayParentNode.setxPos(-1.7f);
            }
            else if (location  == RelativePlayerPosition.Bottom)
            {
                scoreDisplayParentNode.setyPos(-1.3f);
                scoreDisplayParentNode.setxPos(1.6f);
            }
            else if (location  == RelativePlayerPosition.Left)
            {
                scoreDisplayParentNode.setxPos(-3.05f);
                scoreDisplayParentNode.setyPos(-0.4f);
            }
            else if (location == RelativePlayerPosition.Right)
            {
                scoreDisplayParentNode.setxPos(3.15f);
                scoreDisplayParentNode.setyPos(0.4f);
            }
        }
    }

    /** Set up game score scene graph
     *
     */
    public abstract void initializeSceneGraphForGameScore();

    /** Call this function to show the game score scene
     *
     */
    public abstract Finishable showGameScores();

    /** Call this function to hide the game score scene
     */
    public abstract void hideGameScores();

    /** Call this function to update the game score display for a given game.
     *
     * @param game CardGame whose score should be displayed
     */
    public abstract void updateGameScoreForGame(CardGameType game);

    /** Use this function to dependency inject the game being played
     *
     * @param game CardGame instance being played
     */
    @Override
    public void setGame(CardGameType game)
    {
        this.game = game;
    }

    /** Use this function to dependency inject the local player
     *
     * @param player Player instance which represents the default local player
     */
    @Override
    public void setLocalPlayer(Player player)
    {
        this.localPlayer = player;
    }

    /** Use this function to dependency inject the NotificationCenter
     *
     * @param notificationCenter NotificationCenter to be used by this object
     */
    @Override
    public void setNotificationCenter(NotificationCenter notificationCenter)
    {
        this.notificationCenter = notificationCenter;
    }

    /** Use this function to dependency inject a texture loader
     *
     * @param textureLoader Texture loader which will be used to get textures for graphics controlled by this object
     */
    @Override
    public void setTextureLoader(TextureLoader textureLoader)
    {
        this.textureLoader = textureLoader;
    }

    /** Use this function to dependency inject the Android context
     *
     * @param context A valid Android context
     */
    public void setContext(Context context) { this.context = context; }

    /** Use this function to dependency inject the MultiplayerState
     * @param state MultiplayerState holding the current multiplayer state of the application
     */
    public void setMultiplayerState(MultiplayerState state) { this.multiplayerState = state; }

    /** Use this function to dependency inject the UserImageService for multiplayer UI
     *
     * @param userImageService Service that loads user profile images
     */
    public void setUserImageService(UserImageService userImageService) { this.userImageService = userImageService; }

    /** Use this function to dependency inject the CardGamePlayerImageService
     *
     * @param cardGamePlayerImageService Service used to pick player profile images
     */
    public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) { this.cardGamePlayerImageService = cardGamePlayerImageService; }

    public void resetGraphics(Notification notification)
    {
        // At a multiplayer table the hand scores stay up, so occupied seats remain visible. Game
        // scores are always hidden.
        if (multiplayerState.getCurrentTable() == null)
        {
            hideHandScores();
        }

        hideGameScores();

        // Reset the player highlight for all scores
        for (RelativePlayerPosition location : RelativePlayerPosition.values())
        {
            // Highlights are cleared right away without animating, and their visibility flag is
            // left as it is.
            TexturedQuad quad = (TexturedQuad) scene.getSceneObjectByName(String.format("ScoreHighlightQuad%s", location.name()));
            quad.setOpacity(0.0f);
        }
    }

    public void hideGraphics(Notification notification)
    {
        if (multiplayerState.getCurrentTable() == null)
        {
            hideHandScores();
        }
        hideGameScores();
    }

    public void showGraphics(Notification notification)
    {
        // Scores are refreshed before being shown, so nothing stale fades in.
        if (game.getCurrentHand() != null)
        {
            updateScoreForHand(game.getCurrentHand(), true);
        }
        showHandScores();
        showGameScores();
    }

    private void clearPlayerInfoCaches()
    {
        playerInfoByLocation.clear();
    }

    public Finishable hideHandScores()
    {
        return hideHandScoresForLocations(RelativePlayerPosition.values());
    }

    private Finishable hideHandScoresForLocations(RelativePlayerPosition[] locations)
    {
        FinishableSet retval = new FinishableSet();
        retval.setName("ScoreDisplayController.hideHandScoresForLocations");

        for (RelativePlayerPosition location : locations)
        {
            // Ehh a lot to do just to get the face quad... Maybe a vector is in order?
            SceneNode scoreDisplayParentNode = scene.getSceneNodeByName(String.format("ScoreNode%s", location.name()));
            // The score is the last scene object on the "ScoreNode…" node.
            TexturedQuad quad = (TexturedQuad) scoreDisplayParentNode.getSceneObject(scoreDisplayParentNode.getSceneObjects().size() - 1);
            // The highlight disappears at once while the score fades out.
            scene.getSceneObjectByName(String.format("ScoreHighlightQuad%s", location.name())).setVisible(false);

            EndPropertyAnimationDesc opacityAnimation = new EndPropertyAnimationDesc(quad,
                    "opacity", 0.0f, 0.5f, 0.0f);
            Finishable finishable = scene.submitAnimation(opacityAnimation);
            retval.add(finishable);
        }

        return retval;
    }

    /** Hide the score display for the local player.
     *
     * @return A Finishable for the animation
     */
    public Finishable hideLocalPlayerScore()
    {
        // Bottom is treated as the local player's location, matching
        // showHandScoresExceptForLocalPlayer.
        return hideHandScoresForLocations(new RelativePlayerPosition[] { RelativePlayerPosition.Bottom });
    }

    public Finishable showHandScores()
    {
        FinishableSet retval = new FinishableSet();
        retval.setName("ScoreDisplayController.showHandScores");

        retval.add(showHandScoresForLocations(RelativePlayerPosition.values()));

        return retval;
    }

    /** Show hand scores except for the local player, whose hand score is hidden.
     *
     * @return A Finishable for the animation
     */
    public Finishable showHandScoresExceptForLocalPlayer()
    {
        FinishableSet retval = new FinishableSet();
        retval.setName("ScoreDisplayController.showHandScoresExceptForLocalPlayer");

        retval.add(showHandScoresForLocations(new RelativePlayerPosition[] { RelativePlayerPosition.Left, RelativePlayerPosition.Right, RelativePlayerPosition.Top } ));
        // Bottom is faded out here instead of being left as it was, so the local score cannot stay
        // visible.
        retval.add(hideHandScoresForLocations(new RelativePlayerPosition[] { RelativePlayerPosition.Bottom }));

        return retval;
    }

    private Finishable showHandScoresForLocations(RelativePlayerPosition[] locations)
    {
        FinishableSet retval = new FinishableSet();
        retval.setName("ScoreDisplayController.showHandScoresForLocations");

        for (RelativePlayerPosition location : locations)
        {
            // Ehh a lot to do just to get the face quad... Maybe a vector is in order?
            SceneNode scoreDisplayParentNode = scene.getSceneNodeByName(String.format("ScoreNode%s", location.name()));
            TexturedQuad quad = (TexturedQuad) scoreDisplayParentNode.getSceneObject(scoreDisplayParentNode.getSceneObjects().size() - 1);
            // The highlight is made visible, but its opacity is still set by updateCurrentTurn, so
            // a seat that is not taking its turn stays transparent.
            scene.getSceneObjectByName(String.format("ScoreHighlightQuad%s", location.name())).setVisible(true);

            EndPropertyAnimationDesc opacityAnimation = new EndPropertyAnimationDesc(quad,
                    "opacity", 1.0f, 0.5f, 0.5f);
            Finishable finishable = scene.submitAnimation(opacityAnimation);
            retval.add(finishable);
        }

        return retval;
    }

    public void currentTableDidUpdate(Notification notification)
    {
        updateAllScores();
    }

    public void gamePlayersDidUpdate(Notification notification)
    {
        updateAllScores();
    }

    protected void updateAllScores()
    {
        // All score changes are grouped in one scene transaction. The finally block commits it
        // even if an update throws, so the scene is never left with a transaction open.
        scene.startTransaction();
        try
        {
            // A running multiplayer hand takes priority. Without one, the scores are built from
            // the table's seat list.
            CardGameHand currentHand = (multiplayerState.getGame() != null) ? multiplayerState.getGame().getCurrentHand() : null;

            if (currentHand != null)
            {
                updateScoreForHand(currentHand, true);
            }
            else
            {
                TableInfo tableInfo = multiplayerState.getCurrentTable();
                PlayerInfo localPlayerInfo = (tableInfo != null) ? tableInfo.getSelfPlayer() : null;

                // Relative positions need the local player's own seat. Without a table or self
                // player, every hand score is hidden.
                if ((tableInfo != null) && (localPlayerInfo != null))
                {
                    for (PlayerPosition p : PlayerPosition.values())
                    {
                        // Update each seat at the table relative to the local player's seat
                        PlayerInfo playerInfo = tableInfo.getPlayerForPosition(p);
                        RelativePlayerPosition relativePosition = RelativePlayerPosition.positionRelativeToPosition(p, localPlayerInfo.getPosition());
                        // With no Player and no hand, name, colour and image come from the seat's
                        // PlayerInfo. An empty seat gets an empty name and Blue.
                        updateScoreForPlayer(null, playerInfo, relativePosition, null);

                        if (playerInfo != null)
                        {
                            // The returned Finishables are dropped, so nothing waits for these
                            // fades.
                            showHandScoresForLocations(new RelativePlayerPosition[]{relativePosition});
                        }
                        else
                        {
                            hideHandScoresForLocations(new RelativePlayerPosition[]{relativePosition});
                        }
                    }
                }
                else
                {
                    hideHandScores();
                }
            }
        }
        finally
        {
            scene.commitTransaction();
        }
    }

    /** Call this function to initialize the scores for each player of the game's current hand
     *
     * @param game The game being played
     */
    public void initializePlayers(CardGameType game) {
        // Initial setup applies scores without animation.
        updateScoreForHand(game.getCurrentHand(), false);
    }

    /** Call this function to update the score objects for the players to match the requested hand. This will set
     * the names of the players and the score in the hand.
     *
     * @param hand An instance of a CardGameHand describing the current hand
     */
    public void updateScoreForHand(CardGameHand hand, boolean animate)
    {
        if (hand == null)
        {
            return;
        }

        // Update the name and score for every player, based on the location of the player relative to this one
        for (Player player : (List<Player>) hand.getPlayers())
        {
            // PlayerInfo is only looked up for multiplayer games with a current table. Otherwise
            // it is null and the image comes from the Player alone.
            updateScoreForPlayer(player, ((hand.getGame().isMultiplayer()) && (multiplayerState.getCurrentTable() != null)) ? multiplayerState.getCurrentTable().getPlayerForPosition(player.getPosition()) : null, player.getPositionRelativeToPlayer(localPlayer), hand);
        }
    }

    /** Set up the on-table score object for a given player at the indicated location
     * which is relative to the local player.
     *
     * @param player The Player
     * @param location The RelativePlayerPosition which is the display position relative to the local player
     * @param hand CardGameHand used when an additional score display is required
     */
    public void updateScoreForPlayer(Player player, PlayerInfo playerInfo, RelativePlayerPosition location, CardGameHand hand)
    {
        // Work with the on table score object
        OnTableScore onTableScore = dequeueOnTableScoreForPosition(location);
        OnTableScore.ScoreBackgroundColor color;

        if (player != null)
        {
            // Any player other than a CardGameUIHumanPlayer always shows its name. A
            // CardGameUIHumanPlayer shows it only when isShowNameOnTable is true.
            if (!(player instanceof CardGameUIHumanPlayer)
                    || (((CardGameUIHumanPlayer) player).isShowNameOnTable()))
            {
                // Set the name of the player on the onTableScore display
                onTableScore.setPlayerName(player.getName());
            }
            else
            {
                onTableScore.setPlayerName("");
            }

            // NorthSouth are team blue. EastWest are team red.
            color = ((player.getPosition() == PlayerPosition.North)
                    || (player.getPosition() == PlayerPosition.South)) ? OnTableScore.ScoreBackgroundColor.Blue
                    : OnTableScore.ScoreBackgroundColor.Red;
        }
        else if (playerInfo == null)
        {
            // An empty seat gets no name and a Blue background.
            onTableScore.setPlayerName("");
            color = OnTableScore.ScoreBackgroundColor.Blue;
        }
        else
        {
            onTableScore.setPlayerName(playerInfo.getName());

            // NorthSouth are team blue. EastWest are team red.
            color = ((playerInfo.getPosition() == PlayerPosition.North)
                    || (playerInfo.getPosition() == PlayerPosition.South)) ? OnTableScore.ScoreBackgroundColor.Blue
                    : OnTableScore.ScoreBackgroundColor.Red;
        }

        onTableScore.setColor(color);

        updateProfileImage(player, playerInfo, location, onTableScore);
        updateScore(player, hand, onTableScore);
    }

    private void updateProfileImage(Player player, PlayerInfo playerInfo, RelativePlayerPosition location, OnTableScore onTableScore)
    {
        // The previous occupant is read, then removed from the cache. Only the PlayerInfo branch
        // puts an entry back, so every other path leaves this location uncached.
        PlayerInfo oldPlayerInfo = playerInfoByLocation.get(location);
        playerInfoByLocation.remove(location);

        if ((player == null) && (playerInfo == null))
        {
            // Mark as done so that the image isn't overwritten later
            userImageService.cancelLoadImage(onTableScore);
        }
        else
        {
            // Set the image using the appropriate service
            if ((player != null) && (player.isAi()))
            {
                // In multiplayer, AI players get a fixed drawable. In single player, the image
                // depends on the table location.
                if (game.isMultiplayer())
                {
                    onTableScore.setProfileImageResource(R.drawable.ai);
                }
                else
                {
                    onTableScore.setProfileImage(cardGamePlayerImageService.getImageForSinglePlayerAIWithPosition(location));
                }
                // This cancels after setting the AI image, so a load still running for a former
                // human occupant cannot replace it.
                userImageService.cancelLoadImage(onTableScore);
            }
            else if (playerInfo != null)
            {
                playerInfoByLocation.put(location, playerInfo);

                // Just verify we're not re-setting the same image which would be a waste of time and could cause problems
                if ((playerInfo != null) && (oldPlayerInfo != null) && (playerInfo.getUserId() == oldPlayerInfo.getUserId()))
                {
                    return;
                }
                else
                {
                    // The default image stays until the asynchronous load delivers the user's
                    // picture.
                    onTableScore.setProfileImageResource(R.drawable.default_profile);
                    userImageService.loadImage(playerInfo.getUserId(), true, onTableScore);
                }
            } else if (player instanceof CardGameUIHumanPlayer)
            {
                // This covers a local human player with no multiplayer PlayerInfo.
                onTableScore.setProfileImage(cardGamePlayerImageService.getImageForHumanPlayer());
                userImageService.cancelLoadImage(onTableScore);
            }
            else if ((player == null) || (playerInfo != null) || (player.isAi()))
            {
                // This can happen if the player image is set before the player has been assigned in the UI layer,
                // or possibly if the player has left the table/current client is just an observer
                onTableScore.setProfileImageResource(R.drawable.default_profile);
                playerInfoByLocation.remove(location);
                userImageService.cancelLoadImage(onTableScore);
            }
            else
            {
                userImageService.cancelLoadImage(onTableScore);
            }
        }
    }

    public abstract void updateScore(Player player, CardGameHand<?,?> hand, OnTableScore onTableScore);

    /**
     * Lazily creates one OnTableScore per position and reuses it afterwards. It never returns
     * null, and the scene graph and updates share the same object.
     */
    private OnTableScore dequeueOnTableScoreForPosition(RelativePlayerPosition position)
    {
        if (onTableScoresByPosition.get(position) == null)
        {
            onTableScoresByPosition.put(position, new OnTableScore(position));
        }

        return onTableScoresByPosition.get(position);
    }
}
