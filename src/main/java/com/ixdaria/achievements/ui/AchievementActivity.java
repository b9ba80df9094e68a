/*
 * Shows every achievement in one list grouped into Mastery, Elite and Extra sections. Each section
 * is a header row showing its percent complete, followed by grid rows of achievement tiles. The
 * activity attaches the nested adapter in onCreate, offers the account login prompt once in
 * onStart, and posts a refresh request on every resume. The adapter works out all row positions
 * once in its constructor, then maps each list position back to a section, a header or grid row,
 * and a slice of that section's ordered ids. Tapping a tile opens an AchievementDetailDialog for
 * that achievement.
 */
package com.ixdaria.achievements.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.achievements.Achievement;
import com.ixdaria.achievements.AchievementDatabase;
import com.ixdaria.achievements.AchievementLevel;
import com.ixdaria.achievements.AchievementManager;
import com.ixdaria.achievements.AchievementType;
import com.ixdaria.achievements.R;
import com.ixdaria.android.AppKeyValueStore;
import com.ixdaria.android.AssetLoader;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.MultiplayerActivityResultHandler;
import com.ixdaria.multiplayer.ui.MultiplayerConnectionController;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An activity showing all achievements, grouped by type in sections with a header
 * row and a grid of achievement items.
 */
public class AchievementActivity extends AstarActivity {

	/**
	 * Store key for the flag recording that the login prompt has been offered; once it is true,
	 * this screen never shows the prompt again.
	 */
	private static final String HasShownAStarLoginFromAchievementsKey = "HasShownAStarLoginFromAchievementsKeyQ32019";

	private AppKeyValueStore appKeyValueStore;
	private AccountService accountService;
	private MultiplayerConnectionController multiplayerConnectionController;
	private MultiplayerActivityResultHandler multiplayerActivityResultHandler;

	public AchievementActivity() {
		super();

		// Each string names the field to fill; onStart reads accountService and appKeyValueStore,
		// so both must be set before the activity starts.
		DependencyInjector.requestInjection(this, "KeyValueStore", "appKeyValueStore");
		DependencyInjector.requestInjection(this, "AccountService", "accountService");
		DependencyInjector.requestInjection(this, "MultiplayerConnectionController", "multiplayerConnectionController");
		DependencyInjector.requestInjection(this, "MultiplayerActivityResultHandler", "multiplayerActivityResultHandler");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up the action bar.
		setupActionBar();

		// Comes after setupActionBar so the support action bar already exists; the title is a
		// fixed string, not a resource.
		this.getSupportActionBar().setTitle("Achievements");

		setContentView(R.layout.activity_achievement);

		ListView listView = (ListView) findViewById(R.id.achievement_list_view);
		// A new adapter is built for each creation, so the section layout and ordered ids stay
		// fixed for that instance, while tile contents and header scores are read again as rows
		// are drawn.
		listView.setAdapter(new AchievementListAdapter());
	}

