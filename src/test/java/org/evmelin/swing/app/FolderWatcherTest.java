package org.evmelin.swing.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests for FolderWatcher.
 */
public class FolderWatcherTest
{

	/** Folder for the test files. */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** The watcher under test. */
	private final FolderWatcher watcher = new FolderWatcher("Test");

	/** Files reported as created, one entry per file. */
	private final BlockingQueue<File> created = new LinkedBlockingQueue<>();

	/** Listener which records the created files. */
	private final FolderWatcher.Listener listener = files -> created.addAll(files);


	/**
	 * Close the watcher.
	 */
	@After
	public void close() {
		// Runs after every test so no watch outlives its temporary folder.
		watcher.close();
	}


	/**
	 * Make a file with some content.
	 */
	private static File make(File dir, String name) throws IOException {
		File f = new File(dir, name);
		// Content is written so the file is not empty when reported.
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		return f;
	}


	/**
	 * Get the next created file, waiting for it.
	 */
	private File next() throws InterruptedException {
		// Gives null after 10 seconds, so a missing report fails the assertion instead of hanging.
		return created.poll(10, TimeUnit.SECONDS);
	}


	/**
	 * An existing file is reported, then a new one; files the filter
	 * rejects and sub-folders of a non-recursive watch are not.
	 */
	@Test
	public void existingThenNew() throws Exception {
		File dir = tmp.getRoot();
		File old = make(dir, "old.png");
		make(dir, "old.txt");
		File sub = new File(dir, "sub");
		sub.mkdir();
		make(sub, "deep.png");

		// The filter keeps only .png files and false keeps the watch to dir itself.
		watcher.watch(listener, dir, f -> f.getName().endsWith(".png"), false);
		// old.txt fails the filter and deep.png is in a sub-folder, so old.png must be the only
		// file reported at start.
		assertEquals(old, next());

		File nf = make(dir, "new.png");
		make(dir, "new.txt");
		make(sub, "deep2.png");
		// new.txt and deep2.png are made after new.png, so any wrong report of them would come
		// after it or turn up in the poll below.
		assertEquals(nf, next());
		// Two seconds of silence stand for "nothing else is reported"; waiting longer would only
		// slow the test.
		assertNull(created.poll(2, TimeUnit.SECONDS));
	}


	/**
	 * A recursive watch reports files in existing and new sub-folders.
	 */
	@Test
	public void recursive() throws Exception {
		File dir = tmp.getRoot();
		File sub = new File(dir, "sub");
		sub.mkdir();
		File deep = make(sub, "deep.png");

		// isFile keeps folders themselves out of the reports, so only deep.png is expected first.
		watcher.watch(listener, dir, f -> f.isFile(), true);
		assertEquals(deep, next());

		File sub2 = new File(sub, "sub2");
		// This folder is made after the watch started, so its file is reported only if new
		// sub-folders are watched too.
		sub2.mkdir();
		File deep2 = make(sub2, "deep2.png");
		assertEquals(deep2, next());
	}

}
