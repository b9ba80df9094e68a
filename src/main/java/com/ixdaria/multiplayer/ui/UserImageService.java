/*
 * Loads player pictures from the account and support servers into image views or Picasso targets,
 * through a single Picasso instance backed by its own 10 MB memory cache. The constructor requests
 * its dependencies, then registers itself as "UserImageService" so other classes, such as the
 * rating screen, can receive it by injection. URLs are built from the user id and sized in pixels
 * from the screen density. Passing useCache false evicts both of a user's URLs from memory and
 * makes the load skip the disk cache.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.widget.ImageView;

import com.ixdaria.accountclient.util.AccountUtils;
import com.ixdaria.android.AndroidUtils;
import com.ixdaria.android.util.NetworkUtils;
import com.ixdaria.android.util.SupportUtils;
import com.ixdaria.dependencies.DependencyInjector;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

// stores and provides service for loading user images that are on the server.
public class UserImageService
{
    /**
     * Kept so clearCache can empty the same memory cache Picasso was built with.
     */
    private LruCache cache;
    private Picasso picasso;

    private AccountUtils accountUtils;
    private NetworkUtils networkUtils;
    private Context context;

    public UserImageService()
    {
        DependencyInjector.requestInjection(this, "AccountUtils", "accountUtils");
        DependencyInjector.requestInjection(this, "NetworkUtils", "networkUtils");
        DependencyInjector.requestInjection(this, "AndroidAppContext", "context");
        DependencyInjector.registerObject(this, "UserImageService");

        cache = new LruCache(10 * 1024 * 1024);
        // The builder reads the context at this point, so the AndroidAppContext injection above
        // must have filled the field before this line runs.
        picasso = new Picasso.Builder(context).memoryCache(cache).build();
    }

    public void clearCache()
    {
        cache.clear();
    }

    public void clearCacheForUser(long userId)
    {
        // Both the default and the normal URL are evicted, so the next load of either one is
        // fetched again.
        picasso.invalidate(getDefaultImageURLForUser(userId));
        picasso.invalidate(getImageURLForUser(userId));
    }

    private String getImageURLForUser(long userId)
    {
        final float scale = AndroidUtils.getDisplayMetrics().density;
        // 66 dp converted to pixels and truncated: density 2.0 gives 132, density 1.5 gives 99.
        int pixels = (int) (scale * 66.0f);
        return String.format("%s/getUserImage?imageUserId=%d&size=%d", this.accountUtils.getAccountApiBaseUrl(), userId, pixels);
    }

    private String getDefaultImageURLForUser(long userId)
    {
        final float scale = AndroidUtils.getDisplayMetrics().density;
        // 99 dp converted to pixels, so density 2.0 asks for 198.
        int pixels = (int) (scale * 99.0f);
        return String.format("%s/getDefaultUserImage?imageUserId=%d&size=%d", SupportUtils.getSupportApiBaseUrl(), userId, pixels);
    }

    public void loadImage(long userId, boolean useCache, ImageView imageView)
    {
        if( !useCache )
        {
            clearCacheForUser(userId);
        }

        RequestCreator requestCreator = picasso.load(getImageURLForUser(userId));
        if( !useCache)
        {
            // NO_CACHE skips the disk cache and forces the load through the network, so an image
            // just changed on the server is fetched fresh.
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
        }

        requestCreator.into(imageView);
    }

    public void loadImage(long userId, boolean useCache, Target target)
    {
        if( !useCache )
        {
            clearCacheForUser(userId);
        }

        RequestCreator requestCreator = picasso.load(getImageURLForUser(userId));
        if( !useCache)
        {
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
        }

        requestCreator.into(target);
    }

    public void cancelLoadImage(Target target)
    {
        // Stops a pending load into the target, for example one started by the Target overload of
        // loadImage.
        picasso.cancelRequest(target);
    }

    public void loadDefaultImage(long userId, boolean useCache, ImageView imageView)
    {
        if( !useCache )
        {
            clearCacheForUser(userId);
        }

        RequestCreator requestCreator = picasso.load(getDefaultImageURLForUser(userId));
        if( !useCache)
        {
            requestCreator.networkPolicy(NetworkPolicy.NO_CACHE);
        }

        requestCreator.into(imageView);
    }

    public void requestDefaultImageDataForUser(long userId, boolean useCache, NetworkUtils.BytesCompletionHandler completionHandler)
    {
        String url = getDefaultImageURLForUser(userId);
        networkUtils.downloadBytesFromUrl(url, completionHandler);
    }

    // Setter for dependency injection.
    public void setAccountUtils(AccountUtils accountUtils)
    {
        this.accountUtils = accountUtils;
    }

    // Setter for dependency injection.
    public void setNetworkUtils(NetworkUtils networkUtils)
    {
        this.networkUtils = networkUtils;
    }

    // Setter for dependency injection.
    public void setContext(Context context)
    {
        this.context = context;
    }
}
