package com.ixdaria.cardgame.notifications;

/**
 * Holds notification names and userInfo keys, each string equal to its field name. Code that uses
 * the literal strings instead of these fields depends on the exact values, so changing a value
 * breaks it even when the field name stays. The notification names are final constants. The
 * UserInfo keys are static but not final, so any code can reassign one at runtime. A poster and an
 * observer then agree on a key only if both read the field after the change rather than holding an
 * earlier copy of the string. UserInfoTricksLeftInHandKey is documented for storing as well as
 * retrieving; the other keys only for retrieving.
 */
public class CardGameNotifications {

    /**
     * Sent when a player receives an action request.
     */
    public static final String PlayerDidReceiveActionRequestNotification = "PlayerDidReceiveActionRequestNotification";

    /**
     * Sent when a player takes an action.
     */
    public static final String PlayerDidTakeActionNotification = "PlayerDidTakeActionNotification";

    /**
     * Sent when a player turn starts.
     */
    public static final String PlayerTurnDidStartNotification = "PlayerTurnDidStartNotification";

    /**
     * Sent when a player turn ends.
     */
    public static final String PlayerTurnDidEndNotification = "PlayerTurnDidEndNotification";

    /**
     * Sent when a hand starts
     */
    public static final String HandDidStartNotification = "HandDidStartNotification";

    /**
     * Sent when a hand ends
     */
    public static final String HandDidEndNotification = "HandDidEndNotification";

    /**
     * Sent when a deal starts
     */
    public static final String DealDidStartNotification = "DealDidStartNotification";

    /**
     * Sent when a deal ends
     */
    public static final String DealDidEndNotification = "DealDidEndNotification";

    /**
     * Sent when a game starts
     */
    public static final String GameDidStartNotification = "GameDidStartNotification";

    /**
     * Sent when a game ends
     */
    public static final String GameDidEndNotification = "GameDidEndNotification";

    /**
     * Sent when a trick starts
     */
    public static final String TrickDidStartNotification = "TrickDidStartNotification";

    /**
     * Sent when a trick ends
     */
    public static final String TrickDidEndNotification = "TrickDidEndNotification";

    /**
     * Sent when a human player plays a card from a touch event
     */
    public static final String HumanPlayerDidPlayCardFromTouchEvent = "HumanPlayerDidPlayCardFromTouchEvent";

    /**
     * Sent when graphics should be reset
     */
    public static final String ResetGraphicsNotification = "ResetGraphicsNotification";

    /**
     * Sent when graphics should be made visible
     */
    public static final String ShowGraphicsNotification = "ShowGraphicsNotification";

    /**
     * Sent when graphics should be hidden
     */
    public static final String HideGraphicsNotification = "HideGraphicsNotification";

    /**
     * Sent when a Saved Game continues
     */
    public static final String SavedGameDidContinueNotification = "SavedGameDidContinueNotification";

    /**
     * Sent when autoplay starts
     */
    public static final String AutoplayStartedNotification = "AutoplayStartedNotification";

    /**
     * Sent when autoplay ends
     */
    public static final String AutoplayEndedNotification = "AutoplayEndedNotification";

    // User notification keys

    /**
     * The desired key used to retrieve a PlayerAction object from the userInfo dictionary passed
     * along with a notification
     */
    public static String UserInfoPlayerActionKey = "UserInfoPlayerActionKey";

    /**
     * The desired key used to retrieve the hand.
     */
    public static String UserInfoHandKey = "UserInfoHandKey";

    /**
     * The desired key used to retrieve a player object.
     */
    public static String UserInfoPlayerKey = "UserInfoPlayerKey";

    /**
     * The desired key used to store and retrieve the number of tricks left in a hand.
     */
    public static String UserInfoTricksLeftInHandKey = "UserInfoTricksLeftInHandKey";

    /**
     * The desired key used to retrieve a Trick
     */
    public static String UserInfoTrickKey = "UserInfoTrickKey";

    /**
     * The desired key used to retrieve a trick winner player object.
     */
    public static String UserInfoTrickWinnerKey = "UserInfoTrickWinnerKey";

    /**
     * The desired key used to retrieve the stage of the hand.
     */
    public static String UserInfoHandStageKey = "UserInfoHandStageKey";
}
