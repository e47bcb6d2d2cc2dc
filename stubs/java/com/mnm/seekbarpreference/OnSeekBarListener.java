package com.mnm.seekbarpreference;

// Stand-in for the seek-bar preference snippet's listener: called with each new progress value.
public interface OnSeekBarListener {
    void onSeekBarListener(int progress);
}
