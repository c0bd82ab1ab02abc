/*
 * Runs a callback on a daemon thread whenever a directory create or modify event names the watched
 * file; the thread loops on take until it is interrupted.
 */
package ixlevex.distributed;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class FileWatcher {
    /**
     * Calls onChange on a daemon thread each time the file is written or replaced
     */
    public static void onFileChange(Path path, Runnable onChange) throws IOException {
        WatchService watcher = path.getFileSystem().newWatchService();
        // A WatchService watches directories, so the parent is registered and each event is
        // matched against the file name.
        path.getParent().register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    WatchKey key = watcher.take();
                    boolean changed = false;
                    for (WatchEvent<?> event : key.pollEvents()) {
                        // Several matching events in one batch still run the callback only once.
                        changed |= path.getFileName().equals(event.context());
                    }
                    // Resetting before the callback lets the key be signalled again for changes
                    // made while the callback runs.
                    key.reset();
                    if (changed) {
                        onChange.run();
                    }
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
