/*
 * Holds the per-connection state of one client: its identity maps, linked user, device, app and
 * player, server instance ids, heartbeat and disconnect times, sequence counters and
 * unacknowledged sent messages. Almost every member is a plain getter or setter with no checks.
 * The supported-options set is copied on both read and write, while the other maps, sets and lists
 * are handed out as the live instances. Protocol feature checks go through the nested enum, which
 * compares the stored protocol version against each feature's minimum. Because the class is
 * Serializable, the value in each field, including the sequence lock, must be serializable for the
 * client to be serialized.
 */
package com.ixdaria.games.state;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Client implements Serializable {
    private static final long serialVersionUID = -1975999518025632076L;

    /**
     * Each constant carries the lowest protocol version that supports it, and several features can
     * share a minimum: the first three all start at 9.
     */
    public enum ProtocolFeature {
        DifferentAppGroupPlayerStatus(9),
        NoGameHosts(9),
        FriendNotifications(9),
        GameServerChatMessages(10),
        ServerBootTimer(11),
        ServerTokenLogic(13);

        private final int minVersion;

        private ProtocolFeature(int minVersion) {
            this.minVersion = minVersion;
        }

        public int getMinVersion() {
            return minVersion;
        }

        /**
         * The comparison is inclusive, so a client on version 10 supports GameServerChatMessages
         * (10) but not ServerBootTimer (11).
         */
        public boolean supportsClientUsingProtocolVersion(int protocolVersion) {
            return protocolVersion >= minVersion;
        }
    }

    private String uuid;
    private Map<String,String> properties = new HashMap<String,String>();
    private Map<String,String> registrationParameters = new HashMap<String,String>();
    private Set<String> supportedOptions = new HashSet<String>();
    private User user;
    private Device device;
    private App app;
    private Player player;
    private String roomServerInstanceUuid;
    private String gameServerInstanceUuid;
    /**
     * Both heartbeat dates start at the moment the Client is constructed rather than at null.
     */
    private Date heartbeatReceivedDate = new Date(); // Defaults to "now"
    private Date heartbeatSentDate = new Date(); // Defaults to "now"
    /**
     * Stays null until it is set, unlike the heartbeat dates.
     */
    private Date lastDisconnectedDate;
    private boolean supportsReconnect = false;
    private boolean connected = false;
    /**
     * An anonymous Serializable instance, so this field does not block serialization of the
     * Client. It is only handed out by getSequenceLock, and nothing in this class synchronizes on
     * it.
     */
    private Object sequenceLock = new Serializable() {};
    /**
     * Both sequence numbers start at zero and change only through their setters; this class never
     * increments them.
     */
    private long sendSequenceNumber = 0;
    private long receiveSequenceNumber = 0;
    private ArrayList<Object> unAckedSentMessages = new ArrayList<Object>();
    /**
     * Zero until it is set. Every ProtocolFeature needs at least 9, so a client on the default
     * version supports no feature.
     */
    private int protocolVersion = 0;
    private Set<Long> friendUserIds = new HashSet<Long>();

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns the live map, so changes made by callers alter this client's properties. The same
     * holds for the registration parameters, the friend ids and the unacknowledged message list.
     */
    public Map<String,String> getProperties() {
        return this.properties;
    }

    public void setProperties(Map<String,String> properties) {
        this.properties = properties;
    }

    public Map<String, String> getRegistrationParameters() {
        return registrationParameters;
    }

    public void setRegistrationParameters(Map<String, String> registrationParameters) {
        this.registrationParameters = registrationParameters;
    }

    public Set<String> getSupportedOptions() {
        // Return a copy so the internal set can't be modified
        return new HashSet<String>(this.supportedOptions);
    }

    /**
     * Copies the argument, so later changes to the caller's set do not reach this client. A null
     * argument throws from the HashSet constructor.
     */
    public void setSupportedOptions(Set<String> supportedOptions) {
        this.supportedOptions = new HashSet<String>(supportedOptions);
    }

    public User getUser() {
        return this.user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Device getDevice() {
        return this.device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public App getApp() {
        return this.app;
    }

    public void setApp(App app) {
        this.app = app;
    }

    public Player getPlayer() {
        return this.player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public String getRoomServerInstanceUuid() {
        return this.roomServerInstanceUuid;
    }

    public void setRoomServerInstanceUuid(String roomServerInstanceUuid) {
        this.roomServerInstanceUuid = roomServerInstanceUuid;
    }

    public String getGameServerInstanceUuid() {
        return this.gameServerInstanceUuid;
    }

    public void setGameServerInstanceUuid(String gameServerInstanceUuid) {
        this.gameServerInstanceUuid = gameServerInstanceUuid;
    }

    public Date getHeartbeatReceivedDate() {
        return heartbeatReceivedDate;
    }

    public void setHeartbeatReceivedDate(Date heartbeatReceivedDate) {
        this.heartbeatReceivedDate = heartbeatReceivedDate;
    }

    public Date getHeartbeatSentDate() {
        return heartbeatSentDate;
    }

    public void setHeartbeatSentDate(Date heartbeatSentDate) {
        this.heartbeatSentDate = heartbeatSentDate;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean getSupportsReconnect() {
        return supportsReconnect;
    }

    public void setSupportsReconnect(boolean supportsReconnect) {
        this.supportsReconnect = supportsReconnect;
    }

    public Object getSequenceLock() {
        return sequenceLock;
    }

    public long getSendSequenceNumber() {
        return sendSequenceNumber;
    }

    public void setSendSequenceNumber(long sendSequenceNumber) {
        this.sendSequenceNumber = sendSequenceNumber;
    }

    public long getReceiveSequenceNumber() {
        return receiveSequenceNumber;
    }

    public void setReceiveSequenceNumber(long receiveSequenceNumber) {
        this.receiveSequenceNumber = receiveSequenceNumber;
    }

    /**
     * There is no setter, so the list instance stays the same for the client's life and changes go
     * through the returned list.
     */
    public ArrayList<Object> getUnAckedSentMessages() {
        return unAckedSentMessages;
    }

    /**
     * uuid must be set and at least eight characters long, because only its first eight characters
     * are shown. The group name and user id are added only when both app and user are present.
     */
    public String toLogString() {
        if (app == null || user == null) {
            return "Client(" + uuid.substring(0, 8) + ")";
        }
        else {
            return "Client(" + uuid.substring(0, 8) + ", '" + app.getGroupName() + ":" + user.getId() + "')";
        }
    }

    public Date getLastDisconnectedDate() {
        return lastDisconnectedDate;
    }

    public void setLastDisconnectedDate(Date lastDisconnectedDate) {
        this.lastDisconnectedDate = lastDisconnectedDate;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public boolean supportsProtocolFeature(ProtocolFeature feature) {
        return feature.supportsClientUsingProtocolVersion(getProtocolVersion());
    }

    public Set<Long> getFriendUserIds() {
        return friendUserIds;
    }

    public void setFriendUserIds(Set<Long> friendUserIds) {
        this.friendUserIds = friendUserIds;
    }
}
