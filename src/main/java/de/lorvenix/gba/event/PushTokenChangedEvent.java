package de.lorvenix.gba.event;

/** Posted on the app's bus when the push token changed. */
public class PushTokenChangedEvent {

  public String token;

  public PushTokenChangedEvent(String token) {
    this.token = token;
  }
}
