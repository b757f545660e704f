package dev.daltavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Zip에서 GPU driver를 설치한다.
 * 임시 디렉터리에 풀고, meta.json을 검증하고, 기존 driver를 교체한다.
 * 모든 설치는 {@link #LOCK}으로 직렬화된다.
 */
final class DriverZip {
    /**
     * zip 안 파일이 이보다 많으면 driver가 아니다.
     */
    static final int MAX_FILES = 256;
    /**
     * 압축을 푸는 임시 디렉터리. {@link #recover}가 삭제한다.
     */
    static final String INSTALLING = ".installing";
    /**
     * 교체 중 기존 driver를 잠시 옮겨 두는 이름의 접두사.
     */
    static final String REPLACED = ".replaced-";
    /**
     * Serializes installs within this process only.
     */
    private static final Object LOCK = new Object();
    /**
     * meta.json 최대 크기. 이보다 크면 읽지 않는다.
     */
    static final int MAX_META = 64 * 1024;
    /** 풀린 파일 전체 크기 상한. */
    static final long MAX_BYTES = 512L * 1024 * 1024;

    private DriverZip() {
    }

    /**
     * 재귀 삭제.
     *
     * @param file 삭제할 파일 또는 디렉터리
     */
    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }

    /**
     * 디렉터리 이름으로 쓸 label을 만든다. [A-Za-z0-9._-] 밖의 문자는 '_'로 바꾸고,
     * 앞쪽의 '.'/'_'를 없애고, 64자로 자른다.
     *
     * @param name 원래 이름
     * @return 정리된 이름, 남는 것이 없으면 <code>""</code>
     */
    static String safe(String name) {
        // "../My Driver!" becomes ".._My_Driver_" and then "My_Driver_". Stripping leading dots
        // keeps labels away from ".", ".." and the INSTALLING and REPLACED names.
        String trimmed = name.replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("^[._]+", "");
        return trimmed.length() > 64 ? trimmed.substring(0, 64) : trimmed;
    }

    /**
     * 중단된 설치의 흔적을 정리한다. 임시 디렉터리는 지우고, 옮겨 둔 기존 driver는
     * 원래 이름으로 되돌린다.
     *
     * @param dir driver들을 담는 디렉터리
     */
    static void recover(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File leftover : children) {
            String name = leftover.getName();
            if (name.equals(INSTALLING)) {
                deleteTree(leftover);
                continue;
            }
            if (!name.startsWith(REPLACED)) continue;
            File target = new File(dir, name.substring(REPLACED.length()));
            // 원래 이름이 이미 있거나 되돌릴 수 없으면 지운다
            if (target.exists() || !leftover.renameTo(target)) deleteTree(leftover);
        }
    }

    /**
     * meta.json을 읽는다. 파일이 없거나, {@link #MAX_META}보다 크거나, 읽을 수 없으면 null.
     */
    static byte[] readMeta(File metaFile) {
        // The length check comes before reading so an oversized meta.json is never loaded into
        // memory.
        if (!metaFile.isFile() || metaFile.length() > MAX_META) return null;
        try (InputStream in = new FileInputStream(metaFile)) {
            return in.readAllBytes();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /**
     * zip에서 driver 하나를 풀어 dir 아래에 설치한다.
     *
     * @param dir         driver들을 담는 디렉터리
     * @param zip         zip 스트림
     * @param fallbackZip meta.json에 이름이 없을 때 쓸 이름
     * @param meta        meta.json 해석기
     * @return 설치된 driver 디렉터리
     * @throws IOException zip을 읽을 수 없거나 driver 패키지가 아닐 때
     */
    static File install(File dir, InputStream zip, String fallbackZip, MetaReader meta) throws IOException {
        synchronized (LOCK) {
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("无法创建 " + dir);
            // Must run before mkdirs: a leftover ".installing" would make mkdirs return false and
            // fail the install.
            recover(dir);
            File staging = new File(dir, INSTALLING);
            if (!staging.mkdirs())
                throw new IOException("无法创建 " + staging);
            try {
                return unpack(dir, staging, zip, fallbackZip, meta);
            } catch (IOException e) {
                // Zip stream failures often carry no message, so the exception class name is
                // reported instead.
                if (e.getMessage() == null || e.getMessage().isEmpty())
                    throw new IOException("无法读取该 zip（已损坏或被截断："
                            + e.getClass().getSimpleName() + ")", e);
                throw e;
            } catch (RuntimeException e) {
                // Malformed entries, such as names that are not UTF-8, surface as unchecked
                // exceptions. Here they become IOExceptions.
                throw new IOException("无法读取该 zip（已损坏，或其中文件名不是 UTF-8）："
                        + (e.getMessage() != null ? e.getMessage()
                        : e.getClass().getSimpleName()), e);
            } finally {
                // After a successful rename the staging path no longer exists, so this only clears
                // failed attempts.
                deleteTree(staging);
            }

        }
    }

    private static File unpack(File dir, File staging, InputStream zip, String fallbackZip,
                               MetaReader meta) throws IOException {
        try (ZipInputStream in = new ZipInputStream(zip)) {
            ZipEntry entry;
            byte[] buffer = new byte[65536];
            long written = 0;
            int count = 0;
            while ((entry = in.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Keeps only the last path component, so "a/b/lib.so" and "../lib.so" both land
                // directly in staging. Entries with the same final name overwrite each other.
                String name = new File(entry.getName().replace('\\', '/')).getName();
                // Dot-names are skipped, so no entry can write ".installing" or a REPLACED name.
                if (name.isEmpty() || name.startsWith(".")) continue;
                if (++count > MAX_FILES)
                    throw new IOException("文件超过 " + MAX_FILES + " 个：不是驱动 zip");
                try (OutputStream out = new FileOutputStream(new File(staging, name))) {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        written += n;
                        // The total covers all entries, not each file.
                        if (written > MAX_BYTES)
                            throw new IOException("解压后超过 512 MB：不是驱动 zip。");
                        out.write(buffer, 0, n);
                    }
                }
            }
        }

        byte[] metaBytes = readMeta(new File(staging, "meta.json"));
        String[] fields = metaBytes == null ? null : meta.read(metaBytes);
        if (fields == null)
            throw new IOException("zip 中没有 meta.json：不是驱动包（或不是 zip）。");
        String lib = fields[1] != null ? fields[1] : "";
        // The library must be a bare file name that exists among the unpacked files.
        if (lib.isEmpty() || lib.contains("/") || lib.contains("\\") || !new File(staging, lib).isFile())
            throw new IOException("meta.json 指定了 " + (lib.isEmpty() ? "没有库文件"
                    : lib + "，但它不在 zip 里"));
        String rawName = fields[0] != null ? fields[0] : "";
        String safe = safe(rawName);
        // The name comes from meta.json first, then the zip name, then "driver".
        if (safe.isEmpty()) safe = safe(fallbackZip);
        if (safe.isEmpty()) safe = "driver";

        File target = new File(dir, safe);
        File parked = new File(dir, REPLACED + safe);
        // Clears a parked copy left by an earlier run so the rename below can use its name.
        deleteTree(parked);
        if (target.exists() && !target.renameTo(parked))
            throw new IOException("无法替换已安装的 " + safe);
        if (!staging.renameTo(target)) {
            // Puts the old driver back. If that also fails, the old driver stays parked, and
            // recover() restores it on the next install.
            if (parked.exists() && !parked.renameTo(target))
                throw new IOException("无法把驱动移动到 " + target
                        + "（较早的那个保留为 " + parked + ")");
            throw new IOException("无法把驱动移动到 " + target);
        }
        // The old driver is deleted only once the new one holds its name.
        deleteTree(parked);
        return target;
    }

    /**
     * meta.json 해석기.
     */
    interface MetaReader {
        /**
         * @param json meta.json 내용
         * @return <code>{name, library}</code>, 해석할 수 없으면 null
         */
        String[] read(byte[] json);
    }
}
