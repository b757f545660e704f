/*
 * Stores each title's link-play choices in shared preferences, under names built from an "lp_"
 * prefix and the title id, and turns them into launch environment entries and a status label
 * through LinkPlayConfig. dialog offers off or join. Picking join opens visit, a form that checks
 * the host address and room code with LinkPlayConfig and then commits address, room, internet flag
 * and mode together. The caller's onSaved callback runs only after a commit succeeds. Setting the
 * mode back to off leaves the saved address and room in place.
 */
package dev.daltavik.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/** Per-game link-play participation mode. */
final class LinkPlay {
    private LinkPlay() {}

    /** Whether this title supports link play. */
    static boolean has(String titleId) {
        // A title counts only when Profile.of finds it and its linkPlay flag is set, so an unknown
        // title id yields false.
        Profile p = Profile.of(titleId);
        return p != null && p.linkPlay;
    }

    private static SharedPreferences prefs(Context c) {
        return Prefs.of(c);
    }

    private static String prefKey(String key, String titleId) {
        // Each link-play setting is scoped to the title id, so every game keeps its own address,
        // room, flag and mode.
        return Prefs.gameKey("lp_" + key, titleId);
    }

    private static String get(Context c, String key, String titleId) {
        // A missing key reads as an empty string, which callers treat as unset.
        return prefs(c).getString(prefKey(key, titleId), "");
    }

    /** Persisted mode; anything but "visit" reads as "off". */
    static String mode(Context c, String titleId) {
        String m = get(c, "mode", titleId);
        return "visit".equals(m) ? "visit" : "off";
    }

    /** Persisted host room code; falls back to the code stored under the saved friend name. */
    private static String room(Context c, String titleId) {
        // A stored room wins even when it is empty. Only when no room key exists at all does this
        // read the code stored under "code_" plus the saved friend value.
        if (prefs(c).contains(prefKey("room", titleId))) {
            return get(c, "room", titleId);
        }
        return get(c, "code_" + get(c, "friend", titleId), titleId);
    }

    private static boolean internet(Context c, String titleId) {
        // With no stored flag, internet mode defaults to on exactly when a room code is known, so
        // a code found through the friend fallback switches it on.
        return prefs(c).getBoolean(prefKey("internet", titleId), !room(c, titleId).isEmpty());
    }

    /** Environment entries to inject when launching this title. */
    static List<String> env(Context c, String titleId) {
        // Titles without link play get no entries at all, while a supported title always gets
        // three entries, explicit off values included.
        if (!has(titleId)) return Collections.emptyList();
        return LinkPlayConfig.env("visit".equals(mode(c, titleId)), get(c, "addr", titleId),
                internet(c, titleId), room(c, titleId));
    }

    /** Short label describing the current mode. */
    static String label(Context c, String titleId) {
        // There are three outcomes: off, visit with settings that fail validation (asking for
        // setup first), or visit naming the connection type from the internet flag.
        if (!"visit".equals(mode(c, titleId))) return "关闭";
        if (!LinkPlayConfig.valid(get(c, "addr", titleId), internet(c, titleId), room(c, titleId))) {
            return "加入电脑主机（需先设置）";
        }
        return internet(c, titleId) ? "加入电脑主机（互联网 / Tailscale）"
                : "加入电脑主机（同一 Wi-Fi）";
    }

    static void dialog(MainActivity a, Game g, Runnable onSaved) {
        final String titleId = g.titleId;
        // The preselected row is 1 only when the stored mode is visit.
        new PadFocus.Builder(a).setTitle("联机").setSingleChoiceItems(
                new String[]{"关闭", "加入电脑主机"},
                "visit".equals(mode(a, titleId)) ? 1 : 0, (d, which) -> {
            d.dismiss();
            if (which == 0) {
                // Off rewrites only the mode key, using a synchronous commit. The address and room
                // survive for a later visit, and onSaved runs only if the write succeeded.
                if (prefs(a).edit().putString(prefKey("mode", titleId), "off").commit()) {
                    onSaved.run();
                } else {
                    Toast.makeText(a, "无法保存联机设置。", Toast.LENGTH_LONG).show();
                }
            } else visit(a, g, onSaved);
        }).setNegativeButton("取消", null).show();
    }

