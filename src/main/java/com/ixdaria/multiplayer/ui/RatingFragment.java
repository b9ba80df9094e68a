/*
 * Shows the signed-in player's rating screen: current rating, rank, percentile and active-player
 * count, a line chart of past ratings, and a list that switches between the top players and the
 * player's friends. onViewCreated sets up the chart, the segmented control and the list adapter.
 * onResume shows the header and asks AccountService for a report. On success, updateReport fills
 * the texts, builds the top list and the chart, and then asks FriendService for friends. The inner
 * adapter reads fields that updateReport and updateVisibleView assign: showFriendsRatings, both
 * rating lists and currentUserRanking. Each of those assignments is followed by
 * notifyDataSetChanged so the list redraws from the new values.
 */
package com.ixdaria.multiplayer.ui;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.accountclient.FriendService;
import com.ixdaria.accountclient.model.FriendInfo;
import com.ixdaria.accountclient.model.UserRating;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The fragment is the chart's selection listener, set in onViewCreated. onValueSelected and
 * onNothingSelected fade the selected-entry panel in and out.
 */
public class RatingFragment extends MultiplayerMenuFragment implements OnChartValueSelectedListener
{
    /**
     * The constructor requests these four collaborators by name, and the setters at the end of the
     * class accept them. onResume and updateReport dereference them, so they must be filled before
     * the fragment resumes.
     */
    protected AccountService accountService;
    protected FriendService friendService;
    protected UserImageService userImageService;
    protected MultiplayerFriendController multiplayerFriendController;
    /**
     * Stays false until updateReport runs. While it is false, updateVisibleView shows only the
     * progress bar.
     */
    private boolean reportLoaded = false;
    /**
     * Copy of whether the Friends segment is checked. Only updateVisibleView writes it. The
     * adapter reads it to pick the list, the row count and whether row 0 is the send-request
     * header.
     */
    private boolean showFriendsRatings = false;
    /**
     * The player's rank from the report, or 0 when the player is unrated or has no userRanking
     * entry. The adapter prints it on the self row appended to the top list.
     */
    private int currentUserRanking = 0;
    /**
     * Top ratings from the report, possibly followed by the current player as the last element.
     */
    private List<UserRating> leaderboardUserRatings = new ArrayList<UserRating>();
    /**
     * Friends plus the current player, sorted by the comparator in updateReport. It is filled only
     * after the friends request succeeds, so it can lag behind the report.
     */
    private List<UserRating> friendUserRatings = new ArrayList<UserRating>();
    private LeaderboardUserRatingAdapter leaderboardUserRatingAdapter = new LeaderboardUserRatingAdapter();
    /**
     * The running fade of the selected-entry panel, kept so the next selection change can cancel
     * it before starting its own.
     */
    ObjectAnimator selectedEntryAnimator = null;

