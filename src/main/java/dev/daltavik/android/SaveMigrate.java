package dev.daltavik.android;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Copie la sauvegarde de l'ancien emplacement vers le nouveau.
 *
 * Sécurités, parce que les sauvegardes ne se remplacent pas :
 * - ne fait rien si le nouveau dossier contient déjà des fichiers ou une opération
 *   en attente : la version installée gagne quand les deux existent ;
 * - ne fait rien si l'ancien dossier n'en contient pas ;
 * - échoue si l'ancienne sauvegarde a un commit ou une restauration inachevés ;
 * - copie dans un dossier frère du nouveau, et ne le renomme qu'après avoir tout
 *   vérifié ;
 * - chaque copie est comparée au manifeste de la source, et le nouveau dossier
 *   rescanné ensuite.
 */
final class SaveMigrate {

    enum State { COPIED, APP_HAS_SAVE, NO_OLD_SAVE, FAILED }

    static final String STAGING = ".migrate";

    static final class Result {
        final State state;
        final String message;
        final SaveStore.Manifest copied;

        Result(State state, String message, SaveStore.Manifest copied) {
            this.state = state;
            this.message = message;
            this.copied = copied;
        }

        @Override
        public String toString() {
            return state + (message != null ? ": " + message : "");
        }
    }

    private SaveMigrate() {}

    static boolean hasSave(File root) {
        // A save exists if either the main root or its device folder has files.
        return SaveStore.hasFiles(root) || SaveStore.hasFiles(SaveStore.device(root));
    }

    static boolean needed(File oldRoot, File newRoot) {
        return !SaveStore.same(oldRoot, newRoot) && !SaveStore.hasFiles(newRoot)
            && !SaveStore.pending(newRoot) && hasSave(oldRoot);
    }

    /** Dossier frère du nouveau, où la copie est préparée. */
    static File staging(File root) {
        // Same parent as the root. For /x/save this gives /x/.save.migrate, so the final renames
        // stay within one directory.
        return new File(root.getAbsoluteFile().getParentFile(), "." + root.getName() + STAGING);
    }

    /** Un commit ou une restauration inachevés dans l'ancienne sauvegarde. */
    static boolean oldPending(File root) {
        if (SaveStore.pending(root)) return true;
        for (File dir : new File[]{root, SaveStore.device(root)}) {
            // A leftover ".old" sibling or a phase 1 or 2 marker counts as an unfinished commit or
            // restore.
            if (new File(dir.getPath() + ".old").exists()) return true;
            for (int phase = 1; phase <= 2; phase++)
                if (SaveStore.marker(dir, phase).exists()) return true;
        }
        return false;
    }

