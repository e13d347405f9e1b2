package org.evmelin.swing.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

/**
 * Assorted utility methods for Java Swing applications.
 */
public class SwingUtils {

	/**
	 * Create an instance.  The constructor is private, because we don't
	 * want to create instances of this class, just use its methods.
	 */
	private SwingUtils() {
	}


	/**
	 * Print a description of all registered windows.
	 */
	public static final void describeWins(String preindent, boolean ghosts) {
		// This snapshot also includes windows that have been disposed but are not yet collected;
		// ghosts selects whether those get a description line.
		Window[] wins = Window.getWindows();
		
		// Do the actual description first.
		for (Window w : wins)
			if (ghosts || w.isDisplayable())
				describeWin(preindent, w);
		
		// Now dump all the live windows.
		for (Window w : wins)
			if (w.isDisplayable())
				dumpWindow(preindent, w);
	}


	/**
	 * Print a description of the given window.
	 */
	private static final void describeWin(String lab, Window w) {
		String clazz = w.getClass().getName();
		String name = w.getName();
		int id = System.identityHashCode(w);
		boolean live = w.isDisplayable();
		
		// The loop walks all the way to the root, so par ends up as the outermost Window ancestor
		// rather than the nearest one.
		Container me = w.getParent();
		Window par = null;
		while (me != null) {
			if (me instanceof Window)
				par = (Window) me;
			me = me.getParent();
		}
		String parName = (par == null ? "--" : par.getName());
		
		// The identity hash is printed as eight hex digits so that windows with the same name can
		// be told apart.
		System.out.printf("%s%-44s %-10s (%-10s) %08x live: %s\n",
						  lab, clazz, name, parName, id, live);
	}


	/**
	 * Print a dump of all the registered windows that contain the
	 * given name string.
	 */
	public static final void dumpWindow(String preindent, String name) {
		for (Window w : Window.getWindows()) {
			String n = w.getName();
			String c = w.getClass().getName();
			// A match is either the exact window name or any substring of the class name. For
			// example, "Settings" matches every window whose class name contains it.
			if (name.equals(n) || c.indexOf(name) >= 0)
				dumpWindow(preindent, w);
		}
	}


	/**
	 * Print a dump of the whole object structure of the given component.
	 */
	public static final void dumpWindow(String preindent, Component comp) {
		String pre = "  ";
		
		System.out.printf("%sDUMP %s : %s\n", preindent, comp.getName(),
																comp.getClass().getName());
		
		Container par = comp.getParent();
		if (par != null)
			System.out.printf("%sPARENT %s : %s\n", preindent + pre,
													par.getName(), par.getClass().getName());
		else
			System.out.printf("%sNo parent\n", preindent + pre);
		
		// Only the first level is labelled with DUMP and PARENT; dumpChildWindow() prints deeper
		// levels with two more spaces of indent each.
		if (comp instanceof Container) {
			Container cont = (Container) comp;
			Component[] kids = cont.getComponents();
			System.out.printf("%s%d kids\n", preindent + pre, kids.length);
			for (Component k : kids)
				dumpChildWindow(preindent + pre, k);
		}
	}


	/**
	 * Print a dump of the whole object structure of the given child component.
	 */
	private static final void dumpChildWindow(String preindent, Component comp) {
		String pre = "  ";
		
		System.out.printf("%s%s : %s\n", preindent, comp.getName(),
																comp.getClass().getName());
		
		if (comp instanceof Container) {
			Container cont = (Container) comp;
			Component[] kids = cont.getComponents();
			System.out.printf("%s%d kids\n", preindent + pre, kids.length);
			for (Component k : kids)
				dumpChildWindow(preindent + pre, k);
		}
	}

}
