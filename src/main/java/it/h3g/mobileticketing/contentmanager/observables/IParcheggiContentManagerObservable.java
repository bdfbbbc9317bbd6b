package it.h3g.mobileticketing.contentmanager.observables;

import android.support.annotation.Nullable;

/**
 * Interface to which those who require parking content can subscribe
 */
public interface IParcheggiContentManagerObservable {
    /**
     * The argument may be null; it names which content changed.
     */
    void onContentChange(@Nullable String content);
}
