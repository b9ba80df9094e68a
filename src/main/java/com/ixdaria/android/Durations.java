package com.ixdaria.android;

/** Constants that define durations for various animations.
 *
 * Float values are in seconds, values ending in Ms are in milliseconds.  DurationRange values define the slow,
 * medium, and fast durations used depending on game speed progress.
 *
 * For example, dealing is controlled by dealSegment and dealAnimation.  dealSegment defines how long, in seconds,
 * to wait between two cards getting dealt.
 */
public class Durations {

	/**
	 * These are milliseconds, unlike the float constants, which are seconds.
	 */
	public static final long revealEnterExitMs = 750;
	public static final long revealLingerMs = 1250;

	public static final long modalPanelFadeMs = 500;
	public static final long smallUIElementFadeMs = 250;

	/// Achievement reveals.
	public static final long achievementRevealEnterExitMs = 750;
	public static final long achievementRevealLingerMs = 1250;

	/// Chat messages slide in/out.
	public static final long chatFragmentSlideInOutMs = 250;

	/**
	 * Float values, so each duration is in seconds.
	 */
	public static final EnterHoldExitAnimationDurations
		playerActionMessageAnimations = new EnterHoldExitAnimationDurations(0.50f, 1.75f, 1.00f);
	public static final EnterHoldExitAnimationDurations
		chatMessageAnimations = new EnterHoldExitAnimationDurations(0.25f, 3.00f, 0.25f);

	/// Time to delay UI immediately after player action.
	public static final float playerActionGameplayPauseDuration = 1.4f;

	/**
	 * This value and viewControllerFadeMs describe the same fade (0.5 s = 500 ms) and must be
	 * changed together.
	 */
	public static final float viewControllerFade = 0.5f;
	public static final long viewControllerFadeMs = 500;

	/**
	 * This value and gameplayElementFadeMs must stay equal (0.5 s = 500 ms).
	 */
	public static final float gameplayElementFade = 0.5f;
	public static final long gameplayElementFadeMs = 500;

	public static final DurationRange spadesFlipOverCardsRange = new DurationRange(1.0f, 0.6f, 0.4f);
	public static final float GameplayScale = 1.00f;

	public static final float fanOutPlayerCards = 0.75f;

	public static final float handEndScoreUIDelay = 0.10f;
	public static final float shiftingCardHandlerDownAnimation = 0.30f;
	public static final float shiftingCardHandlerUpAnimation = 0.10f;

	public static final EnterHoldExitAnimationDurations userAlertAnimations = new EnterHoldExitAnimationDurations(0.50f, 2.00f, 0.50f);
	/**
	 * Ordered slow, medium, fast. The delay shrinks as the game progresses.
	 */
	public static final DurationRange gameplayCadenceRange = new DurationRange(0.30f, 0.20f, 0.10f);
	public static final float playCardLocalPlayer = 0.15f;
	public static final float playCardOtherPlayer = 0.25f;
	public static final float showCardPlayability = 0.20f;
	public static final float hideCardPlayability = 0.20f;

	public static final float giveTrickToWinner = 0.25f;
	public static final float trickEndDelayBeforeClearing = 0.50f;
	public static final float tableTiltAnimation = 0.75f;
	public static final float glassBreakDelay = 0.25f;
	public static final float gameEndDialogDelay = 1.75f;
	public static final float organizeHumanCards = 0.50f;

	public static final float revealFinishDelay = 0.10f;
	public static final float organizeHumanCardsPart2Scale = 0.40f;

	public static final float returnCardAfterIncompleteDrag = 0.25f;

	public static final float dealAnimation = 1.25f;
	/**
	 * With 13 cards, the last card starts 12 * 0.02 = 0.24 s after the first.
	 */
	public static final float dealSegment = 0.02f;
	public static final float dealStartDelay = 1.00f;
	public static final float dealCardPullUp = 1.00f;
	public static final float DealScale = 1.00f;
	public static final float GlobalScale = 1.00f;

	/// Trump selection animation factors.
	public static final float euchreDealAnimation = 0.50f;
	public static final float euchreDealSegment = 0.20f;
	public static final float euchreShowTopCardToLocalPlayer = 0.25f;
	public static final float euchreFinishKitty = 0.30f;
	public static final float euchreReturnTopCard = 0.50f;
	public static final float euchreReturnBillboardedTopCard = 0.25f;
	public static final float euchreGiveTopCardToLocalPlayer = 0.25f;
	public static final float euchreGiveTopCardToOtherPlayer = 0.50f;
	public static final float euchreCleanupLocalPlayerHand = 1.00f;
	public static final float EuchreKittyScale = 1.00f;

