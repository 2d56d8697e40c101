package com.obdeno.emanuel;

interface TrackMetadataListener {
    /**
     * @param metadata <code>null</code> when none was read.
     */
    void onMetadata(TrackMetadata metadata);
}
