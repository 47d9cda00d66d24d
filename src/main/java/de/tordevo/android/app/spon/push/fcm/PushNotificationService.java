/*
 * Receives Firebase messages and turns qualifying data payloads into shown notifications.
 * onMessageReceived flattens the payload with parseDataPayload and acts only when isFCM parses as
 * true and a title, body or url is present. It then builds a PushNotification with decoded,
 * absolute URLs and drops it if push state is off or the duplicate filter flags it. Otherwise it
 * stores the mapped tag in a DataStore string set and hands the notification to PushNotifier.
 * onNewToken leaves tag registration or syncing to PushTagManager.
 */
package de.tordevo.android.app.spon.push.fcm;

import app.analytics.SettingsKeyRegistry;

import app.push.PushNotification;
import app.push.PushNotifier;

import app.push2.PushDuplicateFilter;
import app.push2.PushTagManager;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.datastore.preferences.core.Preferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.tordevo.android.app.spon.application.MainApplication;

import app.util.BottomPrintMapper;
import app.util.UrlUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.AppInfo;
import app.util2.StringUtils;

import app.session.PushPreferences;

/**
 * Firebase messaging service that shows incoming push notifications and
 * handles new device tokens.
 */
public final class PushNotificationService extends FirebaseMessagingService {

    /**
     * Returns the data payload of the push notification.
     *
     * If the data map has a "data" entry, that entry is parsed as a JSONObject
     * and its key/values are returned; otherwise the data map itself is returned.
     */
    @NonNull
    private Map parseDataPayload(@NonNull final RemoteMessage remoteMessage) {
        final Map data = remoteMessage.getData();
        Map dataPayload = null;

        if (data.containsKey("data")) {
            dataPayload = new HashMap<String,String>();

            // The cast relies on the FCM data map holding String values.
            final String dataString = (String) (data.get("data"));

            // A present but null "data" entry yields an empty map, which then fails the isFCM
            // check.
            if (dataString != null) {
                try {
                    final JSONObject jObject = new JSONObject(dataString.trim());
                    final Iterator<?> keys = jObject.keys();

                    while( keys.hasNext() ){
                        final String key = (String) keys.next();
                        final String value = jObject.getString(key);

                        dataPayload.put(key, value);
                    }
                }
                catch (final JSONException e) {
                    // On malformed JSON, the keys read before the error stay in the map and the
                    // exception is only printed, so the result may be partial or empty instead of
                    // failing.
                    e.printStackTrace();
                }
            }
        }
        else {
            // With no wrapper key, the FCM data map is used directly, so top-level keys such as
            // isFCM are read as sent.
            dataPayload = data;
        }

        return dataPayload;
    }

