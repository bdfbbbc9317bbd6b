/*
 * Callback through which CustomActionSheet reports the chosen ordering index.
 */
package it.h3g.mobileticketing.views;

public interface CustomActionSheetCallback {
    void onFinish(int indice);
}
