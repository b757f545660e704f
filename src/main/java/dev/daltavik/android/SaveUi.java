package dev.daltavik.android;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The user-facing side of save handling: pickers, running each operation off
 * the interface thread, and showing what happened. Copying and checking saves
 * is {@link SaveStore}; archives are {@link SaveZip}.
 */
final class SaveUi {
	/** Activity results for each document picker. */
	static final int CREATE_EXPORT = 32;
	static final int PICK_IMPORT_DIR = 31;
	static final int PICK_IMPORT_ZIP = 30;

	private static final Set<String> busy = new HashSet<>();

	/** Game the pending document picker was opened for. {@code null} when idle. */
	private static Game pendingFor;

	private SaveUi() {}

	static synchronized boolean busy(String titleId) {
		return busy.contains(titleId);
	}

	private static synchronized boolean take(String titleId) {
		return busy.add(titleId);
	}

	private static synchronized void give(String titleId) {
		busy.remove(titleId);
	}

	/** Whether the game currently holds its save folder in use. */
	static boolean gameRunning(Context c, Game g) {
		return SaveStore.inUse(Folders.save(c, g));
	}

	static String stamp() {
		// Locale.ROOT keeps ASCII digits on every device, and the fixed width makes these strings
		// sort by time; two calls within one second give the same stamp.
		return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
	}

	static File backups(Game g) {
		return Prefs.backupsDir(new File(g.gameDir), g.titleId);
	}

	/** Backups kept in the app's own storage. */
	static File appBackups(Context c, Game g) {
		return SaveZip.appBackups(AppStorage.root(c), g.titleId);
	}

	/**
	 * Whether backups are handed to the user as a {@code .zip} in a place they
	 * choose, rather than written into the backups folder directly.
	 */
	static boolean exports(Context c, Game g) {
		File backups = backups(g);
		return SaveZip.export(
				backups, AppStorage.root(c),
				android.os.Environment.isExternalStorageManager()
						&& SaveZip.writable(backups));
	}

	/**
	 * The folder a pre-restore backup goes to follows the same export decision as a normal backup.
	 */
	static File target(Context c, Game g) {
		return exports(c, g) ? appBackups(c, g) : backups(g);
	}

	/**
	 * Where a new backup will land, phrased for its destination: a concrete path
	 * for folder mode, a statement rather than a guess for the zip.
	 */
	static String backupLine(Context c, Game g) {
		if (exports(c, g)) {
			return "作为 .zip，放到你选择的位置";
		}
		return "To " + backups(g);
	}

	// --- busy guard -------------------------------------------------------

	/**
	 * Refuses when access is missing, another operation runs for this game, or
	 * the game itself is running.
	 */
	private static boolean ready(MainActivity a, Game g, String verb) {
		File save = Folders.save(a, g);
		// Save folders outside app storage need file access first.
		if (save != null && !CopyPlan.inApp(AppStorage.root(a), save.getPath())
				&& a.needAccess()) {
			return false;
		}
		if (busy(g.titleId)) {
			a.error(g.name + " 的备份或还原仍在运行。");
			return false;
		}
		if (gameRunning(a, g)) {
			a.error(g.name
					+ " 正在运行（它占用着存档）：请先停止它（游戏内面板 › 停止游戏），"
					+ "然后 " + verb + "。游戏可能正在写入存档。");
			return false;
		}
		return true;
	}

	// --- shared machinery -------------------------------------------------

	interface Work { Object run() throws IOException; }

	interface Done { void done(Object result, String error); }

	/**
	 * The one place a save operation touches a thread. Busy-guard, modal spinner,
	 * error capture and re-entering the UI thread live here once instead of once
	 * per operation.
	 */
	private static void run(MainActivity a, Game g, String message, final Work work, final Done done) {
		// A second request for the same game returns silently; ready() has normally reported the
		// conflict before this.
		if (!take(g.titleId)) {
			return; // something is already running for this game
		}
		// Cannot be cancelled; only the UI-thread callback dismisses it, so it stays until the
		// work ends.
		final android.app.AlertDialog wait = new PadFocus.Builder(a)
				.setMessage(message)
				.setCancelable(false)
				.show();
		new Thread(() -> {
			Object result;
			String error;
			try {
				result = work.run();
				error = null;
			} catch (IOException | RuntimeException e) {
				result = null;
				error = GpuDriver.why(e);
			}
			// result and error are assigned on two paths, so they are not effectively final; these
			// copies are what the UI lambda may capture.
			final Object result_ = result;
			final String error_ = error;
			a.runOnUiThread(() -> {
				// The game is released before the callback runs, so anything the callback starts
				// for the same game is not refused by take().
				give(g.titleId);
				wait.dismiss();
				done.done(result_, error_);
			});
		}, "nx-save").start();
	}

