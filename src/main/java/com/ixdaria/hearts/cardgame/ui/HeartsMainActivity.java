/*
 * Hearts entry activity: it sends the options and statistics buttons to the Hearts screens and
 * supplies the Hearts score fragment.
 */
package com.ixdaria.hearts.cardgame.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixdaria.cardgame.ui.CardGameScoreFragment;
import com.ixdaria.cardgame.ui.MainActivity;
import com.ixdaria.hearts.cardgame.ui.options.HeartsOptionsActivity;
import com.ixdaria.hearts.cardgame.ui.score.HeartsScoreFragment;
import com.ixdaria.hearts.statistics.HeartsStatisticsActivity;

public class HeartsMainActivity extends MainActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Hearts option defaults are registered after the base setup, each time the activity
        // is created.
        HeartsOptionsActivity.registerDefaultValues(this);
    }

    @Override
    public void onOptionsButtonPressed() {
        startActivity(new Intent(this, HeartsOptionsActivity.class));
    }

    @Override
    public void onStatisticsButtonPressed() {
        startActivity(new Intent(this, HeartsStatisticsActivity.class));
    }

    @Override
    public CardGameScoreFragment createScoreFragment() {
        return new HeartsScoreFragment();
    }
}
