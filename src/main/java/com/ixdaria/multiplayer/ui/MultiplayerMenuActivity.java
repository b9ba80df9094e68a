package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixdaria.android.view.AstarActivity;
import com.ixdaria.dependencies.DependencyInjector;

/**
 * Activity that hosts multiplayer menu fragments.  There are several static helper functions that help
 * with transitions between menu activities.
 */
public class MultiplayerMenuActivity extends AstarActivity {
    /**
     * Both fields are filled by the injector through the setters named in the constructor.
     */
    MultiplayerNavController multiplayerNavController;
    MultiplayerActivityResultHandler multiplayerActivityResultHandler;

    private final static String MenuFragmentClassKey = "com.ixdaria.multiplayer.ui.MenuFragmentClass";
    /**
     * This is protected because MultiplayerMenuFragment.onAttach reads the same extra from the
     * hosting activity's intent.
     */
    protected final static String FragmentArgumentsKey = "com.ixdaria.multiplayer.ui.MenuFragmentArguments";

    /**
     * Shows a Multiplayer menu fragment by creating and launching an activity to host it.  Optionally registers
     * it on the menu backstack if the user is transitioning forward in the menu flow and wants to be able to
     * navigate backward.  Note that showing a menu is not idempotent.  Showing the same menu multiple times will
     * result in multiple activities that host the menu.
     *
     * @param currentActivity Activity launching the menu
     * @param fragmentClass The class of the fragment the new activity will host
     * @param arguments Arguments that will be passed to the fragment through fragment.arguments
     * @param registerOnBackstack if true, place the menu on the backstack so the user can navigate backward using the back button
     */
    public static void showMenuActivity(final Activity currentActivity, final Class<? extends MultiplayerMenuFragment> fragmentClass,
                                        final Bundle arguments, boolean registerOnBackstack) {
        // This overload always hosts the fragment in the base activity class with the opening
        // transition.
        final Class<? extends MultiplayerMenuActivity> activityClass = MultiplayerMenuActivity.class;
        showMenuActivity(currentActivity, activityClass, fragmentClass, arguments, registerOnBackstack, false);
    }

    /**
     * Shows a Multiplayer menu from a Multiplayer menu activity.
     *
     * Shows a Multiplayer menu fragment by creating and launching an activity to host it.  Optionally registers
     * it on the menu backstack if the user is transitioning forward in the menu flow and wants to be able to
     * navigate backward.  Note that showing a menu is not idempotent.  Showing the same menu multiple times will
     * result in multiple activities that host the menu.
     *
     * @param currentActivity Activity launching the menu
     * @param activityClass the class of the menu activity that will host the fragment
     * @param fragmentClass The class of the fragment the new activity will host
     * @param arguments Arguments that will be passed to the fragment through fragment.arguments
     * @param registerOnBackstack if true, place the menu on the backstack so the user can navigate backward using the back button
     * @param showingClosingTransition If true, performs the transition to the new activity as if the current activity is closing.
     */
    public static void showMenuActivity(final Activity currentActivity, final Class<? extends MultiplayerMenuActivity> activityClass,
                                        final Class<? extends MultiplayerMenuFragment>  fragmentClass, final Bundle arguments,
                                        boolean registerOnBackstack, boolean showingClosingTransition) {
        Bundle b = new Bundle();
        // With null arguments no bundle is stored, so onCreate passes null to setArguments.
        if (arguments != null) {
            b.putBundle(FragmentArgumentsKey, arguments);
        }

        // The class travels by name and is rebuilt with Class.forName and newInstance, so every
        // menu fragment needs a public no-argument constructor.
        b.putString(MenuFragmentClassKey, fragmentClass.getName());
        Intent newActivity = new Intent(currentActivity, activityClass);
        // If an activity of this class is already in the task, the activities above it are cleared
        // instead of stacking another copy.
        newActivity.setFlags(newActivity.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newActivity.putExtras(b);
        currentActivity.startActivity(newActivity);

        // Override the activity transitions to create a smooth transition between menu activities.
        // The chosen animations are the theme's window animations for opening or closing an activity.
        TypedArray a = currentActivity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowAnimationStyle});
        // This is 0 when the theme defines no window animation style.
        int windowAnimResId = a.getResourceId(0, 0);
        a.recycle();

