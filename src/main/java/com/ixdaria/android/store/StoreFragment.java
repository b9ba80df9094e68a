/*
 * Builds a row or column of product tiles from a store inventory, one child StoreProductFragment
 * per product, each hosted in its own generated FragmentContainerView inside the layout tagged
 * "products_linear_layout". The inventory observer is registered in onViewCreated and removed in
 * onDestroyView, and each inventory change tears down every existing tile and rebuilds the set. In
 * horizontal layouts the tiles share the scroll view's width within the min and max dimension
 * resources, applied both at once and on later layout changes. The protected inventory field must
 * be assigned before the view is created, and storeDelegate is handed to each tile.
 */
package com.ixdaria.android.store;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaria.android.R;
import com.revenuecat.purchases.models.StoreProduct;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Subclasses supply the store name and layout resource through the constructor, and may override
 * the dimension getters.
 */
public abstract class StoreFragment extends Fragment {

    /**
     * Holds the tiles attached by the last rebuild so the next rebuild can remove them.
     */
    private List<StoreProductFragment> productFragments;
    /**
     * Kept in a field so the same instance can be passed to removeProductsObserver; the list
     * argument is ignored and tiles are rebuilt from inventory.sortedProducts.
     */
    private final Consumer<List<StoreProduct>> inventoryObserver = products -> createProductFragments();
    protected StoreDelegate storeDelegate;
    protected StoreInventory inventory;

    private String uiSource;
    private String storeId;
    private int layoutResourceId;

    public StoreFragment(String storeName, int layoutResourceId) {
        this.storeId = storeName;
        this.layoutResourceId = layoutResourceId;
        this.productFragments = new ArrayList<>();
    }

    // Subclasses override these to tune the horizontal product tile layout.
    protected int getItemMinWidthDimenRes() { return R.dimen.store_item_min_width; }
    protected int getItemMaxWidthDimenRes() { return R.dimen.store_item_max_width; }
    protected int getItemMarginDimenRes() { return R.dimen.store_item_margin; }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        return layoutInflater.inflate(this.layoutResourceId, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Rebuild the product tiles whenever the inventory changes.
        this.inventory.addProductsObserver(this.inventoryObserver);
        // If products are already loaded, build now; otherwise the observer builds the tiles when
        // products arrive.
        if (!this.inventory.sortedProducts.isEmpty()) {
            this.createProductFragments();
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops inventory changes from rebuilding tiles after the view is gone.
        this.inventory.removeProductsObserver(this.inventoryObserver);
        super.onDestroyView();
    }

    protected void createProductFragments() {
        View view = this.getView();
        // Without a view there is nowhere to put tiles, so the whole rebuild does nothing.
        if (view != null) {
            // Both views are found by tag, so every subclass layout must carry these tags.
            HorizontalScrollView productsScrollView = view.findViewWithTag("products_scroll_view");
            LinearLayout productsLinearLayout = view.findViewWithTag("products_linear_layout");

            // First, we remove all of the subviews for the fragments.
            // They'll be created with the new product list.
            if (!this.productFragments.isEmpty()) {
                FragmentManager fragmentManager = getChildFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                for (StoreProductFragment fragment : this.productFragments) {
                    transaction.remove(fragment);
                }
                // Committing now finishes the removals before new tiles are added in this same
                // call; allowing state loss lets this run after state has been saved.
                transaction.commitNowAllowingStateLoss();

                this.productFragments.clear();
            }
            if (productsLinearLayout != null) {
                productsLinearLayout.removeAllViews();
            }

            // Then, we add views for each of the new products.
            Resources resources = getResources();
            int itemMargin = resources.getDimensionPixelSize(getItemMarginDimenRes());
            int itemMinWidth = resources.getDimensionPixelSize(getItemMinWidthDimenRes());
            int itemMaxWidth = resources.getDimensionPixelSize(getItemMaxWidthDimenRes());
            // Vertical gives full-width stacked tiles with bottom gaps; horizontal gives
            // fixed-width tiles with end gaps.
            boolean isVertical =
                productsLinearLayout.getOrientation() == LinearLayout.VERTICAL;
            int index = 0;
            int count = this.inventory.sortedProducts.size();
            for (StoreProduct product : this.inventory.sortedProducts) {
                FragmentActivity activity = this.getActivity();
                FragmentContainerView frame = new FragmentContainerView(activity);

                // A generated id gives each container a unique target for its add transaction.
                int fragmentId = View.generateViewId();
                frame.setId(fragmentId);

                StoreProductFragment fragment = new StoreProductFragment();
                fragment.setProduct(product);
                fragment.setStoreDelegate(this.storeDelegate);
                fragment.setParentStoreFragment(this);
                productFragments.add(fragment);

                LinearLayout.LayoutParams params;
                if (isVertical) {
                    params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Gaps go only between tiles: with 3 products, the first two get a margin and
                    // the last none.
                    if (index < count - 1) {
                        params.bottomMargin = itemMargin;
                    }
                } else {
                    // Horizontal tiles start at the minimum width until applyItemWidths resizes
                    // them.
                    params = new LinearLayout.LayoutParams(
                            itemMinWidth,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    if (index < count - 1) {
                        params.setMarginEnd(itemMargin);
                    }
                }
                // The container joins the hierarchy before the transaction that targets its id is
                // committed.
                productsLinearLayout.addView(frame, params);

                FragmentManager childFragmentManager = this.getChildFragmentManager();
                FragmentTransaction transaction = childFragmentManager.beginTransaction();
                transaction.add(fragmentId, fragment);
                transaction.setReorderingAllowed(true);
                // A plain commit runs asynchronously, so the tile's own view appears after this
                // method returns.
                transaction.commit();
                index++;
            }

            // For horizontal layouts, size each item so that the items
            // share the scroll view's width.
            if (productsScrollView != null && !isVertical) {
                // Apply width if the scroll view is already laid out
                int currentWidth = productsScrollView.getWidth();
                // Width is 0 before the first layout pass, so sizing waits for the listener in
                // that case.
                if (currentWidth > 0) {
                    applyItemWidths(productsLinearLayout, currentWidth, count,
                            itemMinWidth, itemMaxWidth, itemMargin);
                }
                // Also apply width when the scroll view gets its size later
                productsScrollView.addOnLayoutChangeListener(
                        new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top,
                            int right, int bottom, int oldLeft, int oldTop,
                            int oldRight, int oldBottom) {
                        int width = right - left;
                        if (width > 0) {
                            // Posting defers the layout-param changes until after the current
                            // layout callback returns.
                            productsScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    applyItemWidths(productsLinearLayout, width,
                                            count, itemMinWidth, itemMaxWidth,
                                            itemMargin);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    private void applyItemWidths(LinearLayout layout, int totalWidth,
            int itemCount, int minWidth, int maxWidth, int margin) {
        // Guards the division below when there are no products or no width yet.
        if (totalWidth <= 0 || itemCount <= 0) {
            return;
        }
        // Divide the width evenly between the items, clamped to the min and max widths.
        int calcWidth = (totalWidth - margin * (itemCount - 1)) / itemCount;
        int clampedWidth = Math.max(minWidth, Math.min(maxWidth, calcWidth));
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                    child.getLayoutParams();
            // Unchanged params are left alone, so repeating a call with the same width requests no
            // new layout.
            if (lp.width != clampedWidth || lp.weight != 0) {
                lp.width = clampedWidth;
                lp.weight = 0;
                child.setLayoutParams(lp);
            }
        }
    }

    /**
     * Product tiles pass this value to the delegate's makePurchase.
     */
    public String getUiSource() {
        return uiSource;
    }
}
