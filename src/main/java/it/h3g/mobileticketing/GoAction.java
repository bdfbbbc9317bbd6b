/*
 * A fixed set of six action categories, each with a display label that toString returns and an
 * integer code from 0 to 5 in declaration order.
 */
package it.h3g.mobileticketing;

enum GoAction {

    TRASPORTI_URBANI ("Trasporti Urbani", 0),
    ZTL ("ZTL", 1),
    PARCHEGGIO ("Parcheggio", 2),
    SOSTA_CON_RICARICA ("Sosta con ricarica", 3),
    ENTERTAINMENT ("Entertainment", 4),
    ALTRO ("Altro", 5)
    ;

    @Override
    public String toString(){
        return stringValue;
    }

    GoAction(String stringValue, int intValue) {
        this.stringValue = stringValue;
        this.intValue = intValue;
    }

    private String stringValue;
    private int intValue;

}
