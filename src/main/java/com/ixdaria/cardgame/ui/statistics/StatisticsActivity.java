/*
 * Shows the player's card game statistics as a sectioned list, with a total time played header
 * above it. Each time the screen resumes, refreshStatisticsList reads counts from the injected
 * StatisticsStore, formats them into StatisticsSection objects of BasicStatisticsValue rows, and
 * hands them to StatisticsListAdapter. Every stat carries two strings, one for single player
 * (false) and one for multiplayer (true), plus an optional ancillary string such as a percentage.
 * The adapter flattens the sections into list positions of header, value rows and footer,
 * numbering footnotes across all sections. Subclasses shape the sections by overriding the
 * protected create methods.
 */
package com.ixdaria.cardgame.ui.statistics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.cardgame.statistics.StatisticsStore;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

public class StatisticsActivity extends AstarActivity
{
	/**
	 * Read on every refresh, so it must be set, by injection or setStatisticsStore, before
	 * onResume runs.
	 */
	StatisticsStore statisticsStore;
	/**
	 * Created with the activity and reused; each refresh replaces its sections instead of building
	 * a new adapter.
	 */
	StatisticsListAdapter statisticsListAdapter = new StatisticsListAdapter();
	/**
	 * All formatters are built once in the constructor with the US locale, so output does not
	 * follow the device locale.
	 */
	NumberFormat percentFormat;
	NumberFormat decimalFormat;
	NumberFormat statValueFormat;
	/**
	 * Header row inflated in onCreate; refreshStatisticsList writes the total time played into its
	 * text view.
	 */
	View timePlayedHeaderView;
	
