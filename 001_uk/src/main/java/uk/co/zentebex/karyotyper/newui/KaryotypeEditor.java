/*
 * Runs one document window that edits a karyotype model through a KaryHandle, showing a metaphase
 * overview, a karyotype view and a selection view in two nested split panes. Most edits wrap a
 * KTransformer passed to karyHandle.apply with the action's name as undo label; the handle then
 * notifies observers and update() refreshes title, enablement, toggle states, overlap clip and
 * chromosome count. Mode commands swap the ShapeTool attached to each view. Printing builds one
 * panel per template page in handlePrint, then the printer job calls print() per page index.
 * Editors join the static openDocuments list when construction ends and leave it in dispose.
 */
package uk.co.zentebex.karyotyper.newui;

import dortatia.ui.MultiActionButton;
import dortatia.ui.MultiActionToggleButton;
import dortatia.ui.PictureHolder;
import dortatia.ui.PropertyEditorDialog2;
import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.TransformPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

import uk.co.zentebex.classifier.ClassifierException;
import uk.co.zentebex.classifier.ClassifierFNFException;
import uk.co.zentebex.classifier.ClassifierIOException;
import uk.co.zentebex.component.IntSliderDialog;
import uk.co.zentebex.image.Fluors;
import uk.co.zentebex.image.FrameSource;
import uk.co.zentebex.image.ImageFileHandler;
import uk.co.zentebex.image.ImageLayout;
import uk.co.zentebex.image.RenderImage;
import uk.co.zentebex.image.RenderImageDesc;
import uk.co.zentebex.image.SourcedMultiPlane;
import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.KError;
import uk.co.zentebex.karyotyper.KaryFile;
import uk.co.zentebex.karyotyper.KaryOptions;
import uk.co.zentebex.karyotyper.PrintTemplate;
import uk.co.zentebex.karyotyper.ThresholdDialog;
import uk.co.zentebex.karyotyper.imagepalette.ImagePalette;
import uk.co.zentebex.karyotyper.newui.tools.KaryotypeDragClassifyTool;
import uk.co.zentebex.karyotyper.newui.tools.KaryotypeEraseTool;
import uk.co.zentebex.karyotyper.newui.tools.KaryotypeFreehandCutTool;
import uk.co.zentebex.karyotyper.newui.tools.KaryotypeMirrorTool;
import uk.co.zentebex.karyotyper.newui.tools.KaryotypePolygonCutTool;
import uk.co.zentebex.karyotyper.newui.tools.KaryotypeRotateTool;
import uk.co.zentebex.karyotyper.newui.tools.KaryotypeShiftTool;
import uk.co.zentebex.karyotyper.newui.tools.MetaphaseAutoOverlapTool;
import uk.co.zentebex.karyotyper.newui.tools.MetaphaseCrossTool;
import uk.co.zentebex.karyotyper.newui.tools.MetaphaseDragClassifyTool;
import uk.co.zentebex.karyotyper.newui.tools.MetaphaseEraseTool;
import uk.co.zentebex.karyotyper.newui.tools.MetaphaseFreehandCutTool;
import uk.co.zentebex.karyotyper.newui.tools.MetaphaseJoinTool;
import uk.co.zentebex.karyotyper.newui.tools.MetaphaseOverlapTool;
import uk.co.zentebex.karyotyper.newui.tools.MetaphasePolygonCutTool;
import uk.co.zentebex.karyotyper.newui.tools.NoOpTool;
import uk.co.zentebex.karyotyper.newui.view.KaryotypeOverview;
import uk.co.zentebex.karyotyper.newui.view.KaryotypeView;
import uk.co.zentebex.karyotyper.newui.view.MetaphaseOverview;
import uk.co.zentebex.karyotyper.newui.view.MetaphaseSelectionView;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.JWlzBoundList;
import uk.co.zentebex.mfish.FluorMapClash;
import uk.co.zentebex.mfish.FluorsUnmatched;
import uk.co.zentebex.mfish.InsufficientFluors;
import uk.co.zentebex.mfish.MFISHConfig;
import uk.co.zentebex.mfish.MFISHConfigMissing;
import uk.co.zentebex.util.AbstractPlatformUtils;
import uk.co.zentebex.util.DSCursor;

/**
 * The frame plays three roles besides being a window. As an Observer it reruns update() whenever
 * the handle reports a model change. As a MenuListener it relabels undo and redo and
 * resynchronises the view toggles when a menu opens. As a Printable it paints the page panels that
 * handlePrint prepared beforehand.
 */
public class KaryotypeEditor extends JFrame implements Observer, MenuListener, Printable {
	private static final String CLASS_NAME = KaryotypeEditor.class.getName();
	static final Logger logger = Logger.getLogger(CLASS_NAME);
	private JEditorPane editorPane;

	/**
	 * Chooses which view's image handleExport writes, and whether the suggested file name ends in
	 * "Kary.png" or "Meta.png".
	 */
	private enum ImageType {METAPHASE, KARYOTYPE};
	
	/** number of karyotype document objects allocated */
	private static int sNumAllocated = 0;		
	
	/** all karyotype editors currently open */
	public static List<KaryotypeEditor> openDocuments = new ArrayList<>();

	/** Localised string resources */
	public static final ResourceBundle resBundle = SmartTypeApplication.getInstance().resBundle;
	
	/** Printing state */
	private static PrintTemplate printTemplateDocument = null;

	
	/* ****************************************************************************************************************/
	
	/** undo queue size */
	static final int kUndoQueueSize = 5;
	
	/**
	 * Read once from the look and feel when the class loads. updateToolbarInfo keeps only its low
	 * 24 bits to build the HTML font colour, so a value of 0x333333 is written as "#333333".
	 */
	static final Color TEXT_COLOR = (Color)UIManager.get("TextPane.foreground");

	/** Actions */
	SmartTypeApplicationAction closeAction;
	/**
	 * update() enables this only while the document is modified and its current path is writable;
	 * saveAsAction needs only the modified flag.
	 */
	SmartTypeApplicationAction saveAction;
	SmartTypeApplicationAction saveAsAction;
	SmartTypeApplicationAction printAction;
	SmartTypeApplicationAction printTemplateAction;
	SmartTypeApplicationAction pageFormatAction;
	SmartTypeApplicationAction renameAction;
	
	/**
	 * Both export actions go to handleExport and differ only in the ImageType they pass.
	 */
	SmartTypeApplicationAction exportKaryotypeAction;
	SmartTypeApplicationAction exportMetaphaseAction;
	
	/**
	 * Rebuilds the whole state from the frame sources through the layout dialog; see
	 * handleLayoutFrames.
	 */
	SmartTypeApplicationAction layoutFramesAction;
	
	/**
	 * Enabled only while the karyotype pane is not the main view. Both update() and
	 * handleSwapViews apply this rule.
	 */
	SmartTypeApplicationAction thresholdAction;
	SmartTypeApplicationAction showInfoAction;
	SmartTypeApplicationAction autoClassifyAction;
	SmartTypeApplicationAction unclassifyAllAction;
	SmartTypeApplicationAction classifyBySizeAction;
	
	/**
	 * The tool actions from here to rotateAction each set their own SELECTED_KEY and re-attach
	 * tools to the three views. The toolbar puts their buttons in one ButtonGroup, so only one
	 * mode button stays pressed at a time.
	 */
	SmartTypeApplicationAction selectAction;
	SmartTypeApplicationAction selectAllAction;
	SmartTypeApplicationAction toggleSelectionAction;
	SmartTypeApplicationAction freeHandCutAction;
	SmartTypeApplicationAction polygonCutAction;
	SmartTypeApplicationAction joinAction;
	SmartTypeApplicationAction overlapAction;
	SmartTypeApplicationAction eraseAction;
	SmartTypeApplicationAction mirrorAction;
	SmartTypeApplicationAction rotateAction;
	SmartTypeApplicationAction flipAction;
	SmartTypeApplicationAction erodeAction;
	SmartTypeApplicationAction dilateAction;
	SmartTypeApplicationAction fillAction;
	SmartTypeApplicationAction splitAction;
	
	/**
	 * deleteAction gets no toolbar button in createToolBar; shiftUpAction and shiftDownAction do,
	 * and nudge the selection by one step.
	 */
	SmartTypeApplicationAction deleteAction;
	SmartTypeApplicationAction shiftAction;
	SmartTypeApplicationAction shiftUpAction;
	SmartTypeApplicationAction shiftDownAction;
	SmartTypeApplicationAction includeAction;
	SmartTypeApplicationAction excludeAction;
	SmartTypeApplicationAction showOptionsAction;

	/**
	 * The MFISH actions act on the whole state. computeMFISHAction also switches the MFISH display
	 * on or off, depending on whether the analysis left a valid result.
	 */
	SmartTypeApplicationAction classifyByMFISHAction;
	SmartTypeApplicationAction computeMFISHAction;

	SmartTypeApplicationAction addCrossAction;
	SmartTypeApplicationAction removeCrossAction;
	SmartTypeApplicationAction removeAllCrossesAction;

	/**
	 * Swaps which of the metaphase and karyotype panes takes the large left side of the main
	 * split.
	 */
	SmartTypeApplicationAction swapViewAction;
	SmartTypeApplicationAction imagePaletteAction;
	SmartTypeApplicationAction showOutlinesAction;
	SmartTypeApplicationAction showMFISHAction;
	SmartTypeApplicationAction showMFISHBandingAction;
	SmartTypeApplicationAction showCentromeresAction;
	SmartTypeApplicationAction showCrossesAction;
	SmartTypeApplicationAction showClassLabelsAction;
	SmartTypeApplicationAction showIdeogramsAction;
	SmartTypeApplicationAction showTintsAction;
	
	/**
	 * Their display names are rewritten in menuSelected to include the handle's undo or redo text,
	 * and are enabled only when the handle can undo or redo.
	 */
	SmartTypeApplicationAction undoAction;
	SmartTypeApplicationAction redoAction;
	
	/** Split panes and view panes */
	private JSplitPane
		mainSplitPane,
		secondarySplitPane;
	/**
	 * Initially metaphasePane is the left side of mainSplitPane, while karyotypePane and
	 * selectionPane are the two halves of secondarySplitPane. handleSwapViews exchanges the first
	 * two, and isKaryotypeMainView tests which of them is on the left.
	 */
	private TransformPane
		karyotypePane,
		metaphasePane,
		selectionPane;
	
	/** Model and view handles */
	KaryHandle karyHandle;
	/**
	 * Assigned a KaryotypeOverview in the constructor; its image feeds both export and printing.
	 */
	KaryotypeView karyotypeView;
	MetaphaseOverview metaphaseView;
	MetaphaseSelectionView selectionView;
	
	/** Message label above the views. */
	private JLabel messageLabel;
	/**
	 * A read-only HTML pane inside the toolbar, created in createToolBar and refilled by
	 * updateToolbarInfo from the karyotype properties.
	 */
	private JTextPane infoLabel;
	/**
	 * Reused by getNumberOfChromsMessage, which clears it before appending, so each call returns a
	 * fresh snapshot.
	 */
	private StringBuilder message = new StringBuilder();
	
	/** User modes (tools attached to canvas.) */
	ShapeTool 
		noOpTool,
		metaphaseSelectTool,
		metaphaseFreehandCutTool,
		metaphasePolygonCutTool,
		metaphaseJoinTool,
		metaphaseEraseTool,
		metaphaseOverlapTool,
		metaphaseAutoOverlapTool,
		metaphaseAddCrossTool,
		metaphaseRemoveCrossTool,
		
