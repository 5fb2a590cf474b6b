// Stand-in for the setup server: a small HTTP server on 127.0.0.1 that serves the actions of
// ServerConstants. It knows the accounts of its user table users.tsv (account, display name and
// photo file, tab-separated, beside this class), tells a signed-in account its display name and
// photo URL, records the device ids, and scales and crops the photos for the image proxy.
package com.google.glass.stubs;

import com.google.glass.net.ServerConstants;
import com.google.googlex.glass.common.proto.ImageDownloadRequest;
import com.google.googlex.glass.common.proto.ResponseWrapper;
import com.google.googlex.glass.common.proto.SetupUserAccountRequest;
import com.google.googlex.glass.common.proto.SetupUserAccountResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public final class SetupServer {
  private static final String PHOTO_PATH = "/photos/";

  private final HttpServer server;
  /** Display name and photo file of each account. */
  private final Map<String, String[]> users = new HashMap<>();
  private final List<String> deviceIds = new CopyOnWriteArrayList<>();

  private SetupServer() throws IOException {
    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
        SetupServer.class.getResourceAsStream("users.tsv"), StandardCharsets.UTF_8))) {
      for (String line; (line = reader.readLine()) != null; ) {
        String[] fields = line.split("\t");
        if (fields.length == 3 && !line.startsWith("#")) {
          users.put(fields[0], new String[] {fields[1], fields[2]});
        }
      }
    }
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext(ServerConstants.Action.SETUP_USER_ACCOUNT.getPath(), exchange -> {
      SetupUserAccountRequest request =
          SetupUserAccountRequest.parseFrom(exchange.getRequestBody());
      send(exchange, 200, setupUserAccount(request, authToken(exchange)).toByteArray());
    });
    server.createContext(ServerConstants.Action.IMAGE_PROXY.getPath(), exchange -> {
      byte[] image = scaledPhoto(ImageDownloadRequest.parseFrom(exchange.getRequestBody()));
      send(exchange, image == null ? 404 : 200, image == null ? new byte[0] : image);
    });
  }

  /** Starts a server on a free port. */
  public static SetupServer start() throws IOException {
    SetupServer setupServer = new SetupServer();
    setupServer.server.start();
    return setupServer;
  }

  /** The URL to put in ServerConstants.SERVER_URL_SETTING. */
  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** Device ids of the accounts set up so far. */
  public List<String> deviceIds() {
    return deviceIds;
  }

  public void stop() {
    server.stop(0);
  }

  private ResponseWrapper setupUserAccount(SetupUserAccountRequest request, String authToken) {
    String account = SignInShadowAccountManager.accountForToken(authToken);
    if (account == null) {
      return ResponseWrapper.newBuilder().setErrorCode(ResponseWrapper.ErrorCode.NO_AUTH).build();
    }
    String[] user = users.get(account);
    if (user == null) {
      return ResponseWrapper.newBuilder()
          .setErrorCode(ResponseWrapper.ErrorCode.UNKNOWN_ACCOUNT)
          .build();
    }
    deviceIds.add(request.getDeviceId());
    SetupUserAccountResponse response = SetupUserAccountResponse.newBuilder()
        .setDisplayName(user[0])
        .setPhotoUrl(baseUrl() + PHOTO_PATH + user[1])
        .build();
    return ResponseWrapper.newBuilder()
        .setErrorCode(ResponseWrapper.ErrorCode.OK)
        .setPayload(response.toByteString())
        .build();
  }

  /**
   * Returns the PNG of the server's photo at the request's URL, scaled to cover the asked size
   * and cropped around its middle (SMART_CROP), or null for an unknown photo.
   */
  private byte[] scaledPhoto(ImageDownloadRequest request) throws IOException {
    String prefix = baseUrl() + PHOTO_PATH;
    if (!request.getUrl().startsWith(prefix)) {
      return null;
    }
    BufferedImage photo;
    try (InputStream in =
        SetupServer.class.getResourceAsStream(request.getUrl().substring(prefix.length()))) {
      photo = in == null ? null : ImageIO.read(in);
    }
    if (photo == null) {
      return null;
    }
    int width = request.getWidth();
    int height = request.getHeight();
    double scale = Math.max(
        (double) width / photo.getWidth(), (double) height / photo.getHeight());
    int scaledWidth = (int) Math.ceil(photo.getWidth() * scale);
    int scaledHeight = (int) Math.ceil(photo.getHeight() * scale);
    BufferedImage cropped = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = cropped.createGraphics();
    graphics.setRenderingHint(
        RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    graphics.drawImage(photo, (width - scaledWidth) / 2, (height - scaledHeight) / 2,
        scaledWidth, scaledHeight, null);
    graphics.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(cropped, "png", png);
    return png.toByteArray();
  }

  private static String authToken(HttpExchange exchange) {
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    return authorization != null && authorization.startsWith("Bearer ")
        ? authorization.substring("Bearer ".length())
        : null;
  }

  private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