    public RatingFragment()
    {
        // Each call gives the registered object's name and the field to fill. The same names
        // appear in the setters below.
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "FriendService", "friendService");
        DependencyInjector.requestInjection(this, "UserImageService", "userImageService");
        DependencyInjector.requestInjection(this, "MultiplayerFriendController", "multiplayerFriendController");
    }

    @Override
    public String getTitle()
    {
        return "Your Rating";
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.rating_fragment;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Using a gradient background in this screen. We need to specify how tall the ActionBar
        // is in the theme so the Gradient Drawable's height can be adjusted appropriately (so it looks
        // like the gradient extends under the ActionBar).

        AstarActivity parentActivity = (AstarActivity)this.getActivity();
        if( parentActivity != null && parentActivity.getWindowBackgroundGradientDrawable() != null)
        {
            Resources.Theme theme = parentActivity.getTheme();
            // Reads the theme's actionBarSize attribute in pixels. getDimension falls back to 0
            // when the theme doesn't define it.
            TypedArray abStyledAttributes = theme.obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
            int actionbarSize = (int)abStyledAttributes.getDimension(0, 0);
            // The TypedArray must be recycled once the value is read and must not be touched
            // afterwards.
            abStyledAttributes.recycle();

            parentActivity.getWindowBackgroundGradientDrawable().setExtendedActionBarHeight(actionbarSize);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        LineChart lineChartRatingHistory = (LineChart)view.findViewById(R.id.lineChartRatingHistory);
        // Taps and, with highlight-per-drag enabled, drags across points call onValueSelected or
        // onNothingSelected on this fragment.
        lineChartRatingHistory.setOnChartValueSelectedListener(this);

        lineChartRatingHistory.getDescription().setEnabled(false);
        lineChartRatingHistory.setDragEnabled(true);
        lineChartRatingHistory.setScaleEnabled(true);
        lineChartRatingHistory.setPinchZoom(true);
        lineChartRatingHistory.setDrawGridBackground(false);
        lineChartRatingHistory.setHighlightPerDragEnabled(true);
        // Setting both the minimum and maximum Y scale to 1 locks vertical zoom, so pinch and
        // scale gestures zoom only along the time axis.
        lineChartRatingHistory.getViewPortHandler().setMinimumScaleY(1.0f);
        lineChartRatingHistory.getViewPortHandler().setMaximumScaleY(1.0f);

        RatingChartMarker marker = new RatingChartMarker();
        lineChartRatingHistory.setMarker(marker);

        lineChartRatingHistory.setBackgroundColor(Color.TRANSPARENT);

        lineChartRatingHistory.getLegend().setEnabled(false);
        lineChartRatingHistory.setExtraLeftOffset(20.0f);
        lineChartRatingHistory.setExtraRightOffset(20.0f);
        lineChartRatingHistory.setExtraBottomOffset(4.0f);

        XAxis xAxis = lineChartRatingHistory.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTextSize(12.0f);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setCenterAxisLabels(false);
        // One hour in milliseconds.
        xAxis.setGranularity(3600000f);
        // X values are epoch milliseconds stored as floats (see updateReport). Near 1.7e12 a float
        // step is 131072 ms, so labels are only good to about two minutes, which a day-level
        // format hides for points at noon.
        xAxis.setValueFormatter(new IAxisValueFormatter()
        {
            // Uses the default locale and time zone.
            private DateFormat dateFormat = new SimpleDateFormat("MMM d");

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return dateFormat.format(new Date((long)value));
            }
        });
        xAxis.setTextColor(getResources().getColor(R.color.multiplayer_rating_label_color));

        YAxis leftAxis = lineChartRatingHistory.getAxisLeft();
        // Rating labels are drawn inside the plot area, and the negative Y offset moves them
        // relative to their grid lines.
        leftAxis.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        leftAxis.setTextSize(12.0f);
        leftAxis.setDrawGridLines(true);
        // With granularity enabled at the library's default step of 1, label steps never fall
        // below one rating point. That keeps the rounding formatter below from printing the same
        // integer twice.
        leftAxis.setGranularityEnabled(true);
        leftAxis.setYOffset(-9.0f);
        leftAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                 // Math.round on a float gives an int, so a label value of 1499.6 prints as 1500.
                 return Integer.toString(Math.round(value));
            }
        });
        leftAxis.setTextColor(getResources().getColor(R.color.multiplayer_rating_label_color));

        YAxis rightAxis = lineChartRatingHistory.getAxisRight();
        // Only the left axis carries the rating scale; the data set is bound to it in
        // updateReport.
        rightAxis.setEnabled(false);

        Legend l = lineChartRatingHistory.getLegend();
        l.setForm(Legend.LegendForm.LINE);

        View segmentedGroupView = view.findViewById(R.id.segmentedGroupRatingLeaderboard);
        SegmentedGroup segmentedGroup = (SegmentedGroup)segmentedGroupView;
        // Changing the segment only changes which panel is visible and which list the adapter
        // reads. No data is fetched again.
        segmentedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                updateVisibleView();
            }
        });

        ListView leaderboardListView = (ListView)view.findViewById(R.id.listViewLeaderboard);
        // The adapter is created with the fragment, so the list starts with zero rows in top mode,
        // or just the header row in friends mode, until data arrives.
        leaderboardListView.setAdapter(leaderboardUserRatingAdapter);
    }

    /**
     * Shows the progress bar until a report has loaded, then shows the panel for the checked
     * segment. It returns early once the view is gone, for example when a callback arrives after
     * the view was destroyed.
     */
    protected void updateVisibleView()
    {
        View thisView = getView();
        if( thisView == null )
        {
            return;
        }

        View progressBar = thisView.findViewById(R.id.progressBar);
        View scrollViewRating = thisView.findViewById(R.id.scrollViewRating);
        View listViewLeaderboard = thisView.findViewById(R.id.listViewLeaderboard);

        if( reportLoaded )
        {
            progressBar.setVisibility(View.GONE);

            SegmentedGroup segmentedGroup = (SegmentedGroup)thisView.findViewById(R.id.segmentedGroupRatingLeaderboard);
            // The Rating segment shows the scroll view. Any other segment shows the list view,
            // which serves both the top and the friends data.
            scrollViewRating.setVisibility(segmentedGroup.getCheckedRadioButtonId() == R.id.radioButtonRating? View.VISIBLE : View.GONE);
            listViewLeaderboard.setVisibility(segmentedGroup.getCheckedRadioButtonId() != R.id.radioButtonRating? View.VISIBLE : View.GONE);
            // This must be set before notifyDataSetChanged so getCount and getView read the new
            // mode. For example, switching to Friends with 4 entries in friendUserRatings makes
            // the count 5, with the header row first.
            showFriendsRatings = segmentedGroup.getCheckedRadioButtonId() == R.id.radioButtonFriends;

            leaderboardUserRatingAdapter.notifyDataSetChanged();
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE);
            scrollViewRating.setVisibility(View.GONE);
            listViewLeaderboard.setVisibility(View.GONE);
        }
    }

    public void onResume()
    {
        super.onResume();

        TextView textViewPlayerName = (TextView)getView().findViewById(R.id.textViewPlayerName);
        // The header name and picture come straight from AccountService, so they appear before the
        // report arrives.
        textViewPlayerName.setText(this.accountService.getCurrentUserDisplayName());

        ImageView imageViewPlayer = (ImageView)getView().findViewById(R.id.imageViewPlayer);
        this.userImageService.loadImage(this.accountService.getCurrentUserId(), true, imageViewPlayer);

        // This runs before reportLoaded is reset. On the first resume the progress bar shows;
        // after an earlier load, the previous content stays visible while the new report is
        // fetched.
        updateVisibleView();

        reportLoaded = false;
        // The handler may run after the view has been torn down, so both the success path (through
        // updateReport) and onFailure check getView before touching views.
        this.accountService.requestUserRatingReport(new AccountService.RequestUserRatingReportCompletionHandler() {
            @Override
            public void onSuccess(Map<String, Object> result) {
                RatingFragment.this.updateReport(result);
            }

            @Override
            public void onFailure() {
                if( getView() == null || getActivity() == null )
                {
                    return;
                }

                // Only the spinner is hidden. reportLoaded stays false, and the panels keep the
                // visibility updateVisibleView last gave them.
                View progressBar = getView().findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Error");
                builder.setMessage("An error occurred retrieving the rating data. Please, try again later.");
                // The empty listener still adds an OK button, and the dialog closes when it is
                // pressed.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    protected void updateReport(Map<String, Object> reportMap)
    {
        // The report map must hold userRating, activeUsers, topRatings and pastUserRatings, while
        // userRanking is optional. The values are cast without checks, so a map of another shape
        // ends in a cast or null-pointer exception partway through.
        View thisView = getView();
        if( thisView == null )
        {
            return;
        }

        // Set before the updateVisibleView call at the end so the panels replace the spinner.
        reportLoaded = true;

        TextView textViewRating = (TextView)thisView.findViewById(R.id.textViewRating);
        TextView textViewRanking = (TextView)thisView.findViewById(R.id.textViewRanking);
        TextView textViewPercentile = (TextView)thisView.findViewById(R.id.textViewPercentile);
        TextView textViewPlayerCount = (TextView)thisView.findViewById(R.id.textViewPlayerCount);
        View lineChartRatingHistoryContainer = (View)thisView.findViewById(R.id.lineChartRatingHistoryContainer);
        LineChart lineChartRatingHistory = (LineChart)thisView.findViewById(R.id.lineChartRatingHistory);
        TextView textViewRatingHistoryTitle = (TextView)thisView.findViewById(R.id.textViewRatingHistoryTitle);

        UserRating userRating = new UserRating((Map<String, Object>)reportMap.get("userRating"));
        // The name and id come from AccountService so that, wherever this object is added to a
        // list, the adapter's id checks mark it as the current player and show the right name.
        userRating.setDisplayName(this.accountService.getCurrentUserDisplayName());
        userRating.setUserId(this.accountService.getCurrentUserId());

        if( userRating.isUnrated() )
        {
            textViewRating.setText("Unrated");
            textViewRanking.setText("Unranked");
            textViewPercentile.setText("");
            currentUserRanking = 0;
        }
        else
        {
            textViewRating.setText(Integer.toString(userRating.getRating()));
            if( reportMap.containsKey("userRanking") )
            {
                textViewRanking.setText(reportMap.get("userRanking").toString());
                // A rank of 0 means "unranked" throughout the fragment, so a report rank of 0
                // would also keep the player from being appended to the top list.
                currentUserRanking = ((Number)reportMap.get("userRanking")).intValue();

                int userCount = ((Number)reportMap.get("activeUsers")).intValue();
                // Gives the share of active players at or below this rank, shifted by half a
                // place. With 200 active players, rank 1 gives (200 - 1 + 0.5) * 100 / 200 =
                // 99.75, shown as 99.8%, and rank 50 gives 75.25, shown as 75.3%.
                double percentile = (userCount - currentUserRanking + .5) * 100 / userCount;
                textViewPercentile.setText(String.format("%.1f%%", percentile));
            }
            else
            {
                textViewRanking.setText("Unranked");
                textViewPercentile.setText("");
                currentUserRanking = 0;
            }
        }

        // activeUsers is read whether or not the player is rated or ranked, so the key is needed
        // even in the unrated case.
        textViewPlayerCount.setText("of " + reportMap.get("activeUsers").toString() + "\nActive Players");

        List<UserRating> topRatings = UserRating.createUserRatingsWithPropertiesList((List<Map<String, Object>>)reportMap.get("topRatings"));

        boolean foundCurrentUser = false;
        // Searches the top list for the current player by id and stops at the first match.
        for(UserRating topRating : topRatings)
        {
            if( topRating.getUserId() == accountService.getCurrentUserId() )
            {
                foundCurrentUser = true;
                break;
            }
        }

        // The player is appended only when rated, ranked and absent from the top list. For
        // example, a 10-entry top list and rank 57 give 11 rows, and the adapter labels the last
        // one 57 instead of 11.
        if( !foundCurrentUser && !userRating.isUnrated() )
        {
            if( currentUserRanking != 0 )
            {
                topRatings.add(userRating);
            }
        }

        // The list is replaced rather than changed in place, so the adapter sees the new rows only
        // after the notify call that follows.
        leaderboardUserRatings = topRatings;
        leaderboardUserRatingAdapter.notifyDataSetChanged();

        List<UserRating> pastUserRatings = UserRating.createUserRatingsWithPropertiesList((List<Map<String, Object>>)reportMap.get("pastUserRatings"));

        List<Entry> entries = new ArrayList<Entry>();

        for( UserRating u: pastUserRatings )
        {
            // X is the epoch-millisecond time of noon on the rating's day (its midnight could round
            // into the day before as a float) and Y the rating value.
            entries.add(new Entry(u.getDate().getTime() + 12 * 3600000L, u.getRating()));
        }

        // The current rating is plotted as one more point after the past ones, dated by its own
        // getDate plus the same noon shift. An unrated player adds no point.
        if(!userRating.isUnrated() )
        {
            entries.add(new Entry(userRating.getDate().getTime() + 12 * 3600000L, userRating.getRating()));
        }

        LineDataSet dataSet = new LineDataSet(entries, "Ratings"); // add entries to dataset
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setValueTextColor(getResources().getColor(R.color.astartheme_color)); // styling, ...
        dataSet.setLineWidth(1.0f);
        dataSet.setDrawCircles(true);
        dataSet.setDrawValues(false);
        // A fill alpha of 66 out of 255 gives a faint area under the line in the theme color.
        dataSet.setFillAlpha(66);
        dataSet.setFillColor(getResources().getColor(R.color.astartheme_color));
        dataSet.setDrawCircleHole(false);
        dataSet.setCircleRadius(2.0f);
        dataSet.setDrawFilled(true);
        // Both highlight crosshair lines are off; a selected point is shown only through the
        // marker and the selected-entry panel.
        dataSet.setDrawHorizontalHighlightIndicator(false);
        dataSet.setDrawVerticalHighlightIndicator(false);

        List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(dataSet); // add the datasets

        // create a data object with the datasets
        LineData lineData = new LineData(dataSets);
        lineData.setValueTextColor(Color.WHITE);
        lineData.setValueTextSize(9f);
        lineChartRatingHistory.setData(lineData);

        // When there are no points at all, the chart container and its title are hidden rather
        // than shown empty.
        lineChartRatingHistoryContainer.setVisibility(entries.size() == 0? View.GONE : View.VISIBLE);
        textViewRatingHistoryTitle.setVisibility(entries.size() == 0? View.GONE : View.VISIBLE);

        // Each new report resets the selected-entry panel to transparent. onValueSelected fades it
        // back in when a point is chosen.
        getView().findViewById(R.id.layoutRatingHistorySelectedEntry).setAlpha(0);

        updateVisibleView();

        // Friends are loaded only after the main report has been applied. Until this succeeds,
        // friends mode shows just the header row. A failed call leaves friendUserRatings as it
        // was.
        friendService.getFriends(new FriendService.FriendCompletionHandler() {
            @Override
            public void onComplete(boolean succeeded, List<FriendInfo> friendList) {

                if( succeeded )
                {
                    List<UserRating> ratingsWithFriends = new ArrayList<UserRating>();

                    // Every friend gets a row. Friends without a rating get a placeholder marked
                    // unrated that carries their id and name.
                    for( FriendInfo f: friendList )
                    {
                        UserRating rating = f.getUserRating();
                        if( rating == null )
                        {
                            UserRating unratedUserRating = new UserRating();
                            unratedUserRating.setUnrated(true);
                            unratedUserRating.setUserId(f.getUserId());
                            unratedUserRating.setDisplayName(f.getDisplayName());
                            ratingsWithFriends.add(unratedUserRating);
                        }
                        else
                        {
                            ratingsWithFriends.add(rating);
                        }

                    }

                    // The same userRating built above is added, even when unrated, so the player
                    // is ranked among their friends.
                    ratingsWithFriends.add(userRating);

                    // Sorts rated entries before unrated ones (false orders before true), then
                    // higher rating first, then lower user id first. For example, 1500/id 7,
                    // 1620/id 9, an unrated id 4 and 1500/id 3 sort as 1620, 1500/id 3, 1500/id 7,
                    // unrated.
                    Collections.sort(ratingsWithFriends, new Comparator<UserRating>() {
                        @Override
                        public int compare(UserRating t1, UserRating t2) {

                            // Unrated players appear at the bottom of the list.
                            if( t1.isUnrated() != t2.isUnrated() )
                            {
                                return new Boolean(t1.isUnrated()).compareTo(new Boolean(t2.isUnrated()));
                            }

                            // Use rating to determine order.
                            if( t1.getRating() != t2.getRating() )
                            {
                                return new Integer(t2.getRating()).compareTo(new Integer(t1.getRating()));
                            }

                            // If same rating, use user id.
                            return new Long(t1.getUserId()).compareTo(new Long(t2.getUserId()));
                        }
                    });

                    friendUserRatings = ratingsWithFriends;
                    leaderboardUserRatingAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Called by the Send Friend Requests button in the friends list header; this fragment is
     * passed to the controller.
     */
    public void sendFriendRequests()
    {
        multiplayerFriendController.sendFriendRequests(this);
    }

    /**
     * In friends mode, row 0 is the send-request header and row n shows friendUserRatings[n - 1].
     * Otherwise row n shows leaderboardUserRatings[n]. All state comes from the enclosing
     * fragment's fields.
     */
    protected class LeaderboardUserRatingAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            if(showFriendsRatings)
            {
                // The extra row is the header at position 0.
                return friendUserRatings.size() + 1;
            }
            else
            {
                return leaderboardUserRatings.size();
            }
        }

        @Override
        public int getViewTypeCount()
        {
            // With two view types, the ListView hands the header layout only to the header row and
            // the player layout only to player rows when recycling.
            return 2;
        }

        @Override
        public int getItemViewType(int position)
        {
            if(showFriendsRatings && position == 0)
            {
                return 0;
            }

            return 1;
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(getItemViewType(position) == 0)
            {
                // The click listener is attached only when the header is inflated; a recycled
                // header keeps the listener it already has.
                if( convertView == null )
                {
                    LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.send_friend_request, parent, false);

                    Button sendFriendRequestsButton = (Button)convertView.findViewById(R.id.sendFriendRequestsButton);
                    sendFriendRequestsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            sendFriendRequests();
                        }
                    });
                }

                return convertView;
            }
            else
            {
                if( convertView == null )
                {
                    LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.leaderboard_user_rating, parent, false);

                    // The width override is applied once per inflated row, and recycled rows keep
                    // it.
                    if(parent.getResources().getBoolean(R.bool.multiplayer_leaderboard_rating_width_match_parent))
                    {
                        View container = convertView.findViewById(R.id.leaderboardPlayerContainer);
                        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        container.setLayoutParams(layoutParams);
                    }
                }

                TextView textViewLeaderboardRanking = (TextView)convertView.findViewById(R.id.textViewLeaderboardRanking);
                ImageView imageViewLeaderboardPlayer = (ImageView)convertView.findViewById(R.id.imageViewLeaderboardPlayer);
                TextView textViewLeaderboardName = (TextView)convertView.findViewById(R.id.textViewLeaderboardName);
                ImageView imageViewSelf = (ImageView)convertView.findViewById(R.id.imageViewSelf);
                TextView textViewLeaderboardRating = (TextView)convertView.findViewById(R.id.textViewLeaderboardRating);

                UserRating userRating = null;
                if(showFriendsRatings)
                {
                    // position - 1 skips the header row.
                    userRating = friendUserRatings.get(position - 1);
                }
                else
                {
                    userRating = leaderboardUserRatings.get(position);
                }

                // The current player's row uses the label color for rank, name and rating; every
                // other row is white.
                int fontColor = Color.WHITE;
                if( userRating.getUserId() == accountService.getCurrentUserId() )
                {
                    fontColor = getResources().getColor(R.color.multiplayer_rating_label_color);
                }

                textViewLeaderboardRanking.setTextColor(fontColor);
                // In top mode, the player's row at the last index prints the real rank stored in
                // currentUserRanking instead of its list position.
                if(position == leaderboardUserRatings.size() - 1 && userRating.getUserId() == accountService.getCurrentUserId() && !showFriendsRatings)
                {
                    textViewLeaderboardRanking.setText(Integer.toString(currentUserRanking));
                }
                else
                {
                    // Friends mode numbers rows from position itself because the header takes
                    // position 0, so the first friend row reads 1. Top mode uses position + 1.
                    textViewLeaderboardRanking.setText(Integer.toString(showFriendsRatings? position : position + 1));
                }

                // Clears the recycled row's old picture before the asynchronous load so the
                // previous player's image isn't shown in the meantime.
                imageViewLeaderboardPlayer.setImageDrawable(null);
                userImageService.loadImage(userRating.getUserId(), true, imageViewLeaderboardPlayer);

                textViewLeaderboardName.setTextColor(fontColor);
                textViewLeaderboardName.setText(userRating.getDisplayName());

                imageViewSelf.setVisibility(userRating.getUserId() == accountService.getCurrentUserId()? View.VISIBLE : View.INVISIBLE);

                textViewLeaderboardRating.setTextColor(fontColor);
                // Unrated entries, including the friend placeholders, show the word instead of a
                // number.
                textViewLeaderboardRating.setText(userRating.isUnrated()? "Unrated" : Integer.toString(userRating.getRating()));

                return convertView;
            }
        }
    }

    @Override
    public void onValueSelected(Entry entry, Highlight highlight) {

        if( getView() == null )
        {
            return;
        }

        TextView entryDate = (TextView)getView().findViewById(R.id.textViewRatingHistorySelectedEntryDate);
        TextView entryRating = (TextView)getView().findViewById(R.id.textViewRatingHistorySelectedEntryRating);

        // Entry x holds the rating date plus 12 hours in epoch ms; casting it back to long and
        // formatting in the default time zone gives the day label.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
        entryDate.setText(dateFormat.format(new Date((long)entry.getX())));
        // Ratings entered the chart as ints, and floats hold them exactly at this size, so the
        // cast loses nothing.
        entryRating.setText(Integer.toString((int)entry.getY()));

        View selectedEntryLayout = getView().findViewById(R.id.layoutRatingHistorySelectedEntry);

        // The running fade is cancelled first so a fade-out and a fade-in never run on the same
        // view together. ofFloat with one value animates from the current alpha.
        if(selectedEntryAnimator != null)
        {
            selectedEntryAnimator.cancel();
        }

        selectedEntryAnimator = ObjectAnimator.ofFloat(selectedEntryLayout, "alpha", 1);
        selectedEntryAnimator.setDuration(500);
        selectedEntryAnimator.start();
    }

    @Override
    public void onNothingSelected() {

        if( getView() == null )
        {
            return;
        }

        View selectedEntryLayout = getView().findViewById(R.id.layoutRatingHistorySelectedEntry);

        if(selectedEntryAnimator != null)
        {
            selectedEntryAnimator.cancel();
        }

        // Fades the panel out from wherever the alpha currently is, over half a second.
        selectedEntryAnimator = ObjectAnimator.ofFloat(selectedEntryLayout, "alpha", 0);
        selectedEntryAnimator.setDuration(500);
        selectedEntryAnimator.start();
    }

    // Setter for dependency injection.
    public void setAccountService(AccountService accountService)
    {
        this.accountService = accountService;
    }

    // Setter for dependency injection
    public void setFriendService(FriendService friendService)
    {
        this.friendService = friendService;
    }

    // Setter for dependency injection
    public void setUserImageService(UserImageService userImageService)
    {
        this.userImageService = userImageService;
    }

    // Setter for dependency injection
    public void setMultiplayerFriendController(MultiplayerFriendController multiplayerFriendController)
    {
        this.multiplayerFriendController = multiplayerFriendController;
    }
}
