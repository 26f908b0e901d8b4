/*
 * Boots the app through its launcher intent under Robolectric. It then reads back the last URL
 * loaded into MainActivity's static page and the ids of the registered notification channels, so
 * both checks see state left behind by activity setup.
 */
package in.ixtenix.erp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a phone does, the application and then the launcher's MainActivity, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startOpensTheShopWithTheFiveChannels() {
    var app = RuntimeEnvironment.getApplication();
    var launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup() runs the activity through create, start and resume, so the page load and channel
    // registration must have happened by the time it returns.
    Robolectric.buildActivity(MainActivity.class, launch).setup();
    var url = shadowOf(MainActivity.page).getLastLoadedUrl();
    // Sorting makes the printed list come out in one order from run to run.
    var channels = app.getSystemService(NotificationManager.class).getNotificationChannels().stream()
        .map(NotificationChannel::getId).sorted().toList();
    System.out.println(MobileFeatures.appName() + " shows " + url + "\nchannels: " + channels);
    assertEquals("https://shop.northwind-chemists.example/?view=shop", url);
    // Only ids with the pharmacy_ prefix are counted, so channels with other ids don't change the
    // result.
    assertEquals(5, channels.stream().filter(id -> id.startsWith("pharmacy_")).count());
  }
}
