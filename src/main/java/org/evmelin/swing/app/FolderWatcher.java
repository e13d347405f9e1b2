package org.evmelin.swing.app;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;

/**
 * Watches one or more folders for files arriving and leaving, and reports
 * them to a listener on the Swing event thread.  The files already in a
 * folder when it is watched are reported first, as if just created; a file
 * is reported once its size and date have stopped changing, so that it is
 * complete.
 */
public class FolderWatcher
{

    // ******************************************************************** //
    // Public Classes.
    // ******************************************************************** //

	/**
	 * Listener for changes in a watched folder.  All methods are called
	 * on the Swing event thread.
	 */
	public interface Listener
	{
		/**
		 * Complete files which pass the filter have appeared.
		 * 
		 * @param	files		The new files.
		 */
		void created(List<File> files);

		/**
		 * Files have been deleted.  These are not filtered, since a
		 * deleted file can't be examined.
		 * 
		 * @param	files		The deleted files.
		 */
		default void deleted(List<File> files) { }

		/**
		 * A watched folder has been deleted, or its watch has been
		 * cancelled; it is no longer watched.
		 */
		default void destroyed() { }
	}


    // ******************************************************************** //
    // Constructor.
    // ******************************************************************** //

	/**
	 * Create a watcher.  Nothing is started until the first folder is
	 * watched.
	 * 
	 * @param	name		Name of the watcher, used for its thread.
	 */
	public FolderWatcher(String name) {
		watcherName = name;
	}


    // ******************************************************************** //
    // Public Methods.
    // ******************************************************************** //

	/**
	 * Start watching a folder.  The files already in it are reported
	 * as created.
	 * 
	 * @param	l			Listener to report to.
	 * @param	dir			The folder to watch.
	 * @param	filter		Only files which this accepts are reported as
	 * 						created.
	 * @param	recursive	If true, also watch the sub-folders, including
	 * 						those created later.
	 * @throws	IOException	The folder is not a folder, or can't be watched.
	 */
	public synchronized void watch(Listener l, File dir, FileFilter filter, boolean recursive)
		throws IOException
	{
		if (!dir.isDirectory())
			throw new NotDirectoryException(dir.getPath());
		// The thread is given ws itself, not the field. After close() nulls the field and closes
		// the service, the thread's poll fails and the thread ends. Because it is a daemon, it
		// never keeps the JVM alive.
		if (service == null) {
			final WatchService ws = FileSystems.getDefault().newWatchService();
			service = ws;
			Thread t = new Thread(() -> run(ws), watcherName);
			t.setDaemon(true);
			t.start();
		}

		// The root is made absolute and normalised so that unwatch() can match it with equals().
		Watch w = new Watch(l, dir.toPath().toAbsolutePath().normalize(), filter, recursive);
		watches.add(w);
		try {
			addTree(w, w.root);
		} catch (IOException | RuntimeException e) {
			// w must leave watches before drop(), or drop() would find w still using its own keys
			// and cancel none of them. Keys registered before the failure are cancelled.
			watches.remove(w);
			drop(w);
			throw e;
		}
	}


