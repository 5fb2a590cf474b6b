package com.google.glass.net;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.net.URL;

/**
 * The setup server's actions and where to find the server.
 */
public final class ServerConstants {
  /**
   * {@link Settings.Global} key of the server's base URL, e.g. {@code http://host:port}.
   */
  public static final String SERVER_URL_SETTING = "glass_server_url";

  /**
   * Auth token type asked for the Google account on authenticated requests.
   */
  public static final String AUTH_TOKEN_TYPE = "oauth2:setup";

  /**
   * A server action and its path below the base URL.
   */
  public enum Action {
    SETUP_USER_ACCOUNT("/setup/account"),
    IMAGE_PROXY("/image");

    private final String path;

    Action(String path) {
      this.path = path;
    }

    public String getPath() {
      return path;
    }
  }

  private ServerConstants() {}

  /**
   * Returns the action's URL on the server that {@link #SERVER_URL_SETTING} names.
   *
   * @throws IOException when the setting is not set
   */
  public static URL getUrl(Context context, Action action) throws IOException {
    String baseUrl = Settings.Global.getString(context.getContentResolver(), SERVER_URL_SETTING);
    if (baseUrl == null) {
      throw new IOException("No server URL in setting " + SERVER_URL_SETTING);
    }
    return new URL(baseUrl + action.getPath());
  }
}
