/*
 * Shared base for achievement persisters: holds the delegate and converts achievement data to and
 * from JSON text with one serializer built in the constructor.
 */
package com.ixdaria.achievements.persistence;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementData;
import com.ixdaria.json.JsonSerializer;
import com.galroren.factory.KeyedObjectFactory;

public abstract class BaseAchievementPersister implements AchievementPersister {

    protected AchievementPersisterDelegate delegate;

    JsonSerializer jsonSerializer;

    public BaseAchievementPersister() {
        super();

        jsonSerializer = new JsonSerializer();
        // The factory builds Achievement and AchievementData objects for those two keys and
        // returns null for any other key.
        jsonSerializer.setObjectFactory(new KeyedObjectFactory() {
            @Override
            public <T> T createObject(String key) {
                if (key.equals("Achievement")) {
                    return (T)new Achievement();
                } else if (key.equals("AchievementData")) {
                    return (T)new AchievementData();
                } else {
                    return null;
                }
            }
        });
    }

    protected String jsonForAchievementData(AchievementData achievementData) {
        return jsonSerializer.serialize(achievementData);
    }

    /**
     * The cast throws ClassCastException when the decoded top object is not an AchievementData.
     */
    protected AchievementData achievementDataForJson(String json) {
        return (AchievementData) jsonSerializer.deserialize(json);
    }

    public AchievementPersisterDelegate getDelegate() {
        return delegate;
    }

    @Override
    public void setDelegate(AchievementPersisterDelegate delegate) {
        this.delegate = delegate;
    }
}
