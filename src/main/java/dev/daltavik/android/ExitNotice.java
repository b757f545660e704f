/*
 * Reads a key=value exit record for a game run, decides whether that run ended without its
 * explanation having been shown, and picks a Chinese explanation for it. The explanation is chosen
 * from the exit reason, the exit code or signal, a state description and the run's error log. The
 * reason codes follow the numbering of Android's ApplicationExitInfo reasons, with NONE added at
 * -1. parse builds the map that pending, runningPid, selfExplained and cause all read. message and
 * meaningMessage wrap the chosen text for display, while crashBlock and exceptionLine format crash
 * details for the diagnostic log.
 */
package dev.daltavik.android;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Turns a recorded exit state and the reported exit reason into a short user-facing explanation. */
final class ExitNotice {
    private ExitNotice() {
    }

    /**
     * No branch in cause tests for -1, so a NONE reason with no other signal reaches the final
     * fallback.
     */
    static final int NONE = -1;
    static final int UNKNOWN = 0;
    static final int EXIT_SELF = 1;
    static final int SIGNALED = 2;     // 被信号杀，看 code = 信号号
    static final int LOW_MEMORY = 3;
    static final int CRASH = 4;
    static final int CRASH_NATIVE = 5;
    static final int ANR = 6;
    static final int INITIALIZATION_FAILURE = 7;
    static final int PERMISSION_CHANGE = 8;
    static final int EXCESSIVE_RESOURCE_USAGE = 9;
    static final int USER_REQUESTED = 10;   // 用户主动关
    static final int USER_STOPPED = 11;
    static final int DEPENDENCY_DIED = 12;
    static final int OTHER = 13;
    static final int FREEZER = 14;
    static final int PACKAGE_STATE_CHANGE = 15;
    static final int PACKAGE_UPDATED = 16;

    static final String TITLE = "The game stopped unexpectedly";
    static final String MEANING_TITLE = "What it means";
    static final String ANR_TEXT = "Android closed it because it stopped responding.";
    static final String FATAL = "The game reached something the app cannot handle yet, so it was stopped.";
    static final String GPU = "The GPU driver stopped responding, so the game had to close.";
    static final String HOST_ERROR = "The game ended with an error.";
    static final String JAVA = "The app ran into an error and had to close the game.";
    static final String KILLED = "Android closed it without saying why. This is often for memory: closing other apps before playing can help.";
    static final String MEMORY = "Android closed it: the phone ran out of memory. Closing other apps before playing can help.";
    static final String MEMORY_BG = "Android closed it while it was in the background: the phone ran out of memory. Unsaved progress is lost.";
    static final String NATIVE = "The game ran into an error and crashed.";
    static final String PERMISSION = "Android closed it because one of the app's permissions changed.";
    static final String RESOURCES = "Android closed it for using too much of the phone's resources.";
    static final String UNKNOWN_TEXT = "It closed without saying why.";


    /**
     * Only lines with a non-empty key before the first '=' are kept, so "a=b=c" gives key a and
     * value b=c. A later duplicate key overwrites the earlier one. A null record gives an empty
     * map, which pending treats as not pending.
     */
    static Map<String, String> parse(String exitState) {
        Map<String, String> out = new HashMap<>();
        if (exitState == null) {
            return out;
        }
        for (String line : exitState.split("\n")) {
            int i = line.indexOf('=');
            if (i <= 0) {
                continue;
            }
            String k = line.substring(0, i).trim();
            String v = line.substring(i + 1).trim();
            out.put(k, v);
        }
        return out;
    }

    /**
     * For example, state=native with shown=0 is pending, while a map with no state is not.
     */
    static boolean pending(Map<String, String> exitState) {
        String state = exitState.get("state");
        return state != null && !state.equals("stopped") && !"1".equals(exitState.get("shown"));
    }

    /** The record's pid while this title's run is pending, else -1. */
    static int runningPid(Map<String, String> exitState, String titleId) {
        // A null title, a record that is not pending, and a record for another title all give -1.
        if (titleId == null || !pending(exitState) || !titleId.equals(exitState.get("title"))) {
            return -1;
        }
        try {
            // A missing pid makes parseInt throw NumberFormatException, a RuntimeException, so a
            // missing or malformed pid also gives -1.
            return Integer.parseInt(exitState.get("pid"));
        } catch (RuntimeException e) {
            return -1;
        }
    }