	/** Whether any part of the save folder holds something worth backing up. */
	private static boolean hasSave(File save) {
		for (File part : SaveStore.parts(save).values()) {
			// list() gives null for a missing or unreadable part, which counts as empty.
			String[] n = part.list();
			if (n != null && n.length > 0) {
				return true;
			}
		}
		return false;
	}

	// --- backup -----------------------------------------------------------

	/**
	 * Backs up the whole save folder, either into the backups folder or, in
	 * export mode, into a {@code .zip} the user names.
	 */
	static void backup(MainActivity a, Game g) {
		if (!ready(a, g, "备份")) {
			return;
		}
		File save = Folders.save(a, g);
		// Nothing to keep means nothing to back up.
		if (!hasSave(save)) {
			a.error(g.name + " 还没有存档：无需备份。");
			return;
		}

		// Export mode ends here; the picker's result re-enters through documentResult, which reads
		// pendingFor.
		if (exports(a, g)) {
			// The user picks the file; the export continues in documentResult().
			pendingFor = g;
			android.content.Intent i =
					new android.content.Intent(android.content.Intent.ACTION_CREATE_DOCUMENT)
							.addCategory(android.content.Intent.CATEGORY_OPENABLE)
							.setType("application/zip")
							.putExtra(android.content.Intent.EXTRA_TITLE,
									SaveZip.zipName(g.titleId, stamp()));
			Toast.makeText(a, "选择备份存放位置（一个 .zip）", Toast.LENGTH_LONG).show();
			a.startActivityForResult(i, CREATE_EXPORT);
			return;
		}

		final File backupDir = backups(g);
		run(a, g, "正在备份 " + g.name + " 的存档…", () ->
				SaveStore.backup(save, backupDir, stamp()),
						(result, error) -> {
							if (error != null) {
								Ui.explain(a, "未生成备份",
										"存档无法备份。它只被读取，从未更改。",
										error + "\n存档：" + save)
										.setPositiveButton("OK", null).show();
								return;
							}
							SaveStore.Backup b = (SaveStore.Backup) result;
							Ui.explain(a, "存档已备份",
									b.files + " 个文件，" + SaveStore.size(b.bytes)
											+ (b.device ? "，含设备存档" : "")
											+ "，已逐文件校验。本应用从不删除备份。",
									b.dir.getPath())
									.setPositiveButton("OK", null).show();
						});
	}

	/**
	 * Exports into the file the user named. The copy lands in app storage first,
	 * and the zip is then written <em>from</em> that copy through a stream, so the
	 * archived bytes are exactly the verified files.
	 */
	private static void exportTo(MainActivity a, Game g, android.net.Uri zip) {
		// Checked again because the game or another operation may have started while the picker
		// was open.
		if (!ready(a, g, "备份")) {
			return;
		}
		File save = Folders.save(a, g);
		android.content.ContentResolver cr = a.getContentResolver();
		run(a, g, "正在备份 " + g.name + " 的存档…", () -> {
			// Back up into app storage, then stream that copy into the chosen file.
			SaveStore.Backup b = SaveStore.backup(
					save, appBackups(a, g), stamp());
			// "wt" truncates, so picking an existing file cannot leave old bytes after the new
			// archive.
			try (java.io.OutputStream out = cr.openOutputStream(zip, "wt")) {
				if (out == null) {
					throw new IOException("所选位置没有可写入的对象");
				}
				SaveZip.write(b.dir, out);
			}
			// Verified from the finished file, not the stream that produced it.
			String drift;
			// The document is reopened and compared with the app-storage copy; a non-null drift
			// describes the first mismatch.
			try (java.io.InputStream in = cr.openInputStream(zip)) {
				if (in == null) {
					throw new IOException("该 .zip 无法读回");
				}
				drift = SaveZip.check(in, b.dir);
			}
			if (drift != null) {
				throw new IOException("该 .zip 与备份不匹配（" + drift + ")");
			}
			return b;
		}, (result, error) -> {
			if (error != null) {
				Ui.explain(a, "备份未导出",
						"该 .zip 无法写入或校验未通过。存档只被读取，从未更改。",
						error + "\n压缩包：" + zip)
						.setPositiveButton("OK", null).show();
				return;
			}
			SaveStore.Backup b = (SaveStore.Backup) result;
			Ui.explain(a, "存档已备份",
					b.files + " 个文件，" + SaveStore.size(b.bytes)
							+ (b.device ? "，含设备存档" : "")
							+ "，位于你选择的 .zip 中，已逐文件校验。"
							+ "用「导入存档…」可恢复。应用内会保留一份副本"
							+ "（「恢复存档」中可见）。",
					"压缩包：" + zip + "\n在应用内：" + b.dir)
					.setPositiveButton("OK", null).show();
		});
	}

