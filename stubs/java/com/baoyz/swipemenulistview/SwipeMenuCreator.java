/*
 * Replacement for the SwipeMenuListView library (com.baoyz.swipemenulistview), which no registry
 * reachable from this project serves. Written for this project from the calls the app makes.
 */
package com.baoyz.swipemenulistview;

/**
 * Fills the menu of one row; SwipeMenuListView calls it once for each row view it builds.
 */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
