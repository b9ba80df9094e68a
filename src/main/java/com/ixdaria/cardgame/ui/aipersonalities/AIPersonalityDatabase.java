/*
 * Loads a JSON array of AI player entries from an asset stream once, turns each entry into an
 * AIPersonality through the subclass hook makePersonalityFromEntry, and caches the list for every
 * later query. Seat selections are kept apart from that cache, in the injected key/value store.
 * Each combination of seat and skill level holds one encoded personality, written by
 * selectPersonality and read back through personalityFromEncodedString. aiPlayerWithEngine ties
 * the two together: it resolves the seat's skill level, looks up the stored choice, falls back to
 * the subclass's custom personality, and hands the result to createPersonalityPlayer. Custom names
 * and avatars for the three AI seats are read straight from fixed store keys.
 */
package com.ixdaria.cardgame.ui.aipersonalities;

import android.content.Context;
import android.content.res.AssetManager;

import androidx.annotation.Nullable;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.cardgame.AiLevel;
import com.ixdaria.cardgame.CardGameAIEngine;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An abstract class representing a database for AI personalities.
 * This class provides functionalities to manage AI personalities, including
 * selecting personalities for positions, retrieving available personalities,
 * and managing custom AI player data.
 *
 * Subclasses are expected to implement specific details for creating AI players
 * and personalities.
 */
public abstract class AIPersonalityDatabase {
    /**
     * Holds one parsed element of the JSON array. Fields missing from the JSON arrive as null, or
     * as 0 for skill, and are passed unchanged to makePersonalityFromEntry.
     */
    public static final class AIPlayerJsonEntry {
        public final String name;
        public final long skill;
        public final String personality;
        public final JSONObject gameTuning;
        public final String avatar;
        /**
         * Raw integer from the JSON, or null when the key is absent or JSON null; turning it into
         * a seat is left to the subclass.
         */
        public final Integer defaultPosition;

        public AIPlayerJsonEntry(String name, long skill, String personality, JSONObject gameTuning, String avatar, Integer defaultPosition) {
            this.name = name;
            this.skill = skill;
            this.personality = personality;
            this.gameTuning = gameTuning;
            this.avatar = avatar;
            this.defaultPosition = defaultPosition;
        }
    }

    /**
     * Filled by the injection requested in the constructor or through the setters below;
     * getDatabaseInputStream needs appContext, and every selection method needs appKeyValueStore.
     */
    protected Context appContext;
    protected AppKeyValueStore appKeyValueStore;

    /**
     * Null means not loaded yet. An empty list marks a load that found no stream or failed with an
     * I/O or JSON error, so such a failure is not retried.
     */
    private List<AIPersonality> cached;

    /**
     * Requests both dependencies by name and registers this instance with the injector under the
     * AIPersonalityDatabase class.
     */
    protected AIPersonalityDatabase() {
        DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "appContext");