	// --- restore ----------------------------------------------------------

	/** Lists the backups to restore from, newest first, plus an import entry. */
	static void restoreList(MainActivity a, Game g) {
		if (!ready(a, g, "restore")) {
			return;
		}

		// The backups folder is only listed with All Files Access.
		final List<SaveStore.Backup> all = new ArrayList<>();
		if (android.os.Environment.isExternalStorageManager()) {
			all.addAll(SaveStore.list(backups(g)));
		}
		// Only when it is a different place: the same folder listed twice would
		// present one backup as two.
		if (!SaveStore.same(appBackups(a, g), backups(g))) {
			all.addAll(SaveStore.list(appBackups(a, g)));
		}
		// Descending by name; this is newest first as long as names begin with the fixed-width
		// stamp.
		all.sort((x, y) -> y.name.compareTo(x.name));

		// One slot more than the backups: the last entry is the import choice, matched by index in
		// the click handler.
		final CharSequence[] items = new CharSequence[all.size() + 1];
		for (int i = 0; i < all.size(); i++) {
			SaveStore.Backup b = all.get(i);
			String from = b.source.isEmpty() ? ""
					// The parent and folder name say where it was taken from; the full
					// path would be longer than the dialog.
					: "\n来自 " + new java.io.File(b.source).getParentFile().getName()
							+ "/" + new java.io.File(b.source).getName();
			items[i] = SaveStore.when(b.name) + "\n" + b.files + " 个文件，"
					+ SaveStore.size(b.bytes) + (b.device ? "（含设备存档）" : "")
					+ from;
		}
		items[all.size()] = "导入存档…（.zip 或文件夹）";

		new PadFocus.Builder(a)
				.setTitle(all.isEmpty()
						? "没有备份：" + g.name + " 还在这里"
						: "还原 " + g.name + " 的存档，来自")
				.setItems(items, (d, w) -> {
					if (w == all.size()) {
						importPick(a, g);
						return;
					}
					// No discard callback: a listed backup is the source and must survive the
					// restore.
					confirm(a, g, all.get(w).dir, SaveStore.when(all.get(w).name),
							null);
				})
				.setNegativeButton("取消", null)
				.show();
	}

	// --- import -----------------------------------------------------------

	/** Lets the user import a save from a {@code .zip} or from a folder. */
	static void importPick(MainActivity a, Game g) {
		if (!ready(a, g, "import")) {
			return;
		}
		new PadFocus.Builder(a)
				.setTitle("导入 " + g.name + " 的存档，来自")
				.setItems(new String[]{
						".zip（来自「备份存档」，或打包好的存档文件夹）",
						"存档文件夹"},
						(d, w) -> {
							pendingFor = g;
							if (w == 0) {
								a.startActivityForResult(
										new android.content.Intent(
												android.content.Intent.ACTION_OPEN_DOCUMENT)
												.addCategory(android.content
														.Intent.CATEGORY_OPENABLE)
												.setType("*/*"),
										PICK_IMPORT_ZIP);
							} else {
								Toast.makeText(a, "选择存档文件夹（存放该存档文件的那个）",
										Toast.LENGTH_LONG).show();
								a.startActivityForResult(
										new android.content.Intent(
												android.content.Intent.ACTION_OPEN_DOCUMENT_TREE),
										PICK_IMPORT_DIR);
							}
						})
				.setNegativeButton("取消", null)
				.show();
	}

