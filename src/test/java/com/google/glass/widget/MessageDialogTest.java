/*
 * Tests MessageDialog as shown by SetupActivity: auto-hide timing, one dialog replacing another,
 * and how taps and swipes reach a dialog. The listener records each callback in calls. onDone also
 * records whether the activity still shows a message at that moment, which shows whether done
 * comes before or after the dialog hides.
 */
package com.google.glass.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.google.glass.setup.SetupActivity;
import com.google.glass.testing.Input;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {
  /**
   * JUnit creates a new instance for each test, so each test starts with a fresh activity.
   */
  private final SetupActivity activity =
      Robolectric.buildActivity(SetupActivity.class).setup().get();
  private final List<String> calls = new ArrayList<>();

  /**
   * confirmCloses becomes the value onConfirmed returns.
   */
  private MessageDialog.Builder builder(final boolean confirmCloses) {
    return new MessageDialog.Builder(activity).setMessage("hello")
        .setListener(new MessageDialog.Listener() {
          @Override
          public boolean onConfirmed() {
            calls.add("confirmed");
            return confirmCloses;
          }

          @Override
          public void onDismissed() {
            calls.add("dismissed");
          }

          @Override
          public void onDone() {
            calls.add("done, showing=" + activity.isMessageShowing());
          }
        });
  }

  @Test
  public void autoHides_thenReportsDone() {
    activity.showMessage(builder(false).build());
    // After 1900 ms the message still shows; by 2000 ms it has hidden and reported done.
    shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
    assertTrue(activity.isMessageShowing());
    shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    assertEquals(List.of("done, showing=false"), calls);
  }

  @Test
  public void replacedDialog_isDoneWhileTheNewOneShows() {
    activity.showMessage(builder(false).setAutoHide(false).build());
    activity.getContentView().setVisibility(View.GONE);
    // Replacing the message reports done for the first dialog while the new one is already
    // showing.
    activity.showMessage("next");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(List.of("done, showing=true"), calls);
  }

  @Test
  public void tapAndSwipe_reachTheDialogOnlyWhenItTakesThem() {
    // With confirm handling on, a tap calls onConfirmed, and returning false keeps the dialog up.
    // A swipe then dismisses it, and done follows once it has hidden.
    activity.showMessage(builder(false).setAutoHide(false).setHandleConfirm(true).build());
    Input.tap(activity);
    assertEquals(List.of("confirmed"), calls);
    assertTrue(activity.isMessageShowing());
    Input.swipeDown(activity);
    assertEquals(List.of("confirmed", "dismissed", "done, showing=false"), calls);

    calls.clear();
    // A dialog that cannot be dismissed and does not handle confirm takes neither gesture, so no
    // callbacks run and it stays up. The swipe reaches the activity, which asks the hidden helper
    // to sleep, and the tap starts an activity.
    activity.showMessage(builder(true).setAutoHide(false).setDismissable(false).build());
    Input.swipeDown(activity);
    Input.tap(activity);
    assertTrue(activity.isMessageShowing());
    assertEquals(List.of(), calls);
    assertEquals("Called goToSleep.", ShadowLog.getLogsForTag("HiddenApiHelper").get(0).msg);
    assertNotNull(shadowOf(activity).getNextStartedActivity());
  }
}