	public static final float euchreDiscard = 0.50f;
	public static final float euchreDealerSelectionDealAnimation = 0.40f;
	public static final float euchreDealerSelectionDealSegment = 0.10f;
	public static final float euchreKittySlideOut = 1.00f;
	public static final float euchreDealerChipMove = 0.50f;

	/// Hearts exchange, and accessories.
	public static final float heartsExchangeReceivedCardLinger = 1.25f;
	public static final float heartsExchangeReceivedCardPopup = 0.25f;
	public static final float heartsExchangeReceivedCardDropdown = 0.26f;
	public static final float heartsExchangeReorganizeSlots = 0.20f;
	public static final float heartsExchangeMoveCardToFromSlot = 0.20f;
	public static final float heartsExchangeOrganizeBottomPlayerCards = 0.65f;
	public static final float heartsExchangePass = 0.50f;
	public static final float HeartsExchangeScale = 1.00f;

	/// Card flip-over and end-of-game fan timings.
	public static final float spadesFlipOverCardsSegment = 0.03f;
	public static final float gameEndFanReveal = 1.00f;
	public static final float gameEndFanSegment = 0.03f;
	public static final float gameEndFanCleanup = 0.50f;

	/// Turn indicator update durations.
	public static final float turnIndicatorUpdate = 0.15f;
	public static final float turnIndicatorUpdateSlow = 0.5f;
	/**
	 * Zero makes the turn indicator update instantly during autoplay.
	 */
	public static final float turnIndicatorUpdateAutoplay = 0.0f;

	public static final float FastStartScale = 1.0f;

	/// Delays used by the midgame ad flow.
	public static final float midgameAdFlowInitialDelay = 2.0f;
	public static final float midgameAdFlowMaxDelay = 6.0f;

	/// How long the midgame ad flow displays its spinner, in milliseconds.
	public static final long midgameAdSpinnerDisplayMs = 1500;

	/**
	 Returns a duration within the range, interpolated by progress (0.0f - 1.0f): from slow to medium for progress
	 below 0.5f, then from medium to fast.
	 */
	public static float gameSpeedRange(DurationRange _Range, float progress)
	{
		// progress is not clamped. With spadesFlipOverCardsRange (1.0, 0.6, 0.4): 0.25 gives 1.0 -
		// 0.4 * 0.5 = 0.8, and 0.75 gives 0.6 - 0.2 * 0.5 = 0.5. 1.5 extrapolates to 0.2.
		if (progress < 0.5f)
			return _Range.slow + (_Range.medium - _Range.slow) * (progress * 2.0f);
		else
			return _Range.medium + (_Range.fast - _Range.medium) * ((progress - 0.5f) * 2.0f);
	}

	/**
	 Returns a time scale between 1.0f and 0.5f; e.g., if an animation would normally take 0.30f
	 seconds, that can be reduced to as low as 0.15f, depending on the progress value.

	 @param progress How far through the game we are on a range 0.0f - 1.0f
	 */
	public static float gameSpeedScale(float progress) {
		// Full speedup: progress 0.6 gives 1 - 0.6 * 0.5 = 0.7, so a 0.30 s animation takes 0.21
		// s.
		return gameSpeedScale(progress, 1.0f);
	}

	/**
	 * Returns a time scale for the game speed progress.
	 * @param uGameSpeedProgressRange how far through the game we are on a range 0.0f - 1.0f
	 * @param uSpeedupDelta How much to alter the result by, on a range 0.0f - 1.0f.
	 * @return A time scale.
	 */
	public static float gameSpeedScale(float uGameSpeedProgressRange, float uSpeedupDelta) {
		// Both inputs are clamped to 0..1; at most the duration is halved.
		return 1.0f - Math.min(1.0f, Math.max(uGameSpeedProgressRange, 0.0f)) * 0.5f * Math.min(1.0f, Math.max(uSpeedupDelta, 0.0f));
	}

	/**
	 Returns the delay between gameplay steps, interpolated over gameplayCadenceRange by the game speed progress.
	 */
	public static float gameplayCadence(float uGameSpeedProgressRange) {
		// Progress 0 gives 0.30 s, 0.5 gives 0.20 s and 1 gives 0.10 s.
		return gameSpeedRange(gameplayCadenceRange, uGameSpeedProgressRange);
	}
}
