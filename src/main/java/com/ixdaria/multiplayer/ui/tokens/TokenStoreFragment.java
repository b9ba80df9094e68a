/*
 * Token store screen built on StoreFragment. At construction it chooses a vertical layout when the
 * VIP pitch applies, meaning a non-VIP user with the VIPPurchaseAvailable config flag on, and
 * creates the inventory from a named product id list plus a delegate over it. It also supplies the
 * dimension resources used to size store items.
 */
package com.ixdaria.multiplayer.ui.tokens;

import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.config.AppConfig;
import com.ixdaria.android.store.StoreFragment;
import com.ixdaria.android.store.StoreInventory;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.R;

public class TokenStoreFragment extends StoreFragment {
    public TokenStoreFragment() {
        // showsVIPPitch must be static because it runs inside the super constructor call, before
        // this object exists.
        super("Tokens", showsVIPPitch() ? R.layout.token_store_vertical : R.layout.token_store);

        inventory = new StoreInventory("TokenAndroidProductIds");
        storeDelegate = new TokenStoreDelegate(inventory);
    }

    private static boolean showsVIPPitch() {
        // Looks up the app config by global id, so it must be registered with the injector before
        // this fragment is constructed.
        AppConfig appConfig = (AppConfig)DependencyInjector.getObjectWithGlobalId("AppConfig");
        return !AndroidUtils.isVIPUser() && appConfig.getBoolean("VIPPurchaseAvailable");
    }

    /**
     * Resource ids, not pixel values; the base class resolves them when laying out items.
     */
    @Override
    protected int getItemMinWidthDimenRes() {
        return R.dimen.token_store_item_min_width;
    }

    @Override
    protected int getItemMaxWidthDimenRes() {
        return R.dimen.token_store_item_max_width;
    }

    @Override
    protected int getItemMarginDimenRes() {
        return R.dimen.token_store_item_margin;
    }
}
