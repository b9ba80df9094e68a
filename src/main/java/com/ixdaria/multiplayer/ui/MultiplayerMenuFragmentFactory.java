/*
 * Supplies the fragment classes the multiplayer menus open, so a subclass can swap any menu by
 * overriding its getter and must name its own game options fragment. The constructor registers the
 * instance under a global id, which is the id the navigation controller and menu fragments request
 * for injection.
 */
package com.ixdaria.multiplayer.ui;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.ui.friend.InviteFriendsToGameMenuFragment;
import com.ixdaria.multiplayer.ui.friend.JoinFriendMenuFragment;
import com.ixdaria.multiplayer.ui.tablelist.TableListMenuFragment;

/**
 * Abstract class that describes the required interface to obtain MultiplayerMenuFragment instances.
 * This allows these fragments to be dependency injected into other menu fragments and swapped for
 * e.g., testing or extensions.
 */
public abstract class MultiplayerMenuFragmentFactory {

    public MultiplayerMenuFragmentFactory() {
        // Registration happens on construction, so merely creating a concrete subclass makes it
        // available to those injection requests.
        DependencyInjector.registerObject(this,"MultiplayerMenuFragmentFactory");
    }

    public Class<? extends MainMenuFragment> getMainMenuFragmentClass() {
        return MainMenuFragment.class;
    }

    public Class<? extends EditProfileMenuFragment> getEditProfileClass() {
        return EditProfileMenuFragment.class;
    }

    public Class<? extends AddTokensMenuFragment> getAddTokensClass() {
        return AddTokensMenuFragment.class;
    }

    public Class<? extends JoinRoomMenuFragment> getJoinRoomClass() {
        return JoinRoomMenuFragment.class;
    }

    public Class<? extends JoinPoolMenuFragment> getJoinPoolClass() {
        return JoinPoolMenuFragment.class;
    }

    /**
     * The navigation controller matches backstack entries against this and the create table, join
     * room, account and table list classes with isAssignableFrom, so a subclass of the returned
     * class still counts as that menu.
     */
    public Class<? extends PoolWaitingMenuFragment> getPoolWaitingClass() {
        return PoolWaitingMenuFragment.class;
    }

    public Class<? extends RatingFragment> getRatingClass() {
        return RatingFragment.class;
    }

    public Class<? extends AccountMenuFragment> getAccountClass() {
        return AccountMenuFragment.class;
    }

    public Class<? extends CreateTableMenuFragment> getCreateTableClass() {
        return CreateTableMenuFragment.class;
    }

    public Class<? extends JoinFriendMenuFragment> getJoinFriendClass() {
        return JoinFriendMenuFragment.class;
    }

    public Class<? extends TableListMenuFragment> getTableListClass() { return TableListMenuFragment.class; }

    public Class<? extends InviteFriendsToGameMenuFragment> getInviteFriendsClass() { return InviteFriendsToGameMenuFragment.class; }

    public Class<? extends MultiplayerMenuFragment> getAvatarSelectionClass() {
        try {
            // There is not a default avatar selection fragment so only return the one that is provided
            // by the client
            return Class.forName("com.ixdaria.cardgame.ui.options.AvatarSelectionFragment").asSubclass(MultiplayerMenuFragment.class);
        }
        catch (ClassNotFoundException cnfe) {
            // A missing class surfaces as an unchecked exception only when this getter is called,
            // not at construction.
            throw new RuntimeException(cnfe);
        }
    }

    /**
     * Every concrete factory must provide this, since there is no default options fragment.
     */
    public abstract Class<? extends MultiplayerGameOptionsPreferenceFragment> getGameOptionsClass();
}
