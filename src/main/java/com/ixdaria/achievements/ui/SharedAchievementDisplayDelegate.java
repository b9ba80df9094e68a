/*
 * Supplies achievement titles, descriptions, image asset paths, notification widths, date lines
 * and inflated detail views for display. Titles, descriptions and the choice of icon path come
 * from a shared achievement data map loaded once in the constructor. The context and asset loader
 * arrive through the dependency injector and the setters at the end, so methods that read
 * resources or load images need those setters to have run first. createAchievementImageView ties
 * the other methods together: it inflates a layout by type, loads the base image and icon into it,
 * and configures a progress bar.
 */
package com.ixdaria.achievements.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.AchievementUtil;
import com.ixdaria.achievements.R;
import com.ixdaria.android.AssetLoader;
import com.ixdaria.dependencies.DependencyInjector;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * A shared delegate implementation, meant to be subclassed.
 */
public abstract class SharedAchievementDisplayDelegate implements AchievementDisplayDelegate {
    /**
     * Used for string and dimension resource lookups; it stays null until setContext is called.
     */
    private Context context;
    private AssetLoader assetLoader;
    /**
     * Keyed by achievement id, each value is a nested map read for its "title" and "description"
     * entries.
     */
    private Map<String,Object> sharedAchievementsData;
    /**
     * The pattern gives an abbreviated month, an unpadded day and a four-digit year, in the
     * default locale.
     */
    private SimpleDateFormat dateFormatter;

    public SharedAchievementDisplayDelegate() {
        // Registers this instance under a global name, then asks for the "AndroidAppContext"
        // object as the context property and an AssetLoader by type; the two setters give the
        // injector a way to fill these fields.
        DependencyInjector.registerObject(this, "AchievementDisplayDelegate");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.requestInjection(this, AssetLoader.class);

        this.sharedAchievementsData = AchievementUtil.getSharedAchievementData();
        dateFormatter = new SimpleDateFormat("MMM d, yyyy");
    }

    @Override
    public void sortEarnedAchievementsForDisplay(List<Achievement> achievements) {
        // Sorts the caller's list in place by type, then level, then key, so achievements of one
        // type and level appear alphabetically by key. Type and level compare by enum declaration
        // order.
        Collections.sort(achievements, new Comparator<Achievement>() {
            @Override
            public int compare(Achievement a0, Achievement a1) {
                int result = a0.getType().compareTo(a1.getType());
                if (result == 0) {
                    result = a0.getLevel().compareTo(a1.getLevel());
                }

                if (result == 0) {
                    result = a0.getKey().compareTo(a1.getKey());
                }

                return result;
            }
        });
    }

    /** {@inheritDoc} */
    @Override
    public String getTitleForAchievementId(String achievementId) {
        // The id must have an entry in the shared data, because the nested map is cast and read
        // directly.
        return (String)((Map)sharedAchievementsData.get(achievementId)).get("title");
    }

    /** {@inheritDoc} */
    @Override
    public String getDescriptionForAchievementId(String achievementId) {
        return (String)((Map)sharedAchievementsData.get(achievementId)).get("description");
    }

    /** {@inheritDoc} */
    @Override
    public String getBaseImageAssetPath(AchievementType type, AchievementLevel level) {
        // For example, a directory string "x" with Mastery and Silver gives
        // "images/achievements/x/mastery_base_silver.png".
        String baseImageDirectory = context.getString(R.string.achievement_base_image_directory);
        String achievementBaseImageName;
        switch (type) {
            case Mastery:
                switch (level) {
                    case Gold:
                        achievementBaseImageName = "mastery_base_gold.png";
                        break;
                    case Silver:
                        achievementBaseImageName = "mastery_base_silver.png";
                        break;
                    // Bronze and any other Mastery level, including Unearned, fall back to the
                    // bronze base image.
                    default:
                        achievementBaseImageName = "mastery_base_bronze.png";
                        break;
                }
                break;

            case Elite:
                achievementBaseImageName = "elite_base.png";
                break;

            // Any type other than Mastery or Elite uses the extra base image.
            default:
                achievementBaseImageName = "extra_base.png";
                break;
        }

        return "images/achievements/" + baseImageDirectory + "/" + achievementBaseImageName;
    }

