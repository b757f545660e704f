/*
 * Builds the per-game settings page into a caller's LinearLayout and opens the small pickers its
 * rows lead to. build reads the stored per-game values through Prefs, GpuDriver and GameUpscaler,
 * puts rows into Section cards, and then lays them out either as a side rail with one section
 * (rail) or as a single column (column). Each picker stores the choice and then runs the caller's
 * refresh Runnable. The static fields keep the open tab, the recommendation segment, the expanded
 * state of the advanced section, the rail's section and the one-shot restart note from one build
 * to the next. After layout, build runs a recommendation pass over the rows it recorded, which
 * tags each row and sets the card's segment.
 */
package dev.daltavik.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * The per-game settings page.
 *
 * <p>Wide windows get a two-column page: sections listed on a side rail, the
 * focused one beside it. Narrow windows keep one card column.
 */
final class GameSettings {
	/**
	 * Tab keys. stepTab and build list them in the same order: performance, game, saves, storage
	 * for a playable game, and saves, storage otherwise.
	 */
	static final String PERFORMANCE = "performance";
	static final String GAME = "game";
	static final String SAVES = "saves";
	static final String STORAGE = "storage";
	static final String CLARITY_LEFT = "Steady";
	static final String CLARITY_RIGHT = "Clear";
	/**
	 * The two stored GPU timing values. gpuTiming maps radio id 2 to index 0 and radio id 3 to
	 * index 1, so the order here sets what each radio stores.
	 */
	static final String[] GPU_TS = {"segment", "submission"};

	/** The open tab. */
	private static String tab = PERFORMANCE;

	/** Which game {@link #custom} refers to. */
	private static String customFor;

	/** Whether the recommendation card's segment is on "自定义". */
	private static boolean custom;

	/** Whether the collapsed advanced section is expanded. */
	private static boolean advancedOpen;

	/** The section whose page we're on. */
	private static String shown = "picture";

	/**
	 * The game whose picture section shows the restart note. Cleared after one
	 * display, so the note appears once after the change that needs it.
	 */
	private static String renderNoteFor;

	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private GameSettings() {
	}

	/** Opens a game's settings, on the saves tab when the game can't be played yet. */
	static void open(MainActivity a, Game g) {
		// Profile.missing returns null when nothing the game needs is missing. A game that can't
		// be played has no performance tab, so it opens on saves.
		tab = Profile.missing(g.titleId, g.name) == null ? PERFORMANCE : SAVES;
		a.gameSettings(g);
	}

	/**
	 * Moves the game-settings tab by {@code d}. Returns whether the move
	 * changed anything, so the caller knows whether to rebuild the page.
	 */
	static boolean stepTab(Game g, int d) {
		// This must list the same tabs in the same order as the keys array in build, or pad
		// stepping and touch tabs would disagree on positions.
		List<String> want;
		if (Profile.missing(g.titleId, g.name) == null) {
			want = List.of(PERFORMANCE, GAME, SAVES, STORAGE);
		} else {
			want = List.of(SAVES, STORAGE);
		}
		// A tab that isn't in the list counts as position 0. For example, performance on a game
		// that can't be played starts at saves.
		int at = Math.max(0, want.indexOf(tab));
		int next = PadPanel.tab(at, d, want.size());
		// When PadPanel.tab returns the index it was given, the tab stays as it is and the caller
		// can skip the rebuild.
		if (next == at) return false;
		tab = want.get(next);
		return true;
	}

	/** Fills the settings page for one game. */
	static void build(MainActivity a, LinearLayout c, Game g, Runnable refresh, Runnable onBack) {
		String id = g.titleId;
		// The segment's custom choice belongs to one game. Opening another game resets it to the
		// recommended side, while a rebuild of the same game keeps it.
		if (!id.equals(customFor)) {
			customFor = id;
			custom = false;
		}
		// 600dp is the width at which the page switches to the two-column rail layout.
		boolean wide = a.getResources().getConfiguration().screenWidthDp >= 600;

		String missing = Profile.missing(id, g.name);
		c.addView(header(a, g, missing == null, wide, onBack));

		// A playable game gets the performance and game tabs as well.
		String[] keys, names;
		if (missing == null) {
			keys = new String[] {PERFORMANCE, GAME, SAVES, STORAGE};
			names = new String[] {"性能", "游戏", "存档", "存储"};
		} else {
			keys = new String[] {SAVES, STORAGE};
			names = new String[] {"存档", "存储"};
		}
		// Forces tab onto a key this game has. A game tab left from a playable game falls back to
		// keys[0], which is saves, so the indexOf below is never -1.
		tab = keys[Math.max(0, Arrays.asList(keys).indexOf(tab))];
		Ui.add(c, Ui.tabs(a, names, Arrays.asList(keys).indexOf(tab), i -> {
			tab = keys[i];
			a.gameSettingsTop();
		}), 4);

		if (missing != null) Ui.add(c, Ui.small(a, missing), 12);
		// Saves and storage are drawn by MainActivity.gameTab, whose flag is true for saves. The
		// early return means no sections, recommendation pass or reset button are built for those
		// tabs.
		if (!tab.equals(PERFORMANCE) && !tab.equals(GAME)) {
			a.gameTab(c, g, tab.equals(SAVES));
			return;
		}
		boolean perf = tab.equals(PERFORMANCE);

		// Per-game overrides of the global settings.
		if (perf) Ui.add(c, Ui.statusChip(a, chipText(a, id)), 12, Ui.wrap());
		Ui.add(c, Ui.small(a, "仅对本游戏生效。默认跟随设置。"), 6)
				.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);

		// Rows by setting key, so the recommendation card can tag them.
		Map<String, Ui.Setting> rows = new HashMap<>();
		// Held in a one-element array so that toggle callbacks created before the card can call
		// whatever pass is stored later. It stays a no-op when there is no recommendation card, so
		// those calls do nothing.
		Runnable[] colour = {() -> {}};
		List<Recommend.State> recs = Prefs.recStates(a, id);
		String recNote = Recommend.line(recs, (k, v) -> Prefs.recCardName(a, id, k, v));
		if (recNote != null) {
			// On the game tab the card goes into a detached layout. It is never shown, but its
			// segment and texts still exist, so the recommendation pass can run without checks.
			LinearLayout card =
					Ui.add(
							perf ? c : new LinearLayout(a),
							Ui.card(a),
							12);
			card.setPadding(Ui.dp(a, 14), Ui.dp(a, 12), Ui.dp(a, 14), Ui.dp(a, 12));
			card.addView(Ui.text(a, "推荐用于此手机", 15, R.color.bn_text, 700));

			// An array so that the dialog's cancel handlers inside the segment's own listener can
			// point back at the segment.
			Ui.Segmented[] seg = new Ui.Segmented[1];
			seg[0] =
					Ui.add(
							card,
							new Ui.Segmented(
									a,
									new String[] {"推荐", "自定义"},
									0,
									i -> {
										// Custom: just repaint. Recommended with nothing changed:
										// nothing to restore, so repaint. Recommended with
										// changes: ask first, and on confirm restore the values
										// and rebuild through refresh.
										if (i == 1) {
											custom = true;
											colour[0].run();
										} else if (Recommend.changedCount(Prefs.recStates(a, id)) == 0) {
											custom = false;
											colour[0].run();
										} else {
											// Cancelling or backing out of the dialog puts the
											// segment back on custom, because the stored values
											// did not change.
											new PadFocus.Builder(a)
													.setTitle("使用推荐 · " + g.name)
													.setMessage(
															"为这个游戏改过、且对本机有推荐值的设置将重新采用推荐值。其他设置保持不变。")
													.setPositiveButton(
															"使用推荐",
															(_d, _w) -> {
																Prefs.backToRecommended(a, id);
																custom = false;
																refresh.run();
															})
													.setNegativeButton(
															"取消",
															(_d, _w) -> seg[0].select(1))
													.setOnCancelListener(_d -> seg[0].select(1))
													.show();
										}
									}),
							10);
			TextView note = Ui.add(card, Ui.body(a, recNote), 8);
			note.setTextSize(14);
			TextView footnote = Ui.add(card, Ui.small(a, ""), 2);
			// The recommendation pass. It re-reads the states so that it reflects toggles made
			// since build, tags each recorded row, and sets the segment and the two texts.
			colour[0] =
					() -> {
						List<Recommend.State> now = Prefs.recStates(a, id);
						for (Recommend.State s : now) {
							Ui.Setting row = rows.get(s.setting);
							if (row != null) decorate(a, id, row, s);
						}
						int n = Recommend.changedCount(now);
						String text = Recommend.line(now, (k, v) -> Prefs.recCardName(a, id, k, v));
						String changed = Recommend.changedLine(n);
						// Any changed setting forces the custom side. With n = 2 the segment shows
						// custom and the footnote gives the change line plus the hint to tap
						// recommended. With n = 0 and custom on, it shows custom and says your
						// values are kept. With n = 0 and custom off, it shows recommended and
						// hides the empty footnote.
						if (n > 0) custom = false;
						seg[0].select(n <= 0 && !custom ? 0 : 1);
						// A null line leaves the note from the previous pass, or from build, as it
						// is.
						if (text != null) note.setText(text);
						footnote.setText(
								changed != null
										? changed + " 点「推荐」可恢复。"
										: custom ? "你自己的值会保留：可在下面修改任意设置。" : "");
						footnote.setVisibility(footnote.length() == 0 ? View.GONE : View.VISIBLE);
					};
		}

