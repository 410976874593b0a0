/*
 * Contract for a tab that can refresh itself, track whether it is shown, play and shuffle.
 */
package com.galvino.android.muzigridplayer;

public interface GalvinoTab {
    public void refresh();
    public void setShown(boolean shown);
    public void play();
    public void shuffle();
}
