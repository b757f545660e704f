package dev.daltavik.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What a game's page shows and applies from its profile's recommend column on this phone's driver. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    // driver.id=8,driver.version>=0x80320000|driver=system;any|res_preset=performance vegetation=off
    static final String OOT = "0400486024DEC000";
    // driver.id=8,driver.version&0xffc00000=0x80000000,driver.version&0x3ff000<0x320000|driver=18;any|upscaler=fsr3
    static final String FE = "04007EF01F8AE000";

    private static Recommend.State state(List<Recommend.State> states, String setting) {
        for (Recommend.State s : states) if (s.setting.equals(setting)) return s;
        return null;
    }

    private static void install(Context c, String folder, String facts) throws Exception {
        File d = new File(GpuDriver.root(c), folder);
        d.mkdirs();
        Files.write(new File(d, "meta.json").toPath(),
            "{\"name\":\"Turnip\",\"libraryName\":\"vulkan.so\"}".getBytes());
        Files.write(new File(d, "vulkan.so").toPath(), new byte[1]);
        Prefs.rememberFacts(c, folder, facts);
    }

    @Test
    public void newQualcommDriverGetsTheRecommendedSettingsAndChangesShow() {
        Context c = RuntimeEnvironment.getApplication();
        // The system driver as GLES names it: Adreno driver 819 is Vulkan 512.819.0.
        Prefs.rememberGlFacts(c, Recommend.glFacts("Qualcomm", "OpenGL ES 3.2 V@0819.0 (GIT@abc)"));

        Map<String, String> rec = Prefs.recommended(c, OOT);
        assertEquals(":system", rec.get("driver"));
        assertEquals("performance", rec.get("res_preset"));
        assertEquals("off", rec.get("vegetation"));
        assertFalse(Prefs.fullVegetation(c, OOT));
        assertEquals("performance", Prefs.resolutionChoice(c, OOT));

        List<Recommend.State> states = Prefs.recStates(c, OOT);
        assertEquals(0, Recommend.changedCount(states));
        assertNull(Recommend.changedLine(0));
        assertEquals("推荐", Recommend.tag(state(states, "vegetation")));
        assertTrue(Recommend.line(states, (k, v) -> Prefs.recCardName(c, OOT, k, v)).contains("完整植被 off"));
        // A setting with no recommendation carries no tag.
        assertNull(Recommend.tag(state(states, "fps_cap")));

        // The player turns full vegetation on: the page counts one change, "推荐" puts it back.
        Prefs.fullVegetation(c, OOT, true);
        states = Prefs.recStates(c, OOT);
        assertEquals(1, Recommend.changedCount(states));
        assertEquals("已改动", Recommend.tag(state(states, "vegetation")));
        assertTrue(Recommend.changedLine(1).startsWith("1 "));
        Prefs.backToRecommended(c, OOT);
        assertFalse(Prefs.fullVegetation(c, OOT));
        assertEquals(0, Recommend.changedCount(Prefs.recStates(c, OOT)));
    }

    @Test
    public void olderQualcommDriverIsSteeredToAnInstalledTurnip() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Prefs.rememberGlFacts(c, Recommend.glFacts("Qualcomm", "OpenGL ES 3.2 V@0744.12 (GIT@abc)"));
        // The Oot driver rule wants 800 or newer; the rest still applies.
        assertNull(Prefs.recommended(c, OOT).get("driver"));
        assertEquals("performance", Prefs.recommended(c, OOT).get("res_preset"));

        // Fire Emblem (a DLSS game) wants driver id 18 below Adreno 800; none installed yet.
        assertNull(Prefs.recommendedDriver(c, FE));
        assertEquals(3, GameUpscaler.dlssMode(c, FE));
        install(c, "turnip-a", "driver.id=18\ndriver.version=0x6401000\ngpu.name=x");
        install(c, "turnip-b", "driver.id=18\ndriver.version=0x6402000");
        install(c, "other", "driver.id=8\ndriver.version=0x80333000");
        // The newest driver with that id, unless the global choice is one of them.
        assertEquals("turnip-b", Prefs.recommendedDriver(c, FE));
        // Readiness names the same driver id as Turnip, with its Mesa version.
        assertEquals("Turnip 25.1.0", Readiness.driverWord(Map.of("driver.id", "18", "driver.version", "0x6401000")));
        assertEquals("turnip-b", GpuDriver.selected(c, FE).dir.getName());
        Prefs.of(c).edit().putString("gpu_driver", "turnip-a").commit();
        assertEquals("turnip-a", Prefs.recommendedDriver(c, FE));
        // Only the facts the rules read are kept.
        assertEquals("driver.id=18\ndriver.version=0x6401000\n", Prefs.of(c).getString("vk_facts@turnip-a", ""));
    }

    @Test
    public void resolveDriverChoices() {
        Map<String, String> system = Map.of("driver.id", "8", "driver.version", "0x80333000");
        Map<String, Map<String, String>> installed = new LinkedHashMap<>();
        installed.put("t1", Map.of("driver.id", "18", "driver.version", "0x6402000"));
        installed.put("t2", Map.of("driver.id", "18", "driver.version", "0x6401000"));
        assertEquals(":system", Recommend.resolveDriver("system", system, installed, ""));
        assertEquals(":system", Recommend.resolveDriver("8", system, installed, "t1"));
        assertEquals("t1", Recommend.resolveDriver("18", system, installed, ""));
        assertEquals("t2", Recommend.resolveDriver("18", system, installed, "t2"));
        assertEquals("t2", Recommend.resolveDriver("t2", system, installed, ""));
        assertNull(Recommend.resolveDriver("13", system, installed, "t1"));
        // A rule that does not parse is dropped; the others still count.
        assertEquals(Map.of("upscaler", "fsr1"), Recommend.values(
            Recommend.parse("driver.id~8|driver=18;driver.id<9|upscaler=fsr1"), system));
    }
}
