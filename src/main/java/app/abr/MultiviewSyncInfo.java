package app.abr;

import android.util.Log;

/**
 * Per-view sync state. It decides once per reset whether incoming timestamps need a wrap
 * correction.
 */
public class MultiviewSyncInfo {
    /**
     * 동기화 정보.
     */
    private TimedSample info;
    /**
     * 준비 여부.
     */
    private boolean ready;
    /**
     * 재생 중지 상태 여부.
     */
    private boolean released;
    /**
     * 시간값.
     */
    private long timestamp;

    private boolean subviewSynced;
    private boolean timeOffsetApplied;
    private boolean timeWrapped;

    public MultiviewSyncInfo() {
        /*
         * 기초 값 업데이트.
         */
        reset();
    }

    public void setInfo(TimedSample info) {
        // Once released, stored info is cleared instead of replaced.
        if (released) {
            this.info = null;
        } else {
            this.info = info;
        }
    }

    public long getInfoStart() {
        // Long.MIN_VALUE + 1 is returned when no info is set; it is the same value timestamp takes
        // after reset.
        return null == info ? -9223372036854775807L : info.getStartTime();
    }

    public long getInfoEnd() {
        return null == info ? -9223372036854775807L : info.getEndTime();
    }

    /**
     * 동기화 정보 조회해서 반환.
     *
     * @return : 동기화 정보.
     */
    public TimedSample getInfo() {
        return info;
    }

    /**
     * 준비 여부 조회해서 반환.
     *
     * @return : 준비 여부.
     */
    public boolean isReady() {
        return ready;
    }

    /**
     * 재생 중지 상태 여부 조회해서 반환.
     *
     * @return : 재생 중지 상태 여부.
     */
    public boolean isReleased() {
        return released;
    }

    /**
     * 기초 값 업데이트.
     */
    public void reset() {
        // Clearing subviewSynced lets the next adjustTimestamp make its wrap decision again.
        released = false;
        timestamp = -9223372036854775807L;
        ready = false;
        subviewSynced = false;
        timeWrapped = false;
        info = null;
        timeOffsetApplied = false;
    }

    /**
     * 시간값 조회해서 반환.
     *
     * @return : 시간값.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public long adjustTimestamp(long ts) {
        if (!released) {
            // Only the first timestamp after reset is checked; later calls reuse its decision.
            if (!subviewSynced) {
                if (ts > 4611686018437387903L)
                    timeWrapped = true;
                subviewSynced = true;
            }
        } else {
            // When released, a first timestamp below the threshold while wrapped switches from
            // subtracting to adding the second constant.
            if (!subviewSynced && timeWrapped) {
                if (ts < 4611686018437387903L) {
                    timeWrapped = false;
                    timeOffsetApplied = true;
                    Log.e("MultiviewSyncInfo", "Subview Time too small, may pes time rotate " + ts);
                }
                subviewSynced = true;
            }
        }
        // timeWrapped takes precedence over timeOffsetApplied.
        return timeWrapped ? ts - 4611686018437387903L : timeOffsetApplied ? ts + 4611686018417387903L : ts;
    }
}
