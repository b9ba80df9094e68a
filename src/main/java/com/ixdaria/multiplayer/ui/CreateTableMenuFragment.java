/*
 * Menu screen that lets the player pick game options and create a multiplayer table. On first
 * creation it embeds a game-options child fragment whose class comes from the inherited
 * fragmentFactory, tagged so createTable can find it again. The create action in the options menu
 * sends the selected options and public flag to the MultiplayerController and disables itself.
 * Rebuilding the options menu, which happens on resume and when a table-join-failed notification
 * arrives while this menu is active, brings the item back. The observer added in the constructor
 * is removed in onDestroy.
 */
package com.ixdaria.multiplayer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

public class CreateTableMenuFragment extends MultiplayerMenuFragment {

    protected MultiplayerController<?> multiplayerController;
    protected NotificationCenter notificationCenter;

    public CreateTableMenuFragment() {
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
        // The injected notification center is used right away, so the injection requests must have
        // filled the fields by this point.
        notificationCenter.addObserver(this, "tableJoinFailed", "MultiplayerTableJoinFailedNotification");
    }

    @Override
    public int getLayoutId() {
        return R.layout.create_table_fragment;
    }

    @Override
    public String getTitle() {
        return "Select Game Options";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                    Bundle savedInstanceState) {
        // Needed so the activity calls onCreateOptionsMenu and onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On recreation the child fragment manager restores the tagged options fragment itself, so
        // adding it again would create a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            Fragment fragment;
            try {
                // The factory's class must have a public no-argument constructor and be a
                // Fragment; any reflection failure surfaces as a RuntimeException.
                fragment = (Fragment) fragmentFactory.getGameOptionsClass().newInstance();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
            transaction.add(R.id.gameOptionsContainer, fragment, "GameOptionsFragment");
            transaction.commit();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.create_table, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionCreateTable) {
            createTable();
            // Disable the button until the options menu is refreshed.
            item.setEnabled(false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh the options menu on resume.
        getActivity().invalidateOptionsMenu();
    }

    protected void createTable() {

        // The child fragment must be a MultiplayerGameOptionsPreferenceFragment found under the
        // tag used in onViewCreated.
        MultiplayerGameOptionsPreferenceFragment fragment = (MultiplayerGameOptionsPreferenceFragment)
                getChildFragmentManager().findFragmentByTag("GameOptionsFragment");
        multiplayerController.createTable(fragment.getSelectedGameOptions(), fragment.isPublicGameSelected());
    }

    public void tableJoinFailed(Notification notification) {
        // Only the active menu fragment rebuilds the menu, so the join-failure notification does
        // not touch menus of fragments not on screen.
        if (isActiveMenuFragment()) {
            // Refresh the options menu so the UI updates.
            getActivity().invalidateOptionsMenu();
        }
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    @Override
    public void onDestroy() {
        this.notificationCenter.removeObserver(this);

        super.onDestroy();
    }
}
