/*
 * Contract for loading, saving and clearing achievement data, with loaded data handed to a
 * delegate.
 */
package com.ixdaria.achievements.persistence;

import com.ixdaria.achievements.AchievementData;

public interface AchievementPersister {

    void readAchievementDataAndNotifyDelegate();

    void persistAchievementData(AchievementData data);

    void resetAchievementData();

    void setDelegate(AchievementPersisterDelegate delegate);
}
