/*
 * Declares an empty class with no fields, methods or superclass.
 */
package it.h3g.mobileticketing.services;

public class MyFirebaseMessagingService {
}
