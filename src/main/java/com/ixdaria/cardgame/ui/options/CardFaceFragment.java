/*
 * Lets the player pick a card face style from a grid and saves the chosen set name under
 * ASCardFaceSetNameKey in the default shared preferences. cardFaceNames fixes both the grid order
 * and the stored values, and labelTextForCardFaceSetName turns each name into its on-screen label.
 * onCreateView restores selectedCardFacePosition from the saved name, and the inner adapter
 * highlights that position and draws each style's preview from assets.
 */
package com.ixdaria.cardgame.ui.options;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.cardgame.ui.R;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class CardFaceFragment extends Fragment {

    private int selectedCardFacePosition = 0;

    /**
     * Array order is display order: a grid position indexes it directly, and entry 0 is the
     * default.
     */
    private String cardFaceNames[] = new String[] {
        "v5", // Small
        "v3", // Medium
        "v2", // Large
        "v1", // Classic
        "v4"  // Simple
    };

    /**
     * Any name other than the five listed yields "???".
     */
    public static String labelTextForCardFaceSetName(String cardFaceName) {
        if (cardFaceName.equals("v1")) {
            return "Classic";
        } else if (cardFaceName.equals("v2")) {
            return "Fresh (big text)";
        } else if (cardFaceName.equals("v3")) {
            return "Fresh (medium text)";
        } else if (cardFaceName.equals("v4")) {
            return "Simple";
        } else if (cardFaceName.equals("v5")) {
            return "Fresh (small text)";
        } else {
            return "???";
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity)getActivity();
        activity.getSupportActionBar().setTitle("Card Style");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.card_face_grid, null);

        final GridView gridView = (GridView)view.findViewById(R.id.cardFaceGridView);

        // Adjust number of columns so that items aren't too big on smaller devices.
        if (AndroidUtils.getDisplayMetrics().widthPixels < AndroidUtils.convertDpToPixel(540)) {
            // The width in pixels is compared with 540dp converted to pixels, so the cutoff holds
            // across screen densities.
            gridView.setNumColumns(2);
        }

        gridView.setAdapter(new CardBackImageAdapater(view.getContext()));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedCardFacePosition = position;

                gridView.invalidateViews();

                String cardFaceSetName = cardFaceNames[selectedCardFacePosition];

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(gridView.getContext()).edit();
                editor.putString("ASCardFaceSetNameKey", cardFaceSetName);
                // The set name is stored, not the position, so changing the array order does not
                // change what a saved choice means.
                editor.commit();
            }
        });

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(view.getContext());
        // With nothing saved, the first entry is used; a saved name not in the array also leaves
        // position 0.
        String existingCardFaceName = sp.getString("ASCardFaceSetNameKey", cardFaceNames[0]);
        selectedCardFacePosition = 0;

        for (int i = 0; i < cardFaceNames.length; i++) {
            if (existingCardFaceName.equals(cardFaceNames[i])) {
                selectedCardFacePosition = i;
                break;
            }
        }

        return view;
    }

    /**
     * Supplies one cell per entry of cardFaceNames, showing the style preview and its label,
     * highlighted when it is the selected position.
     */
    public class CardBackImageAdapater extends BaseAdapter {
        private Context context;

        public CardBackImageAdapater(Context context) {
            this.context = context;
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
            return cardFaceNames.length;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater li = (LayoutInflater) context.getSystemService("layout_inflater");

            if (convertView == null) {
                convertView = li.inflate(R.layout.card_face_item, null);
            }

            View container = (View)convertView.findViewById(R.id.card_face_container);
            if (position == selectedCardFacePosition) {
                container.setBackgroundColor(getResources().getColor(R.color.astartheme_color));
            } else {
                container.setBackgroundColor(Color.TRANSPARENT);
            }

            ImageView imageView = (ImageView)convertView.findViewById(R.id.card_face_image);

            String cardFaceName = cardFaceNames[position];

            // Opens the preview for the set name; v3 reads CardFaces-v3.png. A missing asset
            // surfaces as an unchecked RuntimeException.
            InputStream is;
            try {
                is = context.getAssets().open("libCardGameUI/images/cards/fronts/CardFaces-" + cardFaceName + ".png");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // The previews are decoded as 480 dpi images and scaled to the device density, so on a
            // 240 dpi screen the bitmap comes out at half size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDensity = 480;
            options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;

            Bitmap b;
            try {
                // Decoding happens again on every bind on the calling thread. The finally block
                // closes the stream whether or not decoding succeeds.
                b = BitmapFactory.decodeStream(is, null, options);
            } finally {
                IOUtils.closeQuietly(is);
            }
            imageView.setImageDrawable(new BitmapDrawable(context.getResources(), b));

            TextView textView = (TextView)convertView.findViewById(R.id.card_face_label);
            textView.setText(labelTextForCardFaceSetName(cardFaceName));
            textView.setTextColor(Color.WHITE);

            return convertView;
        }
    }
}
