/*
 * Shows a grid of card back images and saves the tapped one to the default shared preferences. The
 * choice is stored under ASCardBackNameKey as a 1-based number in text, while the grid and
 * selectedCardBackPosition use 0-based positions, so back n sits at position n - 1. The inner
 * adapter reads selectedCardBackPosition to highlight the chosen cell and loads each image by its
 * number through the injected AssetLoader.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.ixdaria.android.AssetLoader;
import com.ixdaria.cardgame.ui.R;
import com.ixdaria.dependencies.DependencyInjector;

public class CardBackFragment extends Fragment {

    private int selectedCardBackPosition = 0;

    /**
     * Builds the asset path from the number text; "7" gives
     * libCardGameUI/images/cards/backs/CardBack-7.png.
     */
    public static String cardBackImageFileName(String cardBackNumber) {
        return "libCardGameUI/images/cards/backs/CardBack-" + cardBackNumber + ".png";
    }

    public static String cardBackImageUri(String cardBackNumber) {
        return "assets://" + CardBackFragment.cardBackImageFileName(cardBackNumber);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.getSupportActionBar().setTitle("Card Backs");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.card_back_grid, null);

        final GridView gridView = (GridView)view.findViewById(R.id.cardBackGridView);
        gridView.setAdapter(new CardBackImageAdapater(view.getContext()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedCardBackPosition = position;

                // Redraws every cell so the old highlight clears and the new one appears.
                gridView.invalidateViews();

                String cardBackNumber = Integer.toString(selectedCardBackPosition + 1);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(gridView.getContext()).edit();
                editor.putString("ASCardBackNameKey", cardBackNumber);
                // commit writes synchronously, so the value is saved before the handler returns.
                editor.commit();
            }
        });

        // With nothing saved, "1" is used and maps to position 0. A saved value that is not an
        // integer makes parseInt throw NumberFormatException.
        selectedCardBackPosition = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(view.getContext()).getString("ASCardBackNameKey", "1")) - 1;

        return view;
    }

    public class CardBackImageAdapater extends BaseAdapter {
        private Context context;
        private AssetLoader assetLoader;

        public CardBackImageAdapater(Context context) {
            this.context = context;

            DependencyInjector.requestInjection(this, AssetLoader.class);
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public int getCount() {
            // A fixed count: positions 0 to 54 load CardBack-1 through CardBack-55.
            return 55;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) context.getSystemService("layout_inflater");

            if (convertView == null) {
                convertView = li.inflate(R.layout.card_back_item, null);
            }

            View container = (View)convertView.findViewById(R.id.card_back_container);
            if (position == selectedCardBackPosition) {
                container.setBackgroundColor(getResources().getColor(R.color.astartheme_color));
            } else {
                container.setBackgroundColor(Color.TRANSPARENT);
            }

            ImageView imageView = (ImageView)convertView.findViewById(R.id.card_back_image);

            // Converts the position back to the 1-based number, matching what the click handler
            // saves.
            assetLoader.loadAssetIntoImageView(CardBackFragment.cardBackImageFileName(Integer.toString(position + 1)), true, imageView);

            return convertView;
        }

        public void setAssetLoader(AssetLoader assetLoader) {
            this.assetLoader = assetLoader;
        }
    }
}
