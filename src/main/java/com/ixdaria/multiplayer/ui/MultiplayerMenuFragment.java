package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ixdaria.android.analytics.Analytics;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * Abstract base class for all fragments that provide multiplayer-specific functionality and UI.
 * Several helper functions are provided implicitly via the MultiplayerMenuActivity assuming that
 * such an activity is hosting another MultiplayerMenuFragment.
 */
public abstract class MultiplayerMenuFragment extends Fragment {
    /**
     * This is true only between onResume and onPause.
     */
    protected boolean activeMenuFragment;
    protected MultiplayerMenuFragmentFactory fragmentFactory;
    protected Analytics analytics;

    /**
     * MultiplayerMenuFragment hierarchy inherits dependency injection for the fragment factory and analytics engine.  This allows
     * derived classes to easily access these resources.
     */
    public MultiplayerMenuFragment() {
        // Subclasses inherit these injection requests, so fragmentFactory and analytics arrive
        // through the setters below.
        DependencyInjector.requestInjection(this, "MultiplayerMenuFragmentFactory", "fragmentFactory");
        DependencyInjector.requestInjection(this, "Analytics","analytics");
    }

    /**
     * The layout that is displayed when this fragment is active.
     * @return layout file
     */
    public abstract int getLayoutId();

    /**
     * Title displayed in the actionbar.
     * @return title of the fragment
     */
    public abstract String getTitle();

    /**
     * Show the menu fragment instance.  Default behavior is to create a new activity to host the fragment, simulate a forward transition,
     * and register the fragment on the backstack so the user can navigate back using the back button.
     *
     * @param fragmentClass The class of the fragment to instantiate
     * @param properties Arguments to pass to the instantiated fragment
     */
    public void showMenuActivity(final Class<? extends MultiplayerMenuFragment> fragmentClass, final Bundle properties) {
        // This always registers the new menu on the backstack and uses the opening transition. The
        // fragment must be attached, because getActivity() is null otherwise.
        MultiplayerMenuActivity.showMenuActivity(getActivity(), fragmentClass, properties, true);
    }

    /**
     * Called on attach if the hosting activity's intent carries menu fragment arguments.
     * @param properties Arguments from the hosting activity's intent extras
     */
    public void initializeWithArguments(Bundle properties) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Arguments come from the hosting activity's intent, which holds the same bundle onCreate
        // passes to setArguments. initializeWithArguments runs before onCreateView and is skipped
        // when the intent has no argument bundle.
        if (activity.getIntent().getExtras() != null) {
            Bundle arguments = activity.getIntent().getExtras().getBundle(MultiplayerMenuActivity.FragmentArgumentsKey);

            if (arguments != null) {
                initializeWithArguments(arguments);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        activeMenuFragment = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        activeMenuFragment = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    /**
     * Derived classes can override this hook to handle onBackPressed behavior.  Returns true if the back-press should be
     * consumed (so nothing continues processing).  Default behavior is to return false so any required additional processing
     * (including propagating the back-press to its parent to eventually be handled by the Activity.)
     *
     * Handling back-press is a recommended practice for ensuring the back button behaves as the user expects.  Properly
     * managing the out-going transitions to ensure the correct direction of slide/fade animations is the responsibility
     * of the fragment.
     *
     * @return true if the back press should not continue processing.
     */
    public boolean onBackPressed() {
        // Returning false hands the press to MultiplayerNavController.onBackPressed, which steps
        // back through the backstack.
        return false;
    }

    /**
     * Derived classes can override this hook to handle onUpPressed behavior.  Returns true if the up-press should be
     * consumed (so no further processing happens).  Default behavior is to return false so any required additional processing
     * (including propagating the up-press to its parent to eventually be handled by the Activity.)
     *
     * Handling up-press is a recommended practice for ensuring the up button behaves as the user expects.  Properly
     * managing the out-going transitions to ensure the correct direction of slide/fade animations is the responsibility
     * of the fragment.
     *
     * @return true if the up press should not continue processing.
     */
    public boolean onUpPressed() {
        // Returning false hands the press to MultiplayerNavController.onUpPressed, which treats up
        // the same as back.
        return false;
    }

    /**
     * Determines if Multiplayer alerts should display.
     *
     * @return true if multiplayer alerts should display.
     */
    public boolean canShowAlerts() {
        // Returning false suppresses alerts, because MultiplayerMenuActivity.canShowAlerts asks
        // the fragment.
        return true;
    }

    public boolean displayUpButton() {
        // By default the host activity enables the up button. Return false to leave it as the
        // theme sets it.
        return true;
    }

    /**
     * Allow direct access to a child fragment based on its ID.
     *
     * @param id resource ID of the fragment to find
     * @return Fragment instance with the specified resource ID
     */
    public Fragment findChildFragmentById(int id) {
        // This returns null if no child fragment has that id.
        return getChildFragmentManager().findFragmentById(id);
    }

    /**
     * Determines if this fragment is the active multiplayer menu fragment as determined by onResume.
     *
     * @return true if this fragment is the active multiplayer menu fragment.
     */
    public boolean isActiveMenuFragment() {
        // This is false before the first resume and after every pause.
        return activeMenuFragment;
    }

    /**
     * Callback delivery for MultiplayerMenuActivity based on the onActivityResult function.
     *
     * @param requestCode Request code passed to onActivityResult
     * @param resultCode Result code passed to onActivityResult
     * @param data Intent passed to onActivityResult
     */
    public void onMultiplayerMenuActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void setFragmentFactory(MultiplayerMenuFragmentFactory fragmentFactory) {
        this.fragmentFactory = fragmentFactory;
    }

    public void setAnalytics(Analytics analytics) {
        this.analytics = analytics;
    }
}
