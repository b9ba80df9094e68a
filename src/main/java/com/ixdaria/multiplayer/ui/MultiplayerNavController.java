package com.ixdaria.multiplayer.ui;

import android.app.Activity;
import android.os.Bundle;

import com.ixdaria.accountclient.AccountService;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.MultiplayerUiDelegate;

import java.util.Stack;

/**
 * Helper class that takes care of showing the correct menu fragment as the user navigates between
 * different multiplayer menu fragments and activities.
 */
public class MultiplayerNavController {
    /**
     * Identifies the navigation requirements required by the user.
     *
     * Default is the normal menu flow.
     *
     * NewAccount defines the flow for a user creating a new account followed by the normal multiplayer flow
     * NewAccountLoginOnly displays the setup menus alone as a standalone activity so the user can log in from
     * a non-menu activity.
     *
     */
    public enum MultiplayerNavigationFlow {
        Default,
        NewAccount,
        NewAccountLoginOnly,
    }

    private AccountService accountService;
    private MultiplayerUiDelegate<?> multiplayerUIDelegate;
    private MultiplayerState multiplayerState;
    private MultiplayerController<?> multiplayerController;
    private MultiplayerMenuFragmentFactory fragmentFactory;

    private Activity currentActivity;
    private MultiplayerMenuActivity currentMenuActivity;
    /**
     * This is set when a return is requested while there is no current activity, and it is cleared
     * once the return runs.
     */
    private boolean needsReturnToMultiplayerMenu;

    /**
     * The flow stays Default unless setNavigationFlow changes it, and setupCompleted always resets
     * it to Default.
     */
    private MultiplayerNavigationFlow navigationFlow = MultiplayerNavigationFlow.Default;

    /**
     * Internal class to keep track of menu fragments so we can navigate backward
     */
    private static class MultiplayerMenuBackstackItem {
        private Class<? extends MultiplayerMenuFragment> fragmentClass;
        private Bundle fragmentArguments;

        public MultiplayerMenuBackstackItem(Class<? extends MultiplayerMenuFragment> fragmentClass, Bundle fragmentArguments) {
            this.fragmentClass = fragmentClass;
            this.fragmentArguments = fragmentArguments;
        }

        public Class<? extends MultiplayerMenuFragment> getFragmentClass() {
            return fragmentClass;
        }

        public Bundle getFragmentArguments() {
            return fragmentArguments;
        }
    }

    /**
     * The top of the stack is the most recently registered menu. Entries hold a class and
     * arguments, never an activity.
     */
    private Stack<MultiplayerMenuBackstackItem> backstack = new Stack<>();

