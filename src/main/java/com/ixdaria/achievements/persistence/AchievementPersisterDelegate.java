/*
 * Callback that receives achievement data once a persister has loaded it.
 */
package com.ixdaria.achievements.persistence;

import com.ixdaria.achievements.AchievementData;

public interface AchievementPersisterDelegate {

    void didFetchAchievementData(AchievementPersister persister, AchievementData data);
}
