// Stand-in for the PAX DAL's TrackData: what one stripe read gave. Result code bits 1, 2 and 4
// tell that tracks 1, 2 and 3 were read.
package com.pax.dal.entity;

public class TrackData {
    private final int resultCode;
    private final String track1, track2, track3;

    public TrackData(int resultCode, String track1, String track2, String track3) {
        this.resultCode = resultCode;
        this.track1 = track1;
        this.track2 = track2;
        this.track3 = track3;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getTrack1() {
        return track1;
    }

    public String getTrack2() {
        return track2;
    }

    public String getTrack3() {
        return track3;
    }
}