	public StatisticsActivity()
	{
		// Asks the injector to fill the statisticsStore field with the "StatisticsStore"
		// dependency.
		DependencyInjector.requestInjection(this, "StatisticsStore", "statisticsStore");
		
		// Fixing both minimum and maximum fraction digits to 1 means 0.75 prints "75.0%" and 1/3
		// prints "33.3%".
		percentFormat = NumberFormat.getPercentInstance(Locale.US);
		percentFormat.setMaximumFractionDigits(1);
		percentFormat.setMinimumFractionDigits(1);
		
		// Same one-decimal rule for plain numbers, used for per hand averages: 2.5 prints "2.5"
		// and 2 prints "2.0".
		decimalFormat = NumberFormat.getNumberInstance(Locale.US);
		decimalFormat.setMaximumFractionDigits(1);
		decimalFormat.setMinimumFractionDigits(1);
		
		// Default grouping, so raw counts such as 12345 print as "12,345".
		statValueFormat = NumberFormat.getNumberInstance(Locale.US);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setupActionBar();
		
		getSupportActionBar().setTitle("Statistics");
		
		setContentView(R.layout.activity_statistics);
		
		// Inflated without a parent and added as a list header, so it scrolls with the sections.
		timePlayedHeaderView = getLayoutInflater().inflate(R.layout.statistics_time_played, null);
		
		ListView listView = (ListView)findViewById(R.id.statisticsListView);
		// The header is added before setAdapter, which older Android releases require; because
		// ListView wraps the adapter, adapter positions start after this header.
		listView.addHeaderView(timePlayedHeaderView);
		
		listView.setAdapter(statisticsListAdapter);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Drops the header reference; refreshStatisticsList dereferences it, so it must not run
		// after this point.
		timePlayedHeaderView = null;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Refreshing here rather than in onCreate picks up stats recorded while the screen was in
		// the background.
		refreshStatisticsList();
	}
	
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.statistics, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home closes the screen, the reset item asks for confirmation first, and every item is
		// reported as handled by returning true.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		else if (item.getItemId() == R.id.action_reset)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Are you sure that you want to reset all statistics?")
			.setPositiveButton("Reset Stats", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id)
				{
					// Reset and redraw happen only on the positive button; the list is rebuilt at
					// once so it shows the cleared values.
					statisticsStore.resetStats();
					refreshStatisticsList();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				// Empty listener: the dialog still dismisses itself when the button is pressed,
				// leaving stats unchanged.
				public void onClick(DialogInterface dialog, int id)
				{
					
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		
		return true;
	}
	
	protected void refreshStatisticsList()
	{
		// Time played is shown as one total via getTotalStatValue, not split into single player
		// and multiplayer like the list rows.
		String totalTimePlayed = formatTimePlayed(statisticsStore.getTotalStatValue("TimePlayed"));
		TextView timePlayedTextView = (TextView)timePlayedHeaderView.findViewById(R.id.timePlayedTextView);
		timePlayedTextView.setText(totalTimePlayed);
		
		List<StatisticsSection> sections = setupStatisticsSections();
		
		// setSections also renumbers footnotes and notifies the list, so this is the call that
		// redraws the sections.
		statisticsListAdapter.setSections(sections);
	}
	
	protected String formatTimePlayed(long millis)
	{
		// Zero or negative durations show a placeholder instead of "0 sec".
		if (millis <= 0)
			return "---";
		
		// A day-time period type has no years, months or weeks, so long play totals are counted in
		// days.
		Period p = new Period(millis, PeriodType.dayTime());
	
		// printZeroAlways keeps zero fields once they are included: 3,605,000 ms prints "1 hr 0
		// min 5 sec" rather than skipping minutes.
		PeriodFormatterBuilder formatterBuilder = new PeriodFormatterBuilder().printZeroAlways();
		
		// Larger units are added only when the total reaches them: 3,725,000 ms passes the hour
		// and minute checks but not the day check and prints "1 hr 2 min 5 sec", while 45,000 ms
		// prints "45 sec". Milliseconds are never printed.
		if (millis >= 24 * 60 * 60 * 1000)
			formatterBuilder = formatterBuilder.appendDays().appendSuffix(" day").appendSeparator(" ");
		
		if (millis >= 60 * 60 * 1000)
			formatterBuilder = formatterBuilder.appendHours().appendSuffix(" hr").appendSeparator(" ");
		
		if (millis >= 60 * 1000)
			formatterBuilder = formatterBuilder.appendMinutes().appendSuffix(" min").appendSeparator(" ");
				
        PeriodFormatter formatter = formatterBuilder.appendSeconds().appendSuffix(" sec").toFormatter();
        
        // Normalising carries overflow into larger units, e.g. 90 seconds becomes 1 min 30 sec, so
        // each field stays within its range.
        return formatter.print(p.normalizedStandard(PeriodType.dayTime()));
	}
	
	/**
	 * Derived classes should override this to set up their sections.
	 * @return A list of sections. Each section defines a title and its statistics values.
	 */
	protected List<StatisticsSection> setupStatisticsSections()
	{
		// Order here is the order on screen: games, streaks, hands, tricks, then any custom
		// sections; a create method returning null drops its section.
		List<StatisticsSection> sections = new ArrayList<StatisticsSection>();
				
		StatisticsSection gamesSection = createGamesSection();
		
		if (gamesSection != null)
			sections.add(gamesSection);
		
		StatisticsSection streaksSection = createStreaksSection();
		
		if (streaksSection != null)
			sections.add(streaksSection);
		
		StatisticsSection handsSection = createHandsSection();
		
		if (handsSection != null)
			sections.add(handsSection);
		
		StatisticsSection tricksSection = createTricksSection();
		
		if (tricksSection != null)
			sections.add(tricksSection);
		
		sections.addAll(createCustomSections());
		
		return sections;
	}
	
	/**
	 * Returns an empty list by default, so the base screen adds nothing after tricks; subclasses
	 * override it to append sections.
	 */
	protected List<StatisticsSection> createCustomSections()
	{
		List<StatisticsSection> customSections = new ArrayList<StatisticsSection>();
		
		return customSections;
	}
	
	protected StatisticsSection createTricksSection()
	{
		return createTotalledStatisticsSection("Tricks", Arrays.asList("TricksWon", "TricksLost"), Arrays.asList("Won", "Lost"), null);
	}
	
	protected StatisticsSection createHandsSection()
	{
		// The Total row here sums only HandWon and HandLost, while the per hand helpers below also
		// count HandTied.
		return createTotalledStatisticsSection("Hands", Arrays.asList("HandWon", "HandLost"), Arrays.asList("Won", "Lost"), null);
	}
	
	protected StatisticsSection createStreaksSection()
	{
		List<StatisticsValue> values = new ArrayList<StatisticsValue>();
		
		// Streak rows show plain counts with no ancillary value, so their parenthesised column
		// stays empty.
		values.add(createStatisticsValue("Longest Winning Streak", "LongestWinStreak", null));
		values.add(createStatisticsValue("Longest Losing Streak", "LongestLossStreak", null));
		
		BasicStatisticsValue value = new BasicStatisticsValue();
		value.setName("Current Streak");
		// CurrentStreak is signed: positive counts wins and negative counts losses, so -3 shows
		// "3L" and 4 shows "4W".
		Long absStreak = Math.abs(statisticsStore.getStatValue("CurrentStreak", false));
		long streak = statisticsStore.getStatValue("CurrentStreak", false);
		// A zero streak shows as "0W" in both modes; the multiplayer line tests "< 0" for L, which
		// gives the same split as ">= 0" for W.
		value.setValue(false, String.format("%d%s", absStreak, streak >= 0 ? "W" : "L"));
		value.setValue(true, String.format("%d%s", Math.abs(statisticsStore.getStatValue("CurrentStreak", true)), statisticsStore.getStatValue("CurrentStreak", true) < 0 ? "L" : "W"));
		values.add(value);
				
		return new StatisticsSection("Streaks", values);
	}
	
	protected StatisticsSection createGamesSection()
	{
		return createTotalledStatisticsSection("Games", Arrays.asList("GamesWon", "GamesLost"), Arrays.asList("Won", "Lost"), null);
	}
	
	/**
	 * statisticsNames, and footnotes when not null, must be at least as long as
	 * statisticsDataNames and are matched by index. Builds one row per key with its share of the
	 * section total, then a Total row.
	 */
	protected StatisticsSection createTotalledStatisticsSection(String sectionTitle, List<String> statisticsDataNames, List<String> statisticsNames, List<String> footnotes)
	{		
		// The first pass sums all keys per mode so each row's share can be computed in the second
		// pass.
		long total = 0;
		long totalMultiplayer = 0;
		
		for (int i = 0; i < statisticsDataNames.size(); i++)
		{
			total += statisticsStore.getStatValue(statisticsDataNames.get(i), false);
			totalMultiplayer += statisticsStore.getStatValue(statisticsDataNames.get(i), true);
		}
		
		List<StatisticsValue> values = new ArrayList<StatisticsValue>();
		
		for (int i = 0; i < statisticsDataNames.size(); i++)
		{
			BasicStatisticsValue statValue = createStatisticsValue(statisticsNames.get(i), statisticsDataNames.get(i), footnotes == null ? null : footnotes.get(i));

			// Share of the total: GamesWon 3 and GamesLost 1 give total 4, so Won shows "75.0%"
			// and Lost "25.0%"; a zero total shows "0.0%" instead of dividing by zero.
			statValue.setAncillaryValue(false, percentFormat.format(total > 0 ? (double)statisticsStore.getStatValue(statisticsDataNames.get(i), false) / total : 0.0));
			statValue.setAncillaryValue(true, percentFormat.format(totalMultiplayer > 0 ? (double)statisticsStore.getStatValue(statisticsDataNames.get(i), true) / totalMultiplayer : 0.0));

			values.add(statValue);
		}

		// The Total row has no footnote and no ancillary value, so its percentage column stays
		// blank.
		BasicStatisticsValue statValue = new BasicStatisticsValue();
		statValue.setName("Total");

		statValue.setValue(false, statValueFormat.format(total));
		statValue.setValue(true, statValueFormat.format(totalMultiplayer));
		values.add(statValue);

		return new StatisticsSection(sectionTitle, values);
	}
	
	/**
	 * Plain value row: the raw count per mode with grouping and no ancillary value; a null
	 * footnote means no superscript.
	 */
	protected BasicStatisticsValue createStatisticsValue(String title, String statsKey, String statsFootnote)
	{
		BasicStatisticsValue statValue = new BasicStatisticsValue();
		statValue.setName(title);
		statValue.setFootnoteText(statsFootnote);
		statValue.setValue(false, statValueFormat.format(statisticsStore.getStatValue(statsKey, false)));
		statValue.setValue(true, statValueFormat.format(statisticsStore.getStatValue(statsKey, true)));
		return statValue;
	}
	
	protected BasicStatisticsValue createAveragePerHandStatisticsValue(String title, String statsKey, String statsFootnote)
	{
		// Hands played counts lost, tied and won hands in each mode.
		long totalHands = statisticsStore.getStatValue("HandLost", false) + statisticsStore.getStatValue("HandTied", false) + statisticsStore.getStatValue("HandWon", false);
		long totalHandsMultiplayer = statisticsStore.getStatValue("HandLost", true) + statisticsStore.getStatValue("HandTied", true) + statisticsStore.getStatValue("HandWon", true);
		
		BasicStatisticsValue statValue = new BasicStatisticsValue();
		statValue.setName(title);
		statValue.setFootnoteText(statsFootnote);
		statValue.setValue(false, statValueFormat.format(statisticsStore.getStatValue(statsKey, false)));
		statValue.setValue(true, statValueFormat.format(statisticsStore.getStatValue(statsKey, true)));
		// E.g. 30 for the key over 12 hands gives "2.5 / hand"; with no hands played it shows "0.0
		// / hand".
		statValue.setAncillaryValue(false, String.format("%s / hand", decimalFormat.format(totalHands > 0 ? (double)statisticsStore.getStatValue(statsKey, false) / totalHands : 0.0)));
		statValue.setAncillaryValue(true, String.format("%s / hand", decimalFormat.format(totalHandsMultiplayer > 0 ? (double)statisticsStore.getStatValue(statsKey, true) / totalHandsMultiplayer : 0.0)));
		return statValue;
	}

	protected BasicStatisticsValue createPercentageOfHandsStatisticsValue(String title, String statsKey, String statsFootnote)
	{
		long totalHands = statisticsStore.getStatValue("HandLost", false) + statisticsStore.getStatValue("HandTied", false) + statisticsStore.getStatValue("HandWon", false);
		long totalHandsMultiplayer = statisticsStore.getStatValue("HandLost", true) + statisticsStore.getStatValue("HandTied", true) + statisticsStore.getStatValue("HandWon", true);
		
		BasicStatisticsValue statValue = new BasicStatisticsValue();
		statValue.setName(title);
		statValue.setFootnoteText(statsFootnote);
		statValue.setValue(false, statValueFormat.format(statisticsStore.getStatValue(statsKey, false)));
		statValue.setValue(true, statValueFormat.format(statisticsStore.getStatValue(statsKey, true)));
		// Share of hands played: 3 of 12 hands shows "25.0%"; zero hands shows "0.0%".
		statValue.setAncillaryValue(false, percentFormat.format(totalHands > 0 ? (double)statisticsStore.getStatValue(statsKey, false) / totalHands : 0));
		statValue.setAncillaryValue(true, percentFormat.format(totalHandsMultiplayer > 0 ? (double)statisticsStore.getStatValue(statsKey, true) / totalHandsMultiplayer : 0));
		return statValue;
	}

	protected BasicStatisticsValue createPercentageOfStatStatisticsValue(String title, String statsKey, String statsKeyDenominator, String statsFootnote)
	{
		// The denominator comes from another stat key: 5 over a denominator of 20 shows "25.0%",
		// and a zero or negative denominator gives "0.0%".
		long denominator = statisticsStore.getStatValue(statsKeyDenominator, false);
		long denominatorMultiplayer = statisticsStore.getStatValue(statsKeyDenominator, true);
		
		BasicStatisticsValue statValue = new BasicStatisticsValue();
		statValue.setName(title);
		statValue.setFootnoteText(statsFootnote);
		statValue.setValue(false, statValueFormat.format(statisticsStore.getStatValue(statsKey, false)));
		statValue.setValue(true, statValueFormat.format(statisticsStore.getStatValue(statsKey, true)));
		statValue.setAncillaryValue(false, percentFormat.format(denominator > 0 ? (double)statisticsStore.getStatValue(statsKey, false) / denominator : 0));
		statValue.setAncillaryValue(true, percentFormat.format(denominatorMultiplayer > 0 ? (double)statisticsStore.getStatValue(statsKey, true) / denominatorMultiplayer : 0));
		return statValue;
	}

	/**
	 * Lets the store be supplied directly instead of through the constructor's injection request.
	 */
	public void setStatisticsStore(StatisticsStore statisticsStore)
	{
		this.statisticsStore = statisticsStore;
	}

	/**
	 * Row contract read by the adapter: getValue and getAncillaryValue take false for single
	 * player and true for multiplayer; null footnote text means the row has no footnote.
	 */
	public static interface StatisticsValue
	{
		public String getName();
		public String getFootnoteText();
		public String getValue(boolean multiplayer);
		public String getAncillaryValue(boolean multiplayer);
	}

	/**
	 * No equals or hashCode override, so the adapter's footnote map and indexOf match rows by
	 * identity.
	 */
	public static class BasicStatisticsValue implements StatisticsValue
	{
		String name;
		String footnoteText;
		/**
		 * Keyed by the multiplayer flag, so each map holds at most two entries; an unset mode
		 * returns null.
		 */
		Map<Boolean, String> values = new HashMap<Boolean, String>();
		Map<Boolean, String> anciallaryValues = new HashMap<Boolean, String>();
		
		@Override
		public String getName()
		{
			return name;
		}
		
		public void setName(String name)
		{
			this.name = name;
		}

		@Override
		public String getFootnoteText()
		{
			return footnoteText;
		}
		
		public void setFootnoteText(String text)
		{
			footnoteText = text;
		}

		@Override
		public String getValue(boolean multiplayer)
		{
			return values.get(multiplayer);
		}
		
		public void setValue(boolean multiplayer, String value)
		{
			values.put(multiplayer, value);
		}
		
		@Override
		public String getAncillaryValue(boolean multiplayer)
		{
			return anciallaryValues.get(multiplayer);
		}

		public void setAncillaryValue(boolean multiplayer, String value)
		{
			anciallaryValues.put(multiplayer, value);
		}
	}
	
	public static class StatisticsSection
	{
		private String sectionTitle;
		private List <? extends StatisticsValue> values;
		
		public StatisticsSection(String sectionTitle, List<? extends StatisticsValue> values)
		{
			this.sectionTitle = sectionTitle;
			this.values = values;
		}
		
		/**
		 * Two extra rows: a header with the title and a footer for footnotes, present even when
		 * the section has none. Three values give five rows.
		 */
		public int getNumberOfRows()
		{
			return values.size() + 2;
		}
		
		public String getSectionTitle()
		{
			return sectionTitle;
		}

		public List<? extends StatisticsValue> getValues()
		{
			return values;
		}
	}
	
	public static class StatisticsListAdapter extends BaseAdapter
	{
		/**
		 * Current sections in display order; replaced as a whole by setSections.
		 */
		List<StatisticsSection> sections = new ArrayList<StatisticsSection>();
		/**
		 * Footnote number for each value that has footnote text, rebuilt on every setSections.
		 */
		Map<StatisticsValue, Long> footnotes = new HashMap<StatisticsValue, Long>();
		
		public void setSections(List<StatisticsSection> sections)
		{
			this.sections = sections;
			footnotes = new HashMap<StatisticsValue, Long>();
			
			// Numbers run on across sections, so footnotes in the second section continue after
			// those of the first.
			long footnoteNumber = 1L;
			for (StatisticsSection section : this.sections)
			{
				for (StatisticsValue value : section.getValues())
				{
					if (value.getFootnoteText() != null)
					{
						footnotes.put(value, footnoteNumber);
						footnoteNumber++;
					}
				}
			}
			
			this.notifyDataSetChanged();
		}
		
		/**
		 * Walks the sections adding row counts: with sections of 4 and 5 rows, position 3 falls in
		 * the first and 6 in the second; a position past the end returns null.
		 */
		public StatisticsSection getSectionForPosition(int position)
		{
			int row = 0;
			for (StatisticsSection section : sections)
			{
				if (position < row + section.getNumberOfRows())
					return section;
				
				row += section.getNumberOfRows();
			}
			
			return null;
		}
		
		/**
		 * Returns the section's first row, or the total row count if the section is not in the
		 * list.
		 */
		public int getStartPositionForSection(StatisticsSection section)
		{
			int row = 0;
			for (StatisticsSection sect : sections)
			{
				if (sect.equals(section))
					return row;
				
				row+= sect.getNumberOfRows();
			}
			
			return row;
		}
		
		public StatisticsValue getStatisticsValueForPosition(int position)
		{
			StatisticsSection section = getSectionForPosition(position);
			int start = getStartPositionForSection(section);
			// Minus one skips the header row: position 6 in a section starting at 4 gives value
			// index 1. Only valid for value rows, not header or footer positions.
			return section.getValues().get(position - start - 1);
		}

		@Override
		public int getCount()
		{
			// Sums header, value and footer rows of every section.
			int count = 0;
			
			for (StatisticsSection section : sections)
			{
				count += section.getNumberOfRows();
			}
			
			return count;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}
		
		@Override
		public boolean isEnabled(int position)
		{
			// Every row is disabled, so none can be selected or clicked.
			return false;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public int getViewTypeCount()
		{
			// Header, regular row, footer
			return 3;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Header is 0, footer 2 and value rows 1, matching the three view types so recycled
			// views always come from the same layout.
			StatisticsSection section = getSectionForPosition(position);
			int start = getStartPositionForSection(section);
			
			if (start == position)
				return 0;
			
			if (start + section.getNumberOfRows()-1 == position)
				return 2;
			
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each branch inflates only when nothing is recycled; since convertView is matched by
			// view type, a reused view already has the right layout.
			LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			int type = getItemViewType(position);
			if (type == 0)
			{
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.statistics_list_header, null);
				}
				
				StatisticsSection section = getSectionForPosition(position);

				TextView sectionTitleText = (TextView)convertView.findViewById(R.id.sectionTitleTextView);
				sectionTitleText.setText(section.getSectionTitle());
			}
			else if (type == 2)
			{
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.statistics_list_footer, null);
				}

				StatisticsSection section = getSectionForPosition(position);
				
				// The footer lists the section's footnotes as HTML lines, superscript number then
				// text; with no footnotes its text is empty.
				StringBuilder allFootnotes = new StringBuilder();
				for (StatisticsValue value : section.getValues())
				{
					if (value.getFootnoteText() != null)
					{
						allFootnotes.append("<sup><small>");
						allFootnotes.append(footnotes.get(value));
						allFootnotes.append("</small></sup> ");
						allFootnotes.append(value.getFootnoteText());
						allFootnotes.append("<br>");
					}
				}
				
				TextView footnoteText = (TextView)convertView.findViewById(R.id.footnoteTextView);
				footnoteText.setText(Html.fromHtml(allFootnotes.toString()));
			}
			else
			{
				if (convertView == null)
				{
					convertView = inflater.inflate(R.layout.statistics_list_item, null);
				}
				
				StatisticsSection section = getSectionForPosition(position);
				StatisticsValue val = getStatisticsValueForPosition(position);
				
				// The index within the section drives the row striping below.
				int valIndex = section.getValues().indexOf(val);
				
				CharSequence sectionName = val.getName();
				// A footnoted name gets the same superscript number as its line in the footer.
				if (val.getFootnoteText() != null)
				{
					sectionName = Html.fromHtml(val.getName() + " <sup><small>" + footnotes.get(val) + "</small></sup>");
				}
				
				TextView name = (TextView)convertView.findViewById(R.id.statTitleTextView);
				name.setText(sectionName);
				
				TextView value = (TextView)convertView.findViewById(R.id.singlePlayerValueTextView);
				value.setText(val.getValue(false));
				
				TextView mpValue = (TextView)convertView.findViewById(R.id.multiplayerValueTextView);
				mpValue.setText(val.getValue(true));
				
				// A missing ancillary value shows as empty rather than "(null)"; otherwise it is
				// wrapped in parentheses, e.g. "(75.0%)".
				String spAnciallaryValue = val.getAncillaryValue(false) == null ? "" : String.format("(%s)", val.getAncillaryValue(false));
				TextView ancillaryValue = (TextView)convertView.findViewById(R.id.singlePlayerAncillaryValueTextView);
				ancillaryValue.setText(spAnciallaryValue);
				
				String mpAnciallaryValue = val.getAncillaryValue(true) == null ? "" : String.format("(%s)", val.getAncillaryValue(true));
				TextView multiplayerAncillaryValue = (TextView)convertView.findViewById(R.id.multiplayerAncillaryValueTextView);
				multiplayerAncillaryValue.setText(mpAnciallaryValue);

				View contentView = convertView.findViewById(R.id.statItemContentView);
				
				// Alternates translucent white tints by row index within the section, restarting
				// at each section's first value.
				if (valIndex % 2 == 0)
				{
					contentView.setBackgroundColor(Color.argb(30, 255, 255, 255));
				}
				else 
				{
					contentView.setBackgroundColor(Color.argb(10, 255, 255, 255));
				}
			}
			
			return convertView;
		}
	};
}
