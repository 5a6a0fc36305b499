package de.lorvenix.gba.event;

/** Posted on the app's bus to show the link screen's "Info" button. */
public class ToggleInfoMenuButton {

}
