/*
 * Shows the Hearts score table: player names placed by seat relative to the local player, and a
 * list with one row per score-history entry plus a live row while a hand is under way.
 * updateScores fills the names, attaches a fresh adapter and scrolls to the last row; the adapter
 * reads game state each time a row is drawn, and the continue button hands control back through
 * continueGame.
 */
package com.ixdaria.hearts.cardgame.ui.score;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdaria.cardgame.Player;
import com.ixdaria.cardgame.RelativePlayerPosition;
import com.ixdaria.cardgame.hearts.HeartsGame;
import com.ixdaria.cardgame.hearts.HeartsHandGameplayStage;
import com.ixdaria.cardgame.ui.CardGameScoreFragment;
import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.hearts.R;

import java.util.Map;

public class HeartsScoreFragment extends CardGameScoreFragment<HeartsGame>
{
    protected class ScoreListAdapter extends BaseAdapter {

        /**
         * A live row appears while the game is not over and a hand exists, and either cards are
         * being played with at least one trick taken and the hand not over, or no history exists
         * yet.
         */
        public boolean showCurrentHandScore() {
            return !game.isGameOver() &&
                    (game.getCurrentHand() != null && (
                    (game.getCurrentHand().getCurrentStage().intValue() >= HeartsHandGameplayStage.PlayCardsStage.intValue() &&
                    game.getCurrentHand().getCompletedTricks().size() > 0 &&
                    !game.getCurrentHand().handOver()) || (game.getScoreHistory().size() == 0)));
        }

        public int getCount() {
            // History entries plus one for the live row when shown; three entries mid-hand give
            // four rows.
            return game.getScoreHistory().size() + (showCurrentHandScore() ?  1 : 0);
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public int getColumnIndexForPlayer(Player player)
        {
            // Subtracts the relative position value from 3, so a value of 0 lands in column 3, the
            // last, and 3 lands in column 0.
            return 3 - player.getPositionRelativeToPlayer(localPlayer).intValue();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.score_fragment_hand_row, parent, false);
            }

            HeartsHandScoreRowLayout scoreRowLayout = (HeartsHandScoreRowLayout) view;
            // Set on every call, since recycled rows keep the parity of their last position.
            scoreRowLayout.setOddRow(position % 2 == 1);

            if (position < game.getScoreHistory().size())
            {
                scoreRowLayout.setTitle(String.valueOf(position + 1));

                // Entries are keyed by the player's index in getPlayers(), not by column; each map
                // must hold every index, as a missing entry would unbox null and throw.
                Map<Integer, Integer> indexedScores = game.getScoreHistory().get(position);
                for (Player player : game.getPlayers())
                {
                    int playerIndex = game.getPlayers().indexOf(player);

                    int score = indexedScores.get(playerIndex);
                    int index = getColumnIndexForPlayer(player);
                    scoreRowLayout.setScoreValue(String.valueOf(score), index);

                    // The change comes from the next history entry: 26 then 30 shows "+4", no
                    // change shows "+0", and negatives keep their own minus sign.
                    if (game.getScoreHistory().size() > position + 1)
                    {
                        int nextScore = game.getScoreHistory().get(position + 1).get(playerIndex);
                        int diff = nextScore - score;
                        String s = "";
                        if (diff >= 0) {
                            s = "+";
                        }
                        scoreRowLayout.setDiffValue(s + String.valueOf(diff), index);
                    } else if (showCurrentHandScore())
                    {
                        // On the last history row while a hand is live, the change is that hand's
                        // points so far.
                        int diff = game.getCurrentHand().pointsForPlayer(player);
                        String s = "";
                        if (diff >= 0) {
                            s = "+";
                        }
                        scoreRowLayout.setDiffValue(s + String.valueOf(diff), index);
                    } else
                    {
                        // Cleared so a recycled view shows no stale change.
                        scoreRowLayout.setDiffValue("", index);
                    }
                }
            } else
            {
                // Live row: the title is a fixed marker instead of a number, and each score is the
                // running total plus points in the current hand.
                scoreRowLayout.setTitle("\u27A4");

                for (Player player : game.getPlayers())
                {
                    int index = getColumnIndexForPlayer(player);
                    scoreRowLayout.setScoreValue(String.valueOf(game.scoreForPlayer(player) + game.getCurrentHand().pointsForPlayer(player)), index);
                    // Cleared because a recycled view may carry a change from a history row.
                    scoreRowLayout.setDiffValue("", index);

                }
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.score_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        GameButton gameButton = (GameButton) view.findViewById(R.id.continueButton);
        gameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                continueGame();
            }
        });
    }

    @Override
    public void updateScores()
    {
        // Relies on getView(), so this must run only after the fragment's view exists.
        View view = getView();

        for (Player player : game.getPlayers())
        {
            RelativePlayerPosition position = player.getPositionRelativeToPlayer(localPlayer);
            TextView textView = null;
            switch (position) {
                case Left:
                    textView = (TextView) view.findViewById(R.id.nameLeft);
                    break;
                case Top:
                    textView = (TextView) view.findViewById(R.id.nameTop);
                    break;
                case Right:
                    textView = (TextView) view.findViewById(R.id.nameRight);
                    break;
                case Bottom:
                    textView = (TextView) view.findViewById(R.id.nameBottom);
                    break;
                // Any other position leaves textView null, and that player's name is skipped.
                default:
                    break;
            }

            if (textView != null) {
                textView.setText(player.getName());
            }
        }

        ListView listView = (ListView) view.findViewById(R.id.scoreListView);
        // A new adapter on each call makes the list re-read the game state from scratch.
        ScoreListAdapter scoreListAdapter = new ScoreListAdapter();
        listView.setAdapter(scoreListAdapter);
        // Scrolls to the last row, which is the live row when one is shown.
        listView.setSelection(scoreListAdapter.getCount() - 1);
    }
}
