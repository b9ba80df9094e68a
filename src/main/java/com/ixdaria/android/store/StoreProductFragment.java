/*
 * Shows one store product as a tile with its title, discount text, price note, best-value badge
 * and price, and starts a purchase through the delegate when the tile is tapped. The product may
 * arrive before or after the view exists: onCreateView fills the tile if a product is already set,
 * and setProduct refreshes it if the view is already built. The delegate must be set before the
 * tile is filled, and the parent store fragment before a tap, since both are dereferenced without
 * checks.
 */
package com.ixdaria.android.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixdaria.android.R;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.Locale;

public class StoreProductFragment extends Fragment {

    private StoreProduct product;
    private StoreFragment parentStoreFragment;
    private StoreDelegate storeDelegate;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View productView = layoutInflater.inflate(R.layout.store_product_fragment, viewGroup, false);
        // With no product yet the inflated tile stays unfilled until setProduct is called.
        if (this.product != null) {
            this.updateProduct(productView);
        }
        return productView;
    }

    public void purchase() {
        // The UI source comes from the parent store fragment at tap time.
        this.storeDelegate.makePurchase(this.getActivity(), product, this.parentStoreFragment.getUiSource());
    }

    private void updateProduct(View view) {
        TextView titleLabel = view.findViewById(R.id.titleLabel);
        titleLabel.setText(this.storeDelegate.getTitleForProduct(product));

        TextView discountLabel = view.findViewById(R.id.discountLabel);
        int discountPercentage = this.storeDelegate.getDiscountForProductComparedToHighestPrice(product.getId());
        // A positive percentage such as 25 shows "Save 25%!"; INVISIBLE otherwise keeps the
        // label's space so tiles stay aligned.
        if (discountPercentage > 0) {
            discountLabel.setText(String.format(Locale.getDefault(), "Save %d%%!", discountPercentage));
            discountLabel.setVisibility(View.VISIBLE);
        } else {
            discountLabel.setVisibility(View.INVISIBLE);
        }

        TextView descriptionLabel = view.findViewById(R.id.bottomNoteLabel);
        descriptionLabel.setText(this.storeDelegate.getPriceNoteForProduct(product));

        ImageView bestValueBadge = view.findViewById(R.id.bestValueBadge);
        // GONE, unlike the discount label, removes the badge's space entirely.
        bestValueBadge.setVisibility(this.storeDelegate.isBestValueProduct(product.getId()) ? View.VISIBLE : View.GONE);

        TextView priceLabel = view.findViewById(R.id.priceLabel);
        priceLabel.setText(this.storeDelegate.getPriceStringForProduct(product));

        View productTile = view.findViewById(R.id.productTile);
        // Tapping anywhere on the tile starts the purchase.
        productTile.setOnClickListener((View v) -> this.purchase());
    }

    public void setParentStoreFragment(StoreFragment parentStoreFragment) {
        this.parentStoreFragment = parentStoreFragment;
    }

    public void setStoreDelegate(StoreDelegate storeDelegate) {
        this.storeDelegate = storeDelegate;
    }

    public void setProduct(StoreProduct product) {
        this.product = product;
        // Refresh at once only if the view already exists; otherwise onCreateView fills it.
        if (this.getView() != null) {
            this.updateProduct(this.getView());
        }
    }
}