	/**
	 * Runs on every start, but the stored flag limits the prompt to the first start while logged
	 * out. The flag is written before the dialog shows, so either button, a dismissal, or leaving
	 * the screen all count as shown.
	 */
	protected void onStart() {
		super.onStart();

		// If the user isn't logged in, we ask them to log in via A-Star. They can dismiss
		// this prompt and continue with local-only achievements by default.
		if (!this.accountService.isLoggedIn() &&
				!appKeyValueStore.getBoolean(HasShownAStarLoginFromAchievementsKey)) {

			// Don't show this dialog again, whether or not they choose to log in at this point.
			appKeyValueStore.setBoolean(HasShownAStarLoginFromAchievementsKey, true);

			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("To sync your achievements between Android devices, login to your A-Star profile using Facebook or Google. Would you like to do this now?")
					.setPositiveButton("Sync Achievements", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							// Starts the login through the connection controller in LoginOnly
							// mode; the negative button only lets the dialog close.
							multiplayerConnectionController.connectToMultiplayer(MultiplayerConnectionController.MultiplayerConnectionMode.LoginOnly);
						}
					})
					.setNegativeButton("Maybe Later", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Dismiss dialog and continue without logging in.
						}
					});

			final AlertDialog alertDialog = builder.create();
			alertDialog.show();

			return;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posted with no payload every time the activity comes to the foreground, not only on
		// first display.
		this.notificationCenter.postNotification("AchievementNotificationRefreshRequested", null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.achievement, menu);
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, handled or not, returns true, so the menu event is always reported as
		// consumed.
		switch(item.getItemId()) {
		case android.R.id.home:

			// The Home or Up button closes this activity.
			finish();
			return true;
		}
		return true;
	}

	public void setAppKeyValueStore(AppKeyValueStore appKeyValueStore) {
		this.appKeyValueStore = appKeyValueStore;
	}

	public void setAccountService(AccountService accountService) {
		this.accountService = accountService;
	}

	public void setMultiplayerConnectionController(MultiplayerConnectionController multiplayerConnectionController) {
		this.multiplayerConnectionController = multiplayerConnectionController;
	}

	public void setMultiplayerActivityResultHandler(MultiplayerActivityResultHandler multiplayerActivityResultHandler) {
		this.multiplayerActivityResultHandler = multiplayerActivityResultHandler;
	}

	/**
	 * Flattens the three sections into one list: one header row per section, then ceil(ids /
	 * columns) grid rows. Rows are disabled and carry no items or ids; tiles handle their own
	 * clicks.
	 */
	public static class AchievementListAdapter extends BaseAdapter {

		public AchievementListAdapter() {
			super();
			// The loop below calls achievementDisplayDelegate at once, so this relies on
			// requestInjection having filled that field by the time it returns.
			DependencyInjector.requestInjection(this, "AchievementManager", "achievementManager");
			DependencyInjector.requestInjection(this, "AchievementDisplayDelegate", "achievementDisplayDelegate");
			DependencyInjector.requestInjection(this, "AchievementDatabase", "achievementDatabase");
			DependencyInjector.requestInjection(this, AssetLoader.class);

			// Compute section head rows and geometry.
			this.rowCount = 0;
			this.rowIndexForAchievementType = new HashMap<>();
			this.orderedAchievementIdsByType = new HashMap<>();

			// This order sets the section order, and header indices rise along it.
			// getAchievementTypeForPosition relies on that.
			for (AchievementType achievementType : Arrays.asList(AchievementType.Mastery,
					AchievementType.Elite, AchievementType.Extra)) {
				// Example: Mastery with 10 ids at 4 columns takes header 0 and rows 1 to 3. Elite
				// with 5 ids at 3 columns takes header 4 and rows 5 to 6. Extra with no ids gets
				// only header 7, leaving rowCount at 8.
				this.rowIndexForAchievementType.put(achievementType, this.rowCount);
				this.rowCount++;

				List<String> orderedAchievements = this.achievementDisplayDelegate.getOrderedAchievementIdsForType(achievementType);
				this.orderedAchievementIdsByType.put(achievementType, orderedAchievements);

				int achievementCount = orderedAchievements.size();
				int colsPerRow = getNumColumnsForAchievementType(achievementType);
				// Ceiling division gives a partial last row its own row, so 10 ids at 4 per row
				// need 3 rows. 0 ids give 0 rows, so an empty section shows only its header.
				int rows = (int)Math.ceil(achievementCount / (double) colsPerRow);

				this.rowCount += rows;
			}
		}

		/**
		 * Columns per grid row; this must agree with the tile layouts chosen in
		 * createAchievementItemView and the column widths in getView. Types outside the three
		 * sections get 1.
		 */
		public int getNumColumnsForAchievementType(AchievementType achievementType) {
			switch (achievementType) {
			case Mastery:
			case Extra:
				return 4;
			case Elite:
				return 3;
			default:
				return 1;
			}
		}

		/**
		 * Returns the section whose header index is the greatest one not above position, so the
		 * result does not depend on the HashMap's iteration order. With headers 0, 4 and 7,
		 * position 5 gives Elite and 7 gives Extra. Misc comes back only for a negative position,
		 * since Mastery's header is row 0.
		 */
		public AchievementType getAchievementTypeForPosition(int position) {
			AchievementType achievementType = AchievementType.Misc;
			int rowIndex = -1;

			for (AchievementType key : this.rowIndexForAchievementType.keySet()) {
				int val = this.rowIndexForAchievementType.get(key);
				if (val > rowIndex && val <= position) {
					achievementType = key;
					rowIndex = val;
				}
			}

			return achievementType;
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable ids or backing items; the list needs only the count and the
			// views.
			return 0;
		}
		
		@Override
		public int getCount() {
			return rowCount;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public boolean isEnabled(int position) {
			// No whole row is selectable; clicks reach individual tiles through the listeners set
			// in populateAchievementItemView.
			return false;
		}

		@Override
		public View getView(int row, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			AchievementType achievementType = this.getAchievementTypeForPosition(row);

			// Header index of the row's section: the row is the header when it equals this index,
			// and otherwise it is a grid row below it.
			int headerRow = this.rowIndexForAchievementType.get(achievementType);
			boolean isHeaderRow = (row == headerRow);

			if (isHeaderRow) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.achievement_list_header, null);
				}

				TextView headerLabel = (TextView) convertView.findViewById(R.id.section_title);
				String typeName = achievementType.name();
				headerLabel.setText(typeName + " Achievements");

				TextView achievementProgressLabel = (TextView)convertView.findViewById(R.id.percent_complete);

				// Zero to one fraction digits, so a score of 0.4567 shows as 45.7% complete and
				// 0.5 as 50% complete.
				DecimalFormat decimalFormat = new DecimalFormat();
				decimalFormat.setMinimumFractionDigits(0);
				decimalFormat.setMaximumFractionDigits(1);

				// The score is multiplied by 100, so it is read as a fraction where 1 means
				// complete. It is fetched on each draw, so the header follows the manager's
				// current score.
				double progress = 100.0 * this.achievementManager.calculateUserScoreForAchievementType(achievementType);
				String progressString = decimalFormat.format(progress);
				achievementProgressLabel.setText(progressString + "% complete");

			} else {
				// Configure row based on number of columns per row and column width.
				int cols = this.getNumColumnsForAchievementType(achievementType);
				LinearLayout layout = null;
				// A new row is built only when there is nothing to recycle. The cast on reuse
				// holds because getItemViewType gives each section its own type, so a recycled row
				// always has this section's column count.
				if (convertView == null) {

					layout = new LinearLayout(parent.getContext());
					convertView = layout;

					double columnWidth = 0;

					if (achievementType == AchievementType.Mastery) {
						columnWidth = layout.getResources().getDimension(R.dimen.achievement_item_mastery_column_width);
					} else if (achievementType == AchievementType.Elite) {
						columnWidth = layout.getResources().getDimension(R.dimen.achievement_item_elite_column_width);
					} else if (achievementType == AchievementType.Extra) {
						columnWidth = layout.getResources().getDimension(R.dimen.achievement_item_extra_column_width);
					}

					// Used to pad rows to keep partial rows anchored to top of table.
					int rowHeight = (int)layout.getResources().getDimension(R.dimen.achievement_grid_vertical_spacing);

					layout.setOrientation(LinearLayout.HORIZONTAL);
					layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
					layout.setPadding(0, 0, 0, rowHeight);

					// Builds 2 * cols + 1 children. With 4 columns the spacer weights are 0.5, 1,
					// 1, 1, 0.5, totalling 4, so the outer gaps are half the inner gaps and the
					// tiles keep their fixed width.
					for (int col = 0; col <= cols; col++) {
						// Children alternate between spacers and achievement items,
						// starting and ending with a spacer.
						View spacer = new View(layout.getContext());
						float weight = 1;
						if (col == 0 || col == cols) {
							// Edge spacers get half the weight of the inner spacers.
							weight = 0.5f;

						}
						spacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
						layout.addView(spacer);

						if (col < cols) {
							View achievementItemView = createAchievementItemView(achievementType, inflater);
							// Tile width comes from the section's dimension resource; the
							// zero-width spacers share whatever width remains.
							LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams((int) columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
							achievementItemView.setLayoutParams(imageLayoutParams);
							layout.addView(achievementItemView);
						}

					}
				} else {
					layout = (LinearLayout) convertView;
				}

				// Loop through children to set background image (and ultimately, label and progress)
				// Column number is mapped to the corresponding child of the inflated layout. Skip
				// even children, which are spacers.
				for (int col = 0; col < cols; col++) {
					// Tiles sit at odd child indices: column 0 is child 1 and column 3 is child 7.
					View child = layout.getChildAt(1 + col * 2);
					// Offset into the section's ordered ids. In the example, Mastery row 3 gives
					// (3 - 0 - 1) * 4 = 8, so columns 0 to 3 map to ids 8 to 11.
					int achievementIndex = ((row - headerRow - 1) * cols) + col;
					List<String> achievementIds = this.orderedAchievementIdsByType.get(achievementType);
					// Slots past the last id (indices 10 and 11 when there are 10 ids) are made
					// invisible. They keep their width, so the partial row stays aligned with full
					// rows.
					if (achievementIndex < achievementIds.size()) {
						Achievement achievement = this.achievementDatabase.getAchievementForId(achievementIds.get(achievementIndex));
						populateAchievementItemView(child, achievement);
					} else {
						clearAchievementItemView(child);
					}
				}

			}
			return convertView;
		}

		public View createAchievementItemView(AchievementType achievementType, LayoutInflater inflater) {

			// Extra is the fallback: any type other than Mastery or Elite gets the extra tile
			// layout.
			int layoutId = R.layout.achievement_item_extra;
			switch (achievementType) {
			case Mastery:
				layoutId = R.layout.achievement_item_mastery;
				break;
			case Elite:
				layoutId = R.layout.achievement_item_elite;
				break;
			}

			View achievementItemView = inflater.inflate(layoutId, null);

			achievementItemView.setTag("AchievementItemView");

			return achievementItemView;
		}

		/**
		 * Fills one tile from the achievement and the delegate. The click listener and visibility
		 * are reset on every call, so a recycled tile opens the achievement it now shows and
		 * reappears after clearAchievementItemView.
		 */
		public void populateAchievementItemView(View achievementItemView, final Achievement achievement) {

			ImageView backgroundImageView = (ImageView) achievementItemView.findViewById(R.id.base_image_view);

			String baseImagePath = this.achievementDisplayDelegate.getBaseImageAssetPath(achievement.getType(), achievement.getLevel());
			this.assetLoader.loadAssetIntoImageView(baseImagePath, true, backgroundImageView);

			ImageView imageView = (ImageView) achievementItemView.findViewById(R.id.image_view);

			String imagePath = this.achievementDisplayDelegate.getImageAssetPathForAchievementId(achievement.getKey());
			this.assetLoader.loadAssetIntoImageView(imagePath, true, imageView);

			ImageView lockedImageView = (ImageView) achievementItemView.findViewById(R.id.locked_image_view);

			// The lock marker shows only while the level is Unearned and progress is below 1; an
			// earned level or full progress hides it.
			if (achievement.getProgress() >= 1.0 || achievement.getLevel() != AchievementLevel.Unearned) {
				lockedImageView.setVisibility(View.INVISIBLE);
			} else {
				lockedImageView.setVisibility(View.VISIBLE);
			}

			ProgressBar progressBar = (ProgressBar) achievementItemView.findViewById(R.id.progress_bar);

			double progress = achievement.getProgress();
			// The bar appears only for partial progress; 0 and complete both hide it. Progress is
			// scaled to the bar's max and truncated, so 0.37 on a max of 100 gives 37.
			if (progress > 0 && progress < 1) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress((int)(progressBar.getMax() * progress));
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}

			TextView label = (TextView) achievementItemView.findViewById(R.id.label);

			label.setText(this.achievementDisplayDelegate.getTitleForAchievementId(achievement.getKey()));

			final Context context = achievementItemView.getContext();

			achievementItemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AchievementDetailDialog(context, achievement).show();
				}
			});
			achievementItemView.setVisibility(View.VISIBLE);
		}
		public void clearAchievementItemView(View achievementItemView) {

			achievementItemView.setVisibility(View.INVISIBLE);
		}

		/**
		 * Must exceed every value from getItemViewType (0 to 3), so the list keeps separate
		 * recycle pools for headers and for each section's column layout.
		 */
		public int getViewTypeCount() {
			return 4;
		}

		/**
		 * Header rows are type 0; grid rows get one type per section, so a recycled row never has
		 * the wrong number of tile children.
		 */
		public int getItemViewType(int position) {

			AchievementType achievementType = this.getAchievementTypeForPosition(position);
			int headerRow = this.rowIndexForAchievementType.get(achievementType);
			boolean isHeaderRow = (headerRow == position);

			if (isHeaderRow) {
				return 0;
			}

			// Return different view types for columns with different numbers
			// of columns on merit of layout differences.
			switch (achievementType) {
			case Mastery:
				return 1;
			case Elite:
				return 2;
			default:
				return 3;
			}
		}

		public void setAchievementManager(AchievementManager achievementManager) {
			this.achievementManager = achievementManager;
		}

		public void setAchievementDatabase(AchievementDatabase achievementDatabase) {
			this.achievementDatabase = achievementDatabase;
		}

		public void setAchievementDisplayDelegate(AchievementDisplayDelegate achievementDisplayDelegate) {
			this.achievementDisplayDelegate = achievementDisplayDelegate;
		}

		public void setAssetLoader(AssetLoader assetLoader) {
			this.assetLoader = assetLoader;
		}

		/**
		 * Filled through the injection requested in the constructor, or through the setters above.
		 */
		AchievementManager achievementManager;
		AchievementDatabase achievementDatabase;
		AchievementDisplayDelegate achievementDisplayDelegate;
		AssetLoader assetLoader;

		// Number of achievement rows, including section headers.
		int rowCount;
		// Row index for section header.
		Map<AchievementType,Integer> rowIndexForAchievementType;
		/**
		 * Ids per section as the delegate returned them at construction; getView indexes into
		 * these with the row offset.
		 */
		Map<AchievementType, List<String>> orderedAchievementIdsByType;
	}

}
