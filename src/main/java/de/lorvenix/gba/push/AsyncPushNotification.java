package de.lorvenix.gba.push;

import android.app.PendingIntent;

import java.net.URL;

/** A push notification whose picture must be downloaded first; posted on the app's bus. */
public class AsyncPushNotification {

  public String message;
  public boolean playSound;
  public URL imageURL;
  public PendingIntent pIntent;
  public String soundId;
  public String chatChannelId;
  public Integer badge;
}