    public MultiplayerNavController() {
        DependencyInjector.requestInjection(this, "AccountService", "accountService");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "MultiplayerUIDelegate", "multiplayerUIDelegate");
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerMenuFragmentFactory", "fragmentFactory");
        DependencyInjector.requestInjection(this, "CurrentActivity", "currentActivity");
        // Registering here lets MultiplayerMenuActivity.showMenuActivity find this controller by
        // global id when registering on the backstack.
        DependencyInjector.registerObject(this,"MultiplayerNavController");
    }

    /**
     * Initiate showing the main multiplayer menu when the parent class has loaded the required resources.
     */
    public void showWhenLoaded() {
        // Reset the backstack so any newly launched main menu activity will not have a backstack
        // associated with it.  This is used to decide when the user should return to the main menu
        // by pressing the back arrow or back button.
        backstack.clear();

        // Every branch launches its first menu registered on the now-empty backstack, so that menu
        // becomes the bottom entry.
        if (navigationFlow == MultiplayerNavigationFlow.NewAccount) {
            continueToSetup();
        }
        else if (navigationFlow ==  MultiplayerNavigationFlow.NewAccountLoginOnly) {
            showSetupForLoginOnly();
        }
        else {
            showMainMenu();
        }

        // Clear the modal progress spinner.
        multiplayerUIDelegate.hideModalProgress();

        // Only notify the client app that the user has entered multiplayer if this is not the
        // standalone login-only flow.
        if (navigationFlow != MultiplayerNavigationFlow.NewAccountLoginOnly) {
            // The login-only flow skips this, which matches exitMultiplayerIfDisconnected ignoring
            // disconnects in that flow.
            multiplayerUIDelegate.enterMultiplayer();
        }
    }

    /**
     * Displays a fragment to the user by creating a MultiplayerMenuActivity to host it, simulating a forward
     * transition, optionally registering it on the backstack, and passing along any required arguments to the fragment
     * instance.
     *
     * @param fragmentClass the class of the fragment to create
     * @param arguments the arguments to pass to the fragment instance
     * @param registerOnBackstack determines if this menu is registered on the backstack
     */
    protected void showFragment(final Class<? extends MultiplayerMenuFragment> fragmentClass, final Bundle arguments, boolean registerOnBackstack) {
        // Menus shown this way launch from the main activity, not from the current menu activity.
        MultiplayerMenuActivity.showMenuActivity(multiplayerUIDelegate.getMainActivity(), fragmentClass, arguments, registerOnBackstack);
    }

    /**
     * Places a multiplayer menu component on the backstack so the menu system can navigate back to it.
     *
     * @param fragmentClass the fragment class to place on the backstack for backward navigation
     * @param arguments arguments to pass backward navigation to this fragment class
     */
    public void registerOnBackstack(final Class<? extends MultiplayerMenuFragment> fragmentClass, final Bundle arguments) {
        // There is no duplicate check. Registering the same class twice gives two entries.
        backstack.push(new MultiplayerMenuBackstackItem(fragmentClass, arguments));
    }

    /**
     * Handles the user backing out from the current fragment.  Shows the previous menu on the backstack, or
     * finishes the activity if there is none or the activity is a standalone menu activity.
     *
     * @param activity Activity passing the back event through
     * @return true if the event is consumed here and onBackPressed in the parent class should not fire.
     */
    public boolean onBackPressed(MultiplayerMenuActivity activity) {
        // Pop the current menu if it is on top of the backstack.
        if (!backstack.empty() && activity.getFragment().getClass().equals(backstack.peek().getFragmentClass())) {
            backstack.pop();
        }

        // A standalone activity never walks the stack and only finishes. Otherwise the new top is
        // reopened with the closing transition and is not registered again, since it is still on
        // the stack.
        if (!backstack.empty() && !(activity instanceof MultiplayerStandaloneMenuActivity)) {
            MultiplayerMenuBackstackItem item = backstack.peek();
            MultiplayerMenuActivity.showMenuActivity(activity, MultiplayerMenuActivity.class, item.getFragmentClass(), item.getFragmentArguments(), false, true);
        }
        else {
            activity.finish();
        }

        // This always returns true, so the Activity's default back handling never runs from here.
        return true;
    }

    /**
     * External classes can tell the multiplayer nav controller to close the current multiplayer menu without
     * having to know what it is.
     */
    public void closeMultiplayerMenu() {
        // This does nothing when no menu activity is resumed, because onPause clears the
        // reference.
        if (currentMenuActivity != null) {
            currentMenuActivity.finish();
        }
    }

    public boolean onUpPressed(MultiplayerMenuActivity activity) {
        return onBackPressed(activity);
    }

    /**
     * Shows the edit profile menu for initial account setup and registers it on the backstack.
     */
    public void continueToSetup() {
        Bundle b = new Bundle();
        b.putBoolean("usingForInitialAccountSetup", true);
        showFragment(fragmentFactory.getEditProfileClass(), b, true);
    }

    public void setupCompleted() {
        // Both branches reset to Default. The login-only flow just closes its standalone menu
        // instead of showing the main menu.
        if (navigationFlow == MultiplayerNavigationFlow.NewAccountLoginOnly) {
            navigationFlow = MultiplayerNavigationFlow.Default;
            closeMultiplayerMenu();
        }
        else {
            navigationFlow = MultiplayerNavigationFlow.Default;
            navigateMultiplayerToMainMenu();
        }
    }

    /**
     * Clears the backstack and shows the main menu.
     */
    public void navigateMultiplayerToMainMenu() {
        // The stack is cleared first so the main menu becomes its only entry.
        backstack.clear();
        showMainMenu();
    }

    /**
     * Shows the main menu fragment and registers it on the backstack.
     */
    protected void showMainMenu() {
        showFragment(fragmentFactory.getMainMenuFragmentClass(), null, true);
    }

    /**
     * Returns the user to the multiplayer menu by querying multiplayerState and the backstack to determine
     * which menu to show.  Leaves the current room unless the user returns to the table list.  If there is no
     * current activity, the return is deferred until one is set.
     */
    public void returnToMultiplayerMenu() {
        // The return is deferred. setCurrentActivity runs it once a non-null activity is set.
        if (currentActivity == null) {
            needsReturnToMultiplayerMenu = true;
            return;
        }

        needsReturnToMultiplayerMenu = false;

        if (currentMenuActivity != null && currentMenuActivity instanceof MultiplayerStandaloneMenuActivity) {
            currentMenuActivity.finish();
        }

        // Drop the pool waiting menu if the user is no longer waiting for a pool.
        if (!backstack.empty() && fragmentFactory.getPoolWaitingClass().isAssignableFrom(backstack.peek().getFragmentClass()) &&
            multiplayerState.getAwaitingJoinPoolOptions() == null && multiplayerState.getCurrentPoolOptions() == null) {
            backstack.pop();
        }

        // Drop the create table menu.
        if (!backstack.empty() && fragmentFactory.getCreateTableClass().isAssignableFrom(backstack.peek().getFragmentClass())) {
            backstack.pop();
        }

        // Drop the join room menu.
        if (!backstack.empty() && fragmentFactory.getJoinRoomClass().isAssignableFrom(backstack.peek().getFragmentClass())) {
            backstack.pop();
        }

        // Drop the account menu.
        if (!backstack.empty() && fragmentFactory.getAccountClass().isAssignableFrom(backstack.peek().getFragmentClass())) {
            backstack.pop();
        }

        // If the user is returning to the table list fragment don't leave the room.
        if (backstack.empty() || !fragmentFactory.getTableListClass().isAssignableFrom(backstack.peek().getFragmentClass())) {
            // The room is kept only when the remaining top is a table list menu. An empty stack
            // also leaves the room.
            multiplayerController.leaveRoom();
        }

        MultiplayerMenuBackstackItem item = backstack.empty() ? null : backstack.peek();
        if (item != null) {
            // The entry is still on the stack, so it is shown without registering it again.
            showFragment(item.getFragmentClass(), item.getFragmentArguments(), false);
        }
        else {
            // The stack is empty here, so the main menu becomes its only entry.
            showMainMenu();
        }
    }

    public void returnToMultiplayerMenuWithPoolAwaiting() {
        // The pool waiting menu goes on top unless it is there already.
        if (backstack.empty() || !fragmentFactory.getPoolWaitingClass().isAssignableFrom(backstack.peek().getFragmentClass())) {
            registerOnBackstack(fragmentFactory.getPoolWaitingClass(), null);
        }

        returnToMultiplayerMenu();
    }

    /**
     * Allows external classes to display the add token menu without having any knowledge about the Multiplayer
     * Menu activities.
     */
    public void showAddTokens() {
        if (currentMenuActivity != null) {
            // From a menu activity, add tokens joins the normal flow and backstack. Otherwise it
            // opens standalone, and back only finishes it.
            MultiplayerMenuActivity.showMenuActivity(currentMenuActivity, fragmentFactory.getAddTokensClass(), null, true);
        }
        else {
            MultiplayerMenuActivity.showMenuActivity(multiplayerUIDelegate.getMainActivity(),MultiplayerStandaloneMenuActivity.class, fragmentFactory.getAddTokensClass(), null, false, false);
        }
    }

    public void showInviteFriends() {
        MultiplayerMenuActivity.showMenuActivity(multiplayerUIDelegate.getMainActivity(), MultiplayerStandaloneMenuActivity.class, fragmentFactory.getInviteFriendsClass(), null, false, false);
    }

    /**
     * Displays just the profile activity from a standalone activity so the user
     * can set their account up,
     */
    public void showSetupForLoginOnly() {
        Bundle b = new Bundle();
        b.putBoolean("usingForInitialAccountSetup", true);
        // This launches from currentActivity rather than the main activity, since the login-only
        // flow starts outside multiplayer.
        MultiplayerMenuActivity.showMenuActivity(currentActivity, MultiplayerStandaloneMenuActivity.class, fragmentFactory.getEditProfileClass(), b,true, false);
    }

    /**
     * Ensures if a standalone menu activity (e.g., EditProfile) is visible, it gets closed.
     */
    public void hideStandaloneActivities() {
        if (currentMenuActivity != null && currentMenuActivity instanceof MultiplayerStandaloneMenuActivity) {
            ((MultiplayerStandaloneMenuActivity) currentMenuActivity).finish();
        }
    }

    /**
     * Determines if the user is no longer in multiplayer, closes the menu, and returns a flag the calling activity
     * must close.  Otherwise returns false so the calling activity can remain open.
     *
     * Always returns false for the NewAccountLoginOnly flow.
     *
     * @return true if the client must close (as the user is no longer in multiplayer.)
     */
    public boolean exitMultiplayerIfDisconnected() {
        if (navigationFlow == MultiplayerNavigationFlow.NewAccountLoginOnly) {
            // The login-only flow never enters multiplayer, so inactivity there must not close its
            // menus.
            return false;
        }

        if (!multiplayerController.isMultiplayerActive()) {
            // Ensure the multiplayer menu is closed
            closeMultiplayerMenu();
            // The caller must finish itself as well, because closeMultiplayerMenu only finishes
            // the current menu activity.
            return true;
        }
        else {
            return false;
        }
    }

    public void setAccountService(AccountService accountService) {
        this.accountService = accountService;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setNavigationFlow(MultiplayerNavigationFlow navigationFlow) {
        this.navigationFlow = navigationFlow;
    }

    public void setMultiplayerUIDelegate(MultiplayerUiDelegate<?> multiplayerUIDelegate) {
        this.multiplayerUIDelegate = multiplayerUIDelegate;
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setFragmentFactory(MultiplayerMenuFragmentFactory fragmentFactory) {
        this.fragmentFactory = fragmentFactory;
    }

    public MultiplayerMenuActivity getCurrentMenuActivity() {
        return currentMenuActivity;
    }

    public void setCurrentMenuActivity(MultiplayerMenuActivity currentMenuActivity) {
        // MultiplayerMenuActivity sets this in onResume and clears it in onPause.
        this.currentMenuActivity = currentMenuActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;

        // If we reset the current activity to non-null and there is a pending return to multiplayer menu
        // request, act on it now.
        if (currentActivity != null && needsReturnToMultiplayerMenu) {
            // Setting a null activity never triggers the deferred return.
            returnToMultiplayerMenu();
        }
    }
}