		karyotypeFreehandCutTool,
		karyotypePolygonCutTool,
		karyotypeRotateTool,
		karyotypeMirrorTool,
		karyotypeDragClassifyTool,
		karyotypeShiftTool,
		karyotypeEraseTool;
	
	/**
	 * Created lazily, and only when a handle exists; see getImagePalette.
	 */
	private ImagePalette imagePalette;
	
	/** page layout */
	private PageFormat
		pageFormat;
	/**
	 * Shared by every editor. It is loaded from preferences, or else taken from the job's default
	 * page, on the first print. handlePageFormat replaces it, and handlePrint changes its
	 * orientation page by page, so the last orientation set carries over to later prints.
	 */
	private static PageFormat sPageFormat; // stored separately

	/****************************************************************************************************************/
	
	/**
	 * Creates an empty karyotype window by delegating with a null handle.
	 */
	public KaryotypeEditor() {
		// A handle-less editor returns from the other constructor straight away. It has no
		// actions, views or tools, is never added to openDocuments and is not counted in the
		// allocation total.
		this(null);
	}
	
	
	/**
	 * Must run after the action fields are set, because every button binds to one of them, and
	 * after karyHandle is set, because updateToolbarInfo reads its properties. Toggle buttons join
	 * a single ButtonGroup so tool modes exclude one another; the plain buttons for shifting and
	 * include/exclude stay outside the group.
	 */
	JToolBar createToolBar() {
		JToolBar toolBar = new JToolBar();
		ButtonGroup toolButtonGroup = new ButtonGroup();
		
		final  Preferences prefs = ApplicationSettings.getPrefs();
		
		JToggleButton selectButton = new JToggleButton(selectAction);
		toolButtonGroup.add(selectButton);
		toolBar.add(selectButton);
		
		Action[] actions = new Action[] {freeHandCutAction, polygonCutAction};
		// One toggle holds both cut modes. It gets index 0, the key "cutButton" and the
		// preferences node alongside the two actions.
		JToggleButton cutButton = new MultiActionToggleButton(actions, 0, "cutButton", prefs);
		toolButtonGroup.add(cutButton);
		toolBar.add(cutButton);
		
		JToggleButton overlapButton = new JToggleButton(overlapAction);
		toolButtonGroup.add(overlapButton);
		toolBar.add(overlapButton);
		
		JToggleButton joinButton = new JToggleButton(joinAction);
		toolButtonGroup.add(joinButton);
		toolBar.add(joinButton);
		
		JToggleButton eraseButton = new JToggleButton(eraseAction);
		toolButtonGroup.add(eraseButton);
		toolBar.add(eraseButton);
		
		JToggleButton rotateButton = new JToggleButton(rotateAction);
		toolButtonGroup.add(rotateButton);
		toolBar.add(rotateButton);
		
		JToggleButton mirrorButton = new JToggleButton(mirrorAction);
		toolButtonGroup.add(mirrorButton);
		toolBar.add(mirrorButton);
		
		toolBar.add(createThemedToolBarSeparator());
		
		toolBar.add(new JButton(shiftUpAction));
		toolBar.add(new JButton(shiftDownAction));
		toolBar.add(new JButton(includeAction));
		toolBar.add(new JButton(excludeAction));
		
		// Adds three buttons, userButton0 to userButton2. Each receives the same nine-action array
		// with its own index i, so by position they point at erode, dilate and swap-view.
		for(int i = 0; i < 3; i++) {
			 actions = 
					new Action[]{erodeAction, dilateAction, swapViewAction, fillAction, splitAction, showOutlinesAction, saveAction, printAction, flipAction};
			toolBar.add(new MultiActionButton(actions, i, "userButton" + i, prefs));
		}
		
		new JTextPane();
		
		toolBar.add(createThemedToolBarSeparator());
		
		infoLabel = new JTextPane();
		infoLabel.setContentType("text/html");
		infoLabel.setEditable(false);
		// The colours are taken from the new info pane before any styling. The loop below paints
		// every toolbar button with them, so buttons and info area look alike.
		Color bg = infoLabel.getBackground();
		Color fg = infoLabel.getForeground();

		// The info pane sits inside a scroll pane, so long property lists scroll rather than
		// growing the toolbar.
		JScrollPane scrollPane = new JScrollPane(infoLabel);
		toolBar.add(scrollPane);

		// Called here so the pane has its text before the frame is packed; it relies on karyHandle
		// having been assigned earlier in the constructor.
		updateToolbarInfo();
		
		// The 3000-pixel preferred width lets the info area take whatever width the toolbar has
		// left over, and 100 fixes the toolbar's height.
		scrollPane.setPreferredSize(new Dimension(3000,100));
        
		 JPanel spaceHolder = new JPanel();
		 toolBar.add(spaceHolder);
		 spaceHolder.setLayout(new GridLayout(0, 1, 0, 0));
			
		// Only AbstractButton children are styled, which leaves the separators, the scroll pane
		// and the placeholder panel alone. Text goes centred below the icon, the content area and
		// border are not painted, and the shared colours are applied.
		for(Component c : toolBar.getComponents()) {
			if(c instanceof AbstractButton) {
				AbstractButton ab = (AbstractButton)c;
				ab.setHorizontalTextPosition(SwingConstants.CENTER);
				ab.setVerticalTextPosition(SwingConstants.BOTTOM);
				ab.setContentAreaFilled(false);
				ab.setOpaque(true);
				ab.setBorderPainted(false);
				ab.setForeground(fg);
				ab.setBackground(bg);
			}
		}
		return toolBar;
	}
	
	/**
	 * Draws one line through the middle of its longer axis. A panel 10 wide and 40 high is taller
	 * than wide, so it gets a vertical line at x = 5. The large maximum size lets the toolbar
	 * layout stretch it across the toolbar's cross direction.
	 */
	private JPanel createThemedToolBarSeparator() {
		JPanel separator = new JPanel() {
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				if(getWidth() < getHeight()) {
					int x = getWidth() / 2;
					g.drawLine(x, 0, x, getHeight());
				} else {
					int y = getHeight() / 2;
					g.drawLine(0, y, getWidth(), y);					
				}
			}
		};
		separator.setMaximumSize(new Dimension(1000,1000));
		
