package dev.daltavik.android;

import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/*
 * Preflight for on-device extraction: the dump layout (see DumpLayout) and the
 * free space beside the dump.
 */
final class DumpCheck {
  private DumpCheck() {
  }

  /** Free space required beside the dump (2 GiB). */
  static final long NEED_BYTES = 2L << 30;

  static final class Result {
    File dump;
    /** Blocking problem, or null. */
    String error;
    String titleId;
    long version;
    /** -1 until known. */
    long build = -1;
    Map<String, String> buildIds = new LinkedHashMap<>();
    int dlc;
    boolean otherBuild;
    boolean untested;
    String detail = "";
    long free;
    /** Work directory beside the dump; null when the layout check failed. */
    File work;

    boolean ok() {
      return error == null;
    }
  }

  static Result check(File dump, boolean needSpace) {
    return check(dump, needSpace, false);
  }

  static Result check(File dump, boolean needSpace, boolean defer) {
    var r = new Result();
    r.dump = dump;
    r.error = check(r, needSpace, defer);
    return r;
  }

  private static String check(Result r, boolean needSpace, boolean defer) {
    var found = DumpLayout.find(r.dump, defer);
    r.titleId = found.titleId;
    r.otherBuild = found.otherBuild;
    r.untested = found.untested;
    r.detail = found.detail;
    // An early return leaves build at -1 and work null, and skips the space check and directory
    // creation.
    if (found.error != null) return found.error;
    r.version = found.version;
    r.build = found.build;
    for (var e : found.buildIds.entrySet()) r.buildIds.put(e.getKey(), e.getValue());
    r.dlc = found.dlc;

    return check(r, needSpace);
  }

  /** <dump dir>/<title id>-work */
  static java.io.File workOf(java.io.File dump, String titleId) {
    var parent = dump.getAbsoluteFile().getParentFile();
    // A path with no parent, such as a filesystem root, puts the work directory under the dump
    // itself.
    return new java.io.File(parent != null ? parent : dump, titleId + "-work");
  }

  static String versionPath(File root, long version, String titleId) {
    return DumpLayout.path(root, version, titleId);
  }

  private static String check(Result r, boolean needSpace) {
    r.work = workOf(r.dump, r.titleId);
    // Measure the work dir if it exists, else the directory it would go in.
    var probe = r.work.isDirectory() ? r.work : r.work.getParentFile();
    try {
      r.free = new StatFs(probe.getPath()).getAvailableBytes();
    } catch (IllegalArgumentException e) {
      return "无法读取可用空间：" + probe + ".";
    }
    if (needSpace && r.free < NEED_BYTES)
      return String.format(Locale.ROOT, "准备需要转储旁边有 %.1f GB 可用空间；%s 只有 %.2f GB 可用。", 2D,
        probe, r.free / 1.073741824e9D);
    // The directory is only created once the space check has passed or was not required.
    File onDevice = new File(r.work, "ondevice");
    if (!onDevice.isDirectory() && !onDevice.mkdirs())
      return "无法创建 " + onDevice + "：" + "转储旁边的文件夹不可写。";
    return null;
  }

  /** Reads the 0x60-byte NSO header and extracts its build id. */
  static String nsoBuildId(File nso) throws IOException {
    try (var in = new RandomAccessFile(nso, "r")) {
      var header = new byte[0x60];
      // A file shorter than 0x60 bytes throws EOFException here.
      in.readFully(header);
      return nsoBuildId(header, nso.getName());
    }
  }

  static String nsoBuildId(byte[] header, String name) throws IOException {
    return BuildCheck.nsoBuildId(header, name);
  }
}
