/*
 * Lets the player pick an avatar from a scrolling grid built as a ListView, where each row is
 * either a section header or a row of image cells. onCreate gathers the sections: an optional
 * custom-image section first, then the default avatar sections. onCreateView works out the column
 * count and each section's first row, then scrolls to the current choice. The inner adapter reads
 * those shared fields to map list positions to sections and cells. Taps only change
 * selectedAvatarId; onPause reports each change to analytics and to the delegate, once per change.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixdaria.accountclient.AvatarSelectionUIDelegate;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.AssetLoader;
import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.CardGamePlayerImageService;
import com.ixdaria.multiplayer.ui.MultiplayerMenuFragment;
import com.galroren.json.JsonArray;
import com.galroren.json.JsonObject;
import com.galroren.util.Function;
import com.galroren.util.Tuple;

import java.util.HashMap;
import java.util.Map;

public class AvatarSelectionFragment extends MultiplayerMenuFragment {

    /**
     * Sentinel id for the player's custom picture. It is the only item in the custom section and
     * is turned back into null when talking to the delegate.
     */
    private static final String CustomImage = "custom-image";

    private AvatarSelectionUIDelegate delegate;

    private ListView avatarSelectionGridListView;

    private CardGamePlayerImageService cardGamePlayerImageService;
    private Analytics analytics;

    /**
     * Each entry is a JSON object with an "items" array of avatar ids. Every section except the
     * custom one also has a "name", used as header text and as the analytics group.
     */
    private JsonArray sections;

    /**
     * List position of each section's header row; that section's item rows follow straight after
     * it.
     */
    private int[] rowIndexForSection;

    /**
     * Total rows across all sections, returned by the adapter's getCount.
     */
    private int rowCount;

    private int columnCount;

    private String selectedAvatarId = "avatar-people1-1";

    /**
     * The choice when the screen opened or when it was last reported; onPause compares against it
     * to decide whether anything changed.
     */
    private String oldSelectedAvatarId;

    public AvatarSelectionFragment() {
        // Asks the injector to fill the named fields; analytics has to be in place before onPause
        // tracks an event.
        DependencyInjector.requestInjection(this, "CardGamePlayerImageService", "cardGamePlayerImageService");
        DependencyInjector.requestInjection(this, "Analytics", "analytics");
    }

    /**
     * The asset path of an avatar image, as CardGamePlayerImageService gives it.
     */
    public static String avatarImageFileName(String avatarName) {
        return CardGamePlayerImageService.avatarImageFileName(avatarName);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The fragment must be created with a Serializable "delegate" argument, which supplies the
        // current choice and the custom image and receives the result.
        delegate = (AvatarSelectionUIDelegate)getArguments().getSerializable("delegate");

        this.sections = new JsonArray();

        // The custom section is added first, so when present it is section 0 and its header is row
        // 0.
        if (delegate.hasCustomImage()) {
            JsonObject customImage = new JsonObject();
            customImage.put("items", new JsonArray("[\"" + CustomImage + "\"]"));
            this.sections.add(customImage);
        }

        JsonArray avatarSections = CardGamePlayerImageService.getDefaultAvatarsJson();
        for (int i = 0; i < avatarSections.length(); i++) {
            this.sections.add(avatarSections.get(i));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.getSupportActionBar().setTitle(delegate.uiTitle());
    }

    @Override
    public int getLayoutId() {
        return R.layout.avatar_selection_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        view.setPadding(0, 0, 0, 0);

        this.avatarSelectionGridListView = (ListView)view.findViewById(R.id.avatarSelectionGridListView);

        AvatarListAdapter adapter = new AvatarListAdapter(view.getContext());
        adapter.setDelegate(this.delegate);
        adapter.setSections(this.sections);

        this.avatarSelectionGridListView.setAdapter(adapter);

        // A null choice from the delegate means the custom image, so it maps to the sentinel and
        // can be matched and highlighted like any other item.
        this.selectedAvatarId = this.delegate.currentAvatarSelection();
        if (this.selectedAvatarId == null) {
            this.selectedAvatarId = CustomImage;
        }

        this.oldSelectedAvatarId = this.selectedAvatarId;

        int sectionIndex = 0;
        int avatarIndex = 0;

        // Finds the section and item index of the current choice. If nothing matches, both stay 0
        // and the list scrolls to the first item row.
        for (int i = 0; i < this.sections.length(); i++) {
            JsonArray items = this.sections.getJsonObject(i).getJsonArray("items");
            for (int j = 0; j < items.length(); j++) {
                String avatarId = items.getString(j);
                if (avatarId.equals(this.selectedAvatarId)) {
                    sectionIndex = i;
                    avatarIndex = j;
                    break;
                }
            }

            // The outer loop stops once a match has moved either index off zero.
            if (sectionIndex > 0 || avatarIndex > 0) {
                break;
            }
        }

        int screenWidthDp = (int)AndroidUtils.convertPixelsToDp(AndroidUtils.getDisplayMetrics().widthPixels);

        // One column per 90dp of screen width, so a 360dp-wide screen gives 4 columns.
        this.columnCount = screenWidthDp / 90;

        this.rowIndexForSection = new int[this.sections.length()];

        int rowIndex = 0;
        for (int i = 0; i < this.sections.length(); i++) {
            this.rowIndexForSection[i] = rowIndex;

            JsonArray items = this.sections.getJsonObject(i).getJsonArray("items");
            // Each section takes a header row plus ceil(items / columnCount) item rows; (n - 1) /
            // c + 1 is that ceiling for n ≥ 1. With 10 items and 4 columns: 1 + 9/4 + 1 = 4 rows,
            // which is the header plus three item rows.
            rowIndex += 1 + ((items.length() - 1)/columnCount) + 1;
        }

        this.rowCount = rowIndex;

        // getPositionForImage reads rowIndexForSection and columnCount, so this call must come
        // after both are filled.
        this.avatarSelectionGridListView.setSelection(adapter.getPositionForImage(sectionIndex, avatarIndex));

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (!selectedAvatarId.equals(oldSelectedAvatarId)) {
            // The group is the name of the section holding the chosen id. The custom section has
            // no name, so optString yields null and the event records the text "null".
            String selectedGroup = null;
            for (JsonObject section : (JsonObject[])this.sections.toArray(new JsonObject[0])) {
                JsonArray items = section.getJsonArray("items");
                for (String item : (String[])items.toArray(new String[0])) {
                    if (selectedAvatarId.equals(item)) {
                        selectedGroup = section.optString("name", null);
                    }
                }
            }

            if (selectedGroup == null) {
                selectedGroup = "null";
            }

            Map<String, Object> attrs = new HashMap<>();
            attrs.put("Avatar", selectedAvatarId);
            attrs.put("Group", selectedGroup);

            this.analytics.trackEvent("SelectedAvatar", attrs);

            // The sentinel is mapped back to null on both sides, so the delegate sees null for the
            // custom image and a plain avatar id otherwise.
            this.delegate.avatarSelectionChanged(CustomImage.equals(this.oldSelectedAvatarId) ? null : this.oldSelectedAvatarId, this.selectedAvatarId == null || !this.selectedAvatarId.equals(CustomImage) ? this.selectedAvatarId : null);
            // Recording the reported choice stops the next pause from sending the same change
            // again.
            this.oldSelectedAvatarId = this.selectedAvatarId;
        }
    }

    @Override
    public String getTitle() {
        return this.delegate.uiTitle();
    }

    public void setCardGamePlayerImageService(CardGamePlayerImageService cardGamePlayerImageService) {
        this.cardGamePlayerImageService = cardGamePlayerImageService;
    }

    @Override
    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Serves the rows laid out by the enclosing fragment's rowIndexForSection, rowCount and
     * columnCount, and turns cell taps into a new selectedAvatarId.
     */
    public class AvatarListAdapter extends BaseAdapter {

        private Context context;

        private AvatarSelectionUIDelegate delegate;
        private JsonArray sections;

        private View.OnClickListener containerViewOnClickListener;

        /**
         * The custom picture is cached after the delegate first delivers it successfully, so later
         * binds reuse it without asking again.
         */
        private Drawable customImage;

        private AssetLoader assetLoader;

        public AvatarListAdapter(Context context) {
            this.context = context;

            DependencyInjector.requestInjection(this, AssetLoader.class);

            // Cells with a null tag, which are the empty ones, are ignored. The handler clears the
            // background of every cell in the visible rows, then highlights the tapped cell, so
            // only one cell shows as chosen without rebinding the list.
            this.containerViewOnClickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    String item = (String)view.getTag();

                    if (item != null) {
                        selectedAvatarId = item;

                        for (int rowIndex = 0; rowIndex < avatarSelectionGridListView.getChildCount(); rowIndex++) {
                            ViewGroup row = (ViewGroup)avatarSelectionGridListView.getChildAt(rowIndex);
                            for (int cellIndex = 0; cellIndex < row.getChildCount(); cellIndex++) {
                                row.getChildAt(cellIndex).setBackgroundColor(Color.TRANSPARENT);
                            }
                        }

                        view.setBackgroundColor(getResources().getColor(R.color.astartheme_color));
                    }
                }
            };
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // The four layouts are named header, custom header, named item row and custom item
            // row, numbered as in getItemViewType, so recycled views always match the row kind.
            return 4;
        }

        public int getCount() {
            return rowCount;
        }

        /**
         * Skips the header row, then moves down one row per full row of columnCount items. With a
         * section starting at row 2, avatar 5 and 4 columns: 2 + 1 + 5/4 = 4.
         */
        public int getPositionForImage(int sectionIndex, int avatarIndex) {
            int rowIndex = rowIndexForSection[sectionIndex] + 1;

            return rowIndex + (avatarIndex/columnCount);
        }

        /**
         * Counts the sections whose first row is at or before position, then steps back one. With
         * starts [0, 2, 6] and position 4, the loop stops at 2 and returns 1.
         */
        protected int getSectionIndex(int position) {
            int sectionIndex = 0;
            while (sectionIndex < this.sections.length() && position >= rowIndexForSection[sectionIndex]) {
                sectionIndex++;
            }

            sectionIndex--;

            return sectionIndex;
        }

        public int getItemViewType (int position) {
            int sectionIndex = getSectionIndex(position);

            JsonObject section = this.sections.getJsonObject(sectionIndex);

            boolean hasName = section.has("name");

            if (position == rowIndexForSection[sectionIndex]) {
                return hasName ? 0 : 1;
            }

            return hasName ? 2 : 3;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater)context.getSystemService("layout_inflater");

            int sectionIndex = getSectionIndex(position);

            JsonObject section = this.sections.getJsonObject(sectionIndex);

            // Only the custom section lacks a "name", so that key tells the two kinds apart.
            boolean isCustomImage = !section.has("name");

            if (position == rowIndexForSection[sectionIndex]) {
                if (isCustomImage) {
                    if (convertView == null) {
                        convertView = li.inflate(R.layout.avatar_selection_custom_header, null);
                    }
                } else {
                    if (convertView == null) {
                        convertView = li.inflate(R.layout.avatar_selection_header, null);
                    }

                    TextView label = (TextView) convertView.findViewById(R.id.avatarSelectionSectionHeaderLabel);
                    View bottomBorder = convertView.findViewById(R.id.avatarSelectionSectionHeaderBottomBorder);

                    label.setText(section.getString("name"));
                }

            } else {
                if (convertView == null) {
                    convertView = li.inflate(R.layout.avatar_selection_row, null);

                    // New item rows get columnCount cells appended, each an ImageView wired to the
                    // shared click listener; recycled rows already have them.
                    for (int i = 0; i < columnCount; i++) {
                        li.inflate(R.layout.avatar_selection_item, ((ViewGroup)convertView), true);
                    }

                    for (int i = 0; i < columnCount; i++) {
                        ((ViewGroup)convertView).getChildAt(i).setOnClickListener(containerViewOnClickListener);
                    }
                }

                ViewGroup rowView = (ViewGroup)convertView;

                for (int i = 0; i < columnCount; i++) {
                    View container = (View)rowView.getChildAt(i);
                    final ImageView imageView = (ImageView)container;

                    // Cell i maps to item (rows below the header × columnCount) + i. With the
                    // section at row 2, position 4, 4 columns and cell 1: (4 - 2 - 1) × 4 + 1 = 5.
                    int avatarIndex = (position - rowIndexForSection[sectionIndex] - 1)*columnCount + i;
                    if (avatarIndex < section.getJsonArray("items").length()) {
                        String avatarName = section.getJsonArray("items").getString(avatarIndex);

                        if (!isCustomImage) {
                            assetLoader.loadAssetIntoImageView(CardGamePlayerImageService.avatarImageFileName(avatarName), true, imageView);
                        } else {
                            if (customImage != null) {
                                imageView.setImageDrawable(customImage);
                            } else {
                                // The picture arrives through a callback and is shown and cached
                                // only when the tuple's first value is true.
                                delegate.customImageWithCallback(new Function<Tuple<Boolean, Drawable>>() {
                                    @Override
                                    public void run(Tuple<Boolean, Drawable> drawable) {
                                        if (drawable.getItem1().booleanValue()) {
                                            customImage = drawable.getItem2();
                                            imageView.setImageDrawable(drawable.getItem2());
                                        }
                                    }
                                });
                            }
                        }

                        // The highlight is recomputed on every bind, because a recycled cell may
                        // still carry another item's background.
                        if (avatarName.equals(selectedAvatarId)) {
                            container.setBackgroundColor(getResources().getColor(R.color.astartheme_color));
                        } else {
                            container.setBackgroundColor(Color.TRANSPARENT);
                        }

                        // The tag is what the click listener reads as the tapped id.
                        container.setTag(avatarName);
                    } else {
                        // Cells past the end of a short last row are cleared and any pending load
                        // into the recycled ImageView is cancelled. Their null tag keeps taps on
                        // them from changing the selection.
                        assetLoader.cancelLoadAssetIntoImageView(imageView);
                        imageView.setImageDrawable(null);
                        container.setBackgroundColor(Color.TRANSPARENT);
                        container.setTag(null);
                    }
                }
            }

            return convertView;
        }

        public void setDelegate(AvatarSelectionUIDelegate delegate) {
            this.delegate = delegate;
        }

        public void setSections(JsonArray sections) {
            this.sections = sections;
        }

        public void setAssetLoader(AssetLoader assetLoader) {
            this.assetLoader = assetLoader;
        }
    }
}
