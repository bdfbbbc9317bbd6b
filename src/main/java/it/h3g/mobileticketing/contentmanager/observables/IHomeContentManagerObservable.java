package it.h3g.mobileticketing.contentmanager.observables;

/**
 * Interface to which those who require homescreen's content can subscribe
 */
public interface IHomeContentManagerObservable {
    /**
     * Called with no argument whenever homescreen content changes.
     */
    void onContentChange();
}
