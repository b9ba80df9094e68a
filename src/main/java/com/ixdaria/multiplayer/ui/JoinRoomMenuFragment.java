/*
 * Lists the game rooms the multiplayer controller reports and joins the one the player taps, then
 * moves on to a table screen picked by the mode argument. Rooms come from the cached state on
 * resume and from the rooms-updated notification. Each list is copied, sorted and handed to the
 * inner adapter through the shared rooms field. Tapping a room records its id in
 * awaitingRoomUniqueId, and roomJoined only navigates when the joined room matches that id. The id
 * is cleared on pause.
 */
package com.ixdaria.multiplayer.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdaria.android.view.GameMenuButton;
import com.ixdaria.dependencies.DependencyInjector;
import com.ixdaria.multiplayer.MultiplayerController;
import com.ixdaria.multiplayer.MultiplayerState;
import com.ixdaria.multiplayer.state.RoomInfo;
import com.ixdaria.notification.Notification;
import com.ixdaria.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class JoinRoomMenuFragment extends MultiplayerMenuFragment {

    /**
     * Chooses the screen opened after a join: CreateTable opens the create-table menu and Browse
     * opens the table list.
     */
    public static enum Mode {
        Browse,
        CreateTable
    }

    protected List<RoomInfo> rooms;
    protected MultiplayerController<?> multiplayerController;
    protected MultiplayerState multiplayerState;
    protected NotificationCenter notificationCenter;
    /**
     * Unique id of the room this fragment asked to join. It is null when no join is pending, so
     * joins started elsewhere are ignored.
     */
    protected String awaitingRoomUniqueId;
    protected RoomListAdapter listAdapter;
    protected Mode mode;

    public JoinRoomMenuFragment() {
        DependencyInjector.requestInjection(this, "MultiplayerController", "multiplayerController");
        DependencyInjector.requestInjection(this, "MultiplayerState", "multiplayerState");
        DependencyInjector.requestInjection(this, "NotificationCenter", "notificationCenter");

        // The observer registration relies on notificationCenter already being set by the
        // injection calls above. The method-name strings match roomsDidUpdate and roomJoined, so
        // keep them in step when renaming.
        notificationCenter.addObserver(this, "roomsDidUpdate", "MultiplayerRoomsUpdatedNotification");
        notificationCenter.addObserver(this, "roomJoined", "MultiplayerRoomJoinedNotification");

        rooms = new ArrayList<>();
        listAdapter = new RoomListAdapter();
    }

    @Override
    public void initializeWithArguments(Bundle arguments) {
        super.initializeWithArguments(arguments);
        // The arguments must hold a "mode" string equal to a Mode constant name, as
        // MainMenuFragment supplies with Mode.Browse.name(). A missing or unknown value makes
        // valueOf throw.
        mode = Mode.valueOf(arguments.getString("mode"));
    }

    @Override
    public int getLayoutId() {
        return R.layout.join_room_fragment;
    }

    @Override
    public String getTitle() {
        return "Select Game Room";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves any current room before browsing, so returning to this screen always starts from
        // the lobby. The cached rooms are shown at once instead of waiting for the next update.
        multiplayerController.leaveRoom();
        multiplayerController.browseRooms();
        processUpdatedRooms(multiplayerState.getCurrentRooms());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView listView = view.findViewById(R.id.listViewRooms);
        listView.setAdapter(listAdapter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing the pending id means a join that completes after the user has left does not
        // navigate.
        awaitingRoomUniqueId = null;
    }

    public void roomJoined( Notification notification ) {
        RoomInfo roomInfo = multiplayerState.getCurrentRoom();
        // Navigates only while this fragment is the active menu and the room now joined is the one
        // selected here.
        if( !isActiveMenuFragment() || awaitingRoomUniqueId == null || roomInfo == null || !awaitingRoomUniqueId.equals(roomInfo.getUniqueId()) ) {
            return;
        }

        switch (mode) {
            case CreateTable:
                showMenuActivity(fragmentFactory.getCreateTableClass(), null);
                break;
            case Browse:
                showMenuActivity(fragmentFactory.getTableListClass(), null);
                break;
            default:
                break;
        }
    }

    public void roomsDidUpdate( Notification notification ) {
        List<RoomInfo> roomInfoList = (List<RoomInfo>) notification.getUserInfoKey("MultiplayerRoomsUpdatedArrayKey");
        processUpdatedRooms(roomInfoList);
    }

    protected void selectRoom( RoomInfo roomInfo ) {
        awaitingRoomUniqueId = roomInfo.getUniqueId();
        multiplayerController.joinRoom(awaitingRoomUniqueId);
    }

    /**
     * Copies the incoming list so sorting never reorders the caller's list. The adapter reads the
     * rooms field directly, so it is notified after the field is replaced.
     */
    protected void processUpdatedRooms( List<RoomInfo> roomInfoList ) {
        rooms = new ArrayList<>(roomInfoList);
        Collections.sort(rooms, new Comparator<RoomInfo>() {
            public int compare(RoomInfo o1, RoomInfo o2) {
                // Orders by ascending skill level, then by name. For example, skill 1 "Zed" comes
                // before skill 2 "Alpha" because 1 - 2 is negative, and two skill-1 rooms "Alpha"
                // and "Zed" keep that alphabetical order.
                if( o1.getSkillLevel() != o2.getSkillLevel() ) {
                    return o1.getSkillLevel() - o2.getSkillLevel();
                }

                return o1.getName().compareTo(o2.getName());
            }
        });

        listAdapter.roomsUpdated();
    }

    public void setMultiplayerController(MultiplayerController<?> multiplayerController) {
        this.multiplayerController = multiplayerController;
    }

    public void setMultiplayerState(MultiplayerState multiplayerState) {
        this.multiplayerState = multiplayerState;
    }

    public void setNotificationCenter(NotificationCenter notificationCenter) {
        this.notificationCenter = notificationCenter;
    }

    public class RoomListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rooms.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reuses convertView when the list passes one in. Otherwise it inflates the menu-button
         * row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inf = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inf.inflate(R.layout.game_menu_button_fragment, null);
            }

            final RoomInfo room = rooms.get(position);

            GameMenuButton button = convertView.findViewById(R.id.gameMenuButton);
            button.setArrow(true);
            button.setText(room.getName());
            // A full room gets a disabled button, so it cannot be selected.
            button.setEnabled(!room.isFull());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectRoom(room);
                }
            });

            TextView rightTextView = convertView.findViewById(R.id.textViewRightLabel);
            // Shows "Full" for full rooms. Otherwise it shows a player count that is singular only
            // for exactly one, e.g. "1 Player" but "0 Players" and "3 Players".
            rightTextView.setText(room.isFull() ? "Full" : String.format("%d Player%s", room.getPlayerCount(), room.getPlayerCount() != 1 ? "s" : ""));

            return convertView;
        }

        public void roomsUpdated() {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters from the notification center before teardown so no handler runs on a
        // destroyed fragment.
        this.notificationCenter.removeObserver(this);

        super.onDestroy();
    }
}
