/*
 * Contract for a navigation entry that has a title and subtitle and reacts to click and long
 * click.
 */
package net.nightwhistler.pageturner.view;

public interface NavigationCallback {

    public void onClick();
    public void onLongClick();

    public String getTitle();
    public String getSubtitle();

}