        DependencyInjector.registerObject(this, AIPersonalityDatabase.class);
    }

    /**
     * Subclasses can override this to read from another source; returning null makes loadIfNeeded
     * cache an empty list.
     */
    protected InputStream getDatabaseInputStream() throws IOException {
        AssetManager assets = appContext.getAssets();
        return assets.open("AIPlayers.json");
    }

    /**
     * Returns the cached list itself rather than a copy, so callers share it with the other
     * queries and must not modify it.
     */
    public List<AIPersonality> allPersonalities() {
        loadIfNeeded();

        return cached != null ? cached : Collections.emptyList();
    }

    /**
     * Builds a new list on each call by comparing each personality's level with ==, so the caller
     * may change the result freely. For example, with three Expert entries among others, asking
     * for Expert yields a fresh list of those three.
     */
    public List<AIPersonality> personalitiesWithSkillLevel(AiLevel skillLevel) {
        loadIfNeeded();

        if (cached == null || cached.isEmpty()) {
            return Collections.emptyList();
        }

        List<AIPersonality> filtered = new ArrayList<>();
        for (AIPersonality p : cached) {
            if (p.getSkillLevel() == skillLevel) {
                filtered.add(p);
            }
        }
        return filtered;
    }

    /**
     * Starts from a fresh list of personalities at skillLevel and removes whatever is already
     * selected in the other two AI seats, so one personality is not offered for two seats; the
     * seat asked about keeps its own current choice in the list.
     */
    public List<AIPersonality> availablePersonalitiesForPosition(RelativePlayerPosition position, AiLevel skillLevel) {
        loadIfNeeded();

        List<AIPersonality> availablePlayers = personalitiesWithSkillLevel(skillLevel);

        if (!availablePlayers.isEmpty()) {
            // Remove any player selected in other positions
            for (RelativePlayerPosition checkPosition : new RelativePlayerPosition[] { RelativePlayerPosition.Left, RelativePlayerPosition.Top, RelativePlayerPosition.Right }) {
                if (checkPosition != position) {
                    // Each other seat's choice is looked up at that seat's own level from
                    // skillLevel(checkPosition), not at the skillLevel argument.
                    AIPersonality player = personalityForPosition(checkPosition);
                    if (player != null) {
                        // Matching relies on AIPersonality.equals between a decoded stored
                        // personality and a loaded one, and every matching entry is removed.
                        availablePlayers.removeIf(p -> p.equals(player));
                    }
                }
            }
        }

        return availablePlayers;
    }

    /**
     * For each skill level, assigns each personality that has a default seat to that seat only
     * when nothing is stored there yet, so existing choices are kept. When two personalities share
     * a default seat at one level, the first in list order wins, because the second then finds the
     * first one's stored value.
     */
    public void saveDefaultPersonalities() {
        for (AiLevel difficulty : AiLevel.values()) {
            List<AIPersonality> personalities = personalitiesWithSkillLevel(difficulty);

            for (AIPersonality personality : personalities) {
                RelativePlayerPosition defaultPosition = personality.getDefaultPosition();
                if (defaultPosition != null) {
                    if (personalityForPosition(defaultPosition, difficulty) == null) {
                        selectPersonality(personality, defaultPosition, difficulty);
                    }
                }
            }
        }
    }

    /**
     * Passing null deletes the key, which makes personalityForPosition return null and
     * aiPlayerWithEngine fall back to customAIPersonality.
     */
    public void selectPersonality(@Nullable AIPersonality personality, RelativePlayerPosition position, AiLevel skillLevel) {
        String key = selectedPersonalityKey(position, skillLevel);
        if (personality == null) {
            appKeyValueStore.removeKey(key);
            return;
        }

        String encodedValue = personality.encodedString();
        appKeyValueStore.setString(key, encodedValue);
    }

    /**
     * Returns null when nothing is stored for this seat and level, otherwise whatever the subclass
     * decoder builds from the stored string.
     */
    public AIPersonality personalityForPosition(RelativePlayerPosition position, AiLevel skillLevel) {
        String key = selectedPersonalityKey(position, skillLevel);
        String encodedValue = appKeyValueStore.getString(key);
        if (encodedValue == null) {
            return null;
        }

        return personalityFromEncodedString(encodedValue);
    }

    /**
     * Uses the seat's current level from skillLevel, so Top is read at Expert while
     * topPlayerIsHumanPartner returns true.
     */
    public AIPersonality personalityForPosition(RelativePlayerPosition position) {
        AiLevel skillLevel = skillLevel(position);
        return personalityForPosition(position, skillLevel);
    }

    public AIPersonalityPlayer aiPlayerWithEngine(CardGameAIEngine<?> aiEngine, RelativePlayerPosition position) {
        AiLevel skillLevel = skillLevel(position);
        AIPersonality selectedPersonality = personalityForPosition(position, skillLevel);
        if (selectedPersonality == null) {
            selectedPersonality = customAIPersonality(position);
        }

        return createPersonalityPlayer(aiEngine, selectedPersonality);
    }

    /**
     * Builds the personality from the custom settings for a seat; aiPlayerWithEngine uses it
     * whenever no selection is stored.
     */
    abstract public AIPersonality customAIPersonality(RelativePlayerPosition position);

    /**
     * Only Top, Left and Right have keys; for any other position the switch matches nothing. A
     * missing name is reported to Crashlytics when it is active and replaced with Unknown, so the
     * result is never null.
     */
    public String customAIName(RelativePlayerPosition position) {
        String customName = null;
        switch (position) {
            case Top:
                customName = appKeyValueStore.getString("ASAITopKey");
                break;
            case Left:
                customName = appKeyValueStore.getString("ASAILeftKey");
                break;
            case Right:
                customName = appKeyValueStore.getString("ASAIRightKey");
                break;
        }

        if (customName == null) {
            if (AndroidUtils.isCrashlyticsActive()) {
                FirebaseCrashlytics.getInstance().recordException(new Exception("null name for custom player"));
            }
            customName = "Unknown";
        }

        return customName;
    }

    /**
     * Returns a non-empty avatar id in every case, using avatar_ai when none is stored, the stored
     * id is empty, or the id belongs to the VIP set while the user is not VIP.
     */
    public String customAIAvatarName(RelativePlayerPosition position) {
        String customAvatar = null;
        switch (position) {
            case Top:
                customAvatar = appKeyValueStore.getString("ASAITopImageKey");
                break;
            case Left:
                customAvatar = appKeyValueStore.getString("ASAILeftImageKey");
                break;
            case Right:
                customAvatar = appKeyValueStore.getString("ASAIRightImageKey");
                break;
        }

        // If we are no longer a VIP, a VIP-only avatar may have been set, so check
        // that here and, if so, switch back to default.
        if (customAvatar != null && !customAvatar.isEmpty()) {
            if (!AndroidUtils.isVIPUser()) {
                if (CardGamePlayerImageService.getVIPAvatarIds().contains(customAvatar)) {
                    customAvatar = null;
                }
            }
        }

        if (customAvatar == null || customAvatar.isEmpty()) {
            customAvatar = "avatar_ai";
        }

        return customAvatar;
    }

    /**
     * Subclass hooks: decode a stored selection, build a personality from one JSON entry, and
     * combine an engine with the chosen personality into a player.
     */
    protected abstract AIPersonality personalityFromEncodedString(String encodedString);
    protected abstract AIPersonality makePersonalityFromEntry(AIPlayerJsonEntry entry);
    protected abstract AIPersonalityPlayer createPersonalityPlayer(CardGameAIEngine<?> engine, AIPersonality selectedPersonality);

    /**
     * Every case other than Top with a human partner maps the stored ASDifficultyKey integer
     * through AiLevel.fromIntValue.
     */
    public AiLevel skillLevel(RelativePlayerPosition position) {
        if (position == RelativePlayerPosition.Top && topPlayerIsHumanPartner()) {
            return AiLevel.Expert;
        }

        int difficulty = appKeyValueStore.getInt("ASDifficultyKey");
        return AiLevel.fromIntValue(difficulty);
    }

    /**
     * Returns true here, so Top always reports Expert unless a subclass overrides this method.
     */
    public boolean topPlayerIsHumanPartner() {
        return true;
    }

    /**
     * The key is a plain concatenation of the enum names, e.g. Left with Expert gives
     * SelectedPersonalityLeftExpert. Renaming an enum constant leaves any selection stored under
     * the old name unreachable.
     */
    public String selectedPersonalityKey(RelativePlayerPosition position, AiLevel skillLevel) {
        return "SelectedPersonality" + position.name() + skillLevel.name();
    }

    /**
     * Parses the whole array in one pass. A JSON or I/O error on any element discards the entries
     * parsed so far and caches an empty list. Other exceptions, such as one thrown by
     * makePersonalityFromEntry, escape and leave cached null, so the next call loads again.
     */
    private void loadIfNeeded() {
        if (cached == null) {
            InputStream stream = null;
            try {
                stream = getDatabaseInputStream();
                if (stream == null) {
                    cached = Collections.emptyList();
                    return;
                }

                JSONArray jsonComponents = new JSONArray(readAllUtf8(stream));
                List<AIPersonality> personalities = new ArrayList<>(jsonComponents.length());
                for (int i = 0; i < jsonComponents.length(); i++) {
                    JSONObject jsonObject = jsonComponents.getJSONObject(i);
                    String name = jsonObject.optString("name", null);
                    long skill = jsonObject.optLong("skill", 0L);
                    String personalityName = jsonObject.optString("personality", null);
                    JSONObject gameTuning = jsonObject.optJSONObject("gameTuning");
                    String avatar = jsonObject.optString("avatar", null);
                    // getInt is reached only when the key exists and is not JSON null; a present
                    // value that is not numeric throws JSONException and empties the whole cache.
                    Integer defaultPosition = jsonObject.has("defaultPosition") && !jsonObject.isNull("defaultPosition")
                            ? Integer.valueOf(jsonObject.getInt("defaultPosition"))
                            : null;

                    AIPlayerJsonEntry jsonEntry = new AIPlayerJsonEntry(name, skill, personalityName, gameTuning, avatar, defaultPosition);
                    AIPersonality personality = makePersonalityFromEntry(jsonEntry);
                    personalities.add(personality);
                }
                // Assigned only after every entry parsed, so a partly built list is never cached.
                cached = personalities;
            }
            catch (IOException | JSONException e) {
                // Fall back to an empty list if the database could not be read
                cached = Collections.emptyList();
            }
            finally {
                // Runs in finally, so the stream is released on success, after a parse failure,
                // and on the early return.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        // Ignore close failures
                    }
                }
            }
        }
    }

    /**
     * Copies the stream into memory in 8 KB chunks until read returns -1, then decodes all the
     * bytes at once as UTF-8, which keeps multi-byte characters intact across chunk boundaries. It
     * does not close the stream; loadIfNeeded closes the underlying one.
     */
    private static String readAllUtf8(InputStream stream) throws IOException {
        BufferedInputStream input = new BufferedInputStream(stream);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int read = input.read(buffer);
            if (read == -1) {
                return output.toString(StandardCharsets.UTF_8.name());
            }
            output.write(buffer, 0, read);
        }
    }

    /**
     * Setters through which the dependencies named in the constructor can be supplied.
     */
    public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
        this.appKeyValueStore = appKeyValueStore;
    }

    public void setAppContext(Context appContext) {
        this.appContext = appContext;
    }
}
