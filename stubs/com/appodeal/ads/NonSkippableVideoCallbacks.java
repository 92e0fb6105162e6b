// Stand-in for Appodeal's NonSkippableVideoCallbacks, written for this project: the events of the
// non-skippable video ad type.
package com.appodeal.ads;

public interface NonSkippableVideoCallbacks {
    void onNonSkippableVideoLoaded();

    void onNonSkippableVideoFailedToLoad();

    void onNonSkippableVideoShown();

    void onNonSkippableVideoFinished();

    void onNonSkippableVideoClosed(boolean finished);
}
