/*
 * Screen that lists the tables of the current multiplayer room and keeps the list live while the
 * fragment is resumed. onResume clears the list, starts table browsing on the
 * MultiplayerController, subscribes to the room-tables-updated notification and draws the tables
 * MultiplayerState already holds. onPause stops browsing and unsubscribes. Each notification
 * passes its table list to TableListView.updateTables. The options menu adds a new-table action
 * that opens the create-table screen.
 */
package com.ixdaria.multiplayer.ui.tablelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.multiplayer.ui.MultiplayerMenuFragment;
import com.ixdaria.multiplayer.ui.R;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link TableListMenuFragment} is the fragment that lists all of the tables
 * currently available in the selected multiplayer room.
 */
public class TableListMenuFragment extends MultiplayerMenuFragment {
  private static final Logger logger = LoggerFactory.getLogger("TableListMenuFragment");

  MultiplayerController<?> multiplayerController;

  NotificationCenter notificationCenter;

  MultiplayerState multiplayerState;

  /**
   * Each collaborator is requested by a name that matches one of the setters at the bottom of the
   * class.
   */
  public TableListMenuFragment() {
    DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");
    DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
    DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
  }

  @Override
  public int getLayoutId() {
    return R.layout.table_list_fragment;
  }

  @Override
  public String getTitle() {
    final RoomInfo currentRoom = multiplayerState.getCurrentRoom();
    // Falls back to an empty title when no room is selected.
    return currentRoom != null ? currentRoom.getName() : "";
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Without this flag onCreateOptionsMenu is not called, and the new-table action does not
    // appear.
    setHasOptionsMenu(true);

    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    inflater.inflate(R.menu.table_list, menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {

    final int itemId = item.getItemId();
    if (itemId == R.id.actionNewTable) {
      // The create-table screen class comes from the inherited fragmentFactory.
      showMenuActivity(fragmentFactory.getCreateTableClass(), null);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Browsing is tied to resume and pause, so tables are fetched and observed only while this
    // screen is in the foreground.
    startBrowsing();
  }

  @Override
  public void onPause() {
    super.onPause();
    stopBrowsing();
  }

  protected TableListView getTableListView() {
    // Works only while the fragment has a view; onResume and onPause both fall within that span.
    return (TableListView)getView().findViewById(R.id.tableListView);
  }

  protected void startBrowsing() {
    // The view is emptied first so that rows from an earlier browse are not left behind.
    getTableListView().removeAllTables();
    multiplayerController.startBrowsingTables();

    // The method name tablesDidUpdate is passed as a string, so renaming that method means
    // changing this argument too.
    notificationCenter.addObserver(this, "tablesDidUpdate", "MultiplayerRoomTablesUpdatedNotification");

    // Draws the tables already known, so the list fills without waiting for the first update
    // notification.
    processUpdatedTables(multiplayerState.getCurrentRoomTables());
  }

  // Stops browsing the current room's tables and no longer listens for table updates.
  protected void stopBrowsing() {
    multiplayerController.stopBrowsingTables();
    notificationCenter.removeObserver(this, "MultiplayerRoomTablesUpdatedNotification");
  }

  public void tablesDidUpdate (final Notification notification) {
    // The notification's user info carries the new table list under this key; the cast to
    // List<TableInfo> is unchecked.
    processUpdatedTables((List<TableInfo>)notification.getUserInfoKey("MultiplayerRoomTablesUpdatedArrayKey"));
  }

  protected void processUpdatedTables(final List<TableInfo> tables) {
    getTableListView().updateTables(tables);
  }

  public void setNotificationCenter(final NotificationCenter notificationCenter) {
    this.notificationCenter = notificationCenter;
  }

  public void setMultiplayerState(final MultiplayerState multiplayerState) {
    this.multiplayerState = multiplayerState;
  }

  public void setMultiplayerController(final MultiplayerController<?> multiplayerController) {
    this.multiplayerController = multiplayerController;
  }
}
