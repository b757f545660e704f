package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Makes game dumps and packs by hand, in the formats the app reads (not a test). */
final class Dumps {
    /** The first profile's title and its build-id pins (Profile's table). */
    static final String TITLE = "040074A01BF12000", MAIN = "e25c90c1c136638885659fd55bf8a03b",
            SDK = "18265daea2105b31f25346adfbbd09b5";

    private Dumps() {}

    /** A dump folder: base/exefs/{main, sdk, main.npdm} and a romfs that passes the profile's check. */
    static File dump(File dir, String titleId) throws IOException {
        File exefs = new File(dir, "base/exefs");
        write(new File(exefs, "main"), nso(MAIN));
        write(new File(exefs, "sdk"), nso(SDK));
        byte[] npdm = new byte[128 + 24];
        npdm[0] = 'M'; npdm[1] = 'E'; npdm[2] = 'T'; npdm[3] = 'A';
        npdm[112] = (byte) 128;
        npdm[128] = 'A'; npdm[129] = 'C'; npdm[130] = 'I'; npdm[131] = '0';
        long id = Long.parseUnsignedLong(titleId, 16);
        for (int i = 0; i < 8; i++) npdm[128 + 16 + i] = (byte) (id >>> (8 * i));
        write(new File(exefs, "main.npdm"), npdm);
        write(new File(dir, "base/romfs/System/RegionLangMask.txt"),
                ("1\n2\n3\n" + MAIN + "\n").getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /** A finished pack that no simulator made, for the first profile's title. */
    static File pack(File dir) throws IOException {
        text(new File(dir, "pack.tsv"), "format\t1\ntarget\tandroid\ntitle_id\t" + TITLE
                + "\nname\tHand Pack\nversion\t0\nromfs\tbase/romfs\n"
                + "shaders\tshaders/v-65883461079b/dmsh_vk.lib\nmodules\tmain sdk\n"
                + "build\tmain=" + MAIN + "\nbuild\tsdk=" + SDK + "\n");
        for (String m : new String[] { "main", "sdk" }) {
            text(new File(dir, m + ".patched.bin"), "code");
            text(new File(dir, m + ".android.key"), "key\n");
        }
        text(new File(dir, "shaders/v-65883461079b/dmsh_vk.lib"), "lib");
        text(new File(dir, "shaders/v-65883461079b/inputs.tsv"),
                "inputs\t" + Profile.of(TITLE).shaderInputs + "\n");
        return dir;
    }

    /** Leaves the pack only an older shader library: version 0035e16073bf, stamped with this build's ABI. */
    static File older(File pack) throws IOException {
        Job.deleteTree(new File(pack, "shaders"));
        byte[] lib = new byte[128];
        ByteBuffer.wrap(lib).order(ByteOrder.LITTLE_ENDIAN).putInt(ShaderLibs.MAGIC).putInt(ShaderLibs.VERSION);
        System.arraycopy(TITLE.getBytes(StandardCharsets.US_ASCII), 0, lib, 40, 16);
        System.arraycopy("228b73bd10f6".getBytes(StandardCharsets.US_ASCII), 0, lib, ShaderLibs.STAMP_ABI_AT, ShaderLibs.STAMP_ABI_LEN);
        write(new File(pack, "shaders/v-0035e16073bf/dmsh_vk.lib"), lib);
        return pack;
    }

    private static byte[] nso(String buildId) {
        byte[] nso = new byte[0x100];
        nso[0] = 'N'; nso[1] = 'S'; nso[2] = 'O'; nso[3] = '0';
        for (int i = 0; i < buildId.length() / 2; i++)
            nso[0x40 + i] = (byte) Integer.parseInt(buildId.substring(2 * i, 2 * i + 2), 16);
        return nso;
    }

    static void text(File f, String s) throws IOException {
        write(f, s.getBytes(StandardCharsets.UTF_8));
    }

    private static void write(File f, byte[] b) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
    }
}
