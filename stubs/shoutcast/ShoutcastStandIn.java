// Stand-in for a SHOUTcast stream server, which no package registry serves; it is not the real
// server. It streams one audio file, over and over, to each listener at the given bitrate, and
// answers the status page /7.html with the figures it counts from its own connections (current,
// peak and unique listeners), its configured maximum and bitrate, and the title it was given.
// It listens on 127.0.0.1 only and is no part of the app. Run it with the JDK alone:
//   java stubs/shoutcast/ShoutcastStandIn.java PORT AUDIO_FILE TITLE [MAX_LISTENERS] [BITRATE_KBPS]
// PORT 0 takes a free port. Once it listens it prints "listening on 127.0.0.1:<port>".

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ShoutcastStandIn {
  static byte[] audio;
  static String contentType;
  static String title;
  static int maxListeners;
  static int bitrate;
  static int currentListeners;
  static int peakListeners;
  /** Connections now listening, by client address; its size is the unique listeners. */
  static final Map<InetAddress, Integer> listeners = new HashMap<>();

  public static void main(String[] args) throws IOException {
    if (args.length < 3) {
      System.err.println("usage: java ShoutcastStandIn.java PORT AUDIO_FILE TITLE [MAX_LISTENERS] [BITRATE_KBPS]");
      System.exit(2);
    }
    audio = Files.readAllBytes(Path.of(args[1]));
    if (audio.length == 0) throw new IOException("empty audio file: " + args[1]);
    String type = URLConnection.guessContentTypeFromName(args[1]);
    contentType = type != null ? type : "audio/mpeg";
    title = args[2];
    maxListeners = args.length > 3 ? Integer.parseInt(args[3]) : 32;
    bitrate = args.length > 4 ? Integer.parseInt(args[4]) : 128;
    ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
    System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
    System.out.flush();
    while (true) {
      Socket client = server.accept();
      new Thread(() -> serve(client)).start();
    }
  }

  static void serve(Socket client) {
    try (client) {
      BufferedReader in = new BufferedReader(
          new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
      String request = in.readLine();
      if (request == null) return;
      for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
        // Headers are read past and not used.
      }
      String[] parts = request.split(" ");
      String path = parts.length > 1 ? parts[1] : "/";
      OutputStream out = client.getOutputStream();
      InetAddress address = client.getInetAddress();
      if (path.equals("/7.html")) {
        String status;
        synchronized (listeners) {
          // current, stream status (1: the file always feeds it), peak, max, unique, bitrate, title
          status = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
              + listeners.size() + "," + bitrate + "," + escape(title);
        }
        send(out, "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>" + status + "</body></html>");
      } else {
        join(address);
        try {
          send(out, "HTTP/1.0 200 OK\r\nContent-Type: " + contentType + "\r\n\r\n");
          stream(out);
        } finally {
          leave(address);
        }
      }
    } catch (IOException | InterruptedException e) {
      // The client went away.
    }
  }

  static void join(InetAddress address) {
    synchronized (listeners) {
      currentListeners++;
      peakListeners = Math.max(peakListeners, currentListeners);
      listeners.merge(address, 1, Integer::sum);
    }
  }

  static void leave(InetAddress address) {
    synchronized (listeners) {
      currentListeners--;
      listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
    }
  }

  /** Sends the file in a loop, a tenth of a second's bytes at the bitrate every 100 ms, until the client leaves. */
  static void stream(OutputStream out) throws IOException, InterruptedException {
    int chunk = Math.max(1, bitrate * 1000 / 8 / 10);
    int position = 0;
    while (true) {
      for (int left = chunk; left > 0; ) {
        int n = Math.min(left, audio.length - position);
        out.write(audio, position, n);
        left -= n;
        position = (position + n) % audio.length;
      }
      out.flush();
      Thread.sleep(100);
    }
  }

  static void send(OutputStream out, String text) throws IOException {
    out.write(text.getBytes(StandardCharsets.UTF_8));
    out.flush();
  }

  static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
