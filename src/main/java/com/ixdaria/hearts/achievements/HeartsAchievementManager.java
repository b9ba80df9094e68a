/*
 * Extends the base achievement setup with ten Hearts achievements and one observer for each. Both
 * overrides call the superclass first, and then add the Hearts entries. setupAchievements gives
 * each id a type, and setupAchievementObservers pairs each observer with the id of the same name.
 * An id added in one method therefore needs its matching entry in the other.
 */
package com.ixdaria.hearts.achievements;

import com.ixdaria.achievements.AchievementManager;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.hearts.achievements.observer.HeartsAceHaterAchievementObserver;
import com.ixdaria.hearts.achievements.observer.HeartsBetrayalAchievementObserver;
import com.ixdaria.hearts.achievements.observer.HeartsChaseTheLadyAchievementObserver;
import com.ixdaria.hearts.achievements.observer.HeartsHeartbreakerAchievementObserver;
import com.ixdaria.hearts.achievements.observer.HeartsJackedAchievementObserver;
import com.ixdaria.hearts.achievements.observer.HeartsMoonShooterAchievementObserver;
import com.ixdaria.hearts.achievements.observer.HeartsOuchAchievementObserver;
import com.ixdaria.hearts.achievements.observer.HeartsPerfectionAchievementObserver;
import com.ixdaria.hearts.achievements.observer.HeartsSmackdownAchievementObserver;
import com.ixdaria.hearts.achievements.observer.HeartsUntouchableAchievementObserver;

public class HeartsAchievementManager extends AchievementManager
{
    @Override
    public void setupAchievements()
    {
        super.setupAchievements();

        // Of the ten achievements, one is Elite, two are Mastery and the remaining seven are
        // Extra.
        setupSingleAchievement(HeartsAchievementIds.Perfection, AchievementType.Elite);

        setupSingleAchievement(HeartsAchievementIds.MoonShooter, AchievementType.Mastery);
        setupSingleAchievement(HeartsAchievementIds.Untouchable, AchievementType.Mastery);

        setupSingleAchievement(HeartsAchievementIds.Heartbreaker, AchievementType.Extra);
        setupSingleAchievement(HeartsAchievementIds.AceHater, AchievementType.Extra);
        setupSingleAchievement(HeartsAchievementIds.Ouch, AchievementType.Extra);
        setupSingleAchievement(HeartsAchievementIds.ChaseTheLady, AchievementType.Extra);
        setupSingleAchievement(HeartsAchievementIds.Betrayal, AchievementType.Extra);
        setupSingleAchievement(HeartsAchievementIds.Jacked, AchievementType.Extra);
        setupSingleAchievement(HeartsAchievementIds.Smackdown, AchievementType.Extra);
    }

    @Override
    public void setupAchievementObservers()
    {
        super.setupAchievementObservers();

        // Each observer is a new instance bound to exactly one id. Using the HeartsAchievementIds
        // constants instead of literal strings keeps the ids here identical to those in
        // setupAchievements.
        setupSingleAchievementObserver(new HeartsPerfectionAchievementObserver(), HeartsAchievementIds.Perfection);
        setupSingleAchievementObserver(new HeartsMoonShooterAchievementObserver(), HeartsAchievementIds.MoonShooter);
        setupSingleAchievementObserver(new HeartsUntouchableAchievementObserver(), HeartsAchievementIds.Untouchable);
        setupSingleAchievementObserver(new HeartsHeartbreakerAchievementObserver(), HeartsAchievementIds.Heartbreaker);
        setupSingleAchievementObserver(new HeartsAceHaterAchievementObserver(), HeartsAchievementIds.AceHater);
        setupSingleAchievementObserver(new HeartsOuchAchievementObserver(), HeartsAchievementIds.Ouch);
        setupSingleAchievementObserver(new HeartsChaseTheLadyAchievementObserver(), HeartsAchievementIds.ChaseTheLady);
        setupSingleAchievementObserver(new HeartsBetrayalAchievementObserver(), HeartsAchievementIds.Betrayal);
        setupSingleAchievementObserver(new HeartsJackedAchievementObserver(), HeartsAchievementIds.Jacked);
        setupSingleAchievementObserver(new HeartsSmackdownAchievementObserver(), HeartsAchievementIds.Smackdown);
    }
}