		// The five sections of the page.
		Section picture = new Section(a, "picture", "🖼️", "画面");
		Section speed = new Section(a, "speed", "⏱️", "速度");
		Section options = new Section(a, "options", "🌿", "游戏选项");
		Section controls = new Section(a, "controls", "🕹️", "操控");
		Section advanced = new Section(a, "advanced", "🧪", "高级");
		picture.info =
				"游戏运行时，游戏内面板可改放大方式与窗口；其余设置下次启动生效。";
		speed.info =
				"游戏运行时，游戏内面板可改帧率上限、锁定 60 帧与完整游戏速度。";
		// Only when no game option applies live.
		Profile p = Profile.of(id);
		// With any live option, options.info stays null and column and rail draw no info line for
		// that section.
		if (p == null || p.options.stream().noneMatch(o -> o.live)) {
			options.info = "这些设置下次启动生效。";
		}
		advanced.info =
				"供测试与排查问题使用。";

		// Resolution presets when the profile has them, otherwise separate window and scene rows.
		List<ResPresets.Preset> presets = ResPresets.presets(p);
		boolean simple = Prefs.simpleRes(a, id);
		if (!presets.isEmpty()) {
			String choice = Prefs.resolutionChoice(a, id);
			// Tracked as res_preset so the recommendation pass can tag it. prepared moves a
			// needs-preparing suffix from the value into the row's status.
			picture.add(
					track(
							rows,
							"res_preset",
							prepared(
											new Ui.Setting(
													a, "🖼️", "分辨率", _v -> presets(a, g, refresh)),
											presetValue(a, g, presets, choice, simple))
									.note(
											"窗口与 3D 画面一起调整：越低越快、越柔和。游戏运行中窗口会立即变化，3D 画面在下次启动游戏时生效。")
									.chevron(a)));
			// The separate window and scene rows only under the advanced choice.
			if ("advanced".equals(choice) && !simple) {
				if (p.hasResolution()) {
					picture.add(
							new Ui.Setting(a, "🪟", "窗口", _v -> resolution(a, g, refresh))
									.value(windowLabel(a, id))
									.chevron(a)
									.sub());
				}
				if (!SceneRes.presets(p).isEmpty()) {
					picture.add(
							prepared(
											new Ui.Setting(
													a, "🎬", "3D 场景", _v -> scene(a, g, refresh)),
											sceneValue(a, g, SceneRes.presets(p)))
									.chevron(a)
									.sub());
				}
			}
		} else {
			if (p != null && p.hasResolution()) {
				picture.add(
						new Ui.Setting(a, "🖼️", "分辨率", _v -> resolution(a, g, refresh))
								.value(windowLabel(a, id))
								.chevron(a));
			}
			if (!SceneRes.presets(p).isEmpty()) picture.add(
					prepared(
									new Ui.Setting(
											a, "🎬", "3D 场景", _v -> scene(a, g, refresh)),
									sceneValue(a, g, SceneRes.presets(p)))
							.chevron(a));
		}

		// Render output, upscale percentage and quality rows.
		if (p != null && p.renderCfg())
			renderRows(a, g, p, picture, refresh);

		// Simple resolution leaves out every upscaler row.
		if (!simple) {
			// DLSS games pick from the DLSS mode names. The clarity and sharpness sub-rows appear
			// only for modes that DlssTune says use them.
			if (Prefs.dlssGame(id)) {
				int mode = GameUpscaler.dlssMode(a, id);
				picture.add(
						track(
								rows,
								"upscaler",
								new Ui.Setting(a, "🔍", "放大方式", _v -> dlssMode(a, g, refresh))
										.value(shortName(DlssTune.MODE_NAMES[mode]))
										.chevron(a)));
				// Both sub-rows are indented with sub() under the upscaler row and are not
				// tracked, so the recommendation pass never tags them.
				if (DlssTune.showsClarity(mode)) {
					picture.add(
							new Ui.Setting(a, "🌀", "运动清晰度", _v -> clarity(a, g, refresh))
									.value(
											dflt(
													GameUpscaler.ownClarity(a, id),
													DlssTune.clarityName(GameUpscaler.clarity(a, id))))
									.chevron(a)
									.sub());
				}
				if (DlssTune.showsSharp(mode)) {
					picture.add(
							new Ui.Setting(a, "✨", DlssTune.sharpTitle(mode), _v -> dlssSharp(a, g, refresh))
									.value(
											dflt(
													GameUpscaler.ownDlssSharp(a, id),
													DlssTune.sharpName(GameUpscaler.dlssSharp(a, id))))
									.chevron(a)
									.sub());
				}
			} else {
				picture.add(
						track(
								rows,
								"upscaler",
								new Ui.Setting(a, "🔍", "放大方式", _v -> upscaler(a, g, refresh))
										.value(shortName(GameUpscaler.MODES[GameUpscaler.mode(a, id)]))
										.chevron(a)));
				// The sharpness row belongs only to the FSR mode.
				if (GameUpscaler.mode(a, id) == GameUpscaler.MODE_FSR) {
					picture.add(
							new Ui.Setting(a, "✨", "FSR 锐度", _v -> sharpness(a, g, refresh))
									.value(
											dflt(
													GameUpscaler.ownSharp(a, id),
													GameUpscaler.sharpName(a, id)))
									.chevron(a)
									.sub());
				}
			}
		}
		picture.add(
				new Ui.Setting(a, "📺", "显示", _v -> display(a, g, refresh))
						.value(Prefs.DISPLAY_NAMES[Prefs.stretch(a, id) ? 1 : 0])
						.chevron(a));

		// Shown only when the game offers other aspect ratios.
		if (!aspects(p).isEmpty()) {
			picture.add(
					new Ui.Setting(a, "🔳", "宽高比", _v -> aspect(a, g, refresh))
							.value(aspectLabel(a, id))
							.chevron(a));
		}

		// Frame rate cap: an inactive row when the game sets its own rate,
		// the pacing caps for limited games, the free list otherwise.
		if (!Prefs.limited(id) && Prefs.ownRate(a, id)) {
			Ui.Setting own = speed.add(new Ui.Setting(a, "⏱️", "帧率上限", null).value("此游戏自行决定帧率"));
			own.view.setClickable(false);
			own.view.setAlpha(0.6f);
		} else {
			Ui.Setting s =
					speed.add(
							track(
									rows,
									"fps_cap",
									new Ui.Setting(a, "⏱️", "帧率上限", _v -> cap(a, g, refresh))
											.value(capLabel(a, id))
											.chevron(a)));
			// Present-only pacing marks the cap experimental. The English warning is appended to
			// the speed info line that was set above.
			if (Prefs.limited(id) && Prefs.presentOnly(id)) {
				s.badge("实验性");
				speed.info += " Experimental for this game: the cap only limits how often the picture is shown, not the game itself. Expect bugs (for example the game running slower or faster).";
			}
		}
		// Tracked rows whose toggles change a recommended value run the recommendation pass so
		// their tags and the card update at once without a rebuild.
		if (Prefs.steps(id)) {
			Ui.Setting s =
					new Ui.Setting(a, "🎯", "锁定 60 帧", null)
							.toggle(
									a,
									Prefs.hold60(a, id),
									(_b, v) -> {
										Prefs.hold60(a, id, v);
										colour[0].run();
									});
			s.says("永不掉到 30；不足 60 时帧率更不均匀", "无法维持 60 时掉到 30");
			speed.add(track(rows, "hold60", s));
		}
		// Not tracked and does not run the recommendation pass. It only stores the choice.
		if (Prefs.paced(id)) {
			// Keeps the game speed normal when the frame rate drops.
			Ui.Setting s =
					new Ui.Setting(a, "🏃", "完整游戏速度", null)
							.toggle(
									a,
									Prefs.decouple(a, id),
									(_b, v) -> Prefs.decouple(a, id, v));
			s.says("帧率下降时保持正常速度", "随帧率一起变慢");
			speed.add(s);
		}
		if (Prefs.drsGame(id) && !simple) {
			// Dynamic resolution sits with the other speed settings.
			speed.add(
					track(
							rows,
							"drs",
							new Ui.Setting(a, "📏", "动态分辨率", _v -> drs(a, g, refresh))
									.value(drsValue(Prefs.drs(a, id)))
									.chevron(a)));
		}
		speed.add(
				track(
						rows,
						"driver",
						new Ui.Setting(a, "🎮", "GPU 驱动", _v -> driver(a, g, refresh))
								.value(driverShort(a, id))
								.chevron(a)));