		return separator;
	}
		
	/**
	 * Creates a new karyotype window
	 * @param karyHandle
	 */
	public KaryotypeEditor(KaryHandle karyHandle) {
		// With no handle, construction stops after the JFrame superclass setup, leaving every
		// field null.
		if (karyHandle == null) {
			return;
		}
		
		this.karyHandle = karyHandle;
		// Closing is routed through handleClose, which disposes only after a save or discard
		// choice, so cancelling the save prompt keeps the window open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				handleClose();
			}
		});
		
		// Each action takes a command key and a listener lambda. KaryotypeEditorAction ends any
		// overlap cut in progress before running the lambda. These fields must be filled before
		// createToolBar and the menus read them.
		closeAction = new KaryotypeEditorAction("closeKaryotype", this,    (e) -> handleClose());
		saveAction = new KaryotypeEditorAction("save", this,    (e) -> handleSave());
		// askSaveFile runs first; if the user cancels it returns null, and handleSaveAs then saves
		// nothing.
		saveAsAction = new KaryotypeEditorAction("saveAs", this,    (e) -> handleSaveAs(askSaveFile()));
		
		exportKaryotypeAction = new KaryotypeEditorAction("exportKaryotype", this,    (e) -> handleExport(ImageType.KARYOTYPE));
		exportMetaphaseAction = new KaryotypeEditorAction("exportMetaphase", this,    (e) -> handleExport(ImageType.METAPHASE));

		printAction = new KaryotypeEditorAction("print", this,    (e) -> handlePrint());
		printTemplateAction = new KaryotypeEditorAction("choosePrintTemplate", this,    (e) -> handleChoosePrintTemplate());
		pageFormatAction = new KaryotypeEditorAction("pageFormat", this,    (e) -> handlePageFormat());
		
		layoutFramesAction = new KaryotypeEditorAction("layoutFrames", this,    (e) ->  handleLayoutFrames());
		thresholdAction = new KaryotypeEditorAction("threshold", this,    (e) ->  handleThreshold());
		showOptionsAction = new KaryotypeEditorAction("showOptionsDialog", this,    (e) -> KaryOptions.openOptions(this, karyHandle, resBundle) );
		addCrossAction =  new KaryotypeEditorAction("addCross", this,    (e) -> handleAddCross());
		removeCrossAction =  new KaryotypeEditorAction("removeCross", this,    (e) -> handleRemoveCross());
		removeAllCrossesAction =  new KaryotypeEditorAction("removeAllCrosses", this,    (e) -> handleRemoveAllCrosses());
		showInfoAction =  new KaryotypeEditorAction("showInfoDialog", this,   (e) ->  handleShowInfoDialog());
		
		autoClassifyAction =  new KaryotypeEditorAction("autoClassify", this,  (e) ->  handleAutoClassify());
		unclassifyAllAction =  new KaryotypeEditorAction("unclassifyAll", this,    (e) -> handleUnclassifyAll());
		classifyBySizeAction =  new KaryotypeEditorAction("classifyBySize", this,    (e) -> handleClassifyBySize());
				
		classifyByMFISHAction =  new KaryotypeEditorAction("classifyByMFISH", this,    (e) -> handleClassifyByMFISH());
		computeMFISHAction =  new KaryotypeEditorAction("computeMFISH", this,    (e) -> handleComputeMFISH());
		
		selectAllAction = new  KaryotypeEditorAction("selectAll", this,    (e) -> handleSelectAll());
		toggleSelectionAction = new  KaryotypeEditorAction("toggleSelection", this,    (e) -> handleToggleSelection());
		selectAction = new  KaryotypeEditorAction("select", this,    (e) -> handleSelect());
		freeHandCutAction = new  KaryotypeEditorAction("free-cut", this,    (e) -> handleFreeHandCut());
		polygonCutAction = new  KaryotypeEditorAction("poly-cut", this,    (e) -> handlePolyCut());
		joinAction = new KaryotypeEditorAction("join", this,   (e) -> handleJoin());
		eraseAction = new KaryotypeEditorAction("erase", this,   (e) -> handleErase());
		overlapAction = new KaryotypeEditorAction("overlap", this,   (e) -> handleOverlap());
		mirrorAction = new KaryotypeEditorAction("mirror", this,   (e) -> handleMirror());
		rotateAction = new KaryotypeEditorAction("rotate", this,   (e) -> handleRotate());
		flipAction = new KaryotypeEditorAction("flip", this,   (e) -> handleFlip());
		erodeAction = new KaryotypeEditorAction("erode", this,   (e) -> handleErode());
		shiftAction = new KaryotypeEditorAction("shift", this,   (e) -> handleShift());
		// The sign picks the direction: -1 nudges the selected objects up and +1 nudges them down,
		// through repMicroMoveSelected(0, shiftY).
		shiftUpAction = new KaryotypeEditorAction("shift-up" , this,  (e) ->   handleShift(-1));
		shiftDownAction = new KaryotypeEditorAction("shift-down", this,  (e) ->  handleShift(1));
		
		dilateAction = new KaryotypeEditorAction("dilate", this,   (e) -> handleDilate());
		fillAction = new KaryotypeEditorAction("fill", this,   (e) -> handleFill());
		splitAction = new KaryotypeEditorAction("split", this,   (e) -> handleSplit());
		deleteAction = new KaryotypeEditorAction("delete", this,   (e) -> handleDelete());
		
		includeAction = new KaryotypeEditorAction("include", this, (e) ->  handleInclude());
		excludeAction = new KaryotypeEditorAction("exclude", this,   (e) -> handleExclude());
		swapViewAction = new KaryotypeEditorAction("swap-view", this,   (e) -> handleSwapViews());
		showOutlinesAction = new KaryotypeEditorAction("show-outlines", this,   (e) -> handleShowOutlines());

		showMFISHAction = new KaryotypeEditorAction("showMFISH", this,   (e) -> handleShowMFISH());
		showMFISHBandingAction = new KaryotypeEditorAction("showMFISHBanding", this,   (e) -> handleShowMFISHBanding());
		showCentromeresAction = new KaryotypeEditorAction("showCentromeres", this,   (e) -> handleShowCentromeres());
		showCrossesAction = new KaryotypeEditorAction("showCrosses", this,   (e) -> handleShowCrosses());
		showClassLabelsAction = new KaryotypeEditorAction("classLabels", this,   (e) -> handleShowClassLabels());
		showIdeogramsAction = new KaryotypeEditorAction("showIdeograms", this,   (e) -> handleShowIdeogams());
		showTintsAction = new KaryotypeEditorAction("showTints", this,   (e) -> handleShowTints());

		undoAction = new KaryotypeEditorAction("undo", this,  (e) ->   karyHandle.undo());
		redoAction = new KaryotypeEditorAction("redo", this,  (e) ->   karyHandle.redo());
		imagePaletteAction = new KaryotypeEditorAction("imagePalette", this,  (e) -> handleShowImagePalette());
		// Starts unselected to match the palette, which getImagePalette creates hidden.
		imagePaletteAction.putValue(Action.SELECTED_KEY, false);

		// **************************************************************************************************************
		// Main menu
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		
		// Menus that receive this editor can reach its action fields; CaseMenu and WindowsMenu are
		// built without it.
		menuBar.add(new KaryotypeMenu(this));
		menuBar.add(new CaseMenu());
		
		menuBar.add(new EditMenu(this));
		menuBar.add(new ClassifyMenu(this));
		menuBar.add(new ViewMenu(this));
		menuBar.add(new WindowsMenu());
		
		
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		
		JToolBar toolBar = createToolBar();
		toolBar.setAlignmentX(0.0f);
		// Right-aligned status line above the split panes. Its maximum height of 20 stops the
		// vertical BoxLayout from giving it spare height.
		messageLabel = new JLabel();
		messageLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		messageLabel.setOpaque(true);
		messageLabel.setHorizontalTextPosition(SwingConstants.RIGHT);
		messageLabel.setMaximumSize(new Dimension(5000,20));
		contentPane.add(toolBar, BorderLayout.NORTH);
			
		mainSplitPane = new JSplitPane();

		mainSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		mainSplitPane.setOneTouchExpandable(true);
		// Stacks the message label above the split panes in a Y_AXIS BoxLayout, inside the CENTER
		// region under the toolbar.
		JPanel wrapPanel= new JPanel();
		wrapPanel.setLayout(new BoxLayout(wrapPanel,BoxLayout.Y_AXIS));
		wrapPanel.add(messageLabel);
		wrapPanel.add(mainSplitPane);
		contentPane.add(wrapPanel, BorderLayout.CENTER);

		karyotypePane = new TransformPane();
		// The karyotype and metaphase panes never show scroll bars, while the selection pane
		// always does.
		karyotypePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		karyotypePane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		karyotypePane.defocusSpinner();

		metaphasePane = new TransformPane();
		metaphasePane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		metaphasePane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		metaphasePane.defocusSpinner();
		
		selectionPane = new TransformPane();
		selectionPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		selectionPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		selectionPane.defocusSpinner();

		secondarySplitPane = new JSplitPane();
		secondarySplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
		
		mainSplitPane.setRightComponent(secondarySplitPane);
		mainSplitPane.setLeftComponent(metaphasePane);
		secondarySplitPane.setLeftComponent(karyotypePane);
		secondarySplitPane.setRightComponent(selectionPane);

		// The preferred width is the screen width capped at 1400, and the height is two thirds of
		// it. A 1920-wide screen gives 1400 x 933 (2800 / 3 with integer division); a 1280-wide
		// screen gives 1280 x 853.
		int width = 1400; // use mid-scale default
		int height= 300;
		Rectangle layoutArea = AbstractPlatformUtils.getScreenBounds(null);
		width = layoutArea.width > 1400 ? 1400 : layoutArea.width; 
		height = (width * 2) / 3;
		contentPane.setPreferredSize(new Dimension(width,height));

		pack();
		// Sets the same orientations that the resize listener uses for a wide window.
		mainSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
		secondarySplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);

		// Wider than tall puts the metaphase beside the stacked pair; otherwise the split
		// directions swap. Each resize then calls resetSplitPanes, so dividers the user moved go
		// back to their default proportions.
		addComponentListener(new ComponentAdapter() {
			public void	componentResized(ComponentEvent e) {
				Component comp = e.getComponent();
				if (comp.getWidth() > comp.getHeight()) {
					mainSplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
					secondarySplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
				} else {
					mainSplitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
					secondarySplitPane.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
				}
				resetSplitPanes();
			}
		});
		// This instance field holds the job's default page; handlePrint and handlePageFormat work
		// with the static sPageFormat instead.
		pageFormat = PrinterJob.getPrinterJob().defaultPage();

		// title from the karyotype's file name
		setTitle(karyHandle.getState().getPath().getFileName().toString());

		// **************************************************************************************************************
		// set up tools
		
		Color cutToolStrokeColor = new Color(0, 200, 0);
		
		
		// Attached to whichever view has nothing to do in the current mode, so clicks there do
		// nothing.
		noOpTool = new  NoOpTool();
		
		// In select mode, the metaphase and selection views share this one drag-classify tool
		// instance.
		metaphaseSelectTool = new  MetaphaseDragClassifyTool(karyHandle);
		
		metaphaseFreehandCutTool = new  MetaphaseFreehandCutTool(karyHandle);
		metaphaseFreehandCutTool.setStrokeColor(cutToolStrokeColor);
		
		metaphasePolygonCutTool = new  MetaphasePolygonCutTool(karyHandle);
		metaphasePolygonCutTool.setStrokeColor(cutToolStrokeColor);
	
		metaphaseJoinTool = new  MetaphaseJoinTool(karyHandle);
		metaphaseEraseTool = new  MetaphaseEraseTool(karyHandle);
		metaphaseOverlapTool = new  MetaphaseOverlapTool(karyHandle);
		metaphaseAutoOverlapTool = new  MetaphaseAutoOverlapTool(karyHandle);	
		// One tool class is built twice, with different action types, to give separate add-cross
		// and remove-cross modes.
		metaphaseAddCrossTool = new  MetaphaseCrossTool(karyHandle, MetaphaseCrossTool.ActionType.Add);	
		metaphaseRemoveCrossTool = new  MetaphaseCrossTool(karyHandle, MetaphaseCrossTool.ActionType.Remove);	
					
	  	karyotypeDragClassifyTool = new KaryotypeDragClassifyTool(karyHandle);
		
	  	// Karyotype-side tools take a command string that matches the name of the corresponding
	  	// action.
	  	karyotypeFreehandCutTool = new KaryotypeFreehandCutTool(karyHandle, "free-cut");
		karyotypeFreehandCutTool.setStrokeColor(cutToolStrokeColor);
		
	  	karyotypeEraseTool = new KaryotypeEraseTool(karyHandle, "erase");
	  	karyotypePolygonCutTool = new KaryotypePolygonCutTool(karyHandle, "poly-cut");
	  	karyotypeRotateTool = new KaryotypeRotateTool(karyHandle, "rotate");
	  	karyotypeShiftTool = new KaryotypeShiftTool(karyHandle, "shift");
	  	karyotypeMirrorTool = new KaryotypeMirrorTool(karyHandle, "mirror", DSCursor.arrow.cursor());
	  	
	  	// **************************************************************************************************************
	  	// update on model change
	  	karyHandle.addObserver(this);
		
		// **************************************************************************************************************
		// create karyotype view
	  	karyotypeView = new KaryotypeOverview(karyHandle);
	  	// Each pane displays its view through setTransformedView; the views are built only after
	  	// the tools.
	  	karyotypePane.setTransformedView(karyotypeView);
	  	
		// **************************************************************************************************************
	  	// create metaphase overview view
	  	metaphaseView = new MetaphaseOverview(karyHandle);
	  	metaphasePane.setTransformedView(metaphaseView);
  	
	  	// Shared by the metaphase and selection views. It writes only while MFISH display is on. A
	  	// cursor value of 0 or below gives an empty prefix, 255 gives "MFISH[?]", and any other
	  	// value n gives the trimmed text of class label n. The chromosome count follows in every
	  	// case.
	  	MouseMotionListener metaphseMouseListener = new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent e) {}

			@Override
			public void mouseMoved(MouseEvent e) {
				// skip if no views yet
				if (karyHandle == null || !karyHandle.haveState()) {return;}
				// Reads the view options from the current state on each move, so toggling MFISH
				// display takes effect at once.
				KaryState ks = karyHandle.getState();
				KaryState.ViewOptions vo = ks.getViewOptions();
				Point mousePos = e.getPoint();
				
				if(vo.showMFISH()){
					String s = "";					
					JKEState keState = karyHandle.getKEState();
				    int mFishValue = ks.getKEState().getMFISHCursorOverMeta(mousePos);
				    s = (mFishValue <= 0) ? "" :
				    					(mFishValue == 255) ? "MFISH[?]" : "MFISH[" + keState.getNthClassLabel(mFishValue).getText().trim() + "]";
					messageLabel.setText(String.format("%s %s", s, getNumberOfChromsMessage()));
				}
			}};
  	
		// **************************************************************************************************************
	  	// karyotype view mouse listener and selection view
	  
	  	MouseMotionListener karyotypeMouseListener = new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent e) {}

			// Same labelling rule as the metaphase listener, but it samples the cursor with
			// getMFISHCursorOverKary in karyotype coordinates.
			@Override
			public void mouseMoved(MouseEvent e) {
				KaryState ks = karyHandle.getState();
				KaryState.ViewOptions vo = ks.getViewOptions();
				Point mousePos = e.getPoint();
				
				if(vo.showMFISH()) {
					String s = "";					
					JKEState keState = karyHandle.getKEState();
				    int mFishValue = ks.getKEState().getMFISHCursorOverKary(mousePos);
				    s = (mFishValue <= 0) ? "" :
				    					(mFishValue == 255) ? "MFISH[?]" : "MFISH[" + keState.getNthClassLabel(mFishValue).getText().trim() + "]";
					messageLabel.setText(String.format("%s %s", s, getNumberOfChromsMessage()));

				}
			}};
			
	  	karyotypeView.addMouseMotionListener(karyotypeMouseListener);
	  	
	  	// The selection view is built after the karyotype view's listener is attached. It then
	  	// receives the metaphase listener together with the overview.
	  	selectionView = new MetaphaseSelectionView(karyHandle);
	  	selectionPane.setTransformedView(selectionView);
	  	
	  	metaphaseView.addMouseMotionListener(metaphseMouseListener);
	  	selectionView.addMouseMotionListener(metaphseMouseListener);

		// **************************************************************************************************************
	  	// activate select mode & attatch tool
	  		  	
	  	selectAction.putValue(Action.SELECTED_KEY, true);          
	  	// Starts in select mode. This matches handleSelect: the metaphase and selection views
	  	// share one tool, and the karyotype view gets the drag-classify tool.
	  	ShapeTool.attatchToolToComponent(metaphaseSelectTool, metaphaseView);
	  	ShapeTool.attatchToolToComponent(metaphaseSelectTool, selectionView);
	  	ShapeTool.attatchToolToComponent(karyotypeDragClassifyTool, karyotypeView);
	  
	  	// **************************************************************************************************************
	  	// update
	  	
	  	updateActions();
	  	
	  	// **************************************************************************************************************
	  	// disable keyboard focus
	  	
	  	karyotypeView.setFocusable(false);
	  	// The views and the info pane give up keyboard focus, so key presses stay with the frame.
	  	metaphaseView.setFocusable(false);
	  	selectionView.setFocusable(false);
	  	infoLabel.setFocusable(false);  // the control keys should work
	  	
		// **************************************************************************************************************
	  	// code shared with update
	  	
	  	update(null, null);
	  	
	  	// bookkeeping
	  	synchronized (KaryotypeEditor.class) { sNumAllocated++; }	

	  	// Registering is the last step, so only fully built editors appear in openDocuments.
	  	// dispose removes them again.
	  	openDocuments.add(this);
	}
	
	
	@Override
	public void finalize() {
		// The null test mirrors the constructor, which returns before counting when it is given no
		// handle.
		if (karyHandle != null) synchronized (KaryotypeEditor.class) { sNumAllocated--; }
	}
	
	/**
	 * reports number of allocation not deallocated
	 */
	public static int NumAllocated() {return sNumAllocated;}
	
	/**  Returns the model/view interface */
	public KaryHandle getKaryHandle() {return karyHandle;}
	
	/**
	 * validate comes first so the proportional divider positions use the current sizes. A main
	 * split 1400 wide gets its divider near 840 (0.6), and the secondary split is halved.
	 */
	void resetSplitPanes() {
		validate();
		secondarySplitPane.setDividerLocation(0.5); // centre position
		mainSplitPane.setDividerLocation(0.6);
	}
	
	/**
	 * Exchanges the left component of the main split with the left component of the secondary
	 * split. Starting from the default layout, the metaphase and karyotype panes trade places, and
	 * a second call restores them. Afterwards the threshold action is enabled only when the
	 * metaphase is back on the main side, and the palette, if created, is told the front view
	 * changed.
	 */
	public void handleSwapViews() {
		Component c1 = mainSplitPane.getLeftComponent();
		Component c2 = secondarySplitPane.getLeftComponent();
		mainSplitPane.setLeftComponent(c2);
		secondarySplitPane.setLeftComponent(c1);
		resetSplitPanes();
		updateActions();
		thresholdAction.setEnabled(!isKaryotypeMainView());
		if(imagePalette != null) {imagePalette.changeFrontWindow();}
	}
	
	public boolean isKaryotypeMainView() {
		return mainSplitPane.getLeftComponent() == karyotypePane;
	}
	
	/**
	 * Sets the select-all command to the step the next click will take. If every object is
	 * selected it becomes selectNone. If exactly the chromosomes are selected it becomes
	 * selectAll. Otherwise it becomes selectChromosomes. For example, with 46 chromosomes and 3
	 * excluded objects, and all 46 chromosomes selected, the next step is selectAll.
	 */
	void updateActions() {	
		JKEState kes = getKaryHandle().getKEState();
		boolean isAllChromosomesSelected = isAllChromosomesSelected(kes);
		boolean isAllObjectsSelected = kes.getNumSegObjects() == kes.getNumSelectedObjects();

		if(isAllObjectsSelected) {
			selectAllAction.setCommand("selectNone");
		} else {
			if(isAllChromosomesSelected) {
				selectAllAction.setCommand("selectAll");
			} else {
				selectAllAction.setCommand("selectChromosomes");
			}
		}
	}
	
	/************************************
	 * actions
	 ************************************/
	
	/*******************************
	 * Karyotype menu handlers *
	 *******************************/
	/** 
	 * Close window and deallocate.
	 * @return false if the user cancelled
	 */
	public boolean handleClose() {

		// request any unsaved edits be saved before closing
		if (isModified() && SmartTypeApplication.getInstance().checkIsAuthorised(null, null)){
			// Brought to the front so the prompt appears over this document. The prompt is shown
			// only for a modified document when the application check passes; in the else branch
			// every other document is disposed without a prompt.
			toFront();

			int result;
			result = Ask.ask(this, "question.ync.confirmSave");
			switch (result){
			case JOptionPane.YES_OPTION:
				// A document that is not writable, or has no path, is offered a save dialog. The
				// window is disposed in both the Yes and No branches. Cancel, a closed dialog, or a
				// cancelled save dialog keeps it open and returns false.
				Path file = isWriteable() ? getPath() : askSaveFile();
				// Without a path, or when the path is not writable, the user is offered a save
				// dialog. Cancelling it returns false and the window stays open.
				if (file == null) return false;
				DocumentSaver.save(this, file);
				dispose();
				break;
				
			case JOptionPane.NO_OPTION:
				dispose();
				break;
				
			case JOptionPane.CANCEL_OPTION:
			default:
				// no action
				return false;
			}
		}
		else{
			dispose();	// Dispose unedited document without further question
		}
		// True means the window was disposed, whether after saving, after discarding, or with
		// nothing to save.
		return true;
	}

	
	/**
	 * Cleanup on window close
	 */
	@Override
	public void dispose() {
		// Clears the handle's observers so no further update() calls reach this window. It then
		// leaves openDocuments before the frame is released.
		karyHandle.deleteObservers();
		
		openDocuments.remove(this);

		// base-class
		super.dispose();
	}
	
	
	
	/**
	 * Default extension for saved karyotypes: askSaveFile appends it when the chosen name lacks
	 * it, and the dialog filters names by it.
	 */
	public final static String FILENAME_EXTENSION = ".kry";
	/**
	 * A single export dialog shared by all editors. It is created on the first export, owned by
	 * the editor that made it, and reused afterwards with a new directory and file name each time.
	 */
	static FileDialog saveFileDialog;
	
	/**
	 * Does nothing when the path is null, which is the cancel case. If the application check
	 * fails, the "featureDisabled" error is reported and nothing is written.
	 */
	public void handleSaveAs(Path path) {
		if(SmartTypeApplication.getInstance().checkIsAuthorised(null, null)) {
			if (path != null) {
				// Save actual file
				DocumentSaver.save(this, path);
			} //else, document has not been assigned a filename
		} else {
			KError.report("featureDisabled");
		}
	}
	/**
	 * A writable existing path is overwritten in place. Otherwise the user chooses a file; a path
	 * that does not exist yet is not writable by Files.isWritable, so new documents always get the
	 * dialog.
	 */
	public void handleSave() {
		handleSaveAs(isWriteable() ? getPath() : askSaveFile());
	}
	

	/**
	 * The image is taken from the view when the method is called, before the dialog opens. For a
	 * document named "case1.kry" the suggested name is "case1.kry Kary.png" or "case1.kry
	 * Meta.png". The folder is remembered only after a confirmed choice.
	 */
	void handleExport(ImageType imageType) {
		
		String title = STString.getString("title.export");
		if (saveFileDialog == null) {
			saveFileDialog = new FileDialog(this, title, FileDialog.SAVE);
		} 
		saveFileDialog.setDirectory(ApplicationSettings.getExportLocation());
		
		String fileName = "";
		if(getPath()!= null) {
			fileName = getPath().getFileName().toString() + " ";
		}
		
		BufferedImage image;
		if(imageType == ImageType.KARYOTYPE) {
			image = karyotypeView.getImage();
			saveFileDialog.setFile(fileName + "Kary.png");
		} else {
			image = metaphaseView.getImage();
			saveFileDialog.setFile(fileName + "Meta.png");		
		}
		saveFileDialog.setFilenameFilter(new FilenameFilter() {
			public boolean accept(File f, String name) {
				return (name != null & name.endsWith(EXPORT_FILENAME_EXTENSION));
			}
		});
		saveFileDialog.setVisible(true);
		if (saveFileDialog.getFile() == null) {return;} // user cancel
		ApplicationSettings.setExportLocation(saveFileDialog.getDirectory()); // remember folder

		// A name typed without ".png" gets it added, so "figure" becomes "figure.png".
		if(!saveFileDialog.getFile().endsWith(EXPORT_FILENAME_EXTENSION)) {
			saveFileDialog.setFile(saveFileDialog.getFile() + EXPORT_FILENAME_EXTENSION);
		}
		File f = new File(saveFileDialog.getDirectory(),
						  saveFileDialog.getFile());
		try {
			// Uses the first PNG writer ImageIO offers. try-with-resources closes the output
			// stream even when the write fails, and an IOException is reported with its message.
			Iterator<ImageWriter> imageWriters = ImageIO.getImageWritersByFormatName("PNG");
			ImageWriter imageWriter = imageWriters.next();
			try (ImageOutputStream ios = ImageIO.createImageOutputStream(f)) {
				imageWriter.setOutput(ios);
				imageWriter.write(image);
			}
		} catch (IOException e1) {
			KError.report("exportImage", new String[]{e1.getMessage()});
		}			
	}

	/**
	 * Filled by handlePrint with one panel per template page in page order; print() uses the job's
	 * page index directly as the list index.
	 */
	private List<JPanel> printPanels;
	
	void handleChoosePrintTemplate() {
		PrintTemplate.choosePrintTemplate(this);
	}
	
	/**
	 * The steps run in order: find the template (asking once if none is configured), load the
	 * template document, settle the shared page format, build one panel per template page, then
	 * show the print dialog. Returning early on a missing template means nothing is printed, and
	 * any exception is reported as a print error.
	 */
	void handlePrint() {
		printPanels = new ArrayList<>();
		try {
			
			PrinterJob job = PrinterJob.getPrinterJob();
			
			String printTemplateName = ApplicationSettings.getPrintTemplateName(null);
			if (printTemplateName == null) {
				// Template has not been set up yet, so allow user to choose one
				printTemplateName = PrintTemplate.choosePrintTemplate(this);
			}
			if (printTemplateName == null) {
				return; // User aborted
			}
			
			// Get print template document
			printTemplateDocument = PrintTemplate.getPrintTemplate(printTemplateName);
			if (printTemplateDocument == null) {
				KError.report("printError");
				return;
			}
			
			// The saved page format is loaded only the first time; later prints reuse the static
			// value, including any orientation a template set.
			if (sPageFormat == null){
				sPageFormat = loadPageFormat();
			}
			if (sPageFormat == null){
				sPageFormat = job.defaultPage();
			}
			
			List<Element> pageLayouts = printTemplateDocument.getPages();
			for (int pageIndex = 0; pageIndex < pageLayouts.size(); pageIndex++) {
				Element pageLayout = pageLayouts.get(pageIndex);
				
				
				// Only the three recognised values change the orientation. A page without the
				// attribute keeps whatever orientation an earlier page or an earlier print left on
				// the shared format.
				String orientation = pageLayout.getAttributeValue("orientation", "");
				if (orientation.equals("landscape")) {
					sPageFormat.setOrientation(PageFormat.LANDSCAPE);
				}
				else if (orientation.equals("reverse_landscape")) {
					sPageFormat.setOrientation(PageFormat.REVERSE_LANDSCAPE);
				}
				else if (orientation.equals("portrait")) {
					sPageFormat.setOrientation(PageFormat.PORTRAIT);
				}
				
				// Page bounds are the imageable size in the current orientation. A 595 x 842 sheet
				// with 72-point margins on every side gives 451 x 698 in portrait.
				Rectangle pageBounds = new Rectangle(0, 0, (int) sPageFormat.getImageableWidth(), (int) sPageFormat.getImageableHeight());
				JComponent component = null;
				// The null layout leaves every box at the explicit bounds computed from the
				// template.
				JPanel pagePane = new JPanel();
				pagePane.setLayout(null);
				pagePane.setBackground(Color.WHITE);
				pagePane.setBounds(pageBounds);
				printPanels.add(pagePane);

				// Create combined set of variables.
				// Variables will be substituted into all text areas for every page
				// to deal with any special place/case/page/date/etc. text substitution 
				Properties variables = null;
				// Works on a clone, so the page variables never alter the document's properties.
				// It adds the file name, the parent folder as the case name, the case folder size,
				// a 1-based page number, long-format date and time, and the template's file and
				// folder when its base URI uses the file scheme. Any failure is logged and the
				// page is still laid out with the variables gathered so far.
				try {
					variables = (Properties)getKaryHandle().getState().getKaryotypeProperties().clone();
					variables.setProperty("filename", getPath().getFileName().toString());
					variables.setProperty("casename", getPath().getParent().getFileName().toString());
					CaseFolder caseFolder = CaseFolder.getCaseFolder(getPath().getParent());
					variables.setProperty("Karyotype Count", "" + caseFolder.getSize());
					variables.setProperty("page", "" + (pageIndex + 1));
					Date currentDate = new Date();
					DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
					String s = df.format(currentDate);
					variables.setProperty("date", s);
					df = DateFormat.getTimeInstance(DateFormat.LONG, Locale.getDefault());
					s = df.format(currentDate);
					variables.setProperty("time", s);
					URI uri = new URI(pageLayout.getDocument().getBaseURI());
					if ("file".equals(uri.getScheme())) {
						Path path = Paths.get(uri);
						variables.setProperty("templateFile", path.getFileName().toString());
						variables.setProperty("templateDir", path.getParent().toUri().toASCIIString());
					}
				}
				catch (Throwable t) {
					logger.log(Level.SEVERE, "Error during print layout variable substitution", t);
				}

				// Each call receives the previous box's bounds along with the page bounds, so box
				// order in the template can matter.
				Rectangle boxBounds = null;
				for (Element box : pageLayout.getChildren()) {
					boxBounds = PrintTemplate.getBoxBoundsFromElement(box, pageBounds, boxBounds);
					component = null;
					
					switch (box.getName()) {
						
						case "metaphase_box":
							component = new PictureHolder(metaphaseView.getImage());
							break;
		
						case "karyotype_box":
							component = new PictureHolder(karyotypeView.getImage());
							break;

						// The html child of the box's Text element is serialised raw to a string,
						// then page variables are substituted before display. If serialisation
						// fails, the fallback sentence is used instead.
						case "html_box":
							Element html = box.getChild("Text").getChild("html");
							String text = "Badly specified text in print template";
							try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();) {
								XMLOutputter serializer = new XMLOutputter(Format.getRawFormat());
								serializer.output(html, outputStream);
								text = outputStream.toString();
							} catch (IOException e) {
								logger.log(Level.SEVERE, "Error parsing html_box contents", e);
							}
							text = PrintTemplate.variableSubstitute(text, variables);
							try {
								JEditorPane editorPane = new JEditorPane();
								editorPane.setContentType("text/html");
								editorPane.setEditable(false);
								URL docBaseURL = printTemplateDocument.getPrintTemplateBaseURL();
								logger.log(Level.FINE, "docBaseURL:{0}", docBaseURL);
								HTMLEditorKit htmlEditorKit = null;
								// Setting the document base lets relative references in the
								// template HTML resolve against the template's location. Without a
								// base URL, the default editor kit is kept.
								if (docBaseURL != null) {
									htmlEditorKit = new HTMLEditorKit() {
										public HTMLDocument createDefaultDocument() {
											HTMLDocument doc = (HTMLDocument) super.createDefaultDocument();
											doc.setBase(docBaseURL);
											return doc;
										}
									};
									editorPane.setEditorKit(htmlEditorKit);
								}
								editorPane.setText(text);
								component = editorPane;
								component.validate();
		
							} catch (Throwable t) {
								logger.log(Level.SEVERE, "Error placing html_box contents", t);
							}
							break;
		
						default:
							logger.severe("Unrecognised page_layout element: " + box.getName());
							break;
					}
		
					// Boxes that produced no component, such as unknown elements or HTML that
					// failed to display, leave a blank area on the page.
					if (component != null) {
						component.setBounds(boxBounds);
						component.setBackground(Color.WHITE);
						pagePane.add(component);
					}
		
					// When the application check fails, a transparent HTML overlay the size of the
					// page is added so the box contents show through beneath it.
					if (!SmartTypeApplication.getInstance().checkIsAuthorised(null, null)) {
						
						String s = "<html><p style=\"font-family: sans-serif; font-size: 40px;color:rgb(200,80,80);margin-top: 100px;text-align:center; width: 80%; border-style: dotted;\">"
								+ "Produced Using Demonstration Version of SmartType<br/><br/>"
								+ "www.demo-vendor.example"
								+ "</p>"
								+ "</html>";
						JEditorPane overlay = new JEditorPane("text/html", s);
						Rectangle ovelayBounds = new Rectangle(pageBounds);
						overlay.setBounds(ovelayBounds);
						overlay.setOpaque(false);
						pagePane.add(overlay);
					}
				}
				
			}
			// The printable is this editor, so the job calls print() for each page index. Nothing
			// prints if the user dismisses the dialog.
			job.setPrintable(this, sPageFormat);
			if (job.printDialog()) job.print();
		}
		catch (Exception ex) {
			KError.report("printError", ex);
		}
		return;
	}

	
    private static final String PAGE_FORMAT_KEY = "page_format";

	/** 
	 * Save currently selected page format.
	 * Used as default by page setup dialog and when printing.
	 * @param pageFormat
	 */
	public static void savePageFormat(PageFormat pageFormat) {
		// Uses the same preferences node as loadPageFormat, so the keys written here are the ones
		// read back there.
		Preferences prefs = Preferences.userNodeForPackage(SmartTypeApplication.class);
		// The paper's own size and imageable area are stored, not turned by the orientation, as
		// loadPageFormat builds the Paper from them.
		Paper paper = pageFormat.getPaper();
		prefs.putDouble("page_format_width", paper.getWidth());
		prefs.putDouble("page_format_height", paper.getHeight());
		prefs.putDouble("page_format_margin_top", paper.getImageableY());
		prefs.putDouble("page_format_margin_left", paper.getImageableX());
		// The bottom and right margins are not stored by Paper, so they are derived here. For
		// example, an 842 pt tall paper with imageable Y 72 and imageable height 698 gives a bottom
		// margin of 842 - 72 - 698 = 72.
		prefs.putDouble("page_format_margin_bottom", paper.getHeight() - paper.getImageableY() - paper.getImageableHeight());
		prefs.putDouble("page_format_margin_right", paper.getWidth() - paper.getImageableWidth() - paper.getImageableX());
	}
	
	/**
	 * -1 marks a missing key, and any missing value returns null so callers fall back to a default
	 * page. The margins are turned back into an imageable area: width 595 with left and right
	 * margins of 72 gives an imageable width of 451. Orientation is not stored, so the result
	 * carries PageFormat's default orientation.
	 */
	public static PageFormat loadPageFormat() {
		Preferences prefs = Preferences.userNodeForPackage(SmartTypeApplication.class);
		double width = prefs.getDouble("page_format_width", -1);
		if (width == -1) return null;
		double height = prefs.getDouble("page_format_height", -1);
		double marginTop = prefs.getDouble("page_format_margin_top", -1);
		double marginLeft = prefs.getDouble("page_format_margin_left", -1);
		double marginBottom = prefs.getDouble("page_format_margin_bottom", -1);
		double marginRight = prefs.getDouble("page_format_margin_right", -1);
		if (width == -1 || height == -1 || marginTop == -1 || marginLeft == -1 || marginBottom == -1 || marginRight == -1) return null;
		PageFormat pageFormat = new PageFormat();
		Paper paper = new Paper();
		paper.setSize(width, height);
		paper.setImageableArea(marginLeft, marginTop, width - marginLeft - marginRight, height - marginTop - marginBottom);
		pageFormat.setPaper(paper);
		return pageFormat;
	}

	
	/**
	 * The dialog opens on the saved format, or on the job default when none is saved, and whatever
	 * it returns replaces the shared format and is saved again. The orientation text is used only
	 * in the log lines.
	 */
	void handlePageFormat() {
		PrinterJob pj = PrinterJob.getPrinterJob();
		sPageFormat = loadPageFormat();
		sPageFormat = pj.pageDialog((sPageFormat == null) ? pj.defaultPage() : sPageFormat);
		int i = sPageFormat.getOrientation();
		String orientation = 
				(i == PageFormat.LANDSCAPE) ? "Landscape" : 
				(i == PageFormat.PORTRAIT) ? "Portrait" :
				(i == PageFormat.REVERSE_LANDSCAPE) ? "Reverse Landscape" : "Unknown";
		logger.info(String.format("width=%g height=%g %s\n", sPageFormat.getWidth(), sPageFormat.getHeight(), orientation));
		logger.info(String.format("Imageable x=%g y=%g width=%g height=%g\n",
									sPageFormat.getImageableX(), sPageFormat.getImageableY(),
									sPageFormat.getImageableWidth(), sPageFormat.getImageableHeight()));		
		
		savePageFormat(sPageFormat);
	}
	
	final String EXPORT_FILENAME_EXTENSION = ".png";

	
	/**
	 * Returns null while there is no handle or state, which can happen during construction.
	 */
	public Path getPath(){
		if( getKaryHandle() != null 
				&& getKaryHandle().getState()!= null ){
			// may be the case during construction
			return getKaryHandle().getState().getPath();
		}else{
			return null;
		}
	}


	/** present a save dialog, using .kry as default extension
	 * @return file, or null if user aborts
	 */
	public Path askSaveFile() {
		// A chosen name without the extension gets it added, so "case1" becomes "case1.kry".
		// Returns null when the dialog is cancelled.
		FileDialog fd = new FileDialog(this, "Save karyotype", FileDialog.SAVE);
		fd.setFilenameFilter(new FilenameFilter() {
			public boolean accept(File f, String name) {
				return (name != null & name.endsWith(FILENAME_EXTENSION));
			}
		});
		fd.setVisible(true);
		if (fd.getFile() == null) return null;
		if(!fd.getFile().endsWith(FILENAME_EXTENSION)) {
			fd.setFile(fd.getFile() + FILENAME_EXTENSION);
		}
		return java.nio.file.Paths.get(fd.getDirectory(), fd.getFile());
	}
	
	/**
	 * Returns null on cancel; otherwise it returns the chosen file as is, with no extension added.
	 */
	File askLoadFile() {
		String title = STString.getString("title.openKaryotype");

		FileDialog fd = new FileDialog(this, title, FileDialog.LOAD);
		fd.setFilenameFilter(new FilenameFilter() {
			public boolean accept(File f, String name) {
				return (name != null & name.endsWith(".kry"));
			}
		});
		fd.setVisible(true);
		if (fd.getFile() == null) return null;
		return new File(fd.getDirectory(), fd.getFile());
	}
	
	/**
	 * Reads every frame source and uses the first plane of each as its preview, then lets the
	 * layout dialog combine them, with the image sense setting passed as a flag. A new state is
	 * built from the default classifier, species and MFISH configuration with the existing fluors,
	 * pre-cached, given fields from the old state, and installed with setState. Any exception is
	 * reported by its message, leaving the state unchanged.
	 */
	public void handleLayoutFrames() {
		Locale locale = Locale.getDefault();
		
		FrameSource[] frameSources = karyHandle.getState().getFrameSources();
		int nFrames = frameSources.length;
		
		SourcedMultiPlane[] frames = new SourcedMultiPlane[nFrames];
		Image[] previewImages = new Image[nFrames];

		karyHandle = getKaryHandle();
		KaryState karyState = karyHandle.getState();
		RenderImageDesc renderImageDesc = karyState.getRenderDesc();
		Fluors fluors = karyState.getFluors();
		
		
		try {
			for (int i = 0; i < nFrames; i++) {
				Object[] returnValues = ImageFileHandler.readMultiPlane(frameSources[i]);
	    		frames[i] = (SourcedMultiPlane) returnValues[0];
	    		previewImages[i] = frames[i].getMultiPlane().get(0).getBufferedImage();
			}
			ImageLayout layout = new ImageLayout(frames, previewImages, true, this, resBundle, locale);
			
			int imageSense = ApplicationSettings.getImageSense();
			SourcedMultiPlane finalFrame = layout.layoutFrames(imageSense==1);
			RenderImage renderImage = new RenderImage(renderImageDesc, finalFrame);
			KaryState ks = new KaryState(KaryOptions.getDefaultClassifier(), renderImage, 
					                     ApplicationSettings.getSpecies(),
					                     KaryOptions.getDefaultMFISHConfig(),
					                     fluors,
					                     resBundle);
			ks.preCacheImage(renderImage);
			KaryState.copySomeFields(ks, karyState);		
			karyHandle.setState(ks);
			metaphaseView.rescale();
		} catch(Exception e) {
			KError.report(e.getMessage());
		}
	}
	
	/**
	 * The dialog edits a clone, so cancelling leaves the state untouched. Only when properties
	 * changed is repDemographics applied as a named undo step, and the toolbar info refreshed.
	 */
	void handleShowInfoDialog() {
		KaryState karyState = getKaryHandle().getState();
		Properties demo = karyState.getKaryotypeProperties();
		final Properties props = (Properties) demo.clone();
		Properties metaCaseProperties = KaryFile.getMetaProperties();
		PropertyEditorDialog2 dialog = new PropertyEditorDialog2(this,
				STString.getWord("Information"), props, metaCaseProperties, STString.strings);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if (dialog.isPropertiesModified()) {
			karyHandle.apply(new KTransformer() {
				public KaryState doTransState(KaryState ks) {return ks.repDemographics(props);}
			}, showInfoAction.getName());
			updateToolbarInfo();
		}
	}

	/** 
	 * Auto-classify, using default classifier specified in options.
	 * Report classifier errors.
	 */
	void handleAutoClasify() {
		if (!KaryOptions.kNoClassifier.equals(KaryOptions.getDefaultClassifier())){
			// Classifier failures are reported inside the transformer, which then returns the
			// state unchanged.
			karyHandle.apply(new KTransformer() {
				public KaryState doTransState(KaryState ks) {
					try {
						return ks.repBandingClassify();
					} catch (ClassifierFNFException ex) {
						KError.report("classifierFileNotFound", new String[]{ex.getMessage()});
						return ks;
					} catch (ClassifierIOException ex) {
						KError.report("classifierIOException", new String[]{ex.getMessage()});
						return ks;
					} catch (ClassifierException ex) {
						KError.reportUnexpected("problem with classifier", ex);
						return ks;
					}
				}
			}, autoClassifyAction.getName());			
		}else{ // Specify no classifier -> Unclassify all chromosomes
			karyHandle.apply(new KTransformer() {
				public JKEState doTransKEState(JKEState kes) {
					return kes.repUnClassifyAll();
				}
			}, getName());
		}
		logger.info("autoClassified");
	}



	/**
	 *  Adjust threshold
	 */
	public void handleThreshold() {
		logger.info("handleThreshold");
		if (!karyHandle.getState().getViewOptions().showOutlines()){
			karyHandle.apply(new KTransformer() {
				public KaryState.ViewOptions doTransViewOptions(KaryState.ViewOptions opts) {
					return opts.repShowOutlines(true);
				}
			});
		}
		if (karyHandle.getState().getViewOptions().showMFISH()){
			karyHandle.apply(new KTransformer() {
				public KaryState.ViewOptions doTransViewOptions(KaryState.ViewOptions opts) {
					return opts.repShowMFISH(false);
				}
			});
		}
		boolean forceInitialRethreshold = true;
		int choice = ThresholdDialog.editThreshold(karyHandle, this, forceInitialRethreshold, resBundle);		
		if (choice == IntSliderDialog.kChoiceOK) {
			handleAutoClassify();
		}
	}
	
	/**
	 * When the options name a classifier, banding classification runs as one step named after the
	 * auto-classify action, and any classifier error leaves the state unchanged. When they name no
	 * classifier, this falls back to handleUnclassifyAll.
	 */
	public void handleAutoClassify() {
		logger.entering(CLASS_NAME, "handleAutoClassify");
		if (!KaryOptions.kNoClassifier.equals(KaryOptions.getDefaultClassifier())){
			karyHandle.apply(new KTransformer() {
				public KaryState doTransState(KaryState ks) {
					try {
						return ks.repBandingClassify();
					} catch (ClassifierFNFException ex) {
						KError.report("classifierFileNotFound", new String[]{ex.getMessage()});
						return ks;
					} catch (ClassifierIOException ex) {
						KError.report("classifierIOException", new String[]{ex.getMessage()});
						return ks;
					} catch (ClassifierException ex) {
						KError.reportUnexpected("problem with classifier", ex);
						return ks;
					}
				}
			}, autoClassifyAction.getName());			
		}else{ // Specify no classifier -> Unclassify all chromosomes
			handleUnclassifyAll();
		}
	}

	public void handleUnclassifyAll() {
		karyHandle.apply(new KTransformer() {
			public JKEState doTransKEState(JKEState kes) {
				return kes.repUnClassifyAll();
			}
		}, unclassifyAllAction.getName());
	}
	

	
	public void handleClassifyBySize() {
		karyHandle.apply(new KTransformer() {
			public JKEState doTransKEState(JKEState kes) {
				return kes.repClassifyBySize();
			}
		}, classifyBySizeAction.getName());
	}

	
	/**
	 * Matches on the window title, which update() sets to the file name. The first match in
	 * opening order is returned, so two documents with the same name in different folders resolve
	 * to the earlier one; null means none matched.
	 */
	public static KaryotypeEditor getOpenKaryotypeEditor(String name){
		for(KaryotypeEditor editor : getOpenKaryotypeEditors() ){
			if(editor.getTitle().equals(name)){return editor;}
		}
		return null;
	}
		/**
		 * Returns the live list that the constructor and dispose modify, not a copy.
		 */
		public static List<KaryotypeEditor> getOpenKaryotypeEditors(){return openDocuments;}


	
	
	void handleClassifyByMFISH(){
		karyHandle.apply(new KTransformer() {
			public JKEState doTransKEState(JKEState kes) {
				return kes.repClassifyByMFISHMajority();
			}
		}, classifyByMFISHAction.getName());		
	}

	
	/**
	 * A state that is not MFISH-capable is reported and returned unchanged, with the display left
	 * alone. Otherwise analysis runs with argument 2; a listed failure is reported and keeps the
	 * state from before the call. The MFISH display is then set to whether the resulting state
	 * holds a valid MFISH result.
	 */
	void handleComputeMFISH(){
		karyHandle.apply(new KTransformer() {
			public KaryState doTransState(KaryState ks) {
				if ( ! ks.isMFISHable()){
					KError.report("mfish.notmfishable");
					return ks;
				}
				try {
					ks = ks.repMFISHAnalysis(2);
				} catch (InsufficientFluors e) {
					KError.report("mfish.insufficientfluors");
				} catch (FluorsUnmatched e) {
					KError.report("mfish.fluorsunmatched");
				} catch (FluorMapClash e) {
					KError.report("mfish.fluormapclash");
				} catch (MFISHConfig.InvalidFileRead e) {
					KError.report("mfish.readconfigfailed", new String[]{ks.getMFISHConfigName()}, e, true);
				} catch (MFISHConfig.InvalidXMLRead e) {
					KError.report("mfish.invalidxmlconfig", e);
				} catch (MFISHConfig.InvalidConfig e) {
					KError.report("mfish.invalidconfig", e);
				} catch (MFISHConfigMissing e) {
					KError.report("mfish.configmissing");
				}
				boolean doShow = ks.isMFISHValid();					
				KaryState.ViewOptions opts = ks.getViewOptions();
				opts = opts.repShowMFISH(doShow);
				ks = ks.repViewOptions(opts);
				return ks;
			}
		}, computeMFISHAction.getName());		
	}
	
	
	
	/**
	 * True only when the selection equals the chromosome set exactly: every chromosome is selected
	 * and nothing else is. With no objects the loop never runs, so the result is true.
	 */
	boolean isAllChromosomesSelected(JKEState kes) {
		int nobjs = kes.getNumSegObjects();
		for(int i = 0; i < nobjs; i++) {
			if((kes.getNthImageType(i) == JKEState.kChromosome) != 
				 kes.getNthIsSelected(i)) {return false;}
		}
		return true;
	}
	
	/**
	 * Cycles through three steps. With 2 chromosomes and 1 excluded object and nothing selected, a
	 * click selects the chromosomes; the next selects all 3; the next selects none. With zero
	 * objects, 0 == 0 counts as all selected, so the step is selectNone. Both flags are read
	 * before apply, so the transformer acts on the state as it was before the click.
	 */
	void handleSelectAll() {
		JKEState kes = karyHandle.getKEState();
		boolean isAllChromosomesSelected = isAllChromosomesSelected(kes);
		boolean isAllObjectsSelected = kes.getNumSegObjects() == kes.getNumSelectedObjects();
		String undoName = isAllObjectsSelected ? "selectNone" : 
						  isAllChromosomesSelected ? "selectAll" : "selectChromosomes";
						  
		// The undo label comes from the string key "action.<step>.name", so it names the step that
		// was actually taken.
		undoName = STString.getString("action." + undoName + ".name");
		
		karyHandle.apply(new KTransformer() {
			public JKEState doTransKEState(JKEState kes) {
				return isAllObjectsSelected ? kes.repSelectNone() :
					   isAllChromosomesSelected ? kes.repSelectAll() : kes.repSelectAllChromosomes();
			}
		}, undoName);
		
		updateActions();
	}
	
	void handleToggleSelection() {
		karyHandle.apply(new KTransformer() {
			public JKEState doTransKEState(JKEState kes) {
				return kes.repToggleSelect();
			}
		}, toggleSelectionAction.getName());
		updateActions();
	}
		
	/**
	 * Every mode handler follows this pattern: mark its own action selected, then attach one tool
	 * to each of the three views. The metaphase and selection views always share a tool instance.
	 */
	void handleSelect() {
		selectAction.putValue(Action.SELECTED_KEY, true);
		ShapeTool.attatchToolToComponent(metaphaseSelectTool, metaphaseView);
		ShapeTool.attatchToolToComponent(metaphaseSelectTool, selectionView);
	  	ShapeTool.attatchToolToComponent(karyotypeDragClassifyTool, karyotypeView);
	}
	
	void handleFreeHandCut() {
		freeHandCutAction.putValue(Action.SELECTED_KEY, true);
		ShapeTool.attatchToolToComponent(metaphaseFreehandCutTool, metaphaseView);
		ShapeTool.attatchToolToComponent(metaphaseFreehandCutTool, selectionView);
	  	ShapeTool.attatchToolToComponent(karyotypeFreehandCutTool, karyotypeView);
	}
	
	void handlePolyCut() {
		polygonCutAction.putValue(Action.SELECTED_KEY, true);
		ShapeTool.attatchToolToComponent(metaphasePolygonCutTool, metaphaseView);
		ShapeTool.attatchToolToComponent(metaphasePolygonCutTool, selectionView);
	  	ShapeTool.attatchToolToComponent(karyotypePolygonCutTool, karyotypeView);
	}
	
	/**
	 * Join works only on the metaphase side, so the karyotype view gets the no-op tool.
	 */
	void handleJoin() {
		joinAction.putValue(Action.SELECTED_KEY, true);
		ShapeTool.attatchToolToComponent(metaphaseJoinTool, metaphaseView);
		ShapeTool.attatchToolToComponent(metaphaseJoinTool, selectionView);
	  	ShapeTool.attatchToolToComponent(noOpTool, karyotypeView);
	}
	
	void handleErase() {
		eraseAction.putValue(Action.SELECTED_KEY, true);
		ShapeTool.attatchToolToComponent(metaphaseEraseTool, metaphaseView);
		ShapeTool.attatchToolToComponent(metaphaseEraseTool, selectionView);
	  	ShapeTool.attatchToolToComponent(karyotypeEraseTool, karyotypeView);
	}
	
	/**
	 * Mirror, rotate and drag-shift work only in the karyotype view, so both metaphase-side views
	 * get the no-op tool.
	 */
	void handleMirror() {
		mirrorAction.putValue(Action.SELECTED_KEY, true);
		ShapeTool.attatchToolToComponent(noOpTool, metaphaseView);
		ShapeTool.attatchToolToComponent(noOpTool, selectionView);
		ShapeTool.attatchToolToComponent(karyotypeMirrorTool, karyotypeView);
	}

	void handleRotate() {
		rotateAction.putValue(Action.SELECTED_KEY, true);
		ShapeTool.attatchToolToComponent(noOpTool, metaphaseView);
		ShapeTool.attatchToolToComponent(noOpTool, selectionView);
		ShapeTool.attatchToolToComponent(karyotypeRotateTool, karyotypeView);
	}
	
	void handleShift() {
		shiftAction.putValue(Action.SELECTED_KEY, true);
		ShapeTool.attatchToolToComponent(noOpTool, metaphaseView);
		ShapeTool.attatchToolToComponent(noOpTool, selectionView);
		ShapeTool.attatchToolToComponent(karyotypeShiftTool, karyotypeView);
	}
	
	/**
	 * Applies one undoable vertical nudge to the selected objects, labelled with the shift-up or
	 * shift-down action name according to its sign.
	 */
	void handleShift(final int shiftY) {
		KTransformer transformer = new KTransformer() {				
			public JKEState doTransKEState(JKEState keState) {
				return keState.repMicroMoveSelected(0, shiftY);
			}
		};
		// negative shiftY moves up
		karyHandle.apply(transformer, shiftY < 0 ? 
			shiftUpAction.getName() : shiftDownAction.getName());							
	}

	/**
	 * Erode, dilate, fill and split all call repMorphologySelected on the selected objects,
	 * differing only in the operation constant.
	 */
	void handleErode() {
		KTransformer transformer = new KTransformer() {				
			public JKEState doTransKEState(JKEState kes) {
				return kes.repMorphologySelected(JKEState.kErode);
			}
		};
		karyHandle.apply(transformer, erodeAction.getName());							
	}
	
	/**
	 * Rotating the selection by pi radians turns each object half a turn.
	 */
	void handleFlip() {
		KTransformer transformer = new KTransformer() {				
			public JKEState doTransKEState(JKEState keState) {
				return keState.repRotateSelected((float) Math.PI);
			}
		};
		karyHandle.apply(transformer, flipAction.getName());							
	}

	void handleDilate() {
		KTransformer transformer = new KTransformer() {				
			public JKEState doTransKEState(JKEState kes) {
				return kes.repMorphologySelected(JKEState.kDilate);
			}
		};
		karyHandle.apply(transformer, dilateAction.getName());							
	}
	
	void handleFill() {
		KTransformer transformer = new KTransformer() {				
			public JKEState doTransKEState(JKEState kes) {
				return kes.repMorphologySelected(JKEState.kFill);
			}
		};
		karyHandle.apply(transformer, fillAction.getName());							
	}

	void handleSplit() {
		KTransformer transformer = new KTransformer() {				
			public JKEState doTransKEState(JKEState kes) {
				return kes.repMorphologySelected(JKEState.kSplit);
			}
		};
		karyHandle.apply(transformer, splitAction.getName());							
	}
  
	void handleDelete() {
		KTransformer transformer = new KTransformer() {				
			public JKEState doTransKEState(JKEState kes) {
				return kes.repDeleteSelected();
			}
		};
		karyHandle.apply(transformer, deleteAction.getName());							
	}

	/**
	 * Include and exclude set the object type of the selected objects to chromosome or excluded.
	 * That changes which objects isAllChromosomesSelected and the chromosome count treat as
	 * chromosomes.
	 */
	void handleInclude() {
		KTransformer transformer = new KTransformer() {				
			public JKEState doTransKEState(JKEState kes) {
				return kes.repObjectTypeSelected(JKEState.kChromosome);
			}
		};
		karyHandle.apply(transformer, includeAction.getName());							
	}

  	void handleExclude() {
		KTransformer transformer = new KTransformer() {				
			public JKEState doTransKEState(JKEState kes) {
				return kes.repObjectTypeSelected(JKEState.kExcluded);
			}
		};
		karyHandle.apply(transformer, excludeAction.getName());							
	}

	/**
	 * Works on the whole state rather than the KE state, because the crosses belong to the
	 * KaryState.
	 */
	void handleRemoveAllCrosses() {
		KTransformer transformer = 
				new KTransformer() {public KaryState doTransState(KaryState s) {return s.repRemoveAllCrosses();}};
		karyHandle.apply(transformer, removeAllCrossesAction.getName());							
	}

	
	void handleAddCross() {
		addCrossAction.putValue(Action.SELECTED_KEY, true);
		ShapeTool.attatchToolToComponent(metaphaseAddCrossTool, metaphaseView);
		ShapeTool.attatchToolToComponent(metaphaseAddCrossTool, selectionView);
	  	ShapeTool.attatchToolToComponent(noOpTool, karyotypeView);
	}
	
	void handleRemoveCross() {
		removeCrossAction.putValue(Action.SELECTED_KEY, true);
		ShapeTool.attatchToolToComponent(metaphaseRemoveCrossTool, metaphaseView);
		ShapeTool.attatchToolToComponent(metaphaseRemoveCrossTool, selectionView);
	  	ShapeTool.attatchToolToComponent(noOpTool, karyotypeView);
	}
	
	/**
	 * The selection count is read before the state changes. One unnamed transformer both switches
	 * the tool state to resolve-overlap mode and starts the overlap cut. With nothing selected,
	 * the automatic overlap tool is used. Otherwise the manual tool is used, clipped by update()
	 * to the selected objects' boundaries.
	 */
	void handleOverlap() {
		overlapAction.putValue(Action.SELECTED_KEY, true);
		JKEState keState = karyHandle.getKEState();
		int numSelected = keState.getNumSelectedObjects();
		
		// switch tool state and start the overlap cut
		karyHandle.apply(new KTransformer(){
			public KaryState doTransState(KaryState s) {return s.repMVToolState(KaryState.kMVResolveOverlapMode);}
			
			public JKEState doTransKEState(JKEState kes) {
				return kes.repStartCutOverlap();
			}
			});

		if(numSelected == 0) {
			// nothing selected: use the automatic overlap tool
			ShapeTool.attatchToolToComponent(metaphaseAutoOverlapTool, metaphaseView);
			ShapeTool.attatchToolToComponent(metaphaseAutoOverlapTool, selectionView);
		  	ShapeTool.attatchToolToComponent(noOpTool, karyotypeView);
		} else {
			ShapeTool.attatchToolToComponent(metaphaseOverlapTool, metaphaseView);
			ShapeTool.attatchToolToComponent(metaphaseOverlapTool, selectionView);
		  	ShapeTool.attatchToolToComponent(noOpTool, karyotypeView);
		}
	}
	
	/**
	 * The new value flips the state's current flag rather than the action's, so the two cannot
	 * drift apart. It is stored in application settings and applied as a named step.
	 */
	void handleShowOutlines() {
		final boolean showOutlines = !karyHandle.getState().getViewOptions().showOutlines();
		showOutlinesAction.putValue(Action.SELECTED_KEY, showOutlines);
		ApplicationSettings.setShowOutlines(showOutlines);
		karyHandle.apply(new KTransformer() {
				public KaryState.ViewOptions doTransViewOptions(KaryState.ViewOptions opts) {
					return opts.repShowOutlines(showOutlines);
				}
			}, showOutlinesAction.getName());
	}
	
	/**
	 * Unlike the outline toggle, MFISH display is not written to application settings, so it
	 * affects only this document.
	 */
	void handleShowMFISH() {
		final boolean showMFISH = !karyHandle.getState().getViewOptions().showMFISH();
		showMFISHAction.putValue(Action.SELECTED_KEY, showMFISH);
		karyHandle.apply(new KTransformer() {
				public KaryState.ViewOptions doTransViewOptions(KaryState.ViewOptions opts) {
					return opts.repShowMFISH(showMFISH);
				}
			}, showMFISHAction.getName());
	}
	void handleShowMFISHBanding() {
		final boolean
			showMFISHBanding = !karyHandle.getState().getViewOptions().showMFISHBanding();
			showMFISHBandingAction.putValue(Action.SELECTED_KEY, showMFISHBanding);
			karyHandle.apply(new KTransformer() {
				public KaryState.ViewOptions doTransViewOptions(KaryState.ViewOptions opts) {
					return opts.repShowMFISHBanding(showMFISHBanding);
				}
			}, showMFISHBandingAction.getName());
	}

	void handleShowCentromeres() {
		final boolean showCentromeres = !karyHandle.getState().getViewOptions().showCentromereMarkers();
		showCentromeresAction.putValue(Action.SELECTED_KEY, showCentromeres);
		ApplicationSettings.setShowCentromereMarkers(showCentromeres);
		karyHandle.apply(new KTransformer() {
				public KaryState.ViewOptions doTransViewOptions(KaryState.ViewOptions opts) {
					return opts.repShowCentromereMarkers(showCentromeres);
				}
			}, showCentromeresAction.getName());
	}

	void handleShowCrosses() {
		final boolean showCrosses = !karyHandle.getState().getViewOptions().showCrosses();
		showCrossesAction.putValue(Action.SELECTED_KEY, showCrosses);
		ApplicationSettings.setShowCrosses(showCrosses);
		karyHandle.apply(new KTransformer() {
				public KaryState.ViewOptions doTransViewOptions(KaryState.ViewOptions opts) {
					return opts.repShowCrosses(showCrosses);
				}
			}, showCrossesAction.getName());
	}

	/**
	 * A layout parameter value of 1 means labels are shown; any other value counts as hidden, so
	 * the next toggle writes 1. The choice is saved in settings and applied as a named step.
	 */
	void handleShowClassLabels() {
		final boolean show = (karyHandle.getState().getKEState().getKaryotypeLayoutParam(JKEState.kClassLabelsFlag) != 1);
		showClassLabelsAction.putValue(Action.SELECTED_KEY, show);
		ApplicationSettings.setShowClassLabels(show);
		karyHandle.apply(new KTransformer() {
				public JKEState doTransKEState(JKEState kes) {
					return kes.repKarotypeLayoutConfigParam(JKEState.kClassLabelsFlag, show ? 1 : 0);
				}
			}, showClassLabelsAction.getName());
	}

	void handleShowIdeogams() {
		final boolean show = (karyHandle.getState().getKEState().getKaryotypeLayoutParam(JKEState.kIdeogramsFlag) != 1);
		showIdeogramsAction.putValue(Action.SELECTED_KEY, show);
		ApplicationSettings.setShowIdeograms(show);
		karyHandle.apply(new KTransformer() {
				public JKEState doTransKEState(JKEState kes) {
					return kes.repKarotypeLayoutConfigParam(JKEState.kIdeogramsFlag, show ? 1 : 0);
				}
			}, showIdeogramsAction.getName());
	}

	void handleShowTints() {
		final boolean showTints = !karyHandle.getState().getViewOptions().showTints();
		showTintsAction.putValue(Action.SELECTED_KEY, showTints);
		karyHandle.apply(new KTransformer() {
				public KaryState.ViewOptions doTransViewOptions(KaryState.ViewOptions opts) {
					return opts.repShowTints(showTints);
				}
			}, showTintsAction.getName());
	}

	/**
	 * The palette is created hidden on first use, and each call flips its visibility. The action's
	 * selected state is then read back from the palette itself.
	 */
	void handleShowImagePalette() {
		ImagePalette imagePalette = getImagePalette();
		if(imagePalette != null) {imagePalette.setVisible(!imagePalette.isVisible());}
		imagePaletteAction.putValue(Action.SELECTED_KEY, isImagePaletteVisible());
	}

	
	
	/**
	 * False when there is no handle or no state, so a handle-less editor never prompts to save.
	 */
	public boolean isModified() {
		return karyHandle!=null && karyHandle.haveState() && karyHandle.isSaveRequired();
	}

	public boolean isWriteable() {
		Path path = getPath();
		return path != null && Files.isWritable(path);
	}
	/**
	 * Returns early until the handle has a state with a KE state, which lets the constructor call
	 * it with null arguments. The title and the root pane's document properties, which the macOS
	 * look and feel reads for the modified marker and proxy file, come from the current path.
	 */
	public void update(Observable o, Object arg) {
    	logger.entering(CLASS_NAME, "update", o);
    	if (karyHandle == null || karyHandle.getState() == null 
    			|| karyHandle.getState().getKEState() == null) {return;}

    	// title
    	KaryState state = karyHandle.getState();
    	JKEState keState = state.getKEState();
    	
    	setTitle(getPath().getFileName().toString());
    	rootPane.putClientProperty("Window.documentModified", isModified());
       	
    	rootPane.putClientProperty("Window.documentFile", getPath().toFile());  		
    	
    	// controls
  
    	saveAction.setEnabled(isModified() && isWriteable());
    	// Save-as needs only the modified flag, while save also needs a writable path.
    	saveAsAction.setEnabled(isModified());
     	thresholdAction.setEnabled(!isKaryotypeMainView());
	
    	showOutlinesAction.putValue(Action.SELECTED_KEY, state.getViewOptions().showOutlines());
    	showCrossesAction.putValue(Action.SELECTED_KEY, state.getViewOptions().showCrosses());
    	showIdeogramsAction.putValue(Action.SELECTED_KEY,state.getKEState().getKaryotypeLayoutParam(JKEState.kIdeogramsFlag)==1);
    	showClassLabelsAction.putValue(Action.SELECTED_KEY,state.getKEState().getKaryotypeLayoutParam(JKEState.kClassLabelsFlag)==1);

    	// update cutting tool clip area for overlap
    	int numObjects = keState.getNumSegObjects();
		// The overlap tool's clip is the union of the metaphase boundaries of the selected
		// objects, or null when nothing is selected.
		int numSelected = keState.getNumSelectedObjects();
		Area clipArea = null;
		if(numSelected > 0) {
	    	clipArea = new Area();
			for(int i = 0; i < numObjects; i++) {
				if(keState.getNthIsSelected(i)) {
					JWlzBoundList boundList = keState.getNthMetaBoundary(i);
					clipArea.add(boundList.getArea());	
				}
			}
		}
		metaphaseOverlapTool.setClip(clipArea);

		// Overwrites any MFISH text the mouse listeners wrote, until the mouse next moves over a
		// view.
		messageLabel.setText(getNumberOfChromsMessage());
		updateToolbarInfo();
	}
 
	
	/**
	 * Produces "<chromosomes>:46", followed by " / <crosses>:2" only when at least one cross
	 * exists. Each word comes from the localised strings.
	 */
	String getNumberOfChromsMessage() {
		KaryState state = karyHandle.getState();
		JKEState keState = state.getKEState();
		message.setLength(0);
		int numChroms = keState.getNumChromosomes();		
		message.append(String.format("%s:%d", STString.getString("chromosomes"), numChroms));
        int numCrosses = state.getCrosses().numPoints();
        if(numCrosses > 0) {
        	message.append(String.format(" / %s:%d", STString.getString("crosses"), numCrosses));
        }
        
		return message.toString();
	}


	/**
	 * Builds one bold "key: value" line per property, inside a small font in the theme text
	 * colour. The order follows stringPropertyNames, a Set with no guaranteed order.
	 */
	void updateToolbarInfo() {
		if(karyHandle == null) {return;}
		Properties props = getKaryHandle().getState().getKaryotypeProperties();
	
		StringBuilder sb = new StringBuilder("<html>");
		sb.append(String.format("<font face=\"sans-serif\" color=\"#%06X\"><small>", TEXT_COLOR.getRGB() & 0xFFFFFF));

		for(String key : props.stringPropertyNames()) {
			sb.append(String.format("<b>%s:</b> %s<br>", key, props.getProperty(key, "")));
		}		
		sb.append("</small></font></html>");
		
        infoLabel.setText(sb.toString());
	}
	
	
	/**
	 * Returns null while there is no handle; otherwise it creates the palette once, hidden, and
	 * keeps it.
	 */
	public ImagePalette getImagePalette() {
		if (imagePalette == null && karyHandle != null) {
			imagePalette = new ImagePalette(this);
			imagePalette.setVisible(false);
		}
		return imagePalette;
	}

	public boolean isImagePaletteVisible() {
		ImagePalette palette = getImagePalette();
		return palette != null && palette.isVisible();
	}

	public void menuCanceled(MenuEvent e) {}
	public void menuDeselected(MenuEvent e) {}
	/**
	 * Relabels undo and redo with the handle's text, for example the undo word followed by the
	 * last step's name, and disables each when nothing can be undone or redone. The view toggles
	 * are then copied from the current view options, which undo or redo may have changed since the
	 * buttons were last set.
	 */
	public void menuSelected(MenuEvent e) {
		String s = STString.getString("action.undo.name");
		if (karyHandle != null && karyHandle.haveState() && karyHandle.canUndo()){
			s= s + " " + karyHandle.undoText();
			undoAction.setEnabled(true);
		}else{
			undoAction.setEnabled(false);
		}
		undoAction.putValue(Action.NAME, s);

		s = STString.getString("action.redo.name");
		if (karyHandle != null && karyHandle.haveState() && karyHandle.canRedo()){
			s= s + " " + karyHandle.redoText();
			redoAction.setEnabled(true);
		}else{
			redoAction.setEnabled(false);
		}
		redoAction.putValue(Action.NAME, s);
		
		// Compares with the Boolean stored in the action, which the constructor sets to false, and
		// updates it only when the palette's visibility differs.
		if(isImagePaletteVisible() != ((Boolean)imagePaletteAction.getValue(Action.SELECTED_KEY))) {
			imagePaletteAction.putValue(Action.SELECTED_KEY, isImagePaletteVisible());
		}
		boolean show = karyHandle.getState().getViewOptions().showCentromereMarkers();
     	showCentromeresAction.putValue(Action.SELECTED_KEY, show);
     	show = karyHandle.getState().getViewOptions().showCrosses();
     	showCrossesAction.putValue(Action.SELECTED_KEY, show);
    	show = karyHandle.getState().getViewOptions().showMFISH();
     	showMFISHAction.putValue(Action.SELECTED_KEY, show);
     	show = karyHandle.getState().getViewOptions().showMFISHBanding();
     	showMFISHBandingAction.putValue(Action.SELECTED_KEY, show);
    	show = karyHandle.getState().getViewOptions().showOutlines();
    	showOutlinesAction.putValue(Action.SELECTED_KEY, show);
     	show = karyHandle.getState().getViewOptions().showTints();
     	showTintsAction.putValue(Action.SELECTED_KEY, show);
	}


	/** 
	 * Editor action that ends any overlap cut in progress before delegating to its listener.
	 */
	class KaryotypeEditorAction extends SmartTypeApplicationAction {
		private final String CLASS_NAME = KaryotypeEditorAction.class.getName();
    	final Logger logger = Logger.getLogger(CLASS_NAME);

		/**
		 * Kept alongside the enclosing instance; actionPerformed goes through
		 * KaryotypeEditor.this.
		 */
		KaryotypeEditor editor;
		/** 
		 * Set command, editor and action listener.
		 * @param command
		 * @param editor
		 * @param actionListener
		 */
		@SuppressWarnings("unused")
		KaryotypeEditorAction(String command, KaryotypeEditor editor, ActionListener actionListener) {
			// The two asserts check only when assertions are enabled at run time.
			super(command, actionListener);
			assert editor != null;
			assert editor.getKaryHandle() != null;
			this.editor = editor;
		}
		
		 /**
		  * Every action except overlapAction ends an overlap cut in progress, through an unnamed
		  * transformer, before its own listener runs. That keeps commands and mode switches from
		  * acting on a half-finished cut.
		  */
		 public void actionPerformed(java.awt.event.ActionEvent e) {
			 // cancel overlap ongoing, if necessary
				if(KaryotypeEditor.this.karyHandle.getState().getKEState().getOverlapInProgress() && this != overlapAction) {
					KaryotypeEditor.this.karyHandle.apply(new KTransformer() {					
						public JKEState doTransKEState(JKEState kes) {
							return kes.repEndCutOverlap();
						}			
					});
				}
			 super.actionPerformed(e); // delegate to super
		 }
	}


	/**
	 * Returns NO_SUCH_PAGE once the index passes the prepared panels, which tells the job to stop.
	 * Drawing happens on a copy of the graphics translated to the imageable origin, because each
	 * panel's bounds start at 0,0 and match the imageable size. Rendering errors are logged and
	 * the page is still reported as existing.
	 */
	@Override
	public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException {
		if (pageIndex >= printPanels.size()) return NO_SUCH_PAGE;
		Graphics2D g2d = null;
		try {
			g2d = (Graphics2D)g.create();
			g2d.translate(pf.getImageableX(), pf.getImageableY());
			try {
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				printPanels.get(pageIndex).printAll(g2d);
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "Print()", t);
			}
		} finally {
			// Disposing the copy in finally keeps the translation and rendering hints from
			// reaching the job's own graphics.
			if (g2d != null) g2d.dispose();
		}
		return PAGE_EXISTS;
	}
	
} // end of class KaryotypeEditor
