/*
 * Friends screen from which the user can join a friend's table or remove a friend. Its adapter
 * puts the send-request row first, then one row per status in the order given, or a single
 * no-friends row when the list is empty. Each friend row gets a popup with an Unfriend action,
 * which is confirmed through multiplayerUIDelegate, carried out by friendService.unfriendUser, and
 * on success removes the status from the shared list.
 */
package com.ixdaria.multiplayer.ui.friend;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import com.ixdaria.android.util.SuccessCompletionHandler;
import com.ixdaria.multiplayer.ui.MultiplayerFriendStatus;
import com.ixdaria.multiplayer.ui.R;

public class JoinFriendMenuFragment extends FriendMenuFragment {

    @Override
    public int getLayoutId() {
        return R.layout.join_friend_fragment;
    }

    public String getTitle() {
        return "Friends";
    }

    @Override
    protected MultiplayerFriendStatusAdapter createFriendStatusAdapter() {
        return new MultiplayerJoinFriendStatusAdapter();
    }

    private class MultiplayerJoinFriendStatusAdapter extends MultiplayerFriendStatusAdapter {

        @Override
        public int getCount() {
            if (statuses == null) {
                return 0;
            }
            else {
                // The extra row is the leading send-request row. With 3 statuses the count is 4:
                // position 0 is that row and positions 1 to 3 are friends. An empty list gives 2
                // rows, with the no-friends row at position 1.
                return Math.max(1, statuses.size()) + 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Friend rows are shifted down by one because of the leading send-request row, so
            // position 3 shows statuses[2].
            if (position == 0) {
                return 2;
            }
            else if (position - 1 < statuses.size()) {
                return 0;
            }
            else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            View resultView = null;

            switch(type) {
                case 0:
                    // The position passed here is already the index into statuses.
                    resultView = getFriendStatusView(position - 1, convertView, parent);
                    break;
                case 1:
                    resultView = getNoFriendsView(convertView, parent);
                    break;
                case 2:
                    resultView = getSendFriendRequestView(convertView, parent);
                    break;
            }

            return resultView;
        }

        @Override
        protected View getFriendStatusView(int position, View view, ViewGroup parent) {

            View resultView = super.getFriendStatusView(position, view, parent);

            final MultiplayerFriendStatus status = statuses.get(position);

            // The listener is set again on each bind, so that a recycled row acts on the friend it
            // now shows.
            final ImageButton playerPopupMenuButton = (ImageButton)resultView.findViewById(R.id.buttonPlayerPopupMenu);
            playerPopupMenuButton.setVisibility(View.VISIBLE);
            playerPopupMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu playerPopupMenu = new PopupMenu(JoinFriendMenuFragment.this.getActivity(), playerPopupMenuButton);
                    // Unfriend is the only item, so the click listener does not check the item id.
                    playerPopupMenu.getMenu().add(Menu.NONE, 1, 1, "Unfriend");

                    playerPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            String message = String.format("Are you sure that you want to unfriend %s?",
                                    status.getFriendInfo().getDisplayName());

                            multiplayerUIDelegate.displayConfirmDialog("Unfriend Player", message,
                                    "Cancel", null, "Unfriend", new Runnable() {
                                @Override
                                public void run() {
                                    // The row is removed locally only once the server call succeeds.
                                    friendService.unfriendUser(status.getFriendInfo().getUserId(), new SuccessCompletionHandler() {
                                        @Override
                                        public void onCompleted(boolean ok) {
                                            if (ok) {
                                                // friendStatuses is the list object that
                                                // foundFriends gave this adapter, so removing the
                                                // status from it removes the row once the adapter is
                                                // notified.
                                                friendStatuses.remove(status);
                                                MultiplayerJoinFriendStatusAdapter.this.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            });

                            return true;
                        }
                    });

                    playerPopupMenu.show();
                }
            });

            return resultView;
        }
    }
}
