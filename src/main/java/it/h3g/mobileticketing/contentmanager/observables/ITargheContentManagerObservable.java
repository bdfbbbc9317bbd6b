package it.h3g.mobileticketing.contentmanager.observables;

import android.support.annotation.Nullable;

/**
 * Interface to which those who require license plates content can subscribe
 */
public interface ITargheContentManagerObservable {
    /**
     * The argument may be null; it names which content changed.
     */
    void onContentChange(@Nullable String content);
}
