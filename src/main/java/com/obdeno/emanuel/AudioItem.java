package com.obdeno.emanuel;

/**
 * One track of a playlist: where it is played from and how it is shown.
 */
final class AudioItem {
    final String path;
    final String title;
    final String description;
    final String type;

    AudioItem(String path, String title, String description, String type) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
