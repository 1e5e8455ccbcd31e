/*
 * Checks the two paths of MyFirebaseMessagingService and the token service. A message carrying
 * data schedules MyJobService and posts no notification, while a message with only a notification
 * body posts a notification whose tap opens PermissionActivity. receive builds a fresh service and
 * hands it one message. The token test compares the logged line with the token FirebaseInstanceId
 * reports.
 */
package sydavel.com.birddog;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Each call creates its own service instance, so nothing carries over between messages.
     */
    private static MyFirebaseMessagingService receive(RemoteMessage message) {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(message);
        return service;
    }

    @Test
    public void dataMessageSchedulesJobThatRuns() {
        // The payload map is non-empty and the notification body null, so only the data branch
        // should run.
        receive(new RemoteMessage("sender", Collections.singletonMap("deal", "42"), null));
        Intent job = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyJobService.class.getName(), job.getComponent().getClassName());
        assertEquals("my-job-tag", job.getStringExtra("tag"));
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());

        // The job is started from the same intent the service queued, so its tag extra reaches the
        // job as sent.
        Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1);
        assertTrue(TestData.logged("MyJobService", "Performing long running task in scheduled job"));
    }

    @Test
    public void notificationMessagePostsNotificationOpeningLauncher() {
        // Data null, body set: nothing is started and a notification is posted instead.
        MyFirebaseMessagingService service = receive(new RemoteMessage("sender", null, "New deal nearby"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts under notification id 0.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("FlipAnything Message", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New deal nearby", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(PermissionActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void tokenRefreshLogsTheToken() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        assertTrue(TestData.logged("MyFirebaseIIDService", "Refreshed token: " + FirebaseInstanceId.getInstance().getToken()));
    }
}
