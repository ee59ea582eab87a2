/*
 * A plain holder for four optional tag strings, filled by whatever reads the file.
 */
package com.synelin.masterkicau;

/**
 * Tags read from an audio file. A task hands over null instead when the file has none of them or
 * could not be read; a single missing tag is null here.
 */
final class TrackInfo {
    String title;
    String artist;
    String album;
    String year;
}