	/** Routes the three pickers back here. {@code true} when one of them fired. */
	static boolean documentResult(MainActivity a, int req, android.net.Uri uri) {
		if (req != PICK_IMPORT_ZIP && req != PICK_IMPORT_DIR
				&& req != CREATE_EXPORT) {
			return false;
		}
		// Cleared before dispatch, so a repeated or stray result cannot act on the game twice; a
		// result with no pending game is still reported as handled.
		Game g = pendingFor;
		pendingFor = null;
		if (g == null) {
			return true;
		}
		if (req == CREATE_EXPORT) {
			exportTo(a, g, uri);
		} else {
			stage(a, g, uri, req == PICK_IMPORT_DIR);
		}
		return true;
	}

	/**
	 * Copies the picked folder tree, or unpacks the picked zip, into a staging
	 * folder, then opens the confirm dialog on it. Nothing touches the real save
	 * folder until the user accepts.
	 */
	private static void stage(MainActivity a, Game g, android.net.Uri src, boolean asTree) {
		if (!ready(a, g, "import")) {
			return;
		}
		final android.content.ContentResolver cr = a.getContentResolver();
		final File staging = new File(AppStorage.root(a), "save-import");
		final File tree = new File(staging, stamp());

		// Removes every earlier stamped folder under save-import, so only the current import is
		// ever staged.
		run(a, g, "正在读取存档…", () -> {
			// Clear every earlier staging dir before writing into it.
			SaveStore.deleteTree(staging);

			if (asTree) {
				android.net.Uri root = android.provider.DocumentsContract
						.buildDocumentUriUsingTree(src,
								android.provider.DocumentsContract.getTreeDocumentId(src));
				// The picked folder keeps its own display name inside the stamped tree, or "save"
				// when the provider offers none.
				copyTree(cr, src,
						new File(tree, name(cr, root, "save")));
			} else {
				try (java.io.InputStream in = cr.openInputStream(src)) {
					if (in == null) {
						throw new IOException("该 .zip 无法打开");
					}
					SaveZip.unpack(in, tree);
				}
			}
			return SaveZip.importRoot(tree);
		}, (result, error) -> {
			if (error != null) {
				// Only a failure deletes here; on success the tree lives until confirm runs the
				// discard callback.
				SaveStore.deleteTree(tree); // a failed staging must not wait for the next import
				Ui.explain(a, "未导入",
						"That " + (asTree ? "folder" : "zip")
								+ " 无法作为存档读取。未做任何更改。",
						error + "\n" + src)
						.setPositiveButton("OK", null).show();
				return;
			}
			// Staging is deleted on every path through confirm except a cancelled dialog; that
			// leftover is removed by the next import's clear of save-import.
			confirm(a, g, (File) result,
					asTree ? "所选文件夹" : "所选 .zip",
					() -> SaveStore.deleteTree(tree));
		});
	}

	/**
	 * Copies a document tree into {@code dir}, following subfolders. The file
	 * and byte limits stop a runaway tree from filling the staging disk.
	 */
	private static void copyTree(android.content.ContentResolver cr,
			android.net.Uri tree, File dir) throws IOException {
		// One budget of 100000 files and 4294967296 bytes (4 GiB, as the error says) for the whole
		// tree; it is an array so every nested call draws down the same two counters.
		copyTree(cr, tree,
				android.provider.DocumentsContract.getTreeDocumentId(tree),
				dir, new long[]{100000, 4294967296L});
	}

