package dev.daltavik.android;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The state file of a conversion, saved to work/ondevice/job.json. */
final class Job {

	/**
	 * The order is fixed: REWRITE, SHADERS, PACK, FIRST_CHAIN_STEP, WEIGHT, USES and STEP_TEXT all
	 * index into it.
	 */
	static final String[] STEPS = { "identify", "rewrite", "split", "shaders", "pack" };
	/** What each step shows while it runs, in the order of STEPS. */
	static final String[] STEP_TEXT = { "正在检查转储", "正在重写游戏代码", "正在查找着色器",
			"正在转换着色器", "正在完成包" };
	/** Index of the first step of the shader chain. */
	static final int FIRST_CHAIN_STEP = 3;
	/** Version of the job file format; read() refuses any other. */
	static final int FORMAT = 2;
	/** Indices into STEPS. */
	static final int REWRITE = 1, SHADERS = 3, PACK = 4;
	/** Weight of each step in the overall progress. */
	private static final int[] WEIGHT = { 1, 5, 12, 78, 4 };

	/** Dependencies between the steps, passed to Outputs.redo. */
	private static final int[][] USES = { null, { PACK }, null, { PACK }, null };

	/**
	 * All state lives in this object and is guarded by the Job's lock; the rate fields are changed
	 * only from stepProgress(), under the same lock.
	 */
	private JSONObject root;
	/** Start point of the shader rate measurement, kept in memory only. */
	private long rateTime0, rateDone0 = -1;

	final File file;

	private Job(File file, JSONObject root) {
		this.file = file;
		this.root = root;
	}

	// ---------------------------------------------------------------- making and reading

	static File fileOf(File work) {
		return new File(new File(work, "ondevice"), "job.json");
	}