		// The option is shown only when the profile sets vegetationDetail. Its toggle stores the
		// value and repaints the tags.
		if (p != null && p.vegetationDetail)
			options.add(
					track(
							rows,
							"vegetation",
							new Ui.Setting(a, "🌿", "完整植被", null)
									.toggle(
											a,
											Prefs.fullVegetation(a, id),
											(_b, v) -> {
												Prefs.fullVegetation(a, id, v);
												colour[0].run();
											})
									.says("保留全部草与植被", "减少草与植被，降低 GPU 负担")));
		if (Prefs.skipLayersGame(id))
			options.add(
					track(
							rows,
							"skip_layers",
							new Ui.Setting(a, "🚀", "关闭隐藏图层", null)
									.toggle(
											a,
											Prefs.skipLayers(a, id),
											(_b, v) -> {
												Prefs.skipLayers(a, id, v);
												colour[0].run();
											})
									.badge("实验性")
									.says("跳过之后会被覆盖绘制的图层", "绘制所有图层")));

		// The profile's options, one toggle per env key. An option turned on by
		// another one shows as checked and locked.
		if (p != null && !p.options.isEmpty()) {
			File pack = g.packDir != null ? new File(g.packDir) : null;
			Map<String, Ui.Setting> opts = new LinkedHashMap<>();
			boolean[] sets = new boolean[1];
			Runnable[] sync = new Runnable[1];
			sync[0] =
					() -> {
						// While sets[0] is true, any toggle listener fired by the setChecked calls
						// below returns without storing. The finally block clears the guard even
						// when a profile call throws.
						sets[0] = true;
						try {
							for (Profile.Option o : p.options) {
								Ui.Setting s = opts.get(o.env);
								if (s == null) continue;
								Profile.Option by =
										Profile.findImpliedBy(
												p.options,
												o,
												key -> Prefs.gameOption(a, id, key));
								// The status line shows the need to prepare the game again before
								// it shows which option turned this one on. A null status clears
								// the line.
								boolean present = o.isSupported(pack);
								s.value(o.description);
								s.status(
										!present
												? "需要重新「准备」：会修改游戏代码（存储 › 重新准备）"
												: by != null ? "由以下项目开启：" + by.label : null);
								if (by != null) {
									s.toggle.setChecked(true);
									s.toggle.setEnabled(false);
									s.view.setAlpha(0.6f);
								} else {
									s.toggle.setChecked(Prefs.gameOption(a, id, o.env));
									s.toggle.setEnabled(true);
									s.view.setAlpha(1f);
								}
							}
						} finally {
							sets[0] = false;
						}
					};
			for (Profile.Option o : p.options) {
				Ui.Setting s =
						new Ui.Setting(a, optionIcon(o.env), o.label, null)
								.toggle(
										a,
										Prefs.gameOption(a, id, o.env),
										(_b, v) -> {
											// Ignores changes caused by sync itself. A user toggle
											// stores the value, then re-syncs every row, because
											// turning one option on or off can lock or free the
											// others.
											if (sets[0]) return;
											Prefs.gameOption(a, id, o.env, v);
											sync[0].run();
											colour[0].run();
										});
				// Rows are put into opts before sync runs, and sync runs once at the end, after
				// every row exists.
				opts.put(o.env, s);
				options.add(track(rows, "option." + o.env, s));
			}
			sync[0].run();
		}
		if (LinkPlay.has(id))
			options.add(
					new Ui.Setting(a, "🔗", "联机", _v -> LinkPlay.dialog(a, g, refresh))
							.value(LinkPlay.label(a, id))
							.chevron(a));
		options.add(
				new Ui.Setting(a, "🌐", "游戏语言", _v -> language(a, g, refresh))
						.value(GameLanguage.label(Prefs.gameLang(a, id), phoneTag()))
						.chevron(a));

		controls.add(
				new Ui.Setting(a, "📳", "震动", null)
						.toggle(
								a,
								Prefs.rumble(a, id),
								(_b, v) -> Prefs.rumble(a, id, v))
						.says("用手柄；没有手柄时用手机", "不振动"));
		controls.add(
				new Ui.Setting(a, "🕹️", "按键映射", _v -> PadMapUi.forGame(a, g, refresh))
						.value(PadMapUi.label(a, id))
						.chevron(a));
		controls.add(
				new Ui.Setting(a, "🅰️", "Xbox 按键标签", _v -> xbox(a, g, refresh))
						.value(Prefs.xboxLabel(Prefs.xboxButtons(a, id)))
						.chevron(a));

		advanced.add(
				new Ui.Setting(a, "⏲️", "GPU 计时", _v -> gpuTiming(a, g, refresh))
						.value(gpuTsLabel(a, id))
						.note("游戏 GPU 时间戳的计量方式：按段计时可让动态分辨率看到真实的 GPU 时间")
						.chevron(a));
		advanced.add(
				new Ui.Setting(a, "🧩", "实例化绘制", null)
						.toggle(a, Prefs.instancedDraws(a, id), (_b, v) -> Prefs.instancedDraws(a, id, v)));
		advanced.add(
				new Ui.Setting(a, "🧱", "传统渲染通道", null)
						.toggle(a, Prefs.classicPasses(a, id), (_b, v) -> Prefs.classicPasses(a, id, v))
						.says("高通驱动上每次 pass 的 CPU 开销更低", "动态渲染"));
		advanced.add(
				new Ui.Setting(a, "🧵", "后台编译管线", null)
						.toggle(a, Prefs.psoAsync(a, id), (_b, v) -> Prefs.psoAsync(a, id, v))
						.says("只是短暂弹出，不是卡顿", "首次绘制时生成：可能卡顿"));
		advanced.add(
				new Ui.Setting(a, "💾", "内存优化", null)
						.toggle(a, Prefs.ramSaver(a, id), (_b, v) -> Prefs.ramSaver(a, id, v))
						.says("纹理数据存入文件：需要几 GB 空闲空间", "纹理数据放在压缩内存中"));
		advanced.add(
				new Ui.Setting(a, "⚡", "使用大核", null)
						.toggle(a, Prefs.pinThreads(a, id), (_b, v) -> Prefs.pinThreads(a, id, v))
						.says("让繁忙线程避开小核", "由安卓安排线程"));
		advanced.add(
				new Ui.Setting(a, "⏸️", "返回时暂停", null)
						.toggle(
								a,
								Prefs.pauseOnReturn(a, id),
								(_b, v) -> Prefs.pauseOnReturn(a, id, v))
						.says("从后台返回时：暂停，等待点按", "从后台返回时：立即继续运行"));
		String env = Prefs.gameEnv(a, id);
		// Counts the lines of the extra variables. For "A=1\nB=2", n = 2 and the value reads "2
		// lines: A=1 B=2". String.split drops trailing empty strings, so "A=1\n" counts as 1.
		int n = env.isEmpty() ? 0 : env.split("\n").length;
		advanced.add(
				new Ui.Setting(a, "📝", "额外环境变量", _v -> env(a, g, refresh))
						.value(
								n == 0
										? "无"
										: n + (n == 1 ? " line: " : " lines: ") + env.replace('\n', ' '))
						.chevron(a));

