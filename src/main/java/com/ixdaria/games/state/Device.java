package com.ixdaria.games.state;

import java.io.Serializable;

/**
 * The device a Client connects from.
 */
public class Device implements Serializable {
    private static final long serialVersionUID = 1L;
}