	/**
	 * The name falls back to the title ID when no profile exists; own_pack is judged before
	 * anything is written to the pack.
	 */
	static Job create(DumpCheck.Result dump, File pack) throws JSONException {
		JSONObject root = new JSONObject()
				.put("format", FORMAT)
				.put("title_id", dump.titleId)
				.put("name", (Profile.of(dump.titleId) != null) ? Profile.of(dump.titleId).name : dump.titleId)
				.put("version", dump.version)
				.put("dump", dump.dump.getPath())
				.put("work", dump.work.getPath())
				.put("apk", apk())
				.put("state", "pending").put("reason", "").put("error", "")
				.put("step", STEPS[0]).put("created", System.currentTimeMillis())
				.put("try_anyway", dump.untested)
				.put("pack", ("fake".equals(PackEngine.ENGINE)
						? new File(dump.work, "ondevice/fake-pack") : pack).getPath())
				.put("own_pack", isNew(("fake".equals(PackEngine.ENGINE)
						? new File(dump.work, "ondevice/fake-pack") : pack)))
				;
		JSONObject steps = new JSONObject();
		for (String step : STEPS) {
			steps.put(step, new JSONObject().put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
		}
		root.put("steps", steps);
		return new Job(fileOf(dump.work), root);
	}

	/** Adopts an existing pack: the steps whose output is already there are marked done. */
	static Job adopt(DumpCheck.Result dump, File pack, boolean code, boolean shaders)
			throws JSONException {
		// Rules: "identify" is always done, "rewrite" when no code is needed, "split" and
		// "shaders" when no shaders are needed. "pack", and the whole job, is done only when
		// nothing is needed.
		Job job = create(dump, pack);
		boolean fake = "fake".equals(PackEngine.ENGINE);
		// Nothing left to do: the adopted pack is complete.
		boolean all = !code && !shaders;
		if (all || !fake) {
			job.root.put("pack", pack.getPath());
		}
		for (String step : STEPS) {
			boolean chain = step.equals("split") || step.equals("shaders");
			if (all || step.equals("identify")
					|| (!code && step.equals("rewrite")) || (!shaders && chain)) {
				job.stepState(step, "done");
			}
		}
		// The shader library of the adopted pack is used where it lies.
		if (!shaders && !all && !fake) {
			// Points the shaders step at the adopted pack's library; dropMissing() and
			// resetChainSteps() remove this again.
			job.root.put("shader_cache", new File(pack, "shaders").getPath());
		}
		if (all) {
			job.root.put("state", "done");
		}
		// Having "adopted" set makes ownsPack() false even when own_pack is true.
		job.root.put("adopted", pack.getPath());
		return job;
	}

	static Job read(File file) throws IOException {
		JSONObject root;
		try {
			root = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (JSONException e) {
			// Parse errors become IOException, so callers handle one exception type.
			throw new IOException(file + ": " + e.getMessage());
		}
		// A file with no "format" reads as 0 and is refused like any other format.
		if (root.optInt("format") != FORMAT) {
			throw new IOException(file + "：任务格式 " + root.optInt("format")
					+ "，本应用会写 " + FORMAT);
		}
		return new Job(file, root);
	}

	/**
	 * Unlike read(), no format check; bad JSON gives null instead of an exception.
	 */
	static Job of(File file, String json) {
		try {
			return new Job(file, new JSONObject(json));
		} catch (JSONException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- saving and fields

	static JSONObject apk() {
		try {
			// Versions of the converters: when one changes, the prepared shader steps are stale (see apkChanged).
			return new JSONObject()
					.put("engine", "native")
					.put("dmsh_chain", "9b2613d5216b")
					.put("dmsh_vk_chain", "65883461079b")
					.put("xlate_source", "d9898e20cdf4782a")
					.put("version_code", 25);
		} catch (JSONException shouldNotHappen) {
			// put() with these fixed keys and values does not throw, so this is not expected to be
			// reached.
			throw new IllegalStateException(shouldNotHappen);
		}
	}

	/** Whether the build of one of the converters is different from the one that generated the task. */
	synchronized boolean apkChanged() {
		JSONObject was = root.optJSONObject("apk");
		JSONObject now = apk();
		// A job file without "apk" always counts as changed.
		if (was == null) {
			return true;
		}
		// version_code is left out, so an update that changes only it does not count as a
		// converter change.
		for (String key : new String[] { "engine", "dmsh_chain", "dmsh_vk_chain", "xlate_source" }) {
			if (!now.optString(key).equals(was.optString(key))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Resets the shader chain steps after a converter change; "split" is kept
	 * when its output is complete. A finished job is paused with reason "apk".
	 */
	synchronized void resetChainSteps() throws JSONException {
		// Starts at 3 ("shaders") when the split output is complete, else at 2 ("split"); "pack"
		// (index 4) is always reset too.
		for (int i = Outputs.complete(new File(dir(), "split")) ? SHADERS : 2;
				i < STEPS.length; i++) {
			root.getJSONObject("steps").put(STEPS[i], new JSONObject()
					.put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
		}
		// Without shader_cache, shaderCache() falls back to "lib" in the job directory, so the new
		// shaders are not written into an adopted pack.
		root.remove("shader_cache");
		root.put("apk", apk());
		// Only a finished job is paused; a job in any other state keeps its state.
		if ("done".equals(state())) {
			root.put("state", "paused").put("reason", "apk");
		}
	}

	/** Writes through a temporary file and an atomic move. */
	synchronized void save() throws IOException {
		try {
			root.put("updated", System.currentTimeMillis());
		} catch (JSONException e) {
			throw new IOException(e);
		}
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("无法创建 " + dir);
		}
		// The temporary file sits in the same directory so the move stays on one file system; a
		// crash while writing leaves the old job.json whole.
		File tmp = new File(dir, file.getName() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(root.toString(1).getBytes(StandardCharsets.UTF_8));
			// Syncs before the move so the renamed file never points at unwritten data.
			out.getFD().sync();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
				StandardCopyOption.REPLACE_EXISTING);
	}

	synchronized String json() {
		return root.toString();
	}

	synchronized String state() {
		return root.optString("state");
	}

	synchronized String reason() {
		return root.optString("reason");
	}

	synchronized String error() {
		return root.optString("error");
	}

	synchronized String name() {
		return root.optString("name");
	}

	synchronized String titleId() {
		return root.optString("title_id");
	}

	synchronized long version() {
		return root.optLong("version");
	}

	synchronized long updated() {
		return root.optLong("updated");
	}

	synchronized long created() {
		return root.optLong("created");
	}

	synchronized File dump() {
		return new File(root.optString("dump"));
	}

	synchronized File work() {
		return new File(root.optString("work"));
	}

	synchronized File pack() {
		return new File(root.optString("pack"));
	}

	/** The shader library directory: "lib" in the job directory unless set. */
	synchronized File shaderCache() {
		String path = root.optString("shader_cache", "");
		return path.isEmpty() ? new File(dir(), "lib") : new File(path);
	}

	/** Whether the pack directory is missing or empty, so that what ends up there is ours. */
	static boolean isNew(File pack) {
		// list() gives null for a plain file, so an existing non-directory is never new.
		String[] was = pack.list();
		return !pack.exists() || (was != null && was.length == 0);
	}

	/** Whether this is our pack: new when chosen and not adopted. */
	synchronized boolean ownsPack() {
		// An adopted pack is never ours, whatever own_pack says.
		return root.optBoolean("own_pack", false) && adopted().isEmpty();
	}

	/** Sets a new pack directory. */
	synchronized void pack(File pack) {
		try {
			// Judged now, before anything is written into the new directory.
			root.put("own_pack", isNew(pack));
			root.put("pack", pack.getPath());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Not synchronized: it reads only the final file field.
	 */
	File dir() {
		return file.getParentFile();
	}

	/** The path of the adopted pack, or empty. */
	synchronized String adopted() {
		return root.optString("adopted", "");
	}

	// ---------------------------------------------------------------- status and steps

	synchronized void state(String state, String reason, String error) {
		// Clears every detail field of the previous state, so fail(), reasonDetail() and failApk()
		// have to run after this call or their fields are lost.
		try {
			root.put("state", state)
					.put("reason", (reason != null) ? reason : "")
					.put("error", (error != null) ? error : "");
			// The details belong to the previous state.
			root.remove("reason_detail");
			root.remove("go_on");
			root.remove("error_detail");
			root.remove("fix");
			// failApk() is expected after fail(); calling it first would store fail_apk only for
			// this line to drop it.
			root.remove("fail_apk");
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Marks the job failed with the failure's text, detail and fix (see PrepareText). */
	synchronized void fail(PrepareText.Failure failure) {
		// Must come before the puts below, since state() removes error_detail and fix.
		state("failed", null, failure.text);
		try {
			root.put("error_detail", failure.detail).put("fix", failure.fix);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Remembers the app install under which the job failed. */
	synchronized void failApk(long code) {
		try {
			root.put("fail_apk", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether it failed with fix "update" under this very install. */
	synchronized boolean brokenApk(long code) {
		return "failed".equals(state()) && "update".equals(fix())
				&& root.optLong("fail_apk", -1) == code;
	}

	/** The time the app was last installed or updated, or -1. */
	static long installed(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0)
					.lastUpdateTime;
		} catch (Exception e) {
			return -1;
		}
	}

	/** What to do about the failure; "retry" when not set. */
	synchronized String fix() {
		return root.optString("fix", "retry");
	}

	/** The failure details followed by the game, the files and the logs of the job. */
	synchronized String errorDetail() {
		String reason = "failed".equals(state())
				? PrepareText.failedDetail(error(), root.optString("error_detail"), root.has("fix")) : "";

		StringBuilder text = new StringBuilder();
		if (!reason.isEmpty()) {
			text.append(reason).append("\n\n");
		}
		text.append("游戏：").append(name()).append(" (").append(titleId()).append("), ")
				.append(Profile.versionName(root.optLong("version")))
				.append(tryAnyway() ? "，仍然尝试" : "")
				.append("\n转储：").append(dump())
				.append("\n包：").append(pack())
				.append("\n工作文件：").append(dir())
				.append("\n日志：").append(new File(dir(), "logs"));
		return text.toString();
	}

	/** Whether to go on with an untested game; kept per job. */
	synchronized boolean tryAnyway() {
		return root.optBoolean("try_anyway", false);
	}

	synchronized void tryAnyway(boolean on) {
		try {
			root.put("try_anyway", on);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The two counts stored as "shaders_missing"; zeros when unset. */
	synchronized long[] shadersMissing() {
		JSONArray at = root.optJSONArray("shaders_missing");
		// A short array gives 0 for each missing count.
		return (at == null) ? new long[] { 0, 0 } : new long[] { at.optLong(0), at.optLong(1) };
	}

	synchronized void shadersMissing(long translated, long total) {
		try {
			root.put("shaders_missing", new JSONArray().put(translated).put(total));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param detail More about the reason of the pause.
	 * @param goOn Whether the user may go on anyway.
	 */
	synchronized void reasonDetail(String detail, boolean goOn) {
		try {
			root.put("reason_detail", detail).put("go_on", goOn);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized String reasonDetail() {
		return root.optString("reason_detail");
	}

	synchronized boolean canGoOn() {
		return "paused".equals(state()) && root.optBoolean("go_on", false);
	}

	private JSONObject step(String step) {
		JSONObject steps = root.optJSONObject("steps");
		JSONObject object = (steps == null) ? null : steps.optJSONObject(step);
		// A missing step yields a detached object: reads get defaults, but writes to it are lost,
		// which is why setters go through step0().
		return (object != null) ? object : new JSONObject();
	}

	synchronized String stepState(String step) {
		return step(step).optString("state", "pending");
	}

	synchronized void stepState(String step, String state) {
		try {
			JSONObject object = step0(step).put("state", state);
			if (state.equals("running")) {
				root.put("step", step);
				// A new run drops the old note; "seen" marks the last sign of life.
				object.remove("note");
				object.remove("note_at");
				// "seen" is the time quietText() measures from.
				object.put("seen", System.currentTimeMillis());
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Counts the starts of a step since it last ended. */
	synchronized int start(String step) {
		try {
			JSONObject object = step0(step);
			// Counts up until ended() sets it back to 0.
			int starts = object.optInt("starts", 0) + 1;
			object.put("starts", starts);
			return starts;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Resets the start count of a step. */
	synchronized void ended(String step) {
		try {
			step0(step).put("starts", 0);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized void endedAll() {
		for (String step : STEPS) {
			ended(step);
		}
	}

	void stepProgress(String step, long done, long total, String stage) {
		synchronized (this) {
		try {
			long now = System.currentTimeMillis();
			JSONObject object = step0(step).put("done", done).put("total", total)
					.put("stage", (stage != null) ? stage : "")
					.put("progress_at", now).put("seen", now);
			// Only the shaders step stores an estimate.
			if (step.equals(STEPS[SHADERS])) {
				object.put("eta", shadersEta(done, total, stage));
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		}
	}

	synchronized void stepNote(String step, String note) {
		try {
			long now = System.currentTimeMillis();
			// A note also counts as a sign of life.
			step0(step).put("note", note).put("note_at", now).put("seen", now);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The note of a step - only if it is newer than the last move of the counters. */
	private String note(int i) {
		JSONObject object = step(STEPS[i]);
		String note = object.optString("note");
		// Equal timestamps count as newer. A note without note_at reads as 0 and is hidden once
		// the counters have moved.
		return (!note.isEmpty() && object.optLong("progress_at") <= object.optLong("note_at")) ? note : "";
	}

	/** How long the running step has been quiet, as text; empty when not running. */
	synchronized String quietText() {
		if (!"running".equals(state())) {
			return "";
		}
		// A step never seen (0) shows no quiet time.
		long last = step(STEPS[current()]).optLong("seen");
		return (last <= 0) ? "" : PrepareText.quietText((System.currentTimeMillis() - last) / 1000);
	}

	/**
	 * Seconds left for translating the shaders, or -1: the first call remembers a
	 * start point, later ones measure the rate from it.
	 */
	private long shadersEta(long done, long total, String stage) {
		// Any stage but "translate", or an unknown total, forgets the start point so a later rate
		// is not measured across stages.
		if (!"translate".equals(stage) || total <= 0) {
			rateDone0 = -1;
			return -1;
		}
		long now = System.nanoTime();
		// A falling count means the step started over, so the start point is taken again.
		if (rateDone0 < 0 || done < rateDone0) {
			rateTime0 = now;
			rateDone0 = done;
			return -1;
		}
		// For example, 64 shaders in 20 s with 1,000 left gives 1000 × 20 / 64 = 312.5, rounded to
		// 313 seconds.
		long deltaDone = done - rateDone0, deltaTime = now - rateTime0;
		// A rate needs at least 32 shaders and 15 seconds.
		if (deltaDone < 32 || deltaTime < 15_000_000_000L) {
			return -1;
		}
		double remaining = (double) (total - done) * (deltaTime / 1e9) / deltaDone;
		// Clamped so a count past the total gives 0, not a negative time.
		return Math.max(0, Math.round(remaining));
	}

	private JSONObject step0(String step) throws JSONException {
		JSONObject steps = root.optJSONObject("steps");
		if (steps == null) {
			root.put("steps", steps = new JSONObject());
		}
		JSONObject object = steps.optJSONObject(step);
		if (object == null) {
			steps.put(step, object = new JSONObject()
					.put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
		}
		return object;
	}

	// ---------------------------------------------------------------- prepared outputs

	/** The code modules the pack should have. */
	synchronized List<String> codeModules() {
		JSONArray array = root.optJSONArray("code_modules");
		List<String> modules = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				// Blank entries are skipped, so a list of only blanks becomes "main".
				if (!array.optString(i).isEmpty()) {
					modules.add(array.optString(i));
				}
			}
		}
		// Without a list there is just "main".
		if (modules.isEmpty()) {
			modules.add("main");
		}
		return modules;
	}

	synchronized void codeModules(List<String> modules) {
		try {
			root.put("code_modules", new JSONArray(modules));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Checks which outputs of the steps are really there and resets the steps
	 * that Outputs.redo says must be done again.
	 *
	 * @return The steps that were reset.
	 */
	synchronized List<String> dropMissing() {
		int count = STEPS.length;
		boolean[] done = new boolean[count], ready = new boolean[count];
		for (int i = 0; i < count; i++) {
			done[i] = "done".equals(stepState(STEPS[i]));
			// Only the rewrite and shaders outputs are checked.
			ready[i] = true;
		}
		ready[REWRITE] = Outputs.codeComplete(pack(), codeModules());
		// This is the same value as dmsh_vk_chain in apk(); the two have to change together.
		ready[SHADERS] = Outputs.libraryComplete(shaderCache(), "65883461079b");
		// Only the rewrite and shaders outputs are ever reported missing; USES is passed through
		// unchanged.
		boolean[] redo = Outputs.redo(done, ready, USES);

		List<String> dropped = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			try {
				if (redo[i]) {
					root.getJSONObject("steps").put(STEPS[i], new JSONObject()
							.put("state", "pending").put("done", 0).put("total", 0).put("stage", ""));
					// A redone shaders step also drops shader_cache, so it rebuilds in the job's
					// own "lib".
					if (i == SHADERS) {
						root.remove("shader_cache");
					}
					dropped.add(STEPS[i]);
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		return dropped;
	}

	/** The index of the first step not done, or -1. */
	synchronized int next() {
		for (int i = 0; i < STEPS.length; i++) {
			if (!"done".equals(stepState(STEPS[i]))) {
				return i;
			}
		}
		return -1;
	}

	synchronized String currentStep() {
		return root.optString("step");
	}

	/** The step to show: the running one, else the next to do, else the last. */
	synchronized int current() {
		// -1 when the stored step name is not one of STEPS.
		int step = Arrays.asList(STEPS).indexOf(root.optString("step"));
		int next = next();
		// With every step done, the last step is shown.
		if (next < 0) {
			return STEPS.length - 1;
		}
		return (step >= 0 && "running".equals(stepState(STEPS[step]))) ? step : next;
	}

	/** The overall progress, 0..1, weighted by WEIGHT. */
	synchronized double overall() {
		// WEIGHT sums to 100. For example, identify and rewrite done (6) plus shaders half done
		// (39) gives 0.45.
		double byDone = 0, sum = 0;
		for (int i = 0; i < STEPS.length; i++) {
			sum += WEIGHT[i];
			JSONObject object = step(STEPS[i]);
			if ("done".equals(object.optString("state"))) {
				byDone += WEIGHT[i];
			} else if (object.optLong("total") > 0 && !(i == SHADERS && keeping())) {
				// Shaders being kept are not counted as progress.
				byDone += WEIGHT[i] * Math.min(1, (double) object.optLong("done") / object.optLong("total"));
			}
		}
		return byDone / sum;
	}

	synchronized long stepDone(int step) {
		return step(STEPS[step]).optLong("done");
	}

	synchronized long stepTotal(int step) {
		return step(STEPS[step]).optLong("total");
	}

	synchronized long shadersDone() {
		// A done step reports its full total as done.
		return "done".equals(stepState(STEPS[SHADERS])) ? shadersTotal() : stepDone(SHADERS);
	}

	/** The step's total, or the profile's before the step has a stage. */
	synchronized long shadersTotal() {
		long total = stepTotal(SHADERS);
		Profile profile = Profile.of(titleId());
		// A total of 0 or 1 with no stage yet is taken as not yet counted; with no profile the
		// total is 0.
		if (total <= 1 && step(STEPS[SHADERS]).optString("stage").isEmpty()) {
			total = (profile != null) ? profile.shaderTotal : 0;
		}
		return total;
	}

	/** Whether the shaders step is in its "keep" stage. */
	synchronized boolean keeping() {
		return "keep".equals(step(STEPS[SHADERS]).optString("stage"))
				&& !"done".equals(stepState(STEPS[SHADERS]));
	}

	/** How many shaders are yet to be translated. */
	synchronized long shadersLeft() {
		// Never negative, even when done exceeds the total.
		return Math.max(0, shadersTotal() - shadersDone());
	}

	/** How many shaders are reused: the profile's total minus the step's. */
	synchronized long shadersKept() {
		// For example, a profile total of 10,000 and a step total of 1,200 gives 8,800 reused.
		if (keeping()) {
			return 0;
		}
		Profile profile = Profile.of(titleId());
		long total = stepTotal(SHADERS);
		return (profile != null && !step(STEPS[SHADERS]).optString("stage").isEmpty())
				? Math.max(0, profile.shaderTotal - total) : 0;
	}

	/** The stored estimate while running, else -1. */
	synchronized long shadersEta() {
		// -1 unless the job is running, so a stored estimate is not shown after a pause or
		// failure.
		return "running".equals(state()) ? step(STEPS[SHADERS]).optLong("eta", -1) : -1;
	}

	/** The time left as text; empty when unknown. */
	static String etaText(long seconds) {
		if (seconds < 0) {
			return "";
		}
		if (seconds < 60) {
			return "剩不到一分钟";
		}
		// Rounds up: 61 s gives 2 minutes, and 3,661 s gives 62 minutes, shown as 1 hour 02.
		long minutes = (seconds + 59) / 60;
		if (minutes < 60) {
			return "约 " + minutes + " 分钟剩余";
		}
		return String.format(Locale.getDefault(), "约剩 %d 小时 %02d 分", minutes / 60, minutes % 60);
	}

	/** Done / total · left, with the estimate when there is one. */
	synchronized String shadersCountText() {
		String eta = etaText(shadersEta());
		return String.format(Locale.getDefault(), "%,d / %,d · 剩 %,d", shadersDone(),
				shadersTotal(), shadersLeft()) + (eta.isEmpty() ? "" : " · " + eta);
	}

	/** The line of the shaders step. */
	synchronized String shadersStepText() {
		long done = shadersDone(), total = shadersTotal();
		long kept = shadersKept(), left = shadersLeft();
		String eta = etaText(shadersEta());
		// Nothing to translate, either because all shaders are reused or because the step finished
		// with a total of 0.
		if (total == 0 && (kept > 0 || "done".equals(stepState(STEPS[SHADERS])))) {
			return "Shaders up to date: nothing to translate";
		}
		if (kept > 0) {
			String text = String.format(Locale.getDefault(),
					"Translating %,d new shaders (the other %,d are reused)", total, kept);
			if (done > 0) {
				text += String.format(Locale.getDefault(), ": %,d of %,d · %,d left", done, total, left);
			}
			return eta.isEmpty() ? text : text + " · " + eta;
		}
		return STEP_TEXT[SHADERS] + ": " + shadersCountText();
	}

	/** A short progress line: the overall percent and the shader counts. */
	synchronized String detailText() {
		// In the "keep" stage only the percent is shown, without shader counts.
		if (keeping()) {
			return PrepareText.progressLine(Math.round(overall() * 100), false, 0, 0, "", 0);
		}
		boolean shaders = !"done".equals(stepState(STEPS[SHADERS]))
				&& !step(STEPS[SHADERS]).optString("stage").isEmpty();
		return PrepareText.progressLine(Math.round(overall() * 100), shaders,
				shadersDone(), shadersTotal(), etaText(shadersEta()), shadersKept());
	}

	/** The line of the current step. */
	synchronized String stepText() {
		int i = current();
		String note = note(i);
		if (i == SHADERS) {
			String stage = step(STEPS[i]).optString("stage");
			if (!note.isEmpty()) {
				// In these stages the note stands alone instead of following the step text.
				return (stage.equals("library") || stage.equals("check") || stage.equals("done"))
						? PrepareText.capital(note) : PrepareText.withNote(STEP_TEXT[i], note, "");
			}
			if (stage.equals("library") || stage.equals("done")) {
				return "正在写入着色器库";
			}
			if (stage.equals("check")) {
				return "正在检查着色器库";
			}
			return keeping() ? PrepareText.keepText(stepDone(i), stepTotal(i)) : shadersStepText();
		}
		// The rewrite step shows a percent only in its "code" stage.
		if (i == REWRITE) {
			long done = stepDone(i), total = stepTotal(i);
			String stage = step(STEPS[i]).optString("stage"),
					note1 = step(STEPS[i]).optString("note");
			String line = note1.isEmpty() ? STEP_TEXT[i] + " (a few minutes)"
					: PrepareText.withNote(STEP_TEXT[i], note1, "");
			// Integer percent, capped at 100 in case done runs past total.
			return (stage.equals("code") && total > 0)
					? line + " (" + Math.min(100, done * 100 / total) + " %)" : line;
		}
		if (!note.isEmpty()) {
			return PrepareText.withNote(STEP_TEXT[i], note, "");
		}
		long done = stepDone(i), total = stepTotal(i);
		// When note(i) judged the note stale, it is still shown here, but together with the
		// counts.
		String stage = step(STEPS[i]).optString("stage"),
				note2 = step(STEPS[i]).optString("note");
		return note2.isEmpty()
				? PrepareText.stepCountText(STEP_TEXT[i], STEPS[i].equals("split"), done, total, stage)
				: PrepareText.withNote(STEP_TEXT[i], note2,
						PrepareText.countText(STEPS[i].equals("split"), done, total, stage));
	}

	/** The whole text of the status page. */
	synchronized String statusText(boolean hint) {
		// current() is 0-based, so the first step reads as 1 of 5.
		String state = state(), at = "步骤 " + (current() + 1) + " of " + STEPS.length;
		switch (state) {
			case "failed":
				return PrepareText.failedText(STEP_TEXT[current()], error(), root.has("fix"));
			case "paused":
				return new StringBuilder("已暂停：").append(reasonText(reason())).append(". ")
						.append(stepText()).append(".")
						.append(reasonDetail().isEmpty() ? "" : "\n" + capital(reasonDetail()) + ".")
						.append(canGoOn() && hint
								? "\n若手机并不热，可点「仍然继续」。" : "").toString();
			case "running":
				// Without the hint, a stored "running" state is shown as interrupted.
				return hint ? stepText() + " (" + at + ")" + quietText() + "."
						: "已中断于 " + stepText() + "。点「继续」以继续。";
			case "done":
				return "可以开始游戏。";
			case "pending":
				return "尚未开始。";
			default:
				return state;
		}
	}

	/** Upper-cases the first letter. */
	private static String capital(String text) {
		return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
	}

	static String reasonText(String reason) {
		switch (reason) {
			case "thermal":
				return "手机报告温度过高：降温后会继续";
			case "battery":
				return "电量低于 20%：请插上充电器再继续";
			case "timeout":
				return "已达 Android 后台任务每日上限：请打开应用并点「继续」";
			case "refused":
				return "Android 不允许它在后台启动：请打开应用并点「继续」";
			case "apk":
				return "应用更新后着色器工具不同：将重新转换着色器";
			case "user":
				return "由你";
			default:
				// An empty reason reads as "stopped"; unknown reasons are shown as they are.
				return reason.isEmpty() ? "stopped" : reason;
		}
	}

	// ---------------------------------------------------------------- working directories

	/** Where the split scan of this title is kept. */
	synchronized File splitScan(Context context) {
		// Keyed by title ID, so every job for the same title shares this directory.
		return new File(context.getNoBackupFilesDir(), "split.scan/" + titleId());
	}

	static void deleteTree(File dir) {
		Outputs.deleteTree(dir);
	}

	// ---------------------------------------------------------------- the remembered job

	static File remembered(Context context) {
		String path = Prefs.open(context, "ondevice").getString("job", null);
		return (path == null) ? null : new File(path);
	}

	static void remember(Context context, File job) {
		Prefs.open(context, "ondevice").edit()
				.putString("job", (job == null) ? null : job.getPath()).commit();
	}
}