	/**
	 * @param budget {@code [files, bytes]} remaining across the whole tree; shared
	 *               by reference so the cap survives recursion.
	 */
	private static void copyTree(android.content.ContentResolver cr, android.net.Uri tree,
			String docId, File dir, long[] budget) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("无法创建 " + dir);
		}
		android.net.Uri children = android.provider.DocumentsContract
				.buildChildDocumentsUriUsingTree(tree, docId);
		String[] cols = {android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
				android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME,
				android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE};
		try (android.database.Cursor c = cr.query(children, cols, null, null, null)) {
			if (c == null) {
				throw new IOException("无法列出 " + dir.getName());
			}
			byte[] buf = new byte[65536];
			while (c.moveToNext()) {
				// Display names become paths under the staging tree, so only names
				// that CopyPlan accepts are used.
				String leaf = CopyPlan.safeName(c.getString(1));
				// An unusable name stops the whole import instead of dropping the file.
				if (leaf == null) {
					// An unusable name fails the import rather than silently dropping the file.
					throw new IOException("中的一个文件 " + dir.getName()
							+ " 的名称应用无法使用：" + c.getString(1));
				}
				File child = new File(dir, leaf);
				if (android.provider.DocumentsContract.Document.MIME_TYPE_DIR
						.equals(c.getString(2))) {
					copyTree(cr, tree, c.getString(0), child, budget);
					continue;
				}
				// Counted before opening, so an endless listing stops at the budget.
				if (--budget[0] < 0) {
					throw new IOException("该文件夹文件数超过 100000：它不是存档");
				}
				android.net.Uri doc = android.provider.DocumentsContract
						.buildDocumentUriUsingTree(tree, c.getString(0));
				try (java.io.InputStream in = cr.openInputStream(doc);
					 java.io.OutputStream out =
							 new java.io.FileOutputStream(child)) {
					if (in == null) {
						throw new IOException("无法打开 " + leaf);
					}
					int n;
					while ((n = in.read(buf)) > 0) {
						// Checked against what was actually read, not the advertised size.
						if ((budget[1] -= n) < 0) {
							throw new IOException("该文件夹超过 4 GiB：它不是存档");
						}
						out.write(buf, 0, n);
					}
				}
			}
		}
	}

	/** A provider's display name, for labelling the staged copy. */
	private static String name(android.content.ContentResolver cr,
			android.net.Uri doc, String fallback) {
		try (android.database.Cursor c = cr.query(doc,
				new String[]{android.provider.DocumentsContract.Document
						.COLUMN_DISPLAY_NAME}, null, null, null)) {
			// No row, an unusable name or a provider exception all give the fallback rather than
			// failing the import.
			String n = c != null && c.moveToFirst() ? CopyPlan.safeName(c.getString(0)) : null;
			return n != null ? n : fallback;
		} catch (RuntimeException e) {
			return fallback;
		}
	}

	// --- confirm + restore ------------------------------------------------

	/**
	 * Asks for the destructive step, then restores. The save that is replaced is
	 * backed up first, next to the other backups.
	 */
	private static void confirm(MainActivity a, Game g, File source, String label,
			Runnable discardStaging) {
		File save = Folders.save(a, g);
		// Refuse an unusable source before asking anything.
		String refusal = SaveStore.refuseSource(source, save);
		if (refusal != null) {
			if (discardStaging != null) {
				discardStaging.run();
			}
			a.error("未还原：" + refusal + ".");
			return;
		}

		// The stamp and target are fixed once, so the pre-restore path shown in the dialog is
		// built from the same values restore later receives.
		final String stamp = stamp();
		File out = target(a, g);
		Ui.confirmDanger(a, "还原 " + g.name + " 的存档？",
				"你当前的存档将被替换为 " + label + "。会先备份（已校验），"
						+ "因此可用「恢复存档…」撤销此操作。不会删除任何备份。\n\n"
						+ "存档：" + save + "\n其备份：" + new File(out, stamp + "-before-restore"),
				"还原", () -> {
					// Checked again because the dialog may stay open while another operation or
					// the game starts.
					if (!ready(a, g, "restore")) {
						if (discardStaging != null) {
							discardStaging.run();
						}
						return;
					}
					run(a, g, "正在还原 " + g.name + " 的存档…", () ->
							SaveStore.restore(source, save, out, stamp),
							(result, error) -> {
								// Runs on success and failure alike, before the outcome is shown.
								if (discardStaging != null) {
									discardStaging.run();
								}
								if (error != null) {
									Ui.explain(a, "未恢复",
											"存档保持原样" + (SaveStore.pending(save)
													? "，但此次更换会在下次备份、恢复或游戏启动时生效"
													: "") + ".",
											error + "\n存档：" + save)
											.setPositiveButton("OK", null).show();
									return;
								}
								SaveStore.Restored r = (SaveStore.Restored) result;
								Toast.makeText(a, "已还原 " + r.now.files + " 个文件（"
												+ SaveStore.size(r.now.bytes)
												+ (r.parts.contains("device")
														? "，含设备存档" : "") + ")"
												+ (r.before != null
														? "；旧存档位于 " + r.before.dir : ""),
										Toast.LENGTH_LONG).show();
							});
				});
	}
}