    /**
     * Called when a message is received; shows a notification for it
     * if it is an FCM push notification.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(@NonNull final RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        final String from = remoteMessage.getFrom();
        final String fromText = from != null ? from : "unknown";
        Log.d("FCM_LOGGING", "onMessageReceived from: " + fromText);

        // data payload of the received push notification
        final Map dataPayload = parseDataPayload(remoteMessage);

        for (final Object entryMapObject : dataPayload.keySet()) {
            final String key = (String) entryMapObject;
            final Object value = dataPayload.get(key);

            Log.d("FCM_LOGGING", key + " -> " + value);
        }

        final String isFCM = (String)(dataPayload.get("isFCM"));
        // Boolean.parseBoolean ignores case and is false for anything other than "true": "TRUE"
        // passes, but "1" or "yes" does not. A missing key gives null, which is also rejected.
        final Boolean isFCMPushNotification = (
                isFCM != null ? Boolean.parseBoolean(isFCM) : null
        );

        if (isFCMPushNotification != null && isFCMPushNotification) {
            final String title = (String)(dataPayload.get("title"));
            final String description =	(String)(dataPayload.get("body"));
            final String url = (String)(dataPayload.get("url"));
            final String largeImageUrl = (String)(dataPayload.get("largeImageUrl"));
            final String smallImageUrl = (String)(dataPayload.get("smallImageUrl"));
            final String subscription = (String)(dataPayload.get("subscription"));
            final String sound = (String)(dataPayload.get("sound"));

            Log.d("FCM_LOGGING", "Data: Title: " + title);
            Log.d("FCM_LOGGING", "Data: Description: " + description);
            Log.d("FCM_LOGGING", "Data: url: " + url);
            Log.d("FCM_LOGGING", "Data: Large image url: " + largeImageUrl);
            Log.d("FCM_LOGGING", "Data: Small image url: " + smallImageUrl);
            Log.d("FCM_LOGGING", "Data: Subscription: " + subscription);

            // A push with none of title, body or url is ignored, even if it carries images or a
            // subscription.
            if (title != null || description != null || url != null) {
                final PushNotification pushNotification = new PushNotification();
                pushNotification.setTitle(title);
                pushNotification.setText(description);

                // Uri.decode first undoes percent-encoding, so %2F becomes /, before the URL is
                // made absolute.
                pushNotification.setUrl(
                        UrlUtils.INSTANCE.toAbsoluteUrl(Uri.decode(url))
                );

                pushNotification.setImageUrl(
                        UrlUtils.INSTANCE.toAbsoluteUrl(Uri.decode(largeImageUrl))
                );

                pushNotification.setIconUrl(
                        UrlUtils.INSTANCE.toAbsoluteUrl(Uri.decode(smallImageUrl))
                );

                pushNotification.setCategory(subscription);

                // Silence is set only where sound is supported. A missing or empty sound value
                // makes the push silent.
                if (AppInfo.INSTANCE.isSoundSupported()) {
                    pushNotification.setSilent(StringUtils.isNullOrEmpty(sound));
                }

                // This is computed before the preference check, so the duplicate filter is
                // consulted even for pushes that are then dropped.
                final boolean isDuplicate = (
                        PushDuplicateFilter.INSTANCE.isDuplicateNotification(pushNotification)
                );

                // Return early when neither isC2dmEnabled nor isTestTopicSubscribed holds, or when
                // the push is a duplicate.
                if (
                    // Check user correct state
                    !(
                        PushPreferences.isC2dmEnabled()
                        || PushPreferences.isTestTopicSubscribed()
                    )
                    // Show push if no duplicate detected.
                    || isDuplicate
                ) {
                    return;
                }

                // remember the tag of the last push
                final String tag = BottomPrintMapper.INSTANCE.fromIssueType(subscription);

                // Only a non-empty tag is added to the stored push tag set, yet the tag, even if
                // null, is still passed to the notifier.
                if (tag != null && !tag.isEmpty()) {
                    final Preferences.Key<Set<String>> pushTagKey = SettingsKeyRegistry.INSTANCE.getPushTagKey();
                    MainApplication.Companion.getInstance().getDataStoreManager().addToStringSet(
                            pushTagKey,
                            tag,
                            this
                    );
                }

                // The notification is shown last, after its tag has been stored.
                PushNotifier.INSTANCE.showNotification(pushNotification, tag);
            }
        }
    }

    /**
     * Reconcile push state when FCM hands us a new device token.
     */
    @Override
    public void onNewToken(@NonNull final String fcmDeviceToken) {
        super.onNewToken(fcmDeviceToken);
        Log.d("FCM_LOGGING", "onNewToken received");

        // Register the initial default tags if pending, otherwise sync the tags for the new token
        if (!PushTagManager.INSTANCE.registerInitialDefaultTagsIfPending(fcmDeviceToken)) {
            // Syncing runs only when registerInitialDefaultTagsIfPending returns false, so each
            // new token takes exactly one of the two paths.
            PushTagManager.INSTANCE.syncPushTagsForToken(fcmDeviceToken);
        }
    }
}
