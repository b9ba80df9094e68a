/*
 * Wraps one inflated table row for TableListView: a table number, a description of the game
 * options and four seat buttons. The constructor inflates the view and binds each seat button to
 * join the table at the matching PlayerPosition. setTableInfo fills the texts and tells each
 * button which player, if any, holds its seat. Position, opacity and canRemove let the list view
 * place rows and decide when a faded row may be dropped.
 */
package com.ixdaria.multiplayer.ui.tablelist;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdaria.cardgame.CardGameOptions;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.games.state.PlayerPosition;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerDelegate;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.multiplayer.ui.R;

/**
 * {@link TableListTable} adapts a {@link TableInfo} to a view which can be
 * rendered in the {@link TableListView}.
 */
public class TableListTable {

  /**
   * Both are filled by name through the injector, which matches the setters at the bottom.
   */
  MultiplayerController<?> multiplayerController;
  MultiplayerDelegate<?, ?> multiplayerDelegate;

  TableInfo tableInfo;

  View tableView;

  TextView tableNumberTextView;
  TextView descriptionTextView;
  ViewGroup playerButtonContainer;

  int position;

  public TableListTable(ViewGroup parent) {
    DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
    DependencyInjector.requestInjection(this, "MultiplayerDelegate", "multiplayerDelegate");

    final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    // The parent supplies the context and layout params, but the view is not attached to it here.
    tableView = inflater.inflate(R.layout.table_list_table, parent, false);

    tableNumberTextView = (TextView)tableView.findViewById(R.id.textViewTableNumber);
    descriptionTextView = (TextView)tableView.findViewById(R.id.textViewDescription);
    playerButtonContainer = (ViewGroup)tableView.findViewById(R.id.playerButtonContainer);

    // The fourth seat gets the rounded corner. It is set before any layout, so onLayout builds the
    // rounded path.
    getPlayerButton(3).setRoundedTopRightCorner(true);

    // Child i of the container must be the seat for PlayerPosition ordinal i, and the container
    // needs at least four children.
    for (int i = 0; i < 4; i++) {
      final PlayerPosition pos = PlayerPosition.values()[i];
      getPlayerButton(i).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // The table is read at click time, so a click joins the table most recently passed to
          // setTableInfo.
          final TableInfo tableInfo = TableListTable.this.tableInfo;

          multiplayerController.joinTable(tableInfo.getUuid(), pos, false);
        }
      });
    }
  }

  public void setTableInfo(TableInfo tableInfo) {
    this.tableInfo = tableInfo;

    // A display id of 7 shows as #7.
    tableNumberTextView.setText("#" + Integer.toString(this.tableInfo.getDisplayId()));

    CardGameOptions options = multiplayerDelegate.createGameOptions(this.tableInfo.getOptions());
    descriptionTextView.setText(options.toString());

    for (PlayerPosition pos : PlayerPosition.values()) {
      TableListPlayerButton button = getPlayerButton(pos.ordinal());
      // A null player leaves the seat enabled and showing Join.
      button.setPlayerInfo(tableInfo.getPlayerForPosition(pos));
    }
  }

  public void setPosition(final int position) {
    this.position = position;
    if (tableView.getParent() != null) {
      // Asking the parent to lay out again lets it move this row to its new position.
      tableView.getParent().requestLayout();
    }
  }

  public int getPosition() {
    return this.position;
  }

  public int getHeight() {
    // This is the height from the layout params, not a measured height.
    return tableView.getLayoutParams().height;
  }

  public void setOpacity(final float opacity) {
    tableView.setAlpha(opacity);
  }

  public float getOpacity() {
    return tableView.getAlpha();
  }

  public boolean canRemove() {
    // True only when the table is hidden or unavailable and its row has faded to exactly 0
    // opacity; a visible, available table at opacity 0 is kept.
    return (!tableInfo.isVisible() || !tableInfo.isAvailable()) && getOpacity() == 0;
  }

  public View getTableView() {
    return tableView;
  }

  public TableInfo getTableInfo() {
    return tableInfo;
  }

  protected TableListPlayerButton getPlayerButton(int i) {
    return (TableListPlayerButton)playerButtonContainer.getChildAt(i);
  }

  public void setMultiplayerController(final MultiplayerController<?> multiplayerController) {
    this.multiplayerController = multiplayerController;
  }

  public void setMultiplayerDelegate(final MultiplayerDelegate<?, ?> multiplayerDelegate) {
    this.multiplayerDelegate = multiplayerDelegate;
  }
}
