package it.h3g.mobileticketing.contentmanager.observables;

import android.support.annotation.Nullable;

/**
 * Interface to which those who require ZTL content can subscribe
 */
public interface IZtlContentManagerObservable {
    /**
     * The argument may be null; it names which content changed.
     */
    void onContentChange(@Nullable String content);
}
