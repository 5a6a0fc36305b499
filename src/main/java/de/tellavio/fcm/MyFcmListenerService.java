/*
 * Receives Firebase Cloud Messaging callbacks for the app. New tokens are compared with the one
 * stored in the Paper "config" book, saved when they differ and announced on the app event bus.
 * Data messages are ignored unless their appId matches the app's and the stored
 * push_messages_accepted flag allows them. A message then becomes one of three things: a
 * PushCommand event, an AsyncPushNotification event when it carries an image URL, or a
 * notification shown through the application. Tapping a notification opens SplashScreen with the
 * component and chat channel as extras.
 */
package de.tellavio.fcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.lorvenix.gba.GbaApplication;
import de.lorvenix.gba.component.SplashScreen;
import de.lorvenix.gba.event.PushTokenChangedEvent;
import de.lorvenix.gba.push.AsyncPushNotification;
import de.lorvenix.gba.push.PushCommand;
import de.lorvenix.gba.utils.StringUtils;

import io.paperdb.Paper;

import java.net.URL;
import java.util.Map;
import java.util.Objects;

public class MyFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        String pushToken = Paper.book("config").read("pushToken");

        // A null stored value never equals the new token, so the first token is always written and
        // posted as a PushTokenChangedEvent; re-delivery of the same token posts nothing.
        if (!token.equals(pushToken)) {
            Paper.book("config").write("pushToken", token);
            ((GbaApplication) getApplication()).getEventBus().post(new PushTokenChangedEvent(token));
        }
    }

    /**
     * Called when message is received.
     *
     * @param message FCM message received.
     */

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        Log.d("MyFcmListenerService", ">> received push notification");

        GbaApplication app = (GbaApplication) getApplicationContext();

        String recipientAppId = data.get("appId");

        // A missing appId gives null here, and equals(null) is false, so such messages are dropped
        // without any effect.
        if (app.getAppId().equals(recipientAppId)) {

            // The default true means users who never saved a choice still receive notifications.
            Boolean receivePushNotifications = Paper.book().read("push_messages_accepted", true);

            if (!receivePushNotifications) {
                return;
            }

            String msg = data.get("message");
            String appName = data.get("title");
            String componentId = data.get("componentId");
            String sound = data.get("sound");
            String chatChannelId = data.get("chatChannelId");
            String imageUrl = data.get("imageUrl");

            String loginConfirmationUrl = data.get("loginConfirmationUrl");

            // This runs before the command check, so the confirmation URL and its message text are
            // stored even when the message turns out to be a command.
            if (loginConfirmationUrl != null) {
                Paper.book("pushNotificationInput").write("loginConfirmationUrl", loginConfirmationUrl);
                Paper.book("pushNotificationInput").write("loginConfirmationMsg", msg);
            }

            String soundId = data.get("soundId");

            // Only the presence of the "command" key matters, not its value. The "message" field
            // becomes the command text, and no notification is built.
            if (data.containsKey("command")) {
                PushCommand command = new PushCommand();
                command.setCommand(msg);
                command.setComponentId(componentId);

                app.getEventBus().post(command);
                return;
            }

            Integer badge = null;

            // The badge is parsed from the "badge" field, for example "3" gives 3. A value of "0"
            // is treated as no badge (null), and so is unparsable text such as "x", because the
            // exception is swallowed.
            if (data.containsKey("badge")) {
                try {
                    badge = Integer.parseInt(data.get("badge"));

                    if (badge == 0) {
                        badge = null;
                    }
                } catch (Throwable e) {
                    // invalid badge value: no badge
                }
            }

            Intent intent = new Intent(getApplicationContext(), SplashScreen.class);

            if (componentId != null) {
                intent.putExtra("componentId", componentId);
            }

            if (chatChannelId != null) {
                intent.putExtra("chatChannelId", chatChannelId);
            }

            // SINGLE_TOP with CLEAR_TOP reuses a SplashScreen already on top of the task instead
            // of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The request code follows the target, so FLAG_UPDATE_CURRENT only replaces the extras
            // of notifications for the same component and chat channel.
            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), Objects.hash(componentId, chatChannelId), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // This stays null on the direct path unless the URL parsed and a later step in the try
            // threw; in that case the parsed URL is passed on to showPushNotification.
            URL url = null;

            // if there is an image inside the message
            // hand the notification over to the async handler, which shows it
            // with the image
            if (StringUtils.isNotBlank(imageUrl)) {
                // A malformed imageUrl throws here, is logged, and the code falls through to a
                // plain notification without the image.
                try {
                    url = new URL(imageUrl);
                    AsyncPushNotification n = new AsyncPushNotification();
                    n.message = msg;
                    // Sound is enabled by the presence of the "sound" field, whatever its value;
                    // soundId is passed separately.
                    n.playSound = sound != null;
                    n.imageURL = url;
                    n.pIntent = pIntent;
                    n.soundId = soundId;
                    n.chatChannelId = chatChannelId;

                    n.badge = badge;

                    app.getEventBus().post(n);

                    return;
                } catch (Exception e) {
                    Log.e("MyFcmListenerService", e.getMessage());
                }
            }

            boolean playSound = sound != null;
            // appName comes from the "title" field. The full data map is forwarded as well.
            app.showPushNotification(appName, msg, playSound, soundId, pIntent, url, chatChannelId, badge, data);
        }
    }

}