        a = currentActivity.getTheme().obtainStyledAttributes(windowAnimResId, showingClosingTransition ? new int[]{android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation} :
                new int[]{android.R.attr.activityOpenEnterAnimation, android.R.attr.activityOpenExitAnimation});
        // A 0 for either side means no animation for that side.
        int activityEnterResId = a.getResourceId(0, 0);
        int activityExitResId = a.getResourceId(1, 0);
        a.recycle();
        // This must follow startActivity to affect the transition that startActivity began.
        currentActivity.overridePendingTransition(activityEnterResId, activityExitResId);

        // The backstack records the fragment class and its arguments, not the activity. Back
        // navigation later rebuilds a new activity from them.
        if (registerOnBackstack) {
            MultiplayerNavController navController = (MultiplayerNavController)DependencyInjector.getObjectWithGlobalId("MultiplayerNavController");
            navController.registerOnBackstack(fragmentClass, arguments);
        }
    }

    public MultiplayerMenuActivity() {
        DependencyInjector.requestInjection(this, "MultiplayerNavController", "multiplayerNavController");
        DependencyInjector.requestInjection(this, "MultiplayerActivityResultHandler", "multiplayerActivityResultHandler");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This check comes before setContentView so a disconnected user never sees the menu
        // inflated.
        if (multiplayerNavController.exitMultiplayerIfDisconnected()) {
            finish();
            return;
        }

        setContentView(R.layout.multiplayer_menu_activity);

        if (savedInstanceState == null) {
            // This assumes the intent carries extras. Launching this activity without them fails
            // here with a NullPointerException.
            String fragmentClz = getIntent().getExtras().getString(MenuFragmentClassKey);

            MultiplayerMenuFragment myFragment;
            try {
                // Any failure to load or build the fragment is rethrown unchecked and aborts
                // onCreate.
                myFragment = (MultiplayerMenuFragment) Class.forName(fragmentClz).newInstance();

                Bundle args = getIntent().getExtras().getBundle(FragmentArgumentsKey);
                myFragment.setArguments(args);
            } catch (Throwable t) {
                throw new RuntimeException(t);
            }
            // The tag must match the one in getFragment, which every other method uses to reach
            // the fragment.
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, myFragment, "MultiplayerMenuFragment").commit();
        }
        else {
            // After recreation the fragment manager restores the fragment under its tag, so no new
            // one is added. The result here is discarded.
            getFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This check repeats on resume because multiplayer may have ended while the activity was
        // paused.
        if (multiplayerNavController.exitMultiplayerIfDisconnected()) {
            finish();
            return;
        }

        // Registering here lets the nav controller finish this activity through
        // closeMultiplayerMenu.
        multiplayerNavController.setCurrentMenuActivity(this);

        MultiplayerMenuFragment fragment = getFragment();
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(fragment.getTitle());

        // The up button is only ever switched on here, never off.
        if (fragment.displayUpButton()) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The reference is cleared only if it still points here, so this pause never unregisters a
        // different menu activity.
        if (multiplayerNavController.getCurrentMenuActivity() == this) {
            multiplayerNavController.setCurrentMenuActivity(null);
        }
    }

    public MultiplayerMenuFragment getFragment() {
        return (MultiplayerMenuFragment) getSupportFragmentManager().findFragmentByTag("MultiplayerMenuFragment");
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to consume back, then the nav controller. Its
        // onBackPressed always returns true, so super is not reached through that path.
        if (!getFragment().onBackPressed()) {
            if (!multiplayerNavController.onBackPressed(this)) {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up follows the same chain as back, and this activity finishes only if both handlers
            // decline.
            if (!getFragment().onUpPressed()) {
                if (!multiplayerNavController.onUpPressed(this)) {
                    finish();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        getFragment().onMultiplayerMenuActivityResult(requestCode, resultCode, imageReturnedIntent);
    }
    
    public void setMultiplayerNavController(MultiplayerNavController value) {
        multiplayerNavController = value;
    }

    public void setMultiplayerActivityResultHandler(MultiplayerActivityResultHandler value) {
        multiplayerActivityResultHandler = value;
    }

    public boolean canShowAlerts() {
        // With no fragment attached yet, alerts are allowed.
        return getFragment() == null || getFragment().canShowAlerts();
    }
}
