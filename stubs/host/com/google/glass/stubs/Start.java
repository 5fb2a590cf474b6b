// The start: runs the setup app under Robolectric, which stands in for the device. It starts the
// server replacement on 127.0.0.1, points the server setting at it, launches the activity that
// the manifest names for the launcher, and prints the texts that the screen shows. Run it with
// the README's start command; `mvn test` does not pick it up.
package com.google.glass.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.glass.net.ServerConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    SetupServer server = SetupServer.start();
    try {
      Application app = RuntimeEnvironment.getApplication();
      Settings.Global.putString(app.getContentResolver(), ServerConstants.SERVER_URL_SETTING,
          server.baseUrl());
      Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
      Class<? extends Activity> launcher =
          Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
      Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
      System.out.println("Screen of " + launcher.getSimpleName() + ":");
      printTexts(activity.getWindow().getDecorView());
    } finally {
      server.stop();
    }
  }

  private static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView) {
      System.out.println("  " + ((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
