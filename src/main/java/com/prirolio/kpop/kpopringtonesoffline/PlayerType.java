package com.prirolio.kpop.kpopringtonesoffline;

/**
 * How the player gets its audio. The screens only ever stream.
 */
public enum PlayerType {
    STREAM
}
