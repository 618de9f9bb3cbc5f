package com.fenvirel.taylorlover;

import android.content.Context;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Host part (not app code): plays the decoder's part for Robolectric's ShadowMediaPlayer, which
 * reads no media itself. Each data source the app sets (an asset's file descriptor, a file path, an
 * http URL) is opened and its WAV header read, and the player is given the duration found there.
 * A source that is no WAV file gets no media info, so setDataSource fails as on a device that
 * can't decode it.
 */
public final class HostMedia {
  private HostMedia() {
  }

  public static void install(Context context) {
    DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
      @Override
      public String toString(FileDescriptor fd, long offset) {
        String key = fd + "@" + offset;
        try {
          // A positional read leaves the descriptor's own offset alone; the stream is not closed
          // because that would close the app's descriptor.
          ByteBuffer head = ByteBuffer.allocate(4096);
          int n = new FileInputStream(fd).getChannel().read(head, offset);
          ShadowMediaPlayer.MediaInfo info = wavInfo(new ByteArrayInputStream(head.array(), 0, Math.max(n, 0)));
          if (info != null) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), info);
        } catch (IOException e) {
          // no media info: the player fails on this source
        }
        return key;
      }
    });
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        try {
          InputStream in = path.startsWith("/") ? new FileInputStream(path) : new URL(path).openStream();
          try {
            return wavInfo(in);
          } finally {
            in.close();
          }
        } catch (IOException e) {
          return null;
        }
      }
    });
  }

  /** The duration that a WAV header gives (data bytes / byte rate), ready at once; null if no WAV. */
  static ShadowMediaPlayer.MediaInfo wavInfo(InputStream stream) throws IOException {
    DataInputStream in = new DataInputStream(stream);
    byte[] id = new byte[4];
    in.readFully(id);
    if (!"RIFF".equals(new String(id, "US-ASCII"))) return null;
    in.skipBytes(8);
    long byteRate = 0;
    while (true) {
      in.readFully(id);
      String chunk = new String(id, "US-ASCII");
      long size = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
      if ("data".equals(chunk)) {
        return byteRate > 0 ? new ShadowMediaPlayer.MediaInfo((int) (size * 1000 / byteRate), 0) : null;
      }
      if ("fmt ".equals(chunk)) {
        in.skipBytes(8);
        byteRate = Integer.reverseBytes(in.readInt()) & 0xFFFFFFFFL;
        size -= 12;
      }
      in.skipBytes((int) (size + (size & 1)));
    }
  }
}
