// Stand-in for the SwipeButton library (com.ebanx.swipebtn), written from the app's callers: told when a swipe completes.
package com.ebanx.swipebtn;

public interface OnStateChangeListener {
    void onStateChange(boolean active);
}
