package com.ixdaria.games.state;

import java.io.Serializable;

/**
 * The account behind a Client or Player.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id;

    public long getId() {
        return id;
    }
}
