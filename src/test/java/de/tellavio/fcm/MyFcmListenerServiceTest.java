/*
 * Tests the push listener service under Robolectric: each test feeds a new token or a data message
 * built by message() into the service and checks up to three results. Those are values written to
 * Paper books, events the app's event bus delivers to this test's onEvent methods, and
 * notifications recorded by the shadow NotificationManager. listen() runs before each test,
 * clearing the books and registering with the bus, so no test sees an earlier test's stored state.
 */
package de.tellavio.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.event.PushTokenChangedEvent;
import de.lorvenix.gba.push.PushCommand;

import io.paperdb.Paper;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyFcmListenerServiceTest {

  final GbaApplication app = (GbaApplication) RuntimeEnvironment.getApplication();
  final MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
  /**
   * Every event handed to either onEvent method, in arrival order; tests read it by index and cast
   * it to the expected type.
   */
  final List<Object> posted = new ArrayList<>();

  @Before public void listen() {
    // Paper keeps its books across tests
    Paper.book().destroy();
    Paper.book("config").destroy();
    // Registering this test object with the app's bus is what lets the onEvent methods below fill
    // posted.
    app.getEventBus().register(this);
  }

  public void onEvent(PushTokenChangedEvent event) {
    posted.add(event);
  }

  public void onEvent(PushCommand command) {
    posted.add(command);
  }

  /**
   * Arguments alternate key and value, so an odd count throws at the last key; a later pair
   * overrides the default appId, e.g. message("appId", "another-app") replaces this app's id.
   */
  RemoteMessage message(String... keysAndValues) {
    Map<String, String> data = new HashMap<>();
    data.put("appId", app.getAppId());
    for (int i = 0; i < keysAndValues.length; i += 2) {
      data.put(keysAndValues[i], keysAndValues[i + 1]);
    }
    return new RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build();
  }

  List<Notification> notifications() {
    // Reads what the shadow recorded as posted, so tests can inspect extras and tap intents
    // without a device.
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
  }

  @Test public void changedTokenIsStoredAndPostedOnce() {
    service.onNewToken("token-1");
    // The repeated, unchanged token must neither post a second event nor change the stored value.
    service.onNewToken("token-1");

    assertEquals("token-1", Paper.book("config").read("pushToken"));
    assertEquals(1, posted.size());
    assertEquals("token-1", ((PushTokenChangedEvent) posted.get(0)).token);
  }

  @Test public void messagesForOtherAppsOrOptedOutUsersShowNothing() {
    // The first message is dropped for its foreign appId; the second has the right appId but
    // arrives after the opt-out flag is written.
    service.onMessageReceived(message("appId", "another-app", "message", "Hallo"));
    Paper.book().write("push_messages_accepted", false);
    service.onMessageReceived(message("message", "Hallo"));

    assertTrue(notifications().isEmpty());
  }

  @Test public void commandIsPostedWithLoginConfirmationKeptAndNothingShown() {
    // A command key, even with an empty value, makes the message text "reload" the command name,
    // while the URL and text are kept in the pushNotificationInput book.
    service.onMessageReceived(message("command", "", "message", "reload", "componentId", "c7",
      "loginConfirmationUrl", "https://login.example/confirm"));

    PushCommand command = (PushCommand) posted.get(0);
    assertEquals("reload", command.getCommand());
    assertEquals("c7", command.getComponentId());
    assertEquals("https://login.example/confirm", Paper.book("pushNotificationInput").read("loginConfirmationUrl"));
    assertEquals("reload", Paper.book("pushNotificationInput").read("loginConfirmationMsg"));
    assertTrue(notifications().isEmpty());
  }

  @Test public void plainMessageShowsNotificationOpeningSplashScreen() {
    // Sound is present as an empty string and badge "3" becomes the notification number 3.
    service.onMessageReceived(message("title", "Neuigkeit", "message", "Hallo", "sound", "", "badge", "3",
      "componentId", "c7", "chatChannelId", "ch1"));

    Notification n = notifications().get(0);
    assertEquals("Neuigkeit", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Hallo", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(3, n.number);
    assertEquals(Notification.GROUP_ALERT_ALL, n.getGroupAlertBehavior()); // not silenced
    Intent tap = shadowOf(n.contentIntent).getSavedIntent();
    assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
    assertEquals("c7", tap.getStringExtra("componentId"));
    assertEquals("ch1", tap.getStringExtra("chatChannelId"));

    // a later message for another chat leaves this notification's target alone
    service.onMessageReceived(message("message", "Andere", "componentId", "c8", "chatChannelId", "ch2"));
    // The first notification's tap intent must still carry c7, so the second message may not
    // overwrite the first one's pending intent.
    assertEquals("c7", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("componentId"));
    assertEquals(2, notifications().size());
  }

  @Test public void messageWithImageUrlShowsNotificationWithThePicture() throws Exception {
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    // Port 0 lets the system choose a free port, which is read back to build the image URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/bild.png", exchange -> {
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    server.start();
    try {
      service.onMessageReceived(message("message", "Mit Bild",
        "imageUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/bild.png"));
      // The picture is expected to arrive asynchronously, so this polls up to 100 times at 50 ms,
      // about 5 seconds, and only then stops the server.
      for (int i = 0; i < 100 && notifications().isEmpty(); i++) {
        Thread.sleep(50);
      }
    } finally {
      server.stop(0);
    }

    Notification n = notifications().get(0);
    assertEquals("Mit Bild", n.extras.getString(Notification.EXTRA_TEXT));
    assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
  }

  /**
   * Badge "0" and the non-number "viele" both give number 0, the missing sound key gives silenced
   * alerts, and "kein link" gives no picture but still a notification.
   */
  @Test public void badgeZeroOrNotANumberAndMalformedImageUrlGivePlainNotifications() {
    service.onMessageReceived(message("message", "a", "badge", "0"));
    service.onMessageReceived(message("message", "b", "badge", "viele", "imageUrl", "kein link"));

    assertEquals(2, notifications().size());
    for (Notification n : notifications()) {
      assertEquals(0, n.number);
      assertEquals(Notification.GROUP_ALERT_SUMMARY, n.getGroupAlertBehavior()); // silenced
      assertEquals(null, n.extras.getParcelable(Notification.EXTRA_PICTURE));
    }
  }
}
