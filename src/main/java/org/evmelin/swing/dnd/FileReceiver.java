package org.evmelin.swing.dnd;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Receives files dropped onto a component, and passes them to a listener.
 * File lists and, as sent by many Linux desktops, URI lists are accepted.
 */
public class FileReceiver
{

    // ******************************************************************** //
    // Public Classes.
    // ******************************************************************** //

	/**
	 * Listener for dropped files.
	 */
	public interface Listener
	{
		/**
		 * Files have been dropped.  This is called on the Swing event
		 * thread, after the drop has completed.
		 * 
		 * @param	files		The dropped files.
		 * @param	p			The drop point, in the component's
		 * 						co-ordinates.
		 */
		void dropFiles(List<File> files, Point p);
	}


    // ******************************************************************** //
    // Constructor.
    // ******************************************************************** //

	/**
	 * Install file drop support on a component.
	 * 
	 * @param	target		The component to receive drops.
	 * @param	multiple	If true, all the files of a drop are passed
	 * 						on; else only the first.
	 * @param	l			Listener for the dropped files.
	 */
	public FileReceiver(JComponent target, boolean multiple, Listener l) {
		allowMultiple = multiple;
		listener = l;
		// The new DropTarget attaches itself to the component, so no reference to it needs to be
		// kept.
		new DropTarget(target, DnDConstants.ACTION_COPY_OR_MOVE, dropHandler, true);
	}


    // ******************************************************************** //
    // Private Methods.
    // ******************************************************************** //

	/**
	 * Get the files from a drop.
	 * 
	 * @param	t			The dropped data.
	 * @return				The files; empty if there are none.
	 * @throws	Exception	The data could not be read.
	 */
	private static List<File> getFiles(Transferable t) throws Exception {
		List<File> files = new ArrayList<>();
		// The file list flavour is used when it is offered; the URI list is read only when it is
		// not.
		if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			for (Object o : (List<?>) t.getTransferData(DataFlavor.javaFileListFlavor))
				files.add((File) o);
		} else if (t.isDataFlavorSupported(URI_LIST)) {
			// Lines may end in CRLF or LF. Lines not starting with "file:", such as comments or
			// other schemes, are skipped.
			for (String line : ((String) t.getTransferData(URI_LIST)).split("\r?\n")) {
				line = line.trim();
				if (line.startsWith("file:"))
					files.add(new File(new URI(line)));
			}
		}
		return files;
	}


    // ******************************************************************** //
    // Private Data.
    // ******************************************************************** //

	/** The URI list flavour, as sent by Linux desktops. */
	private static final DataFlavor URI_LIST;
	static {
		try {
			// The String class makes getTransferData return a String, which is what getFiles()
			// casts to.
			URI_LIST = new DataFlavor("text/uri-list;class=java.lang.String");
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** Whether all the files of a drop are passed on. */
	private final boolean allowMultiple;

	/** Listener for dropped files. */
	private final Listener listener;

	/**
	 * Handler for drops: accept the drop, take the files, and report them
	 * once the drop is complete.
	 */
	private final DropTargetAdapter dropHandler = new DropTargetAdapter() {
		@Override
		public void drop(DropTargetDropEvent e) {
			// The drop is accepted as a copy, whatever action the user chose, and before any data
			// is read.
			e.acceptDrop(DnDConstants.ACTION_COPY);
			List<File> files;
			try {
				files = getFiles(e.getTransferable());
			} catch (Exception ex) {
				// Any failure to read the data counts as a drop with no files.
				files = new ArrayList<>();
			}
			// A drop with no files is reported to the source as failed.
			e.dropComplete(!files.isEmpty());
			if (files.isEmpty())
				return;

			// files is not empty here, so the first file is always there.
			final List<File> got = allowMultiple ? files : files.subList(0, 1);
			final Point p = e.getLocation();
			// The listener runs later on the event thread, after dropComplete() has ended the
			// drop.
			SwingUtilities.invokeLater(() -> listener.dropFiles(got, p));
		}
	};

}
