package com.ixdaria.games.state;

import java.io.Serializable;

/**
 * The app a Client connects with.
 */
public class App implements Serializable {
    private static final long serialVersionUID = 1L;

    private String groupName;

    public String getGroupName() {
        return groupName;
    }
}