		// The performance tab shows picture, speed and advanced; the game tab the rest.
		Section[] shown = tab.equals(PERFORMANCE) ? new
						Section[] {
								picture, speed, advanced
						}
						: new
						Section[] {
								options, controls
						};
		// With a recommendation card on the page there is no reset button. column and rail skip a
		// null reset.
		View reset =
				recNote != null
						? null
						: Ui.button(
								a,
								"恢复默认",
								Ui.Kind.SOFT,
								_v ->
										new PadFocus.Builder(a)
												.setTitle("恢复默认 · " + g.name)
												.setMessage("该游戏将跟随全局设置，额外环境变量行会保留。")
												.setPositiveButton(
														"重置",
														(_d, _w) -> {
															// Clears this game's overrides as Prefs.resetGame
															// defines. The dialog text says the extra
															// environment lines stay, then the page is rebuilt.
															Prefs.resetGame(a, id);
															refresh.run();
														})
												.setNegativeButton("取消", null)
												.show());
		// On the game tab, the rail layout would show options or controls, depending on the stored
		// section.
		if (wide) rail(a, c, shown, reset, refresh);
		else column(a, c, shown, reset);
		// Runs last, after every tracked row and the card exist, so the first paint already has
		// tags, the right segment and the footnote.
		colour[0].run();
	}

	/**
	 * A game's page head: the back button and its title, with play when the
	 * game may be played.
	 */
	private static LinearLayout header(MainActivity a, Game g, boolean can, boolean wide, Runnable onBack) {
		LinearLayout box = new LinearLayout(a);
		box.setOrientation(LinearLayout.VERTICAL);

		LinearLayout row = Ui.row(a);
		// 56dp keeps the row the same height whether or not the play button is present.
		row.setMinimumHeight(Ui.dp(a, 56));

		row.addView(Ui.back(a, _v -> onBack.run()));

		// The title may take two lines. On a wide window it sits beside the
		// back button; otherwise it goes below the row.
		TextView top =
				Ui.text(
						a,
						g.name,
						g.name.length() > 30 ? 19 : 22,
						R.color.bn_text,
						800);
		top.setMaxLines(2);
		top.setEllipsize(TextUtils.TruncateAt.END);
		top.setAccessibilityHeading(true);

		// On wide windows the title takes the row's spare width between back and play. On narrow
		// windows a spacer pushes play to the end, and the title is added below the row at the end
		// of this method.
		if (wide) {
			top.setPadding(Ui.dp(a, 14), 0, Ui.dp(a, 8), 0);
			row.addView(top, Ui.weight());
		} else {
			row.addView(Ui.spacer(a));
		}

		if (can) {
			Button play =
					Ui.button(
							a, "开始游戏", Ui.Kind.PRIMARY, _v -> a.launch(g));
			play.setCompoundDrawablesRelativeWithIntrinsicBounds(
					Ui.icon(a, R.drawable.ic_play, R.color.bn_on_banana), null, null, null);
			play.setCompoundDrawablePadding(Ui.dp(a, 4));
			play.setPadding(Ui.dp(a, 14), 0, Ui.dp(a, 18), 0);
			row.addView(play, Ui.wrap());
		}
		box.addView(row);

		if (!wide) Ui.add(box, top, 4).setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
		return box;
	}

	/**
	 * Draws each non-empty section in order as a heading, its card and its info line. The advanced
	 * section instead gets a collapsible header, and the reset button goes last.
	 */
	private static void column(MainActivity a, LinearLayout c, Section[] sections, View reset) {
		for (Section s : sections) {
			if (s.empty()) continue;
			if (!s.key.equals("advanced")) {
				Ui.add(c, Ui.section(a, s.label), 20);
				Ui.add(c, s.rows, 6);
				if (s.info != null) info(a, c, s.info);
			} else {
				// De-emphasised: a quiet toggle header instead of a card. While
				// collapsed, the note lists the titles of the hidden rows.
				LinearLayout head = Ui.row(a);
				head.setMinimumHeight(Ui.dp(a, 44));
				head.setBackground(Ui.ripple(a, Ui.round(0, Ui.dp(a, 12), 0, 0)));
				head.addView(Ui.section(a, s.label), Ui.weight());
				TextView cue = Ui.text(a, "", 13, R.color.bn_accent, 700);
				cue.setPadding(Ui.dp(a, 8), 0, Ui.dp(a, 4), 0);
				head.addView(cue);
				ImageView caret = new ImageView(a);
				caret.setImageDrawable(Ui.icon(a, R.drawable.ic_chevron, R.color.bn_accent));
				caret.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				head.addView(caret, new LinearLayout.LayoutParams(Ui.dp(a, 20), Ui.dp(a, 20)));
				head.setClickable(true);
				head.setFocusable(true);
				Ui.add(c, head, 12);
				// Starts with the collapsed text. sync below replaces it straight away to match
				// advancedOpen.
				TextView note = info(a, c, s.info + " " + String.join(", ", s.titles) + ".");
				Ui.add(c, s.rows, 6);
				Runnable sync =
						() -> {
							// advancedOpen is static, so the expanded or collapsed state carries
							// over between rebuilds and between games. With the eight rows build
							// adds, the collapsed cue reads "展开 8".
							s.rows.setVisibility(advancedOpen ? View.VISIBLE : View.GONE);
							note.setText(
									advancedOpen
											? s.info
											: s.info + " " + String.join(", ", s.titles) + ".");
							cue.setText(advancedOpen ? "收起" : "展开 " + s.titles.size());
							// The caret points up when open and down when collapsed, assuming the
							// chevron drawable points right.
							caret.setRotation(advancedOpen ? -90 : 90);
							head.setContentDescription(
									advancedOpen ? "收起高级" : "展开高级，" + s.titles.size() + " 设置");
						};
				head.setOnClickListener(
						_v -> {
							advancedOpen = !advancedOpen;
							sync.run();
						});
				sync.run();
			}
		}
		if (reset != null) Ui.add(c, reset, 20, Ui.wrap());
	}

	/**
	 * Shows one section at a time: a nav rail of every non-empty section and, beside it, the page
	 * of the chosen one.
	 */
	private static void rail(MainActivity a, LinearLayout c, Section[] sections, View reset, Runnable refresh) {
		Section page = null;
		// Picks the non-empty section whose key matches the stored shown value. Keys are unique,
		// so at most one matches.
		for (Section s : sections) if (!s.empty() && s.key.equals(shown)) page = s;
		// Falls back to the first non-empty section without changing shown. For example, from
		// picture on the performance tab, the game tab opens on options, and going back shows
		// picture again.
		if (page == null) {
			for (Section s : sections) {
				if (!s.empty()) {
					page = s;
					break;
				}
			}
		}
		// If every section is empty, nothing is added, not even the reset button.
		if (page == null) return;

		LinearLayout body = Ui.add(c, Ui.row(a), 16);
		body.setGravity(Gravity.TOP);

		LinearLayout rail = new LinearLayout(a);
		rail.setOrientation(LinearLayout.VERTICAL);
		for (Section s : sections) {
			if (!s.empty()) {
				Ui.add(
						rail,
						Ui.navItem(a, s.emoji, s.label, s == page, _v -> {
							// The nav item stores only the section key and rebuilds. The next
							// build picks that section as the page.
							shown = s.key;
							refresh.run();
						}),
						2);
			}
		}
		// The rail has a fixed 210dp width, and the page column takes the weighted rest.
		body.addView(rail, new LinearLayout.LayoutParams(Ui.dp(a, 210), LinearLayout.LayoutParams.WRAP_CONTENT));

		LinearLayout bodyCol = new LinearLayout(a);
		bodyCol.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams bc = Ui.weight();
		bc.setMarginStart(Ui.dp(a, 20));
		body.addView(bodyCol, bc);

		bodyCol.addView(Ui.section(a, page.label));
		Ui.add(bodyCol, page.rows, 6);
		if (page.info != null) info(a, bodyCol, page.info);

		if (reset != null) Ui.add(bodyCol, reset, 20, Ui.wrap());
	}

	/** The small line that explains what a section's rows do. */
	private static TextView info(MainActivity a, LinearLayout c, String text) {
		TextView t = Ui.add(c, Ui.small(a, text), 6);
		t.setTextSize(12);
		t.setPadding(Ui.dp(a, 4), 0, Ui.dp(a, 4), 0);
		return t;
	}

	/**
	 * Matches keywords in a fixed order, so the first match wins. DM_POOL_RES gets the telescope
	 * because RES is checked before POOL, and any key containing PRESENT also matches RES.
	 */
	static String optionIcon(String env) {
		String k = env.toUpperCase(Locale.ROOT);
		if (k.contains("RES")) return "🔭";
		if (k.contains("POOL") || k.contains("MEM")) return "🧠";
		if (k.contains("FPS") || k.contains("RATE")) return "⏩";
		return "🎚️";
	}

	/**
	 * Moves a "needs preparing" suffix off the row's value into its status,
	 * which says where to prepare the game again.
	 */
	private static Ui.Setting prepared(Ui.Setting s, String value) {
		// For example, "720p · 需要重新准备" becomes the value "720p" with the prepare status. A value
		// without the suffix keeps its text and clears any status.
		final String WAIT = " · 需要重新准备";
		boolean waiting = value.endsWith(WAIT);
		s.value(waiting ? value.substring(0, value.length() - WAIT.length()) : value);
		return s.status(
				waiting
						? "需要重新「准备」：用你的游戏文件生成这个 3D 场景尺寸（存储 › 重新准备）"
						: null);
	}

	/** The dynamic resolution row's value: off, or the range it moves in. */
	static String drsValue(int target) {
		// Zero or less means off. Larger values index Prefs.DRS_NAMES directly, so the target must
		// be within that array.
		if (target <= 0) return "关闭";
		return "介于 " + Prefs.DRS_NAMES[target] + " 与窗口的 100% 之间";
	}

	/** A mode name without its trailing parenthetical. */
	static String shortName(String name) {
		// "FSR (sharp)" gives "FSR". The i > 0 test leaves a name that starts with " (" whole.
		int i = name.indexOf(" (");
		return i > 0 ? name.substring(0, i) : name;
	}

	static String driverShort(MainActivity a, String id) {
		// No selected driver means the phone's own driver.
		GpuDriver.Info d = GpuDriver.selected(a, id);
		return d == null ? "系统" : d.label();
	}

	static String chipText(MainActivity a, String game) {
		GpuDriver.Info d = GpuDriver.selected(a, game);
		// Falls back from the game's selected driver, to the word from the stored system facts, to
		// a plain system driver. The graphics backend name is put in front when GpuGl has one.
		String driver = d != null ? d.label() : Readiness.driverWord(Prefs.facts(a, ":system"));
		if (driver == null) driver = "系统驱动";
		String backend = GpuGl.name();
		return backend != null ? backend + " · " + driver : driver;
	}

	/**
	 * The render output, the upscale percentage and the quality choice, for
	 * games whose profile has a render config.
	 */
	private static void renderRows(MainActivity a, Game g, Profile p, Section s, Runnable refresh) {
		String id = g.titleId;
		Profile.Render cur = Prefs.render(a, p, id);
		RenderLabels labels = new RenderLabels(a);
		String[] outs = p.renderOutputs(), resNames = new String[outs.length];
		String[] pctNames = new String[Profile.RENDER_PCTS.length];
		for (int i = 0; i < outs.length; i++) resNames[i] = labels.out(p, outs[i]);
		for (int i = 0; i < pctNames.length; i++)
			pctNames[i] = labels.pct(Profile.RENDER_PCTS[i]);

		Consumer<Profile.Render> commit =
				r -> {
					// Marks this game for the restart note when the change needs one.
					renderNoteFor = p.renderRestartNote(r, null, cur, Prefs.lowRam(a)) ? id : null;
					Prefs.render(a, id, r);
					refresh.run();
				};

		s.add(
				new Ui.Setting(a, "🖼️", labels.resTitle, _v -> radio(
												a,
												labels.resTitle + " · " + g.name,
												resNames,
												Arrays.asList(outs).indexOf(cur.out),
												i -> commit.accept(new Profile.Render(outs[i], cur.pct, cur.quality))))
						.value(labels.out(p, cur.out))
						.chevron(a));

		// A stored percentage missing from RENDER_PCTS shows and checks the first entry.
		int now = Math.max(0, indexOfPct(cur.pct));
		s.add(
				new Ui.Setting(a, "🔍", labels.upscaleTitle, _v -> radio(
												a,
												labels.upscaleTitle + " · " + g.name,
												pctNames,
												now,
												i -> commit.accept(new Profile.Render(cur.out, Profile.RENDER_PCTS[i], cur.quality))))
						.value(pctNames[now])
						.chevron(a));

		s.add(
				new Ui.Setting(a, "✨", labels.gfxTitle, _v -> radio(
												a,
												labels.gfxTitle + " · " + g.name,
												labels.gfx,
												cur.quality ? 0 : 1,
												i -> commit.accept(new Profile.Render(cur.out, cur.pct, i == 0))))
						.value(labels.gfx[cur.quality ? 0 : 1])
						.chevron(a));

		// The restart note shows once (see {@link #renderNoteFor}).
		if (id.equals(renderNoteFor)) {
			// The note is put in front of any existing info and then cleared, so only the first
			// rebuild after the commit shows it.
			s.info = s.info == null ? labels.restartNote : labels.restartNote + " " + s.info;
			renderNoteFor = null;
		}
	}

	/**
	 * Returns -1 when pct isn't one of Profile.RENDER_PCTS.
	 */
	static int indexOfPct(int pct) {
		for (int i = 0; i < Profile.RENDER_PCTS.length; i++) {
			if (Profile.RENDER_PCTS[i] == pct) return i;
		}
		return -1;
	}

	private static void radio(MainActivity a, String title, String[] names, int choice, IntConsumer result) {
		new AlertDialog.Builder(a)
				.setTitle(title)
				.setSingleChoiceItems(names, choice, (d, w) -> {
					d.dismiss();
					result.accept(w);
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/** The profile's own label for the window mode, or the plain window name. */
	static String windowLabel(MainActivity a, String id) {
		String mode = Prefs.gameWindow(a, id);
		Profile p = Profile.of(id);
		// A profile with its own window modes names the stored mode with its own label when it
		// knows that mode. Otherwise the shared window name is used.
		if (p != null && p.modeOf(mode) >= 0) return p.modeLabel(p.modeOf(mode));
		return Prefs.windowName(mode, false);
	}

	static String capLabel(MainActivity a, String id) {
		// Limited games store pacing caps, so their value uses the pace labels instead of the
		// general frame-cap label.
		if (Prefs.limited(id)) return Prefs.paceLabel(Prefs.paceCap(a, id));
		return MainActivity.capLabel(Prefs.fpsCap(a, id));
	}

	private static Ui.Setting track(
			Map<String, Ui.Setting> rows, String key, Ui.Setting s) {
		// Records the row under a recommendation key for the recommendation pass. A later put with
		// the same key replaces the earlier row.
		rows.put(key, s);
		return s;
	}

	/** Paints one row from its recommendation state. */
	static void decorate(MainActivity a, String id, Ui.Setting row, Recommend.State s) {
		// The tag is highlighted only for "已改动". The note shows the recommended value only when
		// the setting differs from it, and is cleared otherwise.
		String tag = Recommend.tag(s);
		row.tag(a, tag, "已改动".equals(tag));
		row.note(
				s.changed()
						? "推荐：" + Prefs.recName(a, id, s.setting, s.recommended)
						: null);
	}

	private static String gpuTsName(String v) {
		// Any value other than segment is named per submission.
		return v.equals("segment") ? "按分段" : "按每次提交";
	}

	static String gpuTsLabel(MainActivity a, String id) {
		String v = Prefs.gpuTs(a, id);
		Profile p = Profile.of(id);
		// A null stored value means the game default, shown with the profile's own timing, or
		// submission when there is no profile.
		return v != null
				? gpuTsName(v)
				: "游戏默认 · " + gpuTsName(p == null ? "submission" : p.gpuTs);
	}

	private static void gpuTiming(MainActivity a, Game g, Runnable refresh) {
		Profile p = Profile.of(g.titleId);
		String defName =
				"游戏默认（" + gpuTsName(p == null ? "submission" : p.gpuTs) + ")";
		String[] names = {defName, "按分段", "按每次提交"};
		String cur = Prefs.gpuTs(a, g.titleId);
		// Position 0 is the default, and 1 and 2 follow GPU_TS. An unknown stored value counts as
		// the first GPU_TS entry.
		int check = cur == null ? 0 : Math.max(0, Arrays.asList(GPU_TS).indexOf(cur)) + 1;

		LinearLayout box = new LinearLayout(a);
		box.setOrientation(LinearLayout.VERTICAL);
		AlertDialog[] sheet = new AlertDialog[1];
		box.addView(
				Ui.small(
						a,
						"按分段：游戏看到的时间戳就是真实 GPU 耗时，动态分辨率才能据此调整。按每次提交：整次提交共用一个时间（旧行为）。env.txt 中的 DM_NVN_GPU_TS 行优先。"));
		RadioGroup group = new RadioGroup(a);
		for (int i = 0; i < 3; i++) {
			RadioButton b = new RadioButton(a);
			b.setText(names[i]);
			// Radio ids run from 1 to 3, one above the position, so the checks and the listener
			// below use offset ids.
			b.setId(i + 1);
			group.addView(b);
		}
		group.check(check + 1);
		group.setOnCheckedChangeListener(
				(g2, which) -> {
					Prefs.gpuTs(
							a,
							g.titleId,
							which <= 1 ? null : GPU_TS[which - 2]);
					// The sheet is held in an array because the listener is created before show()
					// returns the dialog.
					sheet[0].dismiss();
					refresh.run();
				});
		Ui.add(box, group, 8);
		sheet[0] = Ui.sheet(a, "GPU 计时 · " + g.name, box).setNegativeButton("取消", null).show();
	}

	/** The pack's scene map, empty when there is no pack or it can't be read. */
	private static Map<String, String> packScenes(Game g) {
		// Gives an empty map when there is no pack folder or when reading it throws an IOException
		// or RuntimeException, so callers see every overlay as missing instead of failing.
		File dir = g.packDir != null ? new File(g.packDir) : null;
		try {
			return dir != null ? Pack.read(dir).scenes : Map.of();
		} catch (IOException | RuntimeException _e) {
			return Map.of();
		}
	}

	/**
	 * The settings-page summary of the preset currently on a game, with a
	 * "needs preparing" suffix when its overlay isn't in the pack yet.
	 */
	private static String presetValue(MainActivity a, Game g, List<ResPresets.Preset> presets, String choice, boolean simple) {
		// The advanced choice has no preset. Its text depends on whether simple resolution is on.
		if ("advanced".equals(choice)) return simple ? "自定义（窗口与 3D 画面分开设置）" : "高级：窗口与 3D 画面分开";

		ResPresets.Preset pr = ResPresets.of(presets, choice);
		// A stored choice that matches no preset shows an empty value.
		if (pr == null) return "";
		String name = ResPresets.label(presets, choice);
		File dir = g.packDir != null ? new File(g.packDir) : null;
		// Only overlay presets need the pack. The suffix is added when SceneRes finds no overlay
		// for the preset, and prepared later moves it into the status.
		return pr.overlay() && SceneRes.overlay(packScenes(g), dir, pr.id) == null
				? name + " · 需要重新准备"
				: name;
	}

	private static void presets(MainActivity a, Game g, Runnable refresh) {
		List<ResPresets.Preset> presets = ResPresets.presets(Profile.of(g.titleId));
		if (presets.isEmpty()) return;
		Map<String, String> scenes = packScenes(g);
		File dir = g.packDir != null ? new File(g.packDir) : null;
		final String rec = Prefs.rec(a, g.titleId, "res_preset");

		LinearLayout box = new LinearLayout(a);
		box.setOrientation(LinearLayout.VERTICAL);
		AlertDialog[] sheet = new AlertDialog[1];
		// Simple resolution leaves out the advanced entry.
		boolean simple = Prefs.simpleRes(a, g.titleId);
		box.addView(
				Ui.small(
						a,
						"窗口与 3D 画面一起调整：越低越快、越柔和。游戏运行中窗口会立即变化，3D 画面在下次启动游戏时生效。菜单与文字跟随窗口。标为“约”的尺寸是估算值。3D 画面在游戏准备时由你的游戏文件生成。"));
		RadioGroup group = new RadioGroup(a);
		// Goes one past the last preset to add the advanced entry, unless simple is on. With three
		// presets and simple off, ids 1 to 3 are presets and id 4 is advanced.
		for (int i = 0; i <= presets.size() - (simple ? 1 : 0); i++) {
			RadioButton b = new RadioButton(a);
			if (i < presets.size()) {
				ResPresets.Preset pr = presets.get(i);
				boolean needs = pr.overlay() && SceneRes.overlay(scenes, dir, pr.id) == null;
				b.setText(
						ResPresets.itemText(pr, i == 0, pr.id.equals(rec))
								+ (needs ? " · 需要重新准备" : ""));
			} else {
				b.setText("高级（供测试者）\n窗口与 3D 画面分开设置");
			}
			b.setId(i + 1);
			group.addView(b);
		}
		ResPresets.Preset pick = ResPresets.of(presets, Prefs.resolutionChoice(a, g.titleId));
		// Checks the stored preset. With no matching preset, the advanced entry is checked when it
		// is offered, and nothing is checked under simple.
		if (pick != null) group.check(presets.indexOf(pick) + 1);
		else if (!simple) group.check(presets.size() + 1);
		group.setOnCheckedChangeListener(
				(g2, which) -> {
					Prefs.resPreset(
							a,
							g.titleId,
							which <= presets.size() ? presets.get(which - 1).id : "advanced");
					sheet[0].dismiss();
					refresh.run();
				});
		Ui.add(box, group, 8);
		sheet[0] = Ui.sheet(a, "分辨率 · " + g.name, box).setNegativeButton("取消", null).show();
	}

	private static String sceneValue(MainActivity a, Game g, List<SceneRes.Preset> presets) {
		String choice = Prefs.sceneRes(a, g.titleId);
		String name = SceneRes.label(presets, choice);
		SceneRes.Preset pr = SceneRes.of(presets, choice);
		// The needs-preparing suffix is added only for a known preset that isn't an argument
		// preset and whose overlay is missing from the pack.
		return pr == null
						|| pr.arg()
						|| SceneRes.overlay(
										presets,
										packScenes(g),
										g.packDir != null ? new File(g.packDir) : null,
										choice)
								!= null
				? name
				: name + " · 需要重新准备";
	}

	private static void scene(MainActivity a, Game g, Runnable refresh) {
		List<SceneRes.Preset> presets = SceneRes.presets(Profile.of(g.titleId));
		if (presets.isEmpty()) return;
		String[] names = new String[presets.size() + 1];
		// Position 0 is the game's own size and stores null. Each preset then sits one position
		// later.
		names[0] = "游戏默认（自行动态分辨率）";
		for (int i = 0; i < presets.size(); i++) names[i + 1] = presets.get(i).label;
		SceneRes.Preset cur = SceneRes.of(presets, Prefs.sceneRes(a, g.titleId));

		LinearLayout box = new LinearLayout(a);
		box.setOrientation(LinearLayout.VERTICAL);
		AlertDialog[] sheet = new AlertDialog[1];
		// Whether every preset is an argument preset; not used further.
		boolean args = presets.stream().allMatch(SceneRes.Preset::arg);
		box.addView(
				Ui.small(
						a,
						"3D 场景相对于窗口放大输出的比例（在放大到窗口之前）：越低越快、越柔和；菜单和文字保持清晰。游戏准备时由你的游戏文件生成；下次启动生效。env.txt 里的 DM_ROMFS_OVERLAY 行优先。"));
		RadioGroup group = new RadioGroup(a);
		for (int i = 0; i < names.length; i++) {
			RadioButton b = new RadioButton(a);
			b.setText(names[i]);
			b.setId(i + 1);
			group.addView(b);
		}
		// Radio ids are one above the names position, so a preset at list index k has id k + 2 and
		// the default has id 1.
		group.check(cur != null ? presets.indexOf(cur) + 2 : 1);
		group.setOnCheckedChangeListener(
				(g2, which) -> {
					Prefs.sceneRes(
							a, g.titleId, which <= 1 ? null : presets.get(which - 2).name);
					// Storing a scene size on a presets game also switches its resolution to the
					// advanced choice, so the stored scene is the one in use.
					keepAdvanced(a, g);
					sheet[0].dismiss();
					refresh.run();
				});
		Ui.add(box, group, 8);
		sheet[0] = Ui.sheet(a, "3D 画面 · " + g.name, box).setNegativeButton("取消", null).show();
	}

	/**
	 * The phone's own language tag, which is what {@link GameLanguage#label}
	 * matches a language against.
	 */
	static String phoneTag() {
		return java.util.Locale.getDefault().toLanguageTag();
	}

	/** Offers the game's languages; the first entry follows the phone. */
	static void language(Activity a, Game g, Runnable refresh) {
		String[] names = new String[GameLanguage.CODES.length + 1];
		names[0] = GameLanguage.label(null, phoneTag());
		System.arraycopy(GameLanguage.NAMES, 0, names, 1, GameLanguage.NAMES.length);
		String cur = Prefs.gameLang(a, g.titleId);
		// A stored code no longer in GameLanguage.CODES checks the first language, because max(0,
		// -1) + 1 gives 1.
		int check = cur != null ? Math.max(0, Arrays.asList(GameLanguage.CODES).indexOf(cur)) + 1 : 0;
		new PadFocus.Builder(a)
				.setTitle("游戏语言 · " + g.name)
				.setSingleChoiceItems(
						names,
						check,
						(d, w) -> {
							// Entry 0 stores null, which follows the phone. Entry w stores CODES[w
							// - 1].
							Prefs.gameLang(a, g.titleId, w == 0 ? null : GameLanguage.CODES[w - 1]);
							d.dismiss();
							refresh.run();
						})
				.setNegativeButton("取消", null)
				.show();
	}

	/** Picking a window or scene size on a presets game switches it to the advanced choice. */
	private static void keepAdvanced(MainActivity a, Game g) {
		// Games without presets have no advanced choice to switch to.
		if (!ResPresets.presets(Profile.of(g.titleId)).isEmpty())
			Prefs.resPreset(a, g.titleId, "advanced");
	}

	/** A presets game calls this row the window; others call it the resolution. */
	private static String windowTitle(Game g) {
		return ResPresets.presets(Profile.of(g.titleId)).isEmpty() ? "分辨率" : "窗口";
	}

	private static void resolution(MainActivity a, Game g, Runnable refresh) {
		Profile p = Profile.of(g.titleId);
		String[] modes = p != null ? p.modes() : null;
		// Profiles with their own modes offer exactly their two labelled modes. The position
		// picked is stored as modes[w], and there is no default entry.
		if (modes != null) {
			new PadFocus.Builder(a)
					.setTitle(windowTitle(g) + " · " + g.name)
					.setSingleChoiceItems(
							new String[] {p.modeLabel(0), p.modeLabel(1)},
							p.modeOf(Prefs.gameWindow(a, g.titleId)),
							(d, w) -> {
								Prefs.gameWindow(a, g.titleId, modes[w]);
								keepAdvanced(a, g);
								d.dismiss();
								refresh.run();
							})
					.setNegativeButton("取消", null)
					.show();
			return;
		}
		String[] names = new String[Prefs.WINDOWS.length + 1];
		// Entry 0 stores null and names the default window. Later entries use the profile's label
		// for each window when there is a profile.
		names[0] = "默认（" + Prefs.windowName(Prefs.defaultWindow(a, g.titleId), false) + ")";
		Profile profile = Profile.of(g.titleId);
		for (int i = 0; i < Prefs.WINDOWS.length; i++) {
			names[i + 1] = profile != null ? profile.windowLabel(Prefs.WINDOWS[i], Prefs.WINDOW_NAMES[i]) : Prefs.WINDOW_NAMES[i];
		}
		// The stored window is checked only when the game has its own. An unknown window checks
		// the first real entry.
		int check =
				Prefs.ownWindow(a, g.titleId)
						? Math.max(0, Arrays.asList(Prefs.WINDOWS).indexOf(Prefs.gameWindow(a, g.titleId)))
								+ 1
						: 0;
		new PadFocus.Builder(a)
				.setTitle(windowTitle(g) + " · " + g.name)
				.setSingleChoiceItems(
						names,
						check,
						(d, w) -> {
							Prefs.gameWindow(a, g.titleId, w == 0 ? null : Prefs.WINDOWS[w - 1]);
							keepAdvanced(a, g);
							d.dismiss();
							refresh.run();
						})
				.setNegativeButton("取消", null)
				.show();
	}

	private static void display(MainActivity a, Game g, Runnable refresh) {
		new PadFocus.Builder(a)
				.setTitle("显示 · " + g.name)
				.setSingleChoiceItems(
						Prefs.DISPLAY_NAMES,
						Prefs.stretch(a, g.titleId) ? 1 : 0,
						(d, w) -> {
							Prefs.stretch(a, g.titleId, w == 1);
							d.dismiss();
							refresh.run();
						})
				.setNegativeButton("取消", null)
				.show();
	}

	/** The per-game Xbox button label swap, see {@link Prefs#xboxButtons}. */
	private static void xbox(MainActivity a, Game g, Runnable refresh) {
		String[] names = new String[Prefs.XBOX_NAMES.length + 1];
		// Entry 0 follows the global swap and stores null. Entry w stores w - 1, an index into
		// XBOX_NAMES.
		names[0] = "默认（设置：" + Prefs.xboxLabel(Prefs.xboxButtons(a)) + ")";
		System.arraycopy(Prefs.XBOX_NAMES, 0, names, 1, Prefs.XBOX_NAMES.length);
		int check = Prefs.ownXboxButtons(a, g.titleId) ? Prefs.xboxButtons(a, g.titleId) + 1 : 0;
		new PadFocus.Builder(a)
				.setTitle("Xbox 按键标签互换 · " + g.name)
				.setSingleChoiceItems(
						names,
						check,
						(d, w) -> {
							Prefs.xboxButtons(a, g.titleId, w == 0 ? null : w - 1);
							d.dismiss();
							refresh.run();
						})
				.setNegativeButton("取消", null)
				.show();
	}

	private static void cap(MainActivity a, Game g, Runnable refresh) {
		if (Prefs.limited(g.titleId)) {
			// A limited game only offers the pacing caps.
			String[] names = new String[Prefs.PACE_CAPS.length + 1];
			// The first entry names where the default comes from: the
			// recommendation, the game's own limit, or the global setting.
			int own = Prefs.profileLimit(g.titleId);
			String lab =
					Prefs.recCap(a, g.titleId) != null
							? "推荐（" + Prefs.paceLabel(Prefs.recCap(a, g.titleId)) + ")"
							: own > 0
									? "默认（本游戏的：" + Prefs.paceLabel(Prefs.paceOf(own)) + ")"
									: "默认（设置：" + Prefs.paceLabel(Prefs.paceOf(Prefs.fpsCap(a))) + ")";
			names[0] = lab;
			int cap = Prefs.paceCap(a, g.titleId);
			int check = 0;
			for (int i = 0; i < Prefs.PACE_CAPS.length; i++) {
				names[i + 1] = Prefs.paceLabel(Prefs.PACE_CAPS[i]);
				// A cap is checked only when the game has its own and it equals a pacing cap.
				// Otherwise the default entry stays checked.
				if (Prefs.ownFpsCap(a, g.titleId) && Prefs.PACE_CAPS[i] == cap) check = i + 1;
			}
			new PadFocus.Builder(a)
					.setTitle("帧率上限 · " + g.name)
					.setSingleChoiceItems(
							names,
							check,
							(d, w) -> {
								Prefs.fpsCap(
										a,
										g.titleId,
										w == 0 ? null : Prefs.PACE_CAPS[w - 1]);
								d.dismiss();
								refresh.run();
							})
					.setNegativeButton("取消", null)
					.show();
			return;
		}
		// Two fixed entries come first: the default, which stores null, and capLabel(-1), which
		// stores -1. So picking w = 3 stores FPS_CAPS[1].
		String[] names = new String[Prefs.FPS_CAPS.length + 2];
		Integer rec = Prefs.recCap(a, g.titleId);
		names[0] = firstLabel(rec != null ? MainActivity.capLabel(rec) : null, MainActivity.capLabel(Prefs.fpsCap(a)));
		names[1] = MainActivity.capLabel(-1);
		int check = 0;
		int cap = Prefs.fpsCap(a, g.titleId);
		if (Prefs.ownFpsCap(a, g.titleId) && cap < 0) check = 1;
		for (int i = 0; i < Prefs.FPS_CAPS.length; i++) {
			names[i + 2] = MainActivity.capLabel(Prefs.FPS_CAPS[i]);
			if (Prefs.ownFpsCap(a, g.titleId) && Prefs.FPS_CAPS[i] == cap) check = i + 2;
		}
		new PadFocus.Builder(a)
				.setTitle("帧率上限 · " + g.name)
				.setSingleChoiceItems(
						names,
						check,
						(d, w) -> {
							Prefs.fpsCap(
									a,
									g.titleId,
									w == 0 ? null : w == 1 ? -1 : Prefs.FPS_CAPS[w - 2]);
							d.dismiss();
							refresh.run();
						})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * The game's GPU driver: the default (or recommended) one, the phone's own
	 * driver, or one of the installed drivers.
	 */
	private static void driver(MainActivity a, Game g, Runnable refresh) {
		List<GpuDriver.Info> found = GpuDriver.installed(a);
		GpuDriver.Info def = GpuDriver.selected(a);
		List<String> names = new ArrayList<>();

		String rec = Prefs.recommendedDriver(a, g.titleId);
		names.add(
				(rec != null
								? "推荐（"
										+ Prefs.recName(a, g.titleId, "driver", ":system".equals(rec) ? "system" : rec)
								: "默认（主界面的："
										+ (def == null ? "系统" : def.label()))
						+ ")");
		names.add("系统（手机自带驱动）");
		String want = GpuDriver.choice(a, g.titleId);
		// Null checks the default and ":system" checks the system entry. An installed driver is
		// matched by folder name and checked at i + 2, and an unmatched name leaves the default
		// checked.
		int check = want == null ? 0 : want.equals(":system") ? 1 : 0;
		for (int i = 0; i < found.size(); i++) {
			names.add(found.get(i).label());
			if (want != null && found.get(i).dir.getName().equals(want)) check = i + 2;
		}
		new PadFocus.Builder(a)
				.setTitle("GPU 驱动 · " + g.name)
				.setSingleChoiceItems(
						names.toArray(new String[0]),
						check,
						(d, w) -> {
							GpuDriver.choice(
									a,
									g.titleId,
									w == 0 ? null : w == 1 ? ":system" : found.get(w - 2).dir.getName());
							d.dismiss();
							refresh.run();
						})
				.setNegativeButton("取消", null)
				.show();
	}

	/** The raw {@code KEY=VALUE} lines for this game, applied after env.txt. */
	private static void env(MainActivity a, Game g, Runnable refresh) {
		EditText text = new EditText(a);
		text.setInputType(
				InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE
						| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		text.setMinLines(4);
		text.setTypeface(Typeface.MONOSPACE);
		text.setTextSize(13);
		text.setHint("DM_WATCH_STALL=25");
		text.setText(Prefs.gameEnv(a, g.titleId));

		LinearLayout box = new LinearLayout(a);
		box.setOrientation(LinearLayout.VERTICAL);
		box.addView(
				Ui.small(
						a,
						"给宿主的 KEY=VALUE 行，每行一条（# 开头为注释）。位于 env.txt 之后并覆盖它，作用于 "
								+ g.name
								+ " 而已。"));
		Ui.add(box, text, 8);
		Ui.sheet(a, "额外环境变量 · " + g.name, box)
				.setPositiveButton(
						"保存",
						(d, w) -> {
							// Save stores the text as typed. Clear stores null. Cancel changes
							// nothing and doesn't rebuild.
							Prefs.gameEnv(a, g.titleId, text.getText().toString());
							refresh.run();
						})
				.setNeutralButton(
						"清除",
						(d, w) -> {
							Prefs.gameEnv(a, g.titleId, null);
							refresh.run();
						})
				.setNegativeButton("取消", null)
				.show();
	}

	/** The first list entry: the recommendation when there is one, else the global setting. */
	private static String firstLabel(String rec, String base) {
		// Both branches close with ")". For example, a recommendation of "60" gives "推荐（60)".
		return (rec != null ? "推荐（" + rec : "默认（设置：" + base) + ")";
	}

	private static String recLabel(String[] labels, String[] values, String learned) {
		// Gives null when the learned value isn't in values or its index is past the labels, so
		// firstLabel falls back to the global name.
		int i = Recommend.index(values, learned);
		return i >= 0 && i < labels.length ? labels[i] : null;
	}

	/**
	 * One radio list: pick, store, repaint. The first entry stands for the
	 * default and stores {@code null}.
	 */
	private static void choose(MainActivity a, String title, String[] labels, String def, boolean current, int value, Consumer<Integer> commit, Runnable refresh) {
		String[] names = new String[labels.length + 1];
		names[0] = def;
		System.arraycopy(labels, 0, names, 1, labels.length);
		new PadFocus.Builder(a)
				.setTitle(title)
				.setSingleChoiceItems(
						names,
						current ? value + 1
								: 0,
						(d, w) -> {
							// Position 0 commits null, meaning follow the default. Position w
							// commits w - 1 as an index into labels.
							commit.accept(w == 0 ? null : w - 1);
							d.dismiss();
							refresh.run();
						})
				.setNegativeButton("取消", null)
				.show();
	}

	private static void upscaler(MainActivity a, Game g, Runnable refresh) {
		// The default label uses the recommended upscaler when there is one, else the global
		// mode's name. The pick is stored as a mode index.
		choose(a, "放大 · " + g.name, GameUpscaler.MODES, firstLabel(recLabel(GameUpscaler.MODES, Recommend.UPSCALERS, Prefs.rec(a, g.titleId, "upscaler")), GameUpscaler.MODES[GameUpscaler.mode(a)]), GameUpscaler.ownMode(a, g.titleId), GameUpscaler.mode(a, g.titleId), m -> GameUpscaler.mode(a, g.titleId, m), refresh);
	}

	private static void sharpness(MainActivity a, Game g, Runnable refresh) {
		// Sharpness has no recommendation, so the first entry always names the global sharpness.
		// Picks are stored as SHARPS values, or null for the default.
		choose(a, "FSR 锐度 · " + g.name, GameUpscaler.SHARP_NAMES, firstLabel(null, GameUpscaler.sharpName(GameUpscaler.sharp(a))), GameUpscaler.ownSharp(a, g.titleId), GameUpscaler.sharpIndex(GameUpscaler.sharp(a, g.titleId)), i -> GameUpscaler.sharp(a, g.titleId, i == null ? null : GameUpscaler.SHARPS[i]), refresh);
	}

	/** The DLSS upscaling mode for the game. */
	private static void dlssMode(MainActivity a, Game g, Runnable refresh) {
		// The default label falls back to MODE_NAMES[0], not to a global DLSS mode.
		choose(a, "放大 · " + g.name, DlssTune.MODE_NAMES, firstLabel(recLabel(DlssTune.MODE_NAMES, Recommend.DLSS_MODES, Prefs.rec(a, g.titleId, "upscaler")), DlssTune.MODE_NAMES[0]), GameUpscaler.ownDlssMode(a, g.titleId), GameUpscaler.dlssMode(a, g.titleId), m -> GameUpscaler.dlssMode(a, g.titleId, m), refresh);
	}

	/** The motion clarity slider for the game. */
	private static void clarity(MainActivity a, Game g, Runnable refresh) {
		StepSlider.dialog(
				a,
				"运动清晰度",
				" · " + g.name,
				DlssTune.clarityNames(),
				GameUpscaler.clarity(a, g.titleId),
				"稳定",
				"清除",
				DlssTune.clarityName(DlssTune.CLARITY_DEFAULT),
				GameUpscaler.ownClarity(a, g.titleId),
				v -> GameUpscaler.clarity(a, g.titleId, v),
				refresh);
	}

	/** The DLSS sharpness slider for the game. */
	private static void dlssSharp(MainActivity a, Game g, Runnable refresh) {
		StepSlider.dialog(
				a,
				DlssTune.sharpTitle(GameUpscaler.dlssMode(a, g.titleId)),
				" · " + g.name,
				DlssTune.sharpNames(),
				GameUpscaler.dlssSharp(a, g.titleId),
				"更柔和",
				"更锐利",
				DlssTune.sharpName(DlssTune.SHARP_DEFAULT),
				GameUpscaler.ownDlssSharp(a, g.titleId),
				v -> GameUpscaler.dlssSharp(a, g.titleId, v),
				refresh);
	}

	/** The dynamic resolution slider for the game. */
	private static void drs(MainActivity a, Game g, Runnable refresh) {
		// The default label uses the recommended DRS target, else the global target's name.
		DrsSlider.dialog(
				a,
				" · " + g.name,
				Prefs.drs(a, g.titleId),
				firstLabel(recLabel(Prefs.DRS_NAMES, Recommend.DRS_VALUES, Prefs.rec(a, g.titleId, "drs")), Prefs.DRS_NAMES[Prefs.drs(a)]),
				Prefs.ownDrs(a, g.titleId),
				v -> Prefs.drs(a, g.titleId, v),
				refresh);
	}

	/**
	 * The aspect ratios this game offers: the ratios in its variants, then
	 * its camera aspects, then "screen" when it has camera aspects at all.
	 */
	static List<String> aspects(Profile p) {
		List<String> out = new ArrayList<>();
		if (p == null) return out;
		// Takes variant entries written as key=W:H, such as a=21:9. Entries without "=" or without
		// a numeric ratio are skipped, and an empty list splits to one empty entry that fails the
		// match.
		for (String e : p.variants.split(",")) {
			int eq = e.indexOf('=');
			if (eq > 0 && e.substring(eq + 1).matches("[0-9]+:[0-9]+")) {
				out.add(e.substring(eq + 1));
			}
		}
		// Camera aspects already offered by a variant aren't added twice. For example, variants
		// giving 21:9 and camera aspects 21:9 and 32:9 add only 32:9 here.
		for (String a : p.cameraAspects.split(",")) {
			if (a.matches("[0-9]+:[0-9]+") && !out.contains(a)) out.add(a);
		}
		// One "screen" entry, whatever the number of camera aspects.
		if (!p.cameraAspects.isEmpty()) out.add("screen");
		return out;
	}

	static String aspectLabel(Context a, String id) {
		String asp = Prefs.aspect(a, id);
		Profile p = Profile.of(id);
		// A stored value this profile no longer offers, or none at all, falls through to the plain
		// 16:9 label.
		if ("screen".equals(asp) && aspects(p).contains(asp))
			return "Screen shape";
		if (asp != null && aspects(p).contains(asp))
			return asp + (p.aspectVariant(asp) != null ? "（原生）" : " (3D view)");
		return "16:9（原样）";
	}

	private static void aspect(MainActivity a, Game g, Runnable refresh) {
		List<String> list = aspects(Profile.of(g.titleId));
		String[] names = new String[list.size() + 1];
		names[0] = "16:9（原样）";
		for (int i = 0; i < list.size(); i++) {
			// Say which kind of shape each entry is.
			names[i + 1] =
					"screen".equals(list.get(i))
							? "Screen shape (the picture fills the window; applies at the next start)"
							: list.get(i)
									+ (Profile.of(g.titleId).aspectVariant(list.get(i)) != null
											? " (native: cameras and menus laid out for " + list.get(i) + ")"
											: " (3D view follows it; HUD and menus keep their 16:9 layout)");
		}
		String cur = Prefs.aspect(a, g.titleId);
		// A stored aspect missing from the list checks the 16:9 entry.
		int check = cur != null ? Math.max(0, list.indexOf(cur) + 1) : 0;
		new PadFocus.Builder(a)
				.setTitle("宽高比 · " + g.name)
				.setSingleChoiceItems(
						names,
						check,
						(d, w) -> {
							// Entry 0 stores null, meaning 16:9 as is. Later entries store the
							// aspect string, including "screen".
							Prefs.aspect(a, g.titleId, w == 0 ? null : list.get(w - 1));
							d.dismiss();
							refresh.run();
						})
				.setNegativeButton("取消", null)
				.show();
	}

	static String dflt(boolean own, String value) {
		return value;
	}

	/**
	 * One section of the settings page: its own labelled card, and the
	 * titles of the rows in it, kept so the collapsed "高级" header can say
	 * what is behind it.
	 */
	private static final class Section {
		final String key;
		final String emoji;
		final String label;
		/**
		 * One card of rows. empty() counts its children, so a section with no rows is skipped by
		 * column and rail.
		 */
		final LinearLayout rows;
		final List<String> titles = new ArrayList<>();
		/**
		 * The line drawn under the card. Null draws nothing, except in the collapsed advanced
		 * header, which joins it with the titles.
		 */
		String info;

		Section(MainActivity a, String key, String emoji, String label) {
			this.key = key;
			this.emoji = emoji;
			this.label = label;
			rows = Ui.listCard(a);
		}

		boolean empty() {
			return rows.getChildCount() == 0;
		}

		Ui.Setting add(Ui.Setting s) {
			rows.addView(s.view);
			// Stores the title text at the time of adding. A later change to the row's title is
			// not reflected in the collapsed advanced header.
			titles.add(s.title.getText().toString());
			return s;
		}
	}
}
