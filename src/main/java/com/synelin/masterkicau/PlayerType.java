/*
 * Single-constant enum, so ordinal 0 is its only value.
 */
package com.synelin.masterkicau;

/**
 * How tracks are played. The ordinal travels as the PLAYER_TYPE extra, which is always 0 (STREAM).
 */
public enum PlayerType {
    STREAM
}
