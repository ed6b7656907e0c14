package com.E.L.I.lab.dev3939.andapps079;

/** How the player treats its tracks. */
public enum PlayerType {
    STREAM
}
