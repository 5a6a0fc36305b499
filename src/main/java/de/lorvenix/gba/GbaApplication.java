/*
 * Holds the state that the app's screens share and shows push notifications. At startup it
 * initialises Paper storage and registers itself on its own EventBus. On Android O and later it
 * also creates the notification channel that every push uses. Screens read the bus, the single
 * HtmlLoader and the active fragment through its getters. A push that carries a picture reaches
 * showPushNotification through onEventAsync, which downloads the picture before the notification
 * is posted under a fresh id.
 */
package de.lorvenix.gba;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.greenrobot.event.EventBus;
import de.lorvenix.R;
import de.lorvenix.gba.push.AsyncPushNotification;
import de.tellavio.webview.HtmlLoader;

import io.paperdb.Paper;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class GbaApplication extends Application {

  /**
   * Used both when the channel is created and in each builder; on O and later, a notification
   * posted to a channel that does not exist is not shown.
   */
  private static final String PUSH_CHANNEL_ID = "push";

  /**
   * A bus of its own rather than the library's default one, so posts and registrations only meet
   * when they go through getEventBus.
   */
  private final EventBus eventBus = new EventBus();
  private final HtmlLoader htmlLoader = new HtmlLoader();
  /**
   * Null until MainActivity5 sets its start component here.
   */
  private GbaFragment activeFragment;
  private boolean activityStarted;
  /**
   * Pre-incremented before each notify, so ids run 1, 2, 3 and a new push never replaces an
   * earlier one.
   */
  private int notificationId;

  @Override public void onCreate() {
    super.onCreate();
    // Must run before any Paper read or write, and Application.onCreate runs before any activity
    // is created.
    Paper.init(this);
    eventBus.register(this);
    // Notification channels exist only from API 26; on older versions the channel id given to the
    // builder is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
        new NotificationChannel(PUSH_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
    }
  }

  public EventBus getEventBus() {
    return eventBus;
  }

  /** The "appId" that push messages for this app carry. */
  public String getAppId() {
    return getString(R.string.app_id);
  }

  public int getAppColor() {
    return ContextCompat.getColor(this, R.color.app_color);
  }

  public boolean isInvertedIcons() {
    return getResources().getBoolean(R.bool.inverted_icons);
  }

  public GbaFragment getActiveFragment() {
    return activeFragment;
  }

  public void setActiveFragment(GbaFragment activeFragment) {
    this.activeFragment = activeFragment;
  }

  public HtmlLoader getHtmlLoader() {
    return htmlLoader;
  }

  public void setActivityStarted(boolean activityStarted) {
    this.activityStarted = activityStarted;
  }

  /** A push message with a picture; it arrives off the main thread, so the picture can be downloaded. */
  public void onEventAsync(AsyncPushNotification n) {
    // Gives no title, so the app name is used, and no data map.
    showPushNotification(null, n.message, n.playSound, n.soundId, n.pIntent, n.imageURL, n.chatChannelId, n.badge, null);
  }

  public void showPushNotification(String title, String msg, boolean playSound, String soundId, PendingIntent pIntent,
    URL imageUrl, String chatChannelId, Integer badge, Map<String, String> data) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, PUSH_CHANNEL_ID)
      .setSmallIcon(android.R.drawable.stat_notify_chat)
      .setContentTitle(title != null ? title : getString(R.string.app_name))
      .setContentText(msg)
      .setContentIntent(pIntent)
      .setAutoCancel(true)
      .setSilent(!playSound);
    if (playSound) {
      builder.setDefaults(NotificationCompat.DEFAULT_SOUND);
    }
    if (badge != null) {
      builder.setNumber(badge);
    }
    if (imageUrl != null) {
      // openStream blocks on the network, so this must not run on the main thread;
      // try-with-resources closes the stream even when decoding fails.
      try (InputStream in = imageUrl.openStream()) {
        Bitmap picture = BitmapFactory.decodeStream(in);
        builder.setLargeIcon(picture).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
      } catch (Exception e) {
        Log.e("GbaApplication", "push picture not loaded: " + imageUrl, e);
      }
    }
    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(++notificationId, builder.build());
  }
}
