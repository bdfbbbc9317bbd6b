package it.h3g.mobileticketing.contentmanager.observables;

/**
 * Interface to which those who require services's content can subscribe
 */
public interface IServicesContentManagerObservable {
    /**
     * The argument names which content changed.
     */
    void onContentChange(String content);
}
