/*
 * Lets the user pick a file and imports it through the canvas's drop handling, as if it were
 * dropped at the last clicked spot. The constructor wires an AddController to the canvas. It also
 * adds a load listener that disables the action during a canvas load and afterwards enables it
 * only for type 1001 or 1008. actionPerformed gets a file from getFile, which uses a lazily built
 * and reused FileDialog, and hands it to the AddController. The AddController selects the loaded
 * project, sets the drop location and calls importFiles or importURL.
 */
package com.caltavel.ui.actions;

import com.caltavel.CanvasLoader;
import com.caltavel.ProjectView;
import com.caltavel.concept.Child;
import com.caltavel.concept.Concept;
import com.caltavel.concept.Document;
import com.caltavel.datatransfer.CanvasTransferHandler;
import com.caltavel.datatransfer.DefaultDropTargetListener;
import com.caltavel.event.CanvasLoadAdapter;
import com.caltavel.event.CanvasLoadEvent;
import com.caltavel.ui.AddFile;
import com.caltavel.ui.ConceptSelectionModel;
import com.caltavel.ui.KCanvas;
import com.caltavel.ui.event.ConceptSelectionEvent;
import com.caltavel.ui.event.ConceptSelectionListener;
import com.caltavel.util.Utilities;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

public class AddDocumentAction extends AbstractAction {
	private static transient Logger LOG = Logger
			.getLogger(AddDocumentAction.class);

	private AddFile addController;

	private ProjectView projectView;

	private KCanvas canvas;

	protected FileDialog fileDialog;

	public AddDocumentAction(String name, Icon icon, ProjectView projectView) {
		super(name, icon);
		this.projectView = projectView;
		this.canvas = projectView.getCanvasView().getCanvas();
		// Built here so its click listener and drop-listener lookup exist before any add call. The
		// canvas's transfer handler must already be a CanvasTransferHandler for the cast inside to
		// succeed.
		addController = new AddController(canvas);
		this.projectView.getCanvasView().getCanvasLoader().addCanvasLoadListener(new LoaderEnableController());
	}

	public void actionPerformed(ActionEvent e) {
		// Passing null keeps whatever directory or file the dialog last held.
		File file = getFile(null);
		if (file != null)
			getAddController().add(file);
	}

	class LoaderEnableController extends CanvasLoadAdapter {
		public void loadStarted(CanvasLoadEvent e) {
			setEnabled(false);
		}

		public void loadFinished(CanvasLoadEvent e) {
			CanvasLoader loader = (CanvasLoader) e.getSource();

			// Any project type other than 1001 or 1008 leaves the action disabled until the next
			// finished load.
			setEnabled(loader.getProject().getType() == 1001
					|| loader.getProject().getType() == 1008);
		}
	}

	class EnabledController implements ConceptSelectionListener {
		public void selectionChanged(ConceptSelectionEvent e) {
			if (e.isValueAdjusting())
				return;
			ConceptSelectionModel model = e.getSelectionModel();
			List selected = model
					.getSelected(model.getProjectSelectionFilter());
			if (selected.size() == 1) {
				Concept c = (Concept) selected.get(0);
				if (c.getType() == 1004)
					c = ((Child) c).getConcept();
				if (c.getType() == 1001
						|| c.getType() == 1008)
					setEnabled(true);
				else
					setEnabled(false);
			} else
				setEnabled(false);
		}
	}

	/**
	 * Returns the chosen file, or null when the user cancels, the file does not exist, or the
	 * dialog was already showing. A non-null start sets the directory when it names a directory,
	 * and the file name otherwise.
	 */
	public File getFile(File start) {
		FileDialog fd = getFileDialog();

		if (start != null)
			if (start.isDirectory())
				fd.setDirectory(start.getPath());
			else
				fd.setFile(start.getPath());

		if (!fd.isVisible()) {
			// FileDialog is modal by default, so show blocks until the user closes it.
			// getDirectory and getFile then hold the choice, and are null on cancel.
			fd.show();

			String directory = fd.getDirectory();
			String filename = fd.getFile();
			if (directory != null && filename != null) {
				File file = new File(directory, filename);
				if (file.exists())
					return file;
			}
		} else {
			// A call made while the dialog is open closes it instead of opening another.
			fd.hide();
		}
		return null;
	}

	protected FileDialog getFileDialog() {
		// Created once and kept, so later calls reopen it where the user last left it.
		if (fileDialog == null) {
			fileDialog = new FileDialog((Frame) SwingUtilities
					.windowForComponent(canvas), "Select A File");

			// Outside Mac OS X, the start directory is the home directory, or its My Documents
			// folder when that exists.
			if (!Utilities.isMacOSX()) {
				String documentsDir = System.getProperty("user.home");
				File f = new File(documentsDir, "My Documents");
				if (f.exists())
					documentsDir = f.getAbsolutePath();

				fileDialog.setDirectory(documentsDir);
			}
		}

		return fileDialog;
	}

	public AddFile getAddController() {
		return addController;
	}

	public Document getDocument(File file) {
		return projectView.getCanvasView().getProjectController()
				.getProjectModel().getDocument(file);
	}

	/**
	 * True when the project's children already contain the Document that the project model returns
	 * for this file.
	 */
	public boolean canAdd(File file) {
		return projectView.getCanvasView().getProjectController()
				.getProjectModel().getProject().getChildren().contains(
						getDocument(file));
	}

	class AddController implements AddFile {
		private KCanvas canvas;
		/**
		 * Starts at (25, 25) so an add before any click still has a position. Each mouse click on
		 * the canvas replaces it.
		 */
		private Point addPoint = new Point(25, 25);
		private DefaultDropTargetListener dropTargetListener;

		public AddController(KCanvas canvas) {
			this.canvas = canvas;
			canvas.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					addPoint = e.getPoint();
				}
			});
			dropTargetListener = ((CanvasTransferHandler) canvas
					.getTransferHandler()).getDropTargetListener();
		}

		public void add(File file) {
			LOG.debug("add file. (" + file + ")");
			add(new File[] { file });
		}

		public void add(File[] files) {
			// The loaded project is selected and the drop location set before importFiles runs, so
			// both are in place when the import starts.
			projectView.getSelectionModel().setSelected(
					projectView.getLoadedProject());
			// Copied into an ArrayList so the listener gets a resizable list rather than the
			// fixed-size array view.
			List fileList = new ArrayList(Arrays.asList(files));
			dropTargetListener.setDropLocation(getAddPoint());
			dropTargetListener.importFiles(fileList);
		}

		public void add(URL url) {

			projectView.getSelectionModel().setSelected(
					projectView.getLoadedProject());
			dropTargetListener.setDropLocation(getAddPoint());
			dropTargetListener.importURL(url);

		}

		// Converts the last click point from view to canvas-local coordinates
		public Point getAddPoint() {
			// The result is returned as a new Point and rounded, e.g. (12.7, 3.2) becomes
			// (13, 3).
			Point2D p2d = canvas.getCamera().viewToLocal(new Point(addPoint));
			// The int casts truncate toward zero rather than round. For example, (12.7, 3.2) gives
			// (12, 3), and (-0.6, 4.9) gives (0, 4).
			return new Point((int) p2d.getX(), (int) p2d.getY());
		}
	}
}
