package com.mivirel.fonts;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Downloads remote font files into a dedicated on-disk cache directory and
 * returns a {@link File} that {@link android.graphics.Typeface#createFromFile}
 * can load.
 *
 * <p>The cache is keyed by a SHA-256 of the source URL and kept inside one
 * self-created subdirectory of the given cache directory.
 */
final class FontFileCache {

  private static final String DIRECTORY_NAME = "orbit-fonts";
  private static final int CONNECT_TIMEOUT_MILLISECONDS = 10_000;
  private static final int READ_TIMEOUT_MILLISECONDS = 30_000;
  private static final int COPY_BUFFER_BYTES = 8_192;

  // Only .ttf/.otf files are accepted; any other extension is rejected.
  private static final List<String> SUPPORTED_EXTENSIONS = Arrays.asList("ttf", "otf");

  private FontFileCache() {}

  /**
   * Returns a cached {@link File} for {@code sourceUrl}, downloading it first
   * if it isn't already present. Reuses a cached file (non-empty) instead of
   * re-downloading. Blocks the calling thread for the full download — call
   * this off the JS thread.
   */
  static File fetch(File cacheDir, String sourceUrl) throws IOException {
    // The check runs before any directory or network work, so a URL with an unsupported extension
    // fails without touching the disk.
    String extension = supportedExtension(sourceUrl);

    File directory = new File(cacheDir, DIRECTORY_NAME);
    if (!directory.isDirectory()) {
      directory.mkdirs();
      // Re-checking isDirectory instead of trusting the mkdirs result also covers a directory
      // created by another thread in the meantime.
      if (!directory.isDirectory()) {
        throw new IOException("could not create the font cache directory: " + directory);
      }
    }

    // The key covers the whole URL, so the same font behind two different query strings is cached
    // twice.
    File cachedFile = new File(directory, cacheKey(sourceUrl) + "." + extension);
    // A zero-length file is never counted as a hit and is downloaded again.
    if (cachedFile.isFile() && cachedFile.length() > 0) {
      return cachedFile;
    }

    download(sourceUrl, cachedFile, directory);
    return cachedFile;
  }

  private static String supportedExtension(String sourceUrl) throws IOException {
    String path = new URL(sourceUrl).getPath();
    int dotIndex = path.lastIndexOf('.');
    // getPath drops the query, so "/a/Inter.TTF?v=2" gives "ttf". A path with no dot gives "", and
    // "/f.d/x" gives "d/x"; both are rejected below.
    String extension = dotIndex > 0 ? path.substring(dotIndex + 1).toLowerCase(Locale.ROOT) : "";
    if (!SUPPORTED_EXTENSIONS.contains(extension)) {
      throw new IOException(
          "cannot register a font from "
              + sourceUrl
              + " — Typeface.createFromFile registers .ttf/.otf only");
    }
    return extension;
  }

  private static void download(
      String sourceUrl, File destination, File cacheDirectory)
      throws IOException {
    // Download to a temp file in the same directory, then rename it into
    // place, so a partially-written file is never taken for a cache hit.
    File temporaryFile = File.createTempFile("font", ".part", cacheDirectory);
    HttpURLConnection connection =
        (HttpURLConnection) FirebasePerfUrlConnection.instrument(new URL(sourceUrl).openConnection());
    connection.setConnectTimeout(CONNECT_TIMEOUT_MILLISECONDS);
    connection.setReadTimeout(READ_TIMEOUT_MILLISECONDS);
    try {
      // Any status other than 200, including other 2xx codes, fails the download.
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        throw new IOException(
            "font download failed: HTTP " + status + " for " + sourceUrl);
      }
      try (InputStream input = connection.getInputStream();
          OutputStream output = new FileOutputStream(temporaryFile)) {
        byte[] buffer = new byte[COPY_BUFFER_BYTES];
        int byteCount;
        while ((byteCount = input.read(buffer)) != -1) {
          output.write(buffer, 0, byteCount);
        }
      }
      if (!temporaryFile.renameTo(destination)) {
        throw new IOException("could not move the downloaded font into " + destination);
      }
    } finally {
      connection.disconnect();
      // After a successful rename the temp file is gone and this does nothing. On any failure it
      // removes the partial file.
      temporaryFile.delete();
    }
  }

  private static String cacheKey(String sourceUrl) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] hash = digest.digest(sourceUrl.getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder(hash.length * 2);
      for (byte b : hash) {
        // Each byte becomes two lowercase hex digits, with -1 becoming "ff", so a 32-byte digest
        // gives a 64-character file name.
        hex.append(String.format(Locale.ROOT, "%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException cannotHappen) {
      throw new IllegalStateException("SHA-256/UTF-8 are guaranteed by the platform", cannotHappen);
    }
  }
}
