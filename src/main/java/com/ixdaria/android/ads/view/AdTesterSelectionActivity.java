/*
 * Lists test ad units and utility actions in a sectioned ListView and opens AdTesterActivity for a
 * chosen ad unit. onCreate builds the list once from the fixed SDK and Utils sections, then
 * downloads a JSON array of ad units. On success it appends entries to the banners and
 * interstitials lists and rebuilds the whole adapter through generateTestAdUnitMetadata. The
 * adapter keeps every row, header or item, in one list and records header positions in a set,
 * which drives the view type, the row text and the click handling. Taps on SDK rows do nothing,
 * Utils rows trigger SDK calls or toasts by provider name, and other rows start the tester.
 */
package com.ixdaria.android.ads.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBLogLevel;
import com.ixdaria.android.ads.AdManagementUtil;
import com.ixdaria.android.ads.R;
import com.ixdaria.android.ads.TestAdUnitMetadata;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdTesterSelectionActivity extends AstarActivity {

    /**
     * Filled only by the download callback and kept across rebuilds, so generateTestAdUnitMetadata
     * re-adds every entry each time it runs.
     */
    private List<TestAdUnitMetadata> banners = new ArrayList<>();

    private List<TestAdUnitMetadata> interstitials = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ad_tester_selection);

        ListView listView = findViewById(R.id.ad_tester_selection_list_view);

        final AdTesterSelectionAdapter adapter = new AdTesterSelectionAdapter(getApplicationContext());

        // First build before any download: both lists are empty, so only the SDKs and Utils
        // sections appear, giving 2 headers + 1 + 5 items = 8 rows.
        generateTestAdUnitMetadata(adapter);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Header rows are TYPE_SEPARATOR and fall through this check, so tapping a header
                // does nothing.
                int type = adapter.getItemViewType(i);

                if (type == AdTesterSelectionAdapter.TYPE_ITEM) {
                    TestAdUnitMetadata metadata = adapter.getMetadata(i);

                    // SDK entries are display-only and don't open a test activity
                    if (metadata.adType == TestAdUnitMetadata.AdUnitType.SDKs) {
                        return;
                    }

                    // Utils rows are matched by provider name, which must equal the names added in
                    // generateTestAdUnitMetadata. The two Amazon names compare case-sensitively
                    // and the three IronSource names ignore case.
                    if ((metadata.adType == TestAdUnitMetadata.AdUnitType.Utils) && metadata.providerName.equals("Amazon Test Mode")) {
                        AdRegistration.enableLogging(true, DTBLogLevel.Debug);
                        AdRegistration.enableTesting(true);
                        
                        // The toast reports whether enabling took effect, as read back from
                        // isTestMode.
                        if (AdRegistration.isTestMode()) {
                            Toast.makeText(getApplicationContext(), "You have enabled Amazon's Test Mode: this should make Amazon fill with test ads", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "You have attempted to enabled Amazon's Test Mode, but failed. The goal is to make Amazon fill with test ads.", Toast.LENGTH_LONG).show();
                        }

                        return;
                    } else if ((metadata.adType == TestAdUnitMetadata.AdUnitType.Utils) && metadata.providerName.equals("Amazon Debug Mode")) {
                        // This branch only shows a toast and changes no state here.
                        Toast.makeText(getApplicationContext(), "You have enabled Example Studio's Amazon debug mode: this will show keyword request reponses in your debug data.", Toast.LENGTH_LONG).show();
                        return;
                    } else if ((metadata.adType == TestAdUnitMetadata.AdUnitType.Utils) && metadata.providerName.equalsIgnoreCase("IronSource Integrated?")) {
                        // Validation uses the context registered as "MainActivity" in the
                        // DependencyInjector, not this activity.
                        IntegrationHelper.validateIntegration((Context) DependencyInjector.getObjectWithGlobalId("MainActivity"));
                        return;
                    } else if ((metadata.adType == TestAdUnitMetadata.AdUnitType.Utils) && metadata.providerName.equalsIgnoreCase("IronSource Request FS")) {
                        // load interstitial
                        IronSource.loadInterstitial();
                        return;
                    } else if ((metadata.adType == TestAdUnitMetadata.AdUnitType.Utils) && metadata.providerName.equalsIgnoreCase("IronSource Show FS")) {
                        // show interstitial
                        IronSource.showInterstitial();
                        return;
                    }

                    // The metadata travels as a Serializable extra that AdTesterActivity reads
                    // back with getSerializableExtra under the same key.
                    Intent intent = new Intent(getApplicationContext(), AdTesterActivity.class);
                    intent.putExtra("metadata", metadata);

                    startActivity(intent);
                }
            }
        });

        NetworkUtils networkUtils = (NetworkUtils) DependencyInjector.getObjectWithGlobalId("NetworkUtils");

        // onSuccess parses the array and rebuilds the list, while a JSONException inside it is
        // routed to onFailure.
        networkUtils.downloadUtf8StringFromUrl("https://adtester-config.example/adtester?platform=android", null, new NetworkUtils.Utf8CompletionHandler() {
            @Override
            public void onSuccess(String utf8String) {
                try {

                    JSONArray jsonArray = new JSONArray(utf8String);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.getJSONObject(i);

                        String adName = object.getString("name");

                        // screenCanAccommodate728x90 picks one size per ad kind. True uses
                        // adUnit1024x768 and adUnit728x90, and false uses adUnit480x320 and
                        // adUnit320x50. E.g. an object with all four keys on a small screen adds
                        // one interstitial and one banner. A missing "name" throws and stops the
                        // loop; earlier entries stay in the lists, but the adapter is not rebuilt.
                        if (object.has("adUnit480x320") && !AdManagementUtil.screenCanAccommodate728x90()) {
                            interstitials.add(new TestAdUnitMetadata("MoPub", adName, TestAdUnitMetadata.AdUnitType.Fullscreen, object.getString("adUnit480x320")));
                        }

                        if (object.has("adUnit1024x768") && AdManagementUtil.screenCanAccommodate728x90()) {
                            interstitials.add(new TestAdUnitMetadata("MoPub", adName, TestAdUnitMetadata.AdUnitType.Fullscreen, object.getString("adUnit1024x768")));
                        }

                        if (object.has("adUnit320x50") && !AdManagementUtil.screenCanAccommodate728x90()) {
                            banners.add(new TestAdUnitMetadata("MoPub", adName, TestAdUnitMetadata.AdUnitType.Leaderboard, object.getString("adUnit320x50")));
                        }

                        if (object.has("adUnit728x90") && AdManagementUtil.screenCanAccommodate728x90()) {
                            banners.add(new TestAdUnitMetadata("MoPub", adName, TestAdUnitMetadata.AdUnitType.Leaderboard, object.getString("adUnit728x90")));
                        }
                    }

                    // Rebuilds from scratch, so the downloaded sections appear ahead of SDKs and
                    // Utils.
                    generateTestAdUnitMetadata(adapter);

                } catch (JSONException e) {
                    this.onFailure("https://adtester-config.example/adtester?platform=android", e);
                }
            }

            @Override
            public void onFailure(String urlString, Throwable error) {
            }
        });
    }

    /**
     * Clears the adapter and re-adds sections in fixed order: Banners and Interstitials only when
     * non-empty, then SDKs and Utils always. Each header is a metadata with null names whose ad
     * type supplies the header text.
     */
    private void generateTestAdUnitMetadata(AdTesterSelectionAdapter adapter) {
        adapter.clearData();

        //Section - Banners
        if (banners.size() > 0) {
            adapter.addSectionHeaderItem(new TestAdUnitMetadata(null, null, TestAdUnitMetadata.AdUnitType.Leaderboard));

            for (TestAdUnitMetadata metadata : banners) {
                adapter.addItem(metadata);
            }
        }

        //Section - Interstitials
        if (interstitials.size() > 0) {
            adapter.addSectionHeaderItem(new TestAdUnitMetadata(null, null, TestAdUnitMetadata.AdUnitType.Fullscreen));

            for (TestAdUnitMetadata metadata : interstitials) {
                adapter.addItem(metadata);
            }
        }

        //Section - SDKs
        adapter.addSectionHeaderItem(new TestAdUnitMetadata(null, null, TestAdUnitMetadata.AdUnitType.SDKs));
        // Display-only row showing a name and a version string, since taps on SDKs rows return
        // early.
        adapter.addItem(new TestAdUnitMetadata("IronSource AdQuality", "7.20.6", TestAdUnitMetadata.AdUnitType.SDKs));

        //Section - Utils
        adapter.addSectionHeaderItem(new TestAdUnitMetadata(null, null, TestAdUnitMetadata.AdUnitType.Utils));
        // These provider names are the keys the click listener matches, so renaming one here
        // requires the same change there.
        adapter.addItem(new TestAdUnitMetadata("Amazon Test Mode", "", TestAdUnitMetadata.AdUnitType.Utils));
        adapter.addItem(new TestAdUnitMetadata("Amazon Debug Mode", "", TestAdUnitMetadata.AdUnitType.Utils));
        adapter.addItem(new TestAdUnitMetadata("IronSource Integrated?", "", TestAdUnitMetadata.AdUnitType.Utils));
        adapter.addItem(new TestAdUnitMetadata("IronSource Request FS", "", TestAdUnitMetadata.AdUnitType.Utils));
        adapter.addItem(new TestAdUnitMetadata("IronSource Show FS", "", TestAdUnitMetadata.AdUnitType.Utils));
    }

    /**
     * Rows of both kinds share mData, and sectionHeader holds the indices of header rows within
     * it.
     */
    private class AdTesterSelectionAdapter extends BaseAdapter {

        static final int TYPE_ITEM = 0;
        static final int TYPE_SEPARATOR = 1;

        private ArrayList<TestAdUnitMetadata> mData = new ArrayList<TestAdUnitMetadata>();
        private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

        private LayoutInflater mInflater;

        public AdTesterSelectionAdapter(Context context) {
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Clears both collections together so stored header indices never point at rows from an
         * earlier build.
         */
        public void clearData()
        {
            mData.clear();
            sectionHeader.clear();

            notifyDataSetChanged();
        }

        public void addItem(TestAdUnitMetadata item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public void addSectionHeaderItem(TestAdUnitMetadata item) {
            mData.add(item);
            // Records the index of the row just added, e.g. on an empty list the header is 0, and
            // after one header plus three items the next header is 4.
            sectionHeader.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // A position is a header only if addSectionHeaderItem recorded it, and every other row
            // is an item.
            return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values getItemViewType can return, which lets the ListView recycle
            // views only within the same type.
            return 2;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        /**
         * Returns the row's display text rather than its metadata, which getMetadata gives. An
         * item with a non-empty publisher shows "provider / publisher", an empty one shows only
         * the provider, and a header shows its ad type's enum name.
         */
        public String getItem(int i) {
            int type = getItemViewType(i);

            if (type == TYPE_ITEM) {

                if ((mData.get(i).publisherName != null) && (mData.get(i).publisherName.length() > 0 )) {

                    return mData.get(i).providerName + " / " + mData.get(i).publisherName;
                } else {
                    return mData.get(i).providerName;
                }

            } else if (type == TYPE_SEPARATOR) {

                return mData.get(i).adType.name();
            }

            // getItemViewType returns only TYPE_ITEM or TYPE_SEPARATOR, so one of the branches
            // above returns first.
            return "ERROR! You found a bug!";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            int type = getItemViewType(position);

            // A new row inflates the layout for its type and caches its text view in a tag. A
            // recycled row reuses the tag, which matches because recycling keeps to one view type.
            if (convertView == null) {
                holder = new ViewHolder();

                switch (type) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.ad_tester_list_item, null);

                        holder.textView = (TextView)convertView.findViewById(R.id.ad_tester_list_item_text_view);
                        break;

                    case TYPE_SEPARATOR:
                        convertView = mInflater.inflate(R.layout.ad_tester_header, null);

                        holder.textView = (TextView)convertView.findViewById(R.id.ad_tester_header_text_view);
                        break;
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.textView.setText(getItem(position));

            return convertView;
        }

        public TestAdUnitMetadata getMetadata(int i) {
            return mData.get(i);
        }
    }

    /**
     * Caches a row's text view in the view tag so recycled rows skip the findViewById lookup.
     */
    public static class ViewHolder {

        public TextView textView;
    }
}
