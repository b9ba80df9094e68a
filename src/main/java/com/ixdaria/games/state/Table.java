/*
 * Seats clients in the four PlayerPosition slots and writes each seat and host flag into the
 * client's Player. Every client added must already have a Player, because seat lookups read it.
 * The first client seated becomes host, and removing the host passes the role to the earliest
 * remaining client.
 */
package com.ixdaria.games.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Table {
    private String uuid;

    private List<Client> clients = new ArrayList<Client>();

    public List<Client> getClients() {
        return Collections.unmodifiableList(this.clients);
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Returns the first client found at the position, or null when the seat is empty.
     */
    public Client clientForPosition(PlayerPosition position) {
        for (Client client : getClients()) {
            if (client.getPlayer().getPosition() == position) {
                return client;
            }
        }

        return null;
    }

    public Client getHostClient() {
        for (Client client : getClients()) {
            if (client.getPlayer().isHost()) {
                return client;
            }
        }

        return null;
    }

    /**
     * Tries the seats in declaration order, so with North and East taken the client gets South.
     * False means all four seats are full.
     */
    public boolean addClient(Client client) {
        for (PlayerPosition position : PlayerPosition.values()) {
            if (addClient(client, position)) {
                return true;
            }
        }

        return false;
    }

    public boolean addClient(Client client, PlayerPosition position) {
        Client existingClient = clientForPosition(position);

        if (existingClient == null) {
            Player playerObject = client.getPlayer();

            playerObject.setPosition(position);
            // Seating always clears readiness, and the host flag is overwritten even if it was set
            // before.
            playerObject.setReadyToPlay(false);

            // If there are no clients, then by default this player becomes the host
            playerObject.setHost((this.clients.size() == 0));

            this.clients.add(client);

            return true;
        }

        return false;
    }

    public boolean moveClientToPosition(Client client, PlayerPosition position) {
        // Moving a client to its own seat returns false, because that seat counts as occupied.
        if (this.clients.contains(client) && clientForPosition(position) == null) {
            client.getPlayer().setPosition(position);

            return true;
        }

        return false;
    }

    /**
     * A new host is picked only if other clients remain; clients.get(0) is the earliest added
     * client still at the table.
     */
    public void removeClient(Client client) {
        this.clients.remove(client);

        // If the host was removed, then find another host
        if (client.getPlayer().isHost() && clients.size() > 0) {
            clients.get(0).getPlayer().setHost(true);
        }
    }
}
