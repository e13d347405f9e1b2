package org.evmelin.fractest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.evmelin.fractest.Calculator.CompState;
import org.evmelin.fractest.Calculator.Config;
import org.evmelin.fractest.Calculator.Progress;


/**
 * Test helper: starts FracTest through its own command line, as a user does, in a scratch
 * home folder, and drives its window through its menus and widgets.  Each call of
 * {@link #awaitFinished()} waits for the next render to end.
 */
final class AppDriver
	implements Calculator.Listener
{

	// ******************************************************************** //
	// Set-up.
	// ******************************************************************** //

	/** Scratch home folder for every app of this test run; ~/.FracTest goes in it. */
	static final File HOME;
	static {
		// The scratch home is made once per test run, when this class is first used, and is shared
		// by every window a test starts.
		try {
			HOME = Files.createTempDirectory("fthome").toFile();
		} catch (Exception e) {
			// A static initializer cannot throw a checked exception. After this, every later use
			// of AppDriver in the run fails with NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
		// Only code that reads user.home after this line sees the scratch folder. Anything that
		// read it earlier keeps the real home.
		System.setProperty("user.home", HOME.getPath());
	}

	/** Command-line options that give a quick render. */
	static final String[] QUICK = { "-S", "qqqhd", "-P", "one_pass", "-A", "off" };


	/**
	 * Start the program with the given command line, as CmdLine.main does, and
	 * return a driver for its new window.
	 * 
	 * @param	args		The command-line arguments.
	 * @return				The driver, listening to the window's renders.
	 */
	static AppDriver start(String... args) throws Exception {
		// Windows started by earlier tests stay in Frame.getFrames(), so only a frame missing from
		// this snapshot counts as the new one.
		Set<Frame> before = new HashSet<>(Arrays.asList(Frame.getFrames()));
		// There is no wait after main, so the window must already exist when main returns.
		CmdLine.main(args);
		// If main opened more than one new FracTest window, the first one listed is taken.
		for (Frame f : Frame.getFrames())
			if (f instanceof FracTest && !before.contains(f))
				return new AppDriver((FracTest) f);
		throw new AssertionError("no FracTest window opened");
	}


	/**
	 * Attach to an app window.
	 * 
	 * @param	app			The window.
	 */
	private AppDriver(FracTest app) {
		this.app = app;
		// Renders that end before this line are not queued, so awaitFinished only sees renders
		// that end after it.
		app.addListener(this);
	}


	// ******************************************************************** //
	// Driving.
	// ******************************************************************** //

	/**
	 * Run code on the Swing thread and return its result.
	 * 
	 * @param	code		The code.
	 * @return				What it returned.
	 */
	static <T> T onEdt(Callable<T> code) throws Exception {
		// The holders carry the result and any exception from the Swing thread back to this
		// caller.
		AtomicReference<T> res = new AtomicReference<>();
		AtomicReference<Exception> err = new AtomicReference<>();
		// SwingUtilities.invokeAndWait throws an Error when called on the Swing thread, so onEdt
		// must only be called from other threads.
		SwingUtilities.invokeAndWait(() -> {
			try {
				res.set(code.call());
			} catch (Exception e) {
				err.set(e);
			}
		});
		// Checked and runtime exceptions from the code are rethrown here as they are. A null
		// result is passed through.
		if (err.get() != null)
			throw err.get();
		return res.get();
	}


	/**
	 * Choose a menu item of the window by its text, without waiting for it, since it
	 * may open a modal dialog.
	 * 
	 * @param	text		The item's text.
	 */
	void menu(String text) throws Exception {
		menu(app, text);
	}


	/**
	 * Choose a menu item of any window by its text, without waiting for it.
	 * 
	 * @param	w			The window.
	 * @param	text		The item's text.
	 */
	static void menu(JFrame w, String text) throws Exception {
		// Only the items directly under each top-level menu are searched. A submenu matches by its
		// own text, not its items' text.
		JMenuItem item = onEdt(() -> {
			for (int m = 0; m < w.getJMenuBar().getMenuCount(); ++m) {
				JMenu menu = w.getJMenuBar().getMenu(m);
				// getItem returns null for separators, which is why the null check is needed.
				for (int i = 0; i < menu.getItemCount(); ++i)
					if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText()))
						return menu.getItem(i);
			}
			return null;
		});
		assertNotNull("menu item " + text, item);
		// invokeLater returns at once. If the click were run through onEdt, the test would block
		// for as long as a modal dialog it opens stays up.
		SwingUtilities.invokeLater(item::doClick);
	}


	/**
	 * Find a button with the given text in a window.
	 * 
	 * @param	c			The window or component to search.
	 * @param	text		The button's text.
	 * @return				The button, or null.
	 */
	static AbstractButton button(Container c, String text) {
		// The search is depth-first in component order, so the first match is the one returned.
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		return null;
	}


	/**
	 * Find a button by its action's name, which tool bars don't show as text.
	 * 
	 * @param	c			The container.
	 * @param	name		The action name.
	 * @return				The button, or null.
	 */
	static AbstractButton action(Container c, String name) {
		for (AbstractButton b : all(c, AbstractButton.class))
			if (b.getAction() != null && name.equals(b.getAction().getValue(Action.NAME)))
				return b;
		return null;
	}


	/**
	 * Read a private field of the app window.
	 * 
	 * @param	name		The field name.
	 * @return				Its value.
	 */
	@SuppressWarnings("unchecked")
	<T> T field(String name) throws Exception {
		// The cast is unchecked. A wrong T fails at the caller's assignment, not here.
		return (T) get(app, name);
	}


	/**
	 * Get a widget of the app window.
	 * 
	 * @param	name		Its field name.
	 * @param	type		Its type.
	 * @return				The widget.
	 */
	@SuppressWarnings("unchecked")
	<T> T ui(String name, Class<? super T> type) throws Exception {
		// type.cast throws ClassCastException at once if the field holds another type.
		return (T) type.cast(field(name));
	}


	/**
	 * Read a private field of an object.
	 * 
	 * @param	o			The object.
	 * @param	name		The field name.
	 * @return				Its value.
	 */
	static Object get(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}


	/**
	 * Find a field of an object's class or its superclasses.
	 * 
	 * @param	o			The object.
	 * @param	name		The field name.
	 * @return				The field, made accessible.
	 */
	static Field field(Object o, String name) throws Exception {
		// getDeclaredField sees only one class's own fields, so the loop climbs superclasses. The
		// field nearest the object's class wins.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// The exception is rethrown only after Object itself has been searched.
				if (c.getSuperclass() == null)
					throw e;
			}
	}


	/**
	 * Call a private no-argument method of a window on the Swing thread.
	 * 
	 * @param	app			The window.
	 * @param	name		The method name.
	 */
	static void call(FracTest app, String name) throws Exception {
		// Only methods declared in FracTest itself are found, not those it inherits.
		Method m = FracTest.class.getDeclaredMethod(name);
		m.setAccessible(true);
		// An exception thrown by the method arrives wrapped in InvocationTargetException.
		onEdt(() -> m.invoke(app));
	}


	/**
	 * Wait for a file chooser to open in any window, then choose the given file in it.
	 * 
	 * @param	file		The file to choose.
	 */
	static void chooseFile(File file) throws Exception {
		// 300 tries 100 ms apart give about 30 seconds.
		for (int i = 0; i < 300; ++i) {
			// The chooser sits in its own dialog, so every showing window is searched, not only
			// the app frame.
			JFileChooser fc = onEdt(() -> {
				for (Window w : Window.getWindows())
					if (w.isShowing()) {
						JFileChooser c = find(w, JFileChooser.class);
						if (c != null)
							return c;
					}
				return null;
			});
			if (fc != null) {
				// approveSelection closes the dialog and makes the waiting show call return
				// APPROVE_OPTION.
				onEdt(() -> { fc.setSelectedFile(file); fc.approveSelection(); return null; });
				return;
			}
			Thread.sleep(100);
		}
		fail("no file chooser opened");
	}


	/**
	 * Find the first component of a type in a container.
	 * 
	 * @param	c			The container to search.
	 * @param	type		The type.
	 * @return				The component, or null.
	 */
	static <T> T find(Container c, Class<T> type) {
		List<T> found = all(c, type);
		return found.isEmpty() ? null : found.get(0);
	}


	/**
	 * Find every component of a type in a container, in order.
	 * 
	 * @param	c			The container.
	 * @param	type		The type.
	 * @return				The components.
	 */
	static <T> List<T> all(Container c, Class<T> type) {
		// The search is pre-order, and a match is still searched inside. The container c itself is
		// never tested.
		List<T> res = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				res.add(type.cast(k));
			if (k instanceof Container)
				res.addAll(all((Container) k, type));
		}
		return res;
	}


	/**
	 * Wait for a message or question box, and answer it.
	 * 
	 * @param	value		The button to press, e.g. JOptionPane.YES_OPTION.
	 * @param	input		Text to type in an input box, or null.
	 * @return				The box's message.
	 */
	static String answer(int value, String input) throws Exception {
		// This one-element array lets the lambda below hand the pane it found to the later
		// Swing-thread call.
		JOptionPane[] pane = new JOptionPane[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && (pane[0] = find(w, JOptionPane.class)) != null)
					return true;
			return false;
		});
		return onEdt(() -> {
			if (input != null)
				pane[0].setInputValue(input);
			pane[0].setValue(value);
			// String.valueOf also turns a null or non-string message into text.
			return String.valueOf(pane[0].getMessage());
		});
	}

	/**
	 * Wait up to a minute for a condition, checked on the Swing thread.
	 * 
	 * @param	cond		The condition.
	 */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		// 600 tries 100 ms apart give about 60 seconds. The condition is always evaluated on the
		// Swing thread.
		for (int i = 0; i < 600; ++i) {
			if (onEdt(cond))
				return;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}


	/**
	 * Edit the window on the Swing thread, choose Fractal > Update and wait for the render.
	 * 
	 * @param	edit		The edits to make.
	 * @return				The view rendered.
	 */
	ViewData update(Callable<?> edit) throws Exception {
		// The edits finish before Update is chosen. Update runs without waiting, and the render's
		// end is caught from the queue.
		onEdt(edit);
		menu("Update");
		return awaitFinished();
	}


	/**
	 * Get the pixels of the last image rendered.
	 * 
	 * @return				Its pixels.
	 */
	int[] pixels() {
		// lastImage is null until a render has been awaited. The pixels are ARGB, row by row, with
		// the image width as the scan size.
		return lastImage.getRGB(0, 0, lastImage.getWidth(), lastImage.getHeight(), null, 0,
								lastImage.getWidth());
	}


	/**
	 * Wait for the next render to finish, and check that it didn't fail.
	 * 
	 * @return				The view that was rendered.
	 */
	ViewData awaitFinished() throws Exception {
		// Each call takes the oldest unclaimed render. A render that ended earlier and was never
		// awaited comes back before newer ones.
		Object[] res = finished.poll(120, TimeUnit.SECONDS);
		assertNotNull("render finished", res);
		// The entries are ordered as queued in finished(): 0 view, 1 image, 2 state, 3 error.
		assertNull("render error", res[3]);
		lastImage = (BufferedImage) res[1];
		return (ViewData) res[0];
	}


	/**
	 * Close the window as Quit does, without its question.
	 */
	void close() throws Exception {
		// The listener is removed first, so renders that end during shutdown are not queued.
		app.removeListener(this);
		call(app, "shutdown");
	}


	// ******************************************************************** //
	// Calculator Listener.
	// ******************************************************************** //

	/** {@inheritDoc} */
	@Override
	public void configured(Config config) { }

	/** {@inheritDoc} */
	@Override
	public void finished(ViewData view, BufferedImage image, CompState comp, Throwable error) {
		// LinkedBlockingQueue is thread-safe, so this may be called from any thread.
		finished.add(new Object[] { view, image, comp, error });
	}

	/** {@inheritDoc} */
	@Override
	public void progress(CompState comp, Progress progress, Totals stats) { }

	/** {@inheritDoc} */
	@Override
	public void statistics(Calculator.State state, int pass, Totals stats) { }


	// ******************************************************************** //
	// Data.
	// ******************************************************************** //

	/** The app window. */
	final FracTest app;

	/** The image of the last render that finished. */
	BufferedImage lastImage;

	/** Renders that have finished: view, image, state, error. */
	private final BlockingQueue<Object[]> finished = new LinkedBlockingQueue<>();

}