    private static void visit(MainActivity a, Game g, Runnable onSaved) {
        final String titleId = g.titleId;
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(Ui.small(a, "加入在电脑上用 Recompia 创建的世界。请填写主机的 IPv4 "
                + "地址；若使用「互联网 / Tailscale」，还需填写房间码。"));

        EditText addrIn = new EditText(a);
        addrIn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        addrIn.setSingleLine(true);
        addrIn.setHint("主机 IPv4 地址（可带 :端口）");
        // Fields are prefilled from the stored values, and the room uses the same fallback as
        // room(), so the form shows what env would use.
        addrIn.setText(get(a, "addr", titleId));
        Ui.add(root, addrIn, 8);

        CheckBox remote = new CheckBox(a);
        remote.setText("互联网 / Tailscale");
        // The checkbox starts from internet(), which may be the derived default rather than a
        // stored flag.
        remote.setChecked(internet(a, titleId));
        Ui.add(root, remote, 8);
        root.addView(Ui.small(a, "请与电脑主机使用相同的联网方式。开启后必须填写房间码。"));

        EditText roomIn = new EditText(a);
        roomIn.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        roomIn.setSingleLine(true);
        roomIn.setTypeface(Typeface.MONOSPACE);
        roomIn.setHint("主机房间码：XXXX-XXXX-XXXX-XXXX");
        roomIn.setText(room(a, titleId));
        // The room field is editable only in internet mode. Toggling clears stale errors on both
        // fields, because which checks apply depends on the mode.
        roomIn.setEnabled(remote.isChecked());
        remote.setOnCheckedChangeListener((button, checked) -> {
            roomIn.setEnabled(checked);
            roomIn.setError(null);
            addrIn.setError(null);
        });
        Ui.add(root, roomIn, 8);

        root.addView(Ui.small(a, "会保存到下次（即使联机功能已关闭）。在游戏下次启动时生效。"
                + "游戏内：PC → Link Play → Local connection → Visit。"));

        // The positive button gets its real handler only after show, because getButton returns it
        // only once the dialog is shown. Replacing its click listener stops the automatic dismiss,
        // so a validation error keeps the form open.
        AlertDialog ad = Ui.sheet(a, "加入电脑主机", root)
                .setPositiveButton("保存", null).setNegativeButton("取消", null).create();
        ad.setOnShowListener(d -> ad.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String address = addrIn.getText().toString();
            String roomCode = roomIn.getText().toString();
            // The address is checked first. In LAN mode, an address outside the fixed local
            // prefixes fails with a hint to turn on internet mode.
            String addressError = LinkPlayConfig.addressError(address, remote.isChecked());
            if (addressError != null) {
                addrIn.setError(addressError);
                addrIn.requestFocus();
                return;
            }
            // The room is normalized even when the checkbox is off, but only internet mode
            // requires it to parse.
            String normalizedRoom = LinkPlayConfig.room(roomCode);
            if (remote.isChecked() && normalizedRoom == null) {
                roomIn.setError("请输入主机的 16 位房间码（字母或数字）。");
                roomIn.requestFocus();
                return;
            }
            // All four keys go in one edit so they change together. When the room does not parse,
            // its trimmed raw text is kept; that can only happen with internet off.
            boolean saved = prefs(a).edit()
                    .putString(prefKey("addr", titleId), LinkPlayConfig.address(address))
                    .putString(prefKey("room", titleId),
                            normalizedRoom == null ? roomCode.trim() : normalizedRoom)
                    .putBoolean(prefKey("internet", titleId), remote.isChecked())
                    .putString(prefKey("mode", titleId), "visit")
                    .commit();
            // On a failed commit the form stays open, so the typed values are not lost.
            if (!saved) {
                Toast.makeText(a, "无法保存联机设置。", Toast.LENGTH_LONG).show();
                return;
            }
            ad.dismiss();
            onSaved.run();
        }));
        ad.show();
    }

}