    /** {@inheritDoc} */
    @Override
    public String getImageAssetPathForAchievementId(String achievementId) {
        // Ids found in the shared data resolve under the libAchievement prefix, and other ids
        // under the app's own images. For example, "foo" absent from the data gives
        // "images/achievements/achievement-foo.png".
        if (sharedAchievementsData.get(achievementId) != null) {
            return "libAchievement/images/achievements/achievement-" + achievementId + ".png";
        } else {
            return "images/achievements/achievement-" + achievementId + ".png";
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getEarnedDateLineForAchievement(Achievement achievement) {
        // With no earned date, the method returns the empty string.
        if (achievement.getDateEarned() != null) {
            String dateString = dateFormatter.format(achievement.getDateEarned());

            // Unearned achievements and the "unstoppable" key get the generic line only once
            // progress reaches 1.0; below that they fall through to the empty string.
            if (achievement.getLevel() == AchievementLevel.Unearned || achievement.getKey().equals("unstoppable")) {
                if (achievement.getProgress() >= 1.0) {
                    return String.format("Earned %s %s!", "on", dateString);
                }
            } else {
                // Only Bronze, Silver and Gold produce a line; any other level leaves the switch
                // and returns the empty string.
                switch (achievement.getLevel()) {
                    case Bronze:
                        return String.format("Bronze earned %s %s!", "on", dateString);

                    case Silver:
                        return String.format("Silver earned %s %s!", "on", dateString);

                    case Gold:
                        return String.format("Gold earned %s %s!", "on", dateString);
                }
            }
        }

        return "";
    }

    /** {@inheritDoc} */
    @Override
    public int imageWidthForNotification(AchievementType achievementType, AchievementLevel achievementLevel) {
        // The level argument is ignored, and the width in pixels is chosen by type alone from
        // dimension resources.
        switch (achievementType) {
            case Mastery:
                return context.getResources().getDimensionPixelSize(R.dimen.achievement_notification_mastery_width);

            case Elite:
                return context.getResources().getDimensionPixelSize(R.dimen.achievement_notification_elite_width);

            default:
                return context.getResources().getDimensionPixelSize(R.dimen.achievement_notification_extra_width);
        }
    }

    /** {@inheritDoc} */
    @Override
    public View createAchievementImageView(Achievement achievement, Context context, ViewGroup parent, boolean isAchievementPage) {
        // The context parameter shadows the field, and the inflater below uses the parameter.
        int resourceId;
        switch (achievement.getType()) {
            case Mastery:
                resourceId = R.layout.achievement_detail_mastery;
                break;

            case Elite:
                resourceId = R.layout.achievement_detail_elite;
                break;

            default:
                resourceId = R.layout.achievement_detail_extra;
                break;
        }

        // With attachToRoot true, LayoutInflater returns the parent itself. The lookups below
        // therefore search the whole parent, and the parent is what the method returns.
        View detailView = LayoutInflater.from(context).inflate(resourceId, parent, true);

        ImageView baseImageView = detailView.findViewById(R.id.base_image_view);
        String baseImageAssetPath = getBaseImageAssetPath(achievement.getType(), achievement.getLevel());
        assetLoader.loadAssetIntoImageView(baseImageAssetPath, true, baseImageView);

        ImageView iconImageView = detailView.findViewById(R.id.image_view);
        String achievementImageAssetPath = getImageAssetPathForAchievementId(achievement.getKey());
        assetLoader.loadAssetIntoImageView(achievementImageAssetPath, true, iconImageView);

        ProgressBar progressBar = detailView.findViewById(R.id.progress_bar);
        double progress = achievement.getProgress();
        // The bar shows only for progress strictly between 0 and 1, and the scaled value is
        // truncated. For example, 0.257 with a max of 100 gives 25.
        if (progress > 0 && progress < 1.0) {
            progressBar.setVisibility(View.VISIBLE);

            int progressInt = (int)(progress * progressBar.getMax());

            progressBar.setProgress(progressInt);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // On the achievement page the bar is detached from its parent entirely, after its
        // visibility has been set.
        if (isAchievementPage) {
            ViewGroup progressBarParent = (ViewGroup)progressBar.getParent();
            progressBarParent.removeView(progressBar);
        }

        return detailView;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setAssetLoader(AssetLoader assetLoader) {
        this.assetLoader = assetLoader;
    }
}
