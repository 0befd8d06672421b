/*
 * Finds the first renderer in a period whose type matches a track type, mapping track types 1 and
 * 2 to renderer types 2 and 1 and passing 3 and 5 through unchanged.
 */
package com.lantalia.media.download;

import app.abr.MediaTimeline;

class TrackIndexResolver {

    public static int indexOfTrackType(int trackType, MediaTimeline.Period period) {
        int trackGroupType = -1;
        switch (trackType) {
        case 1:
            trackGroupType = 2;
            break;
        case 2:
            trackGroupType = 1;
            break;
        case 3:
            trackGroupType = 3;
            break;
        case 5:
            trackGroupType = 5;
            break;
        }
        for (int i = 0; i < period.getRendererCount(); i++) {
            if (trackGroupType == period.getRendererType(i)) {
                return i;
            }
        }
        // Reached when no renderer type matches.
        return -1;
    }

}
