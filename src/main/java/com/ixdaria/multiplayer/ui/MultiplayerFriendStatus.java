/*
 * Builds a display-ready status for one friend from a presence map and orders friends for a list.
 * The constructor sorts the map into one of three cases and sets the flags and status text. A
 * friend is offline, with an optional "Last Online" phrase, or online in this app group, or online
 * in another app group. Friends online in this group are playing, waiting at a table, browsing a
 * room or at the menu. compareTo orders friends by the flags, then by last-online time.
 */
package com.ixdaria.multiplayer.ui;

import com.ixdaria.accountclient.model.FriendInfo;
import com.ixdaria.android.AndroidUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class MultiplayerFriendStatus implements Comparable<MultiplayerFriendStatus> {
    /**
     * All fields are set once in the constructor. joinable defaults to false, and tableUuid and
     * roomUniqueId stay null unless the friend waits at a joinable table.
     */
    private FriendInfo friendInfo;
    private String status;
    private boolean online;
    private boolean sameAppGroup;
    private boolean joinable;
    private boolean atTable;
    private String tableUuid;
    private String roomUniqueId;
    private Date lastOnlineDate;

    public MultiplayerFriendStatus(FriendInfo friendInfo, Map<String, Object> statusDetails) {
        if (statusDetails == null) {
            // A null map is treated like an empty one, which takes the offline branch below.
            statusDetails = Collections.emptyMap();
        }

        this.friendInfo = friendInfo;
        this.status = "";

        // lastOnline must be a string of epoch milliseconds. Without it the date is epoch zero,
        // which sorts last in compareTo among friends that otherwise tie.
        final long lastOnlineTimeMills = statusDetails.containsKey("lastOnline") ? Long.parseLong((String) statusDetails.get("lastOnline")) : 0;
        lastOnlineDate = new Date(lastOnlineTimeMills);

        atTable = false;

        // Every offline friend, including an empty map, gets sameAppGroup true.
        if (statusDetails.isEmpty() || (statusDetails.containsKey("state") && statusDetails.get("state").equals("offline"))) {
            this.status = "";
            online = false;
            sameAppGroup = true;

            if (statusDetails.containsKey("lastOnline")) {
                long diff = System.currentTimeMillis() - lastOnlineTimeMills;
                // Integer division truncates each unit; for example, a 90-minute gap gives minutes
                // 90 and hours 1.
                long seconds = diff / 1000;
                long minutes = seconds / 60;
                long hours = minutes / 60;
                String lastOnlineString = null;

                // Picks the largest unit whose threshold is strictly exceeded, with 30-day months
                // and 365-day years. Exactly 24 hours gives hours 24, which is neither above 24
                // nor 0, so the text is "24 Hours Ago"; 25 hours gives "1 Day Ago".
                if (hours > (365 * 24)) {
                    long years = hours / 24 / 365;
                    lastOnlineString = String.format("%d %s Ago", years, (years == 1) ? "Year" : "Years");
                }
                else if (hours > (30 * 24)) {
                    long months = hours / 24 / 30;
                    lastOnlineString = String.format("%d %s Ago", months, (months == 1) ? "Month" : "Months");
                }
                else if (hours > (7 * 24)) {
                    long weeks = hours / 24 / 7;
                    lastOnlineString = String.format("%d %s Ago", weeks, (weeks == 1) ? "Week" : "Weeks");
                }
                else if (hours > 24) {
                    long days = hours / 24;
                    lastOnlineString = String.format("%d %s Ago", days, (days == 1) ? "Day" : "Days");
                }
                else if (hours == 0) {
                    if (minutes != 0) {
                        lastOnlineString = String.format("%d %s Ago", minutes, (minutes == 1) ? "Minute" : "Minutes");
                    }
                    else {
                        if (seconds == 0) {
                            // A gap of zero seconds is shown as "1 Second Ago" rather than "0
                            // Seconds Ago".
                            seconds = 1;
                        }

                        lastOnlineString = String.format("%d %s Ago", seconds, (seconds == 1) ? "Second" : "Seconds");
                    }
                }
                else {
                    lastOnlineString = String.format("%d %s Ago", hours, (hours == 1) ? "Hour" : "Hours");
                }

                // An offline friend with no lastOnline keeps an empty status.
                if (lastOnlineString != null) {
                    this.status = "Last Online " + lastOnlineString;
                }
            }
        }
        else {
            // A missing appGroupName counts as this app's own group.
            if (!statusDetails.containsKey("appGroupName") ||
                    statusDetails.get("appGroupName").equals(AndroidUtils.getAppGroupName())) {
                online = true;
                sameAppGroup = true;

                // Example: a rated public game in room Lobby at table 7 with gameStatus Round 2
                // gives "Playing Rated Game at Lobby #7 (Round 2)". ratedGame and publicGame must
                // be Boolean values.
                if (statusDetails.containsKey("state") && statusDetails.get("state").equals("playing")) {
                    atTable = true;
                    status = "Playing";

                    if (statusDetails.containsKey("ratedGame") && (Boolean) statusDetails.get("ratedGame")) {
                        status = String.format("%s %s", status, "Rated Game");
                    }

                    if (statusDetails.containsKey("publicGame") && (Boolean) statusDetails.get("publicGame") &&
                            statusDetails.containsKey("roomName") && statusDetails.containsKey("tableDisplayId")) {
                        status = String.format("%s at %s #%s", status, statusDetails.get("roomName"), statusDetails.get("tableDisplayId").toString());
                    }

                    if (statusDetails.containsKey("gameStatus")) {
                        status = String.format("%s (%s)", status, statusDetails.get("gameStatus"));
                    }
                } else if (statusDetails.containsKey("state") && statusDetails.get("state").equals("waiting")) {
                    atTable = true;
                    status = "Waiting";

                    // A table is joinable only when slotsAvailable is a positive number and the
                    // game is not rated. Otherwise the status is "Waiting (full game)", even for a
                    // rated table with open slots.
                    if (statusDetails.containsKey("slotsAvailable") && (((Number) statusDetails.get("slotsAvailable")).longValue() > 0) &&
                            (!statusDetails.containsKey("ratedGame") || !(Boolean) statusDetails.get("ratedGame"))) {
                        if (statusDetails.containsKey("roomName") && statusDetails.containsKey("tableDisplayId")) {
                            status = String.format("Waiting at %s #%s", statusDetails.get("roomName"), statusDetails.get("tableDisplayId").toString());
                        }

                        joinable = true;
                        // The room and table ids are kept for joining; either is null if the map
                        // lacks it.
                        roomUniqueId = (String) statusDetails.get("roomUniqueId");
                        tableUuid = (String) statusDetails.get("tableUuid");
                    } else {
                        // full game
                        status = "Waiting (full game)";
                    }
                } else {
                    // With a state other than playing or waiting, a friend counts as browsing a
                    // room only when both the room id and the room name are present.
                    if (statusDetails.containsKey("roomUniqueId") && statusDetails.containsKey("roomName")) {
                        status = String.format("Browsing %s", statusDetails.get("roomName"));
                    } else {
                        status = "Online at Menu";
                    }
                }
            }
            else {
                online = true;
                sameAppGroup = false;
                // Friends in other app groups are online but not in the same group, so they sort
                // after online friends in this group.
                status = "Playing " + AndroidUtils.getAppDisplayNameForAppGroupName((String) statusDetails.get("appGroupName"));
            }
        }
    }

    /**
     * Friends that tie on all three flags are ordered by the later last-online date first.
     * Example: of two offline friends, last seen one hour and two days ago, the one seen an hour
     * ago comes first.
     */
    @Override
    public int compareTo(MultiplayerFriendStatus that) {
        // list joinable first, then online, then anyone from your appGroup
        if (this.isJoinable() && !that.isJoinable()) {
            return -1;
        }
        else if (that.isJoinable() && !this.isJoinable()) {
            return 1;
        }
        else if (this.isOnline() && !that.isOnline()) {
            return -1;
        }
        else if (that.isOnline() && !this.isOnline()) {
            return 1;
        }
        else if (this.sameAppGroup && !that.sameAppGroup) {
            return -1;
        }
        else if (that.sameAppGroup && !this.sameAppGroup) {
            return 1;
        }

        // most recently online first
        return that.lastOnlineDate.compareTo(this.lastOnlineDate);
    }

    public String getName() {
        // A null display name becomes an empty string for display.
        return friendInfo.getDisplayName() != null ? friendInfo.getDisplayName() : "";
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isJoinable() {
        return joinable;
    }

    public String getStatus() {
        return status;
    }

    public String getTableUuid() {
        return tableUuid;
    }

    public String getRoomUniqueId() {
        return roomUniqueId;
    }

    public boolean isAtTable() {
        return atTable;
    }

    public FriendInfo getFriendInfo() {
        return friendInfo;
    }

    public boolean isSameAppGroup() {
        return sameAppGroup;
    }

    public Date getLastOnlineDate() {
        return lastOnlineDate;
    }
}