	/**
	 * Stop watching a folder.  Does nothing if it is not watched.
	 * 
	 * @param	dir			The folder, as given to watch().
	 */
	public synchronized void unwatch(File dir) {
		// Every watch on this folder is removed. Keys that another watch still uses stay
		// registered.
		Path root = dir.toPath().toAbsolutePath().normalize();
		for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
			Watch w = it.next();
			if (w.root.equals(root)) {
				it.remove();
				drop(w);
			}
		}
	}


	/**
	 * Stop watching everything.  This may be called more than once.
	 */
	public synchronized void close() {
		// Pending and deleted files that have not been reported are discarded. Closing the service
		// ends all of its keys.
		watches.clear();
		keyDirs.clear();
		if (service != null) {
			try {
				service.close();
			} catch (IOException e) {
				// Nothing more can be done with it.
			}
			// A later watch() makes a new service and a new thread.
			service = null;
		}
	}


    // ******************************************************************** //
    // Private Methods.
    // ******************************************************************** //

	/**
	 * Register a folder, and its sub-folders if the watch is recursive,
	 * and make the files in them pending.  Each folder is registered
	 * before its files are listed, so that no new file is missed.
	 * 
	 * @param	w			The watch.
	 * @param	dir			The folder.
	 */
	private void addTree(Watch w, Path dir) throws IOException {
		// The walk lists each folder before its contents, so the folder is registered before its
		// files are pended. With depth 1, the direct sub-folders of a non-recursive watch are
		// neither registered nor pended.
		try (Stream<Path> s = Files.walk(dir, w.recursive ? Integer.MAX_VALUE : 1)) {
			for (Iterator<Path> it = s.iterator(); it.hasNext(); ) {
				Path p = it.next();
				if (!Files.isDirectory(p))
					pend(w, p.toFile());
				else if (w.recursive || p.equals(dir)) {
					// Registering a folder that is already registered returns the same key.
					// Watches of overlapping folders can therefore share keys, which drop() allows
					// for.
					WatchKey k = p.register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
					keyDirs.put(k, p);
					w.keys.add(k);
				}
			}
		}
	}


	/**
	 * Cancel the keys of a removed watch which no other watch uses.
	 * 
	 * @param	w			The removed watch.
	 */
	private void drop(Watch w) {
		for (WatchKey k : w.keys)
			if (watches.stream().noneMatch(o -> o.keys.contains(k))) {
				k.cancel();
				keyDirs.remove(k);
			}
	}


	/**
	 * Add a file to a watch's pending files, if it isn't there already.
	 * 
	 * @param	w			The watch.
	 * @param	f			The file.
	 */
	private static void pend(Watch w, File f) {
		// putIfAbsent keeps the earlier snapshot and place in the order. report() is what restarts
		// the clock when a file changes.
		w.pending.putIfAbsent(f, new Snap(f.length(), f.lastModified(), System.currentTimeMillis()));
	}


	/**
	 * Body of the watcher thread: take in the events and report the files
	 * which have become stable, until the service is closed.
	 * 
	 * @param	ws			The watch service.
	 */
	private void run(WatchService ws) {
		try {
			while (true) {
				// The timed poll makes report() run every POLL_MS even with no events, so pending
				// files can become stable. The blocking wait stays outside the lock.
				WatchKey key = ws.poll(POLL_MS, TimeUnit.MILLISECONDS);
				synchronized (this) {
					// All signalled keys are drained before the pending files are checked.
					for (; key != null; key = ws.poll())
						handle(key);
					report();
				}
			}
		} catch (InterruptedException | ClosedWatchServiceException e) {
			// We've been closed.
		}
	}


	/**
	 * Handle the events on a key.
	 * 
	 * @param	key			The signalled key.
	 */
	private void handle(WatchKey key) {
		List<WatchEvent<?>> events = key.pollEvents();
		Path dir = keyDirs.get(key);
		// The folder of a dropped or closed key is not in keyDirs, so its events are discarded and
		// the key is not reset.
		if (dir == null)
			return;

		for (WatchEvent<?> ev : events) {
			// After an overflow events were lost, so the folder itself is looked at again.
			boolean lost = ev.kind() == OVERFLOW;
			if (!lost && !(ev.context() instanceof Path))
				continue;
			Path p = lost ? dir : dir.resolve((Path) ev.context());
			for (Watch w : watches) {
				if (!w.keys.contains(key))
					continue;
				if (ev.kind() == ENTRY_DELETE) {
					// A deleted file that was still pending is reported as deleted but never as
					// created. Deleted sub-folders are reported the same way.
					w.pending.remove(p.toFile());
					w.gone.add(p.toFile());
				} else if (!Files.isDirectory(p))
					pend(w, p.toFile());
				else if (lost || w.recursive && ev.kind() == ENTRY_CREATE) {
					try {
						// Files put into a new sub-folder before it was registered are picked up
						// by this walk.
						addTree(w, p);
					} catch (IOException | RuntimeException e) {
						// It may have gone already; there's no-one to tell.
					}
				}
			}
		}

		// A key which can't be reset is dead; losing a root ends its watch.
		if (!key.reset()) {
			keyDirs.remove(key);
			for (Iterator<Watch> it = watches.iterator(); it.hasNext(); ) {
				Watch w = it.next();
				// A dead sub-folder key just leaves each watch that uses it. Only a watch whose
				// root died is ended.
				if (w.keys.remove(key) && w.root.equals(dir)) {
					it.remove();
					drop(w);
					SwingUtilities.invokeLater(w.listener::destroyed);
				}
			}
		}
	}


	/**
	 * Report the deleted files, and the pending files which have not
	 * changed for STABLE_MS.
	 */
	private void report() {
		long now = System.currentTimeMillis();
		for (Watch w : watches) {
			List<File> ready = new ArrayList<>();
			for (Iterator<Map.Entry<File, Snap>> it = w.pending.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<File, Snap> e = it.next();
				File f = e.getKey();
				Snap s = e.getValue();
				// The size and date are read before the exists test; a vanished file reads as 0.
				long len = f.length(), mod = f.lastModified();
				if (!f.exists())
					it.remove();
				else if (len != s.size || mod != s.time)
					e.setValue(new Snap(len, mod, now));
				else if (now - s.since >= STABLE_MS) {
					it.remove();
					// The filter is applied only once the file is stable. A rejected file leaves
					// pending without any report; a later event on it pends it again.
					if (w.filter.accept(f))
						ready.add(f);
				}
			}
			// For each watch, deletions are delivered before creations.
			deliver(w.listener::deleted, w.gone);
			w.gone.clear();
			deliver(w.listener::created, ready);
		}
	}


	/**
	 * Pass a copy of a list of files to a listener method on the Swing
	 * event thread, if it is not empty.
	 * 
	 * @param	to			The listener method.
	 * @param	files		The files.
	 */
	private static void deliver(Consumer<List<File>> to, List<File> files) {
		if (!files.isEmpty()) {
			// The list is copied because gone is cleared right after this call, before the
			// listener runs.
			List<File> copy = new ArrayList<>(files);
			SwingUtilities.invokeLater(() -> to.accept(copy));
		}
	}


    // ******************************************************************** //
    // Private Classes.
    // ******************************************************************** //

	/**
	 * The size and date of a pending file, and since when they have
	 * been so.
	 */
	private record Snap(long size, long time, long since) { }


	/**
	 * One watched folder.
	 */
	private static final class Watch
	{
		/**
		 * Create a watch.
		 */
		Watch(Listener l, Path dir, FileFilter f, boolean rec) {
			listener = l;
			root = dir;
			filter = f;
			recursive = rec;
		}

		/** The listener to report to. */
		final Listener listener;

		/** The watched folder. */
		final Path root;

		/** Filter for the created files. */
		final FileFilter filter;

		/** Whether sub-folders are watched. */
		final boolean recursive;

		/** The keys of the watched folders. */
		final Set<WatchKey> keys = new HashSet<>();

		/** Files waiting to become stable, in order of arrival. */
		final Map<File, Snap> pending = new LinkedHashMap<>();

		/** Deleted files not yet reported. */
		final List<File> gone = new ArrayList<>();
	}


    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //

	/** Interval at which pending files are checked, in ms. */
	private static final long POLL_MS = 250;

	/** Time a file's size and date must stay unchanged before it is reported, in ms. */
	private static final long STABLE_MS = 1000;

	/** Name of this watcher. */
	private final String watcherName;

	/** The watch service; null until something is watched, and after close. */
	private WatchService service = null;

	/** The current watches. */
	private final List<Watch> watches = new ArrayList<>();

	/** The folder of each registered key. */
	private final Map<WatchKey, Path> keyDirs = new HashMap<>();

}
