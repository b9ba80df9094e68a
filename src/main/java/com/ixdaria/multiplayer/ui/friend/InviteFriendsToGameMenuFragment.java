/*
 * Lets the user pick friends and invite them to the current table. Its adapter splits the statuses
 * into Online, Offline and Unavailable sections, each under a header, and keeps the ids of the
 * ticked friends in a set. Each change of selection and each new status list calls
 * validateSendInvitationsMenuItem, so the send action is enabled only while at least one friend is
 * selected. Sending builds a single invite message from the selected ids, the current room's
 * unique id and the current table's uuid, sends it over the room server connection and then closes
 * the activity.
 */
package com.ixdaria.multiplayer.ui.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdaria.cardgame.ui.view.GameButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.GameMessage;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.multiplayer.state.TableInfo;
import com.ixdaria.multiplayer.ui.MultiplayerFriendStatus;
import com.ixdaria.multiplayer.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class InviteFriendsToGameMenuFragment extends FriendMenuFragment {

    // External dependencies.
    private MultiplayerState multiplayerState;

    // State
    private MenuItem sendInvitationsMenuItem;

    public InviteFriendsToGameMenuFragment() {
        super();

        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
    }

    public int getLayoutId() {
        return R.layout.invite_friends_fragment;
    }

    public String getTitle() {
        return "Invite Friends";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated before the superclass items. It is validated at once so that it starts disabled
        // when nothing is selected.
        inflater.inflate(R.menu.invite_friends, menu);
        sendInvitationsMenuItem = menu.findItem(R.id.actionSendInvitations);
        validateSendInvitationsMenuItem();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.actionSendInvitations) {

            RoomInfo room = multiplayerState.getCurrentRoom();
            TableInfo table = multiplayerState.getCurrentTable();

            MultiplayerInviteFriendsToGameStatusAdapter adapter = (MultiplayerInviteFriendsToGameStatusAdapter)friendStatusAdapter;
            Set<Long> userIds = adapter.getSelectedUserIds();
            // No message is sent without a current room, a current table and a selection, but the
            // activity still closes below in every case. The TreeSet keeps ids in order, so the
            // selection {42, 7} is sent as [7, 42].
            if (room != null && table != null && userIds.size() > 0) {
                // Send the message over the server connection.
                GameMessage message = messageFactory.createInviteFriendsMessage(new ArrayList<>(userIds), room.getUniqueId(), table.getUuid());
                roomServerConnection.sendMessage(message);
            }

            getActivity().finish();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Enables the send action exactly when the selection set is not empty.
     */
    private void validateSendInvitationsMenuItem() {

        if (sendInvitationsMenuItem != null) {
            MultiplayerInviteFriendsToGameStatusAdapter adapter = (MultiplayerInviteFriendsToGameStatusAdapter)friendStatusAdapter;
            Set<Long> userIds = adapter.getSelectedUserIds();

            sendInvitationsMenuItem.setEnabled(userIds.size() > 0);
        }
    }

    @Override
    protected MultiplayerFriendStatusAdapter createFriendStatusAdapter() {
        return new MultiplayerInviteFriendsToGameStatusAdapter();
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    private class MultiplayerInviteFriendsToGameStatusAdapter extends MultiplayerFriendStatusAdapter {

        /**
         * Mixes FriendStatusHeader and MultiplayerFriendStatus objects in display order. It is
         * null until the first setStatuses, and getCount reports 0 until then.
         */
        private List<Object> sortedStatusesWithHeaderObjects = null;
        /**
         * Survives refreshes. setStatuses removes only friends who are online and at a table, so a
         * selected friend who is now offline stays selected.
         */
        private Set<Long> selectedUserIds = new TreeSet<>();

        @Override
        public int getCount() {
            if (sortedStatusesWithHeaderObjects == null) {
                return 0;
            }
            else {
                // Adds one trailing send-request row. With 2 online and 1 offline friend the list
                // holds 5 entries (including 2 headers), giving 6 rows. An empty list gives 2
                // rows, the send-request row and then the no-friends row.
                return Math.max(1, sortedStatusesWithHeaderObjects.size()) + 1;
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Types: 0 is a friend, 1 is no friends, 2 is the send-request row and 3 is a header.
            // Rows past the list map onto the extra rows that getCount counts.
            if (position < sortedStatusesWithHeaderObjects.size()) {
                if (sortedStatusesWithHeaderObjects.get(position) instanceof FriendStatusHeader) {
                    return 3;
                }
                else {
                    return 0;
                }
            }
            else if (position == sortedStatusesWithHeaderObjects.size()) {
                return 2;
            }
            else {
                return 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            // Must cover all four types, so that the list view only hands back a recycled view of
            // the same kind.
            return 4;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            View resultView = null;

            switch(type) {
                case 0:
                    MultiplayerFriendStatus status = (MultiplayerFriendStatus)sortedStatusesWithHeaderObjects.get(position);
                    resultView = getFriendStatusView(status, convertView, parent);
                    // The last friend in a section, whether followed by a header or at the end of
                    // the list, hides its divider.
                    boolean isBottomCell = position + 1 >= sortedStatusesWithHeaderObjects.size() || sortedStatusesWithHeaderObjects.get(position + 1) instanceof FriendStatusHeader;
                    View viewBottomDivider = resultView.findViewById(R.id.viewBottomDivider);
                    viewBottomDivider.setVisibility(isBottomCell ? View.GONE : View.VISIBLE);
                    break;
                case 1:
                    resultView = getNoFriendsView(convertView, parent);
                    break;
                case 2:
                    resultView = getSendFriendRequestView(convertView, parent);
                    break;
                case 3:
                    FriendStatusHeader header = (FriendStatusHeader)sortedStatusesWithHeaderObjects.get(position);
                    resultView = getHeaderView(header, convertView, parent);
                    break;
            }

            return resultView;
        }

        private View getHeaderView(FriendStatusHeader header, View convertView, ViewGroup parent) {

            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.multiplayer_friend_status_header, parent, false);
            }

            TextView textViewTitle = (TextView)convertView.findViewById(R.id.textViewTitle);
            textViewTitle.setText(header.getTitle());

            return convertView;
        }

        @Override
        protected View getFriendStatusView(final MultiplayerFriendStatus status, View view, ViewGroup parent) {

            // The base row is bound first, and then the views it set up for joining are changed
            // for this screen.
            View resultView = super.getFriendStatusView(status, view, parent);
            final long userId = status.getFriendInfo().getUserId();

            final CheckBox playerCheckBox = (CheckBox)resultView.findViewById(R.id.checkBoxPlayer);
            // Friends already at a table keep the checkbox's space but cannot be selected.
            if (status.isAtTable()) {
                playerCheckBox.setVisibility(View.INVISIBLE);
            }
            else {
                playerCheckBox.setVisibility(View.VISIBLE);
            }

            // Check state and highlight are read again from the selection set, because a recycled
            // view may still show another friend's state.
            playerCheckBox.setChecked(selectedUserIds.contains(userId));

            final View boundedContainerView = resultView.findViewById(R.id.friendStatusBoundedContainer);
            boundedContainerView.setBackground(selectedUserIds.contains(userId) ?
                    getResources().getDrawable(R.color.multiplayer_friend_status_selected_background) : null);

            ImageButton buttonPlayerPopupMenu = (ImageButton)resultView.findViewById(R.id.buttonPlayerPopupMenu);
            // This screen only selects friends, so the popup menu and the join button are hidden.
            buttonPlayerPopupMenu.setVisibility(View.GONE);

            if (status.isAtTable()) {
                // Clears any listener left on a recycled view that belonged to a selectable
                // friend.
                resultView.setOnClickListener(null);
            }
            else {
                resultView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles membership and updates this row's views directly, without
                        // rebinding the whole list.
                        if (selectedUserIds.contains(userId)) {
                            selectedUserIds.remove(userId);
                            playerCheckBox.setChecked(false);
                            boundedContainerView.setBackground(null);
                        } else {
                            selectedUserIds.add(userId);
                            playerCheckBox.setChecked(true);
                            boundedContainerView.setBackground(getResources().getDrawable(R.color.multiplayer_friend_status_selected_background));
                        }

                        selectedFriendsDidChange();
                    }
                });
            }

            GameButton buttonJoinPlayer = (GameButton)resultView.findViewById(R.id.buttonJoinPlayer);
            buttonJoinPlayer.setVisibility(View.INVISIBLE);

            return resultView;
        }

        /**
         * Returns the live set, not a copy; the send action copies it into a new list.
         */
        public Set<Long> getSelectedUserIds() {
            return selectedUserIds;
        }

        protected void selectedFriendsDidChange() {
            validateSendInvitationsMenuItem();
        }

        @Override
        public void setStatuses(List<MultiplayerFriendStatus> statuses) {
            // Online friends not at a table go to Online, offline friends to Offline whether or
            // not they are at a table, and online friends at a table go to Unavailable and are
            // dropped from the selection. The incoming order is kept within each section.
            List<MultiplayerFriendStatus> onlineStatuses = new ArrayList<>();
            List<MultiplayerFriendStatus> offlineStatuses = new ArrayList<>();
            List<MultiplayerFriendStatus> unavailableStatuses = new ArrayList<>();

            for(MultiplayerFriendStatus status : statuses) {
                if (status.isOnline() && !status.isAtTable()) {
                    onlineStatuses.add(status);
                }
                else if (!status.isOnline()) {
                    offlineStatuses.add(status);
                }
                else {
                    unavailableStatuses.add(status);
                    selectedUserIds.remove(status.getFriendInfo().getUserId());
                }
            }

            sortedStatusesWithHeaderObjects = new ArrayList<>();
            // An empty section gets no header.
            if (onlineStatuses.size() > 0) {
                sortedStatusesWithHeaderObjects.add(new FriendStatusHeader("Online Friends"));
                sortedStatusesWithHeaderObjects.addAll(onlineStatuses);
            }

            if (offlineStatuses.size() > 0) {
                sortedStatusesWithHeaderObjects.add(new FriendStatusHeader("Offline Friends"));
                sortedStatusesWithHeaderObjects.addAll(offlineStatuses);
            }

            if (unavailableStatuses.size() > 0) {
                sortedStatusesWithHeaderObjects.add(new FriendStatusHeader("Unavailable Friends (In a Game)"));
                sortedStatusesWithHeaderObjects.addAll(unavailableStatuses);
            }

            // The base class stores the list without sections and notifies the view. The send
            // action is then checked again, because the selection may have shrunk.
            super.setStatuses(statuses);
            selectedFriendsDidChange();
        }
    }

    /**
     * Marks the start of a section in the adapter's mixed list and carries only its title.
     */
    protected static class FriendStatusHeader {

        String title;

        public FriendStatusHeader(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
