package it.h3g.mobileticketing;

/**
 * Kind of a MenuObject cell; MenuObject.setType(int) picks the value by its index.
 */
enum Type {

    /**
     * Keep this order: index 0 maps to BUTTON and index 1 to BANNER.
     */
    BUTTON,
    BANNER

}