    static boolean selfExplained(Map<String, String> exitState) {
        String state = exitState.get("state");
        return "java".equals(state) || "native".equals(state) || "host_exit".equals(state);
    }

    /**
     * A LOW_MEMORY reason is enough on its own. Otherwise the state text is lowercased with
     * Locale.ROOT, so "OOM" and "LowMemory" both match, and a null text matches nothing.
     */
    static boolean memoryKill(int reason, String stateText) {
        if (reason == LOW_MEMORY) {
            return true;
        }
        String s = stateText == null ? "" : stateText.toLowerCase(Locale.ROOT);
        return s.contains("lmk") || s.contains("内存不足") || s.contains("lowmemory") || s.contains("oom");
    }

    /**
     * Picks the explanation for an exit that has not been shown yet, or null when none is needed.
     * {@code inBackground} selects the wording for a kill while the game was in the background.
     */
    static String cause(
        Map<String, String> exitState,
        int reason,
        int code,
        String stateText,
        boolean inBackground,
        String errorLog) {
        // A stopped or already shown run returns here, before the log is read at all.
        if (!pending(exitState)) {
            return null;
        }
        String state = exitState.get("state");
        String log = errorLog == null ? "" : errorLog;
        // The log flags are computed once up front, with a null log treated as empty.
        boolean gpuLoss = log.contains("GPU 挂起") || log.contains("VK_ERROR_DEVICE_LOST") || log.contains("设备丢失");
        boolean crashReport = log.contains("CRASH sig=");
        boolean wrapperFatal = log.contains("FATAL ");
        boolean lowMemoryWord = log.toLowerCase(Locale.ROOT).contains("内存不足");

        // User and package exits return null before any log flag is checked, so even a GPU-loss
        // line is not reported for them.
        if (reason == USER_REQUESTED || reason == USER_STOPPED || reason == PACKAGE_UPDATED || reason == PACKAGE_STATE_CHANGE) {
            return null;
        }
        // The order of the checks sets priority: GPU loss beats every crash wording, and a Java
        // crash beats a native one.
        if (gpuLoss) {
            return "GPU 驱动无响应，游戏不得不关闭。";
        }
        if ("java".equals(state) || reason == CRASH) {
            return "应用出错，不得不关闭游戏。";
        }
        // A native crash whose log mentions low memory is worded as a memory kill. Otherwise the
        // FATAL marker separates a stop by the wrapper from a plain crash.
        if ("native".equals(state) || reason == CRASH_NATIVE || crashReport) {
            if (lowMemoryWord) {
                return "Android 关闭了它：手机内存不足。游玩前关闭其它应用可能有所帮助。";
            }
            return wrapperFatal ? "游戏遇到了本应用尚无法处理的情况，因此被停止。" : "游戏出错并崩溃。";
        }
        // A nonzero rc gives the error text, while an rc of "0" or a missing rc gives null.
        if ("host_exit".equals(state)) {
            String rc = exitState.get("rc");
            return rc != null && !rc.equals("0") ? "游戏因错误而结束。" : null;
        }
        // Because this check comes after the crash checks, a CRASH reason keeps its crash wording
        // even when the state text mentions memory.
        if (memoryKill(reason, stateText)) {
            return inBackground
                ? "Android 在它处于后台时关闭了它：手机内存不足。未保存的进度已丢失。"
                : "Android 关闭了它：手机内存不足。游玩前关闭其它应用可能有所帮助。";
        }
        if (reason == EXIT_SELF) {
            // Exit codes 129..159 mean the process died from a signal
            if (code >= 129 && code < 160) {
                return "游戏出错并崩溃。";
            }
            if (wrapperFatal) {
                return "游戏遇到了本应用尚无法处理的情况，因此被停止。";
            }
            // Code 0 counts as a clean exit only when the log holds the normal-exit marker.
            if (code == 0) {
                return log.contains("正常退出") ? null : "它未说明原因就关闭了。";
            }
            // Any other nonzero code outside 129..159, such as 1 or 255, lands here.
            return "游戏因错误而结束。";
        }
        if (reason == SIGNALED) {
            // For SIGNALED the code is the signal number. Signal 9 (SIGKILL) is worded as a memory
            // kill when in the background and as an unexplained kill otherwise, while any other
            // signal, such as 11, counts as a crash.
            if (code == 9) {
                return inBackground
                    ? "Android 在它处于后台时关闭了它：手机内存不足。未保存的进度已丢失。"
                    : "Android 未说明原因就关闭了它。通常是内存原因：游玩前关闭其它应用可能有所帮助。";
            }
            return "游戏出错并崩溃。";
        }
        if (reason == ANR) {
            return "Android 因它无响应而关闭了它。";
        }
        if (reason == PERMISSION_CHANGE) {
            return "Android 因应用某项权限被更改而关闭了它。";
        }
        if (reason == EXCESSIVE_RESOURCE_USAGE) {
            return "Android 因它占用手机资源过多而关闭了它。";
        }
        // This fallback covers the reasons not handled above, such as UNKNOWN,
        // INITIALIZATION_FAILURE, DEPENDENCY_DIED, OTHER, FREEZER and NONE.
        return wrapperFatal ? "游戏遇到了本应用尚无法处理的情况，因此被停止。" : "它未说明原因就关闭了。";
    }