    /** Copie l'ancienne sauvegarde vers le nouvel emplacement, si celui-ci est vide. */
    static Result migrate(File oldRoot, File newRoot) {
        // This check runs before locking to avoid the locks in the common case. It is repeated
        // after locking because the folders may change in between.
        if (SaveStore.same(oldRoot, newRoot)
            || SaveStore.hasFiles(newRoot) || SaveStore.pending(newRoot))
            return new Result(State.APP_HAS_SAVE, null, null);
        if (!hasSave(oldRoot)) return new Result(State.NO_OLD_SAVE, null, null);

        File work = staging(newRoot);
        try (SaveStore.Lock dst = SaveStore.lock(newRoot);
             SaveStore.Lock src = SaveStore.lock(oldRoot)) {

            if (SaveStore.hasFiles(newRoot) || SaveStore.pending(newRoot))
                return new Result(State.APP_HAS_SAVE, null, null);
            if (!hasSave(oldRoot)) return new Result(State.NO_OLD_SAVE, null, null);
            if (oldPending(oldRoot))
                return new Result(State.FAILED,
                    "\u4f4d\u4e8e\u4ee5\u4e0b\u7684\u5b58\u6863 " + oldRoot
                    + " \u6709\u672a\u5b8c\u6210\u7684\u63d0\u4ea4\u6216\u6062\u590d\uff1a\u672c\u6b21\u542f\u52a8\u4f1a\u5b8c\u6210\u5b83\uff0c\u5e76\u5728\u4e0b\u6b21\u590d\u5236",
                    null);

            Map<String, File> seq = SaveStore.parts(oldRoot);
            // Only the device part is copied when the old main folder does not exist.
            if (!oldRoot.isDirectory()) seq.remove("main"); // pas d'ancien dossier principal à copier
            SaveStore.Manifest man = SaveStore.scanParts(seq);
            man.source = oldRoot.getAbsolutePath();

            File dev = SaveStore.device(newRoot);
            String dDiff = null;
            // An existing device folder is kept only if it exactly matches the old one. Otherwise
            // the migration fails rather than overwrite it.
            if (SaveStore.hasFiles(dev))
                dDiff = seq.containsKey("device") ? man.sub("device").diff(SaveStore.scan(dev))
                    : "\u65e7\u5b58\u6863\u6ca1\u6709";
            if (dDiff != null)
                return new Result(State.FAILED,
                    dev + " \u5b58\u6709\u8bbe\u5907\u5b58\u6863\uff0c\u4f46 " + newRoot
                    + " \u6ca1\u6709\u5b58\u6863\uff0c\u4e14\u4e0d\u662f\u4ee5\u4e0b\u5b58\u6863\u7684\u526f\u672c\uff1a"
                    + SaveStore.device(oldRoot) + " (" + dDiff + ")", null);

            if (work.exists()) SaveStore.deleteTree(work);
            if (work.exists() || !work.mkdirs()) throw new IOException("\u65e0\u6cd5\u521b\u5efa " + work);
            for (Map.Entry<String, File> p : seq.entrySet())
                SaveStore.copyTree(p.getValue(), new File(work, p.getKey()));

            String diff = man.diff(SaveStore.scan(work));
            if (diff != null)
                throw new IOException("\u526f\u672c\u4e0e\u5b58\u6863\u4e0d\u5339\u914d\uff08" + diff + ")");
            // Rescanning the source catches writes made to it while the copy ran.
            diff = man.diff(SaveStore.scanParts(seq));
            if (diff != null)
                throw new IOException("\u5b58\u6863\u5728\u590d\u5236\u8fc7\u7a0b\u4e2d\u88ab\u6539\u52a8\uff08" + diff + ")");

            File stagedDevice = new File(work, "device");
            File stagedMain = new File(work, "main");

            // Device goes in before main. If a later step fails, newRoot stays empty, so needed()
            // still returns true and the migration is retried.
            if (dev.exists()) SaveStore.deleteTree(dev);
            if (stagedDevice.isDirectory() && !stagedDevice.renameTo(dev))
                throw new IOException("\u65e0\u6cd5\u79fb\u52a8 " + stagedDevice + " to " + dev);

            if (newRoot.exists()) SaveStore.deleteTree(newRoot);
            if (newRoot.exists()) throw new IOException("\u65e0\u6cd5\u6e05\u9664\u7a7a\u7684 " + newRoot);
            if (stagedMain.isDirectory()) {
                if (!stagedMain.renameTo(newRoot))
                    throw new IOException("\u65e0\u6cd5\u79fb\u52a8 " + stagedMain + " to " + newRoot);
            } else if (!newRoot.mkdirs()) {
                throw new IOException("\u65e0\u6cd5\u521b\u5efa " + newRoot);
            }
            SaveStore.dirSync(newRoot);

            // Rescan des dossiers définitifs ; en cas d'écart, la copie est retirée
            Map<String, File> root = new LinkedHashMap<>();
            // Staged part names now point at their final folders.
            for (String s : seq.keySet())
                root.put(s, s.equals("main") ? newRoot : dev);
            String finalDiff = man.diff(SaveStore.scanParts(root));
            if (finalDiff != null) {
                // Both copies are removed so the new location is empty again and the next start
                // retries.
                SaveStore.deleteTree(newRoot);
                SaveStore.deleteTree(dev);
                throw new IOException("\u79fb\u52a8\u540e\u5e94\u7528\u5185\u7684\u526f\u672c\u4e0e\u8be5\u5b58\u6863\u4e0d\u4e00\u81f4\uff08"
                    + finalDiff + ")");
            }

            return new Result(State.COPIED, null, man);
        } catch (IOException | RuntimeException e) {
            return new Result(State.FAILED, e.getMessage(), null);
        } finally {
            // The staging folder is removed on every exit, including early returns.
            if (work.exists()) SaveStore.deleteTree(work);
        }
    }
}