    static String message(String gameName, String meaning) {
        return message(gameName, meaning, null);
    }

    static String message(String gameName, String meaning, String evidence) {
        // A literal "null" string, as string concatenation produces from a null, also falls back
        // to the generic name.
        String name = gameName == null || gameName.isEmpty() || gameName.equals("null") ? "游戏" : gameName;
        StringBuilder message = new StringBuilder().append(name).append(": ").append(meaning);
        if (evidence != null && !evidence.isEmpty()) {
            message.append("\n\n可能原因：").append(evidence);
        }
        // The share-log hint is appended whether or not evidence was given.
        message.append("\n\n「分享日志」会发送该次运行的日志，其中说明更多。");
        return message.toString();
    }

    static String meaningMessage(String exitHint) {
        return meaningMessage(exitHint, null);
    }

    /** Verdict followed by the evidence, leaving out evidence that repeats the verdict. */
    static String meaningMessage(String verdict, String evidence) {
        StringBuilder message = new StringBuilder();
        if (verdict != null && !verdict.isEmpty()) {
            message.append(verdict);
        }
        // Evidence equal to the verdict is dropped, and the blank line appears only when both
        // parts are present. Two empty inputs give "".
        if (evidence != null && !evidence.isEmpty() && !evidence.equals(verdict)) {
            if (message.length() > 0) {
                message.append("\n\n");
            }
            message.append(evidence);
        }
        return message.toString();
    }

    /**
     * Delegates to meaningMessage, so the same duplicate-dropping rules apply.
     */
    static String meaning(String verdict, String evidence) {
        return meaningMessage(verdict, evidence);
    }

    /** Crash block for the diagnostic log, showing at most the given number of non-empty lines. */
    static String crashBlock(String threadName, String abnormalLog, int maxAbnormalLines) {
        StringBuilder block = new StringBuilder();
        // The header is written even when there are no log lines, and a null thread name is
        // appended as "null".
        block.append("[RED] crash: uncaught exception on thread ").append(threadName).append("，游戏进程结束\n");
        int emitted = 0;
        // Removing '\r' first lets CRLF logs split cleanly on '\n'.
        String[] lines = abnormalLog == null ? new String[0] : abnormalLog.replace("\r", "").split("\n");
        int nonEmpty = 0;
        for (String l : lines) if (!l.trim().isEmpty()) nonEmpty++;
        for (String line : lines) {
            if (line.trim().isEmpty()) continue;
            // The limit is checked before each append. With a max of 2 and five non-empty lines,
            // two lines print and then "... 3". A max of 0 prints only the summary, and a negative
            // max is never reached, so every line prints.
            if (emitted == maxAbnormalLines) {
                block.append("[RED] crash: ... ").append(nonEmpty - maxAbnormalLines).append(" 更多行\n");
                break;
            }
            block.append("[RED] crash: ").append(line).append('\n');
            emitted++;
        }
        return block.toString();
    }

    static String exceptionLine(String type, String detail) {
        // A null detail leaves only the type. Each line break becomes a space, so "\r\n" turns
        // into two spaces and the result stays on one log line.
        String line = detail != null ? type + ": " + detail : type;
        return line.replace('\n', ' ').replace('\r', ' ');
    }
}
