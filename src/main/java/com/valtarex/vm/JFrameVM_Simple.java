/*
 * Builds a fixed-size Swing window with two single-choice device tables, one filled from
 * m_localDrives' FDC drive list and one from its CD-ROM drive list, plus a read-only detail table
 * covering every local drive. The constructor lays out and configures the window, and init() then
 * binds an ApplianceSession, registers this frame as a listener and starts a background refresh.
 * Connect buttons map or unmap the drive chosen in their table through the session, and browse
 * buttons add .img or .iso style image files to m_localDrives. Session callbacks rebuild or
 * repaint the tables and then re-run updateControls, which enables or locks selection depending on
 * whether a drive in each table is mapped. Column identifiers, resource keys, option keys, file
 * extensions and log texts all come from the decodedStrings array filled once in the static
 * initializer.
 */
package com.valtarex.vm;

import com.valtarex.lib.log.Log;
import com.valtarex.lib.exception.ExecutionException;
import com.valtarex.lib.util.BrowserLauncher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Window that lets the user pick and connect local drives; it relies on the base class for
 * m_localDrives, m_sessionParameters, m_applianceSession, m_szHelpURL and the static controlFlag,
 * and the listener callbacks below are invoked by the session once init() has registered this
 * frame.
 */
public class JFrameVM_Simple 
    extends abstractJFrameVM
{

    JPanel jPanelMain = new JPanel();
    GridBagLayout gridBagLayoutPanelMain = new GridBagLayout();
    JLabel jLabelDetailView = new JLabel();    
    JScrollPane jScrollPaneDetailView = new JScrollPane();
    JTable jTableDetailView = new JTable();
    GridBagLayout gridBagLayoutDetail = new GridBagLayout();
    JLabel jLabelClientView = new JLabel();
    JLabel jLabelStatusIndicator = new JLabel();
    /**
     * Scroll pane and table for the FDC drive list; the table's model is always a
     * TableModelClient, and the casts in refresh, updateControls and connectAction depend on that.
     */
    JScrollPane m_floppyDevicesScrollPane = new JScrollPane();
    JTable m_floppyDevicesTable = new JTable();
    GridBagLayout gridBagLayoutClient = new GridBagLayout();
    JButton m_floppyBrowseButton = new JButton();
    
    /**
     * Widgets for the CD-ROM drive list, whose table model is always a TableModelDevice.
     */
    JLabel m_cdDvdLabel = new JLabel();
    JScrollPane m_cdDvdScrollPane = new JScrollPane();
    JTable m_cdDvdTable = new JTable();
    GridBagLayout gridBagLayoutDevice = new GridBagLayout();
    JButton m_cdDvdBrowseButton = new JButton();
    
    /**
     * jPanelButtons1 groups the FDC connect button, the read-only checkbox and the FDC browse
     * button beside the FDC table; jPanelButtons2 stacks the reserve checkbox and the USB reset,
     * help and exit buttons in the lower right.
     */
    JPanel jPanelButtons1 = new JPanel();
    JPanel jPanelButtons2 = new JPanel();
    JButton m_floppyConnectButton = new JButton(); 
    /**
     * Read-only choice for the next FDC mapping; it is shown only in extended mode, and
     * connectAction reads it only then.
     */
    JCheckBox m_readOnlyCB = new JCheckBox();
    JButton m_cdDvdConnectButton = new JButton();
    /**
     * Sends a lock request to the session when toggled; it stays hidden until setReserveEnabled
     * runs in extended mode.
     */
    JCheckBox m_jReserveKvmCB = new JCheckBox();
    JButton jButtonUsbReset = new JButton();
    JButton jButtonExit = new JButton();
    JButton jButtonHelp = new JButton();
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    /**
     * Directories of the last accepted image files, used as starting folders for the next file
     * chooser; both start null, which makes JFileChooser open in its default directory.
     */
    protected File m_lastFloppyBrowsePath;
    protected File m_lastCDBrowsePath;
    
    
    /**
     * One listener shared by both connect buttons; buttonAction tells them apart by event source,
     * so any new button added here must also be handled there.
     */
    ActionListener m_buttonActionListener = new ActionListener() 
        {
            public void actionPerformed( ActionEvent e )
            {
                buttonAction(e);
            }
        };

    /**
     * Context string passed as the first argument to every Log.trace call in this class.
     */
    public static final String TRACE_CONTEXT;
    /**
     * Texts restored at class load and addressed by index: 0, 1, 3, 5, 6, 7 and 8 are table column
     * identifiers, 4 and 13 are option keys, 11 and 25 are file extensions, and the rest are
     * resource keys or log texts, so changing an index here requires changing every use.
     */
    private static final String[] decodedStrings;
    
    /**
     * Read once at class load from OptionsFile with a default of false; it shows the read-only
     * checkbox, the detail table's fourth column, the lock indicator and the reserve checkbox, and
     * it decides whether the read-only checkbox affects mapping.
     */
    private static final boolean m_bExtendedGui;

    // the strings are stored scrambled and restored when the class is loaded
    static
    {
        // Sized for indices 0 to 42; the array is filled locally and assigned to the final field
        // only once complete, so no code sees a partly filled array.
        String[] strings = new String[43];
        TRACE_CONTEXT = unscramble(toScrambledChars(""));
        strings[0] = unscramble(toScrambledChars(""));
        strings[1] = unscramble(toScrambledChars(""));
        strings[2] = unscramble(toScrambledChars(""));
        strings[3] = unscramble(toScrambledChars(""));
        strings[4] = unscramble(toScrambledChars(""));
        strings[5] = unscramble(toScrambledChars(""));
        strings[6] = unscramble(toScrambledChars(""));
        strings[7] = unscramble(toScrambledChars(""));
        strings[8] = unscramble(toScrambledChars(""));
        strings[9] = unscramble(toScrambledChars(""));
        strings[10] = unscramble(toScrambledChars(""));
        strings[11] = unscramble(toScrambledChars(""));
        strings[12] = unscramble(toScrambledChars(""));
        strings[13] = unscramble(toScrambledChars(""));
        strings[14] = unscramble(toScrambledChars(""));
        strings[15] = unscramble(toScrambledChars(""));
        strings[16] = unscramble(toScrambledChars(""));
        strings[17] = unscramble(toScrambledChars(""));
        strings[18] = unscramble(toScrambledChars(""));
        strings[19] = unscramble(toScrambledChars(""));
        strings[20] = unscramble(toScrambledChars(""));
        strings[21] = unscramble(toScrambledChars(""));
        strings[22] = unscramble(toScrambledChars(""));
        strings[23] = unscramble(toScrambledChars(""));
        strings[24] = unscramble(toScrambledChars(""));
        strings[25] = unscramble(toScrambledChars(""));
        strings[26] = unscramble(toScrambledChars(""));
        strings[27] = unscramble(toScrambledChars(""));
        strings[28] = unscramble(toScrambledChars(""));
        strings[29] = unscramble(toScrambledChars(""));
        strings[30] = unscramble(toScrambledChars(""));
        strings[31] = unscramble(toScrambledChars(""));
        strings[32] = unscramble(toScrambledChars(""));
        strings[33] = unscramble(toScrambledChars(""));
        strings[34] = unscramble(toScrambledChars(""));
        strings[35] = unscramble(toScrambledChars(""));
        strings[36] = unscramble(toScrambledChars(""));
        strings[37] = unscramble(toScrambledChars(""));
        strings[38] = unscramble(toScrambledChars(""));
        strings[39] = unscramble(toScrambledChars(""));
        strings[40] = unscramble(toScrambledChars(""));
        strings[41] = unscramble(toScrambledChars(""));
        strings[42] = unscramble(toScrambledChars(""));
        decodedStrings = strings;
        // The option key used here is not kept in the array; because the flag is read only during
        // class loading, later edits to the options file do not change it for this class.
        m_bExtendedGui = OptionsFile.getBoolean(unscramble(toScrambledChars("")), false);
    }
    
 
    /**
     * Stores the session parameters, drive list and help URL, builds the layout and then sets up
     * the three tables; if any step throws, the stack trace is printed and a partly configured
     * window is still returned, and init() must run afterwards before any button can reach the
     * session.
     */
    public JFrameVM_Simple(SessionParameters sessionParameters,
            LocalDrives localDrives, boolean bLockState, String helpURL)
    {
        super();
        m_sessionParameters = sessionParameters;
        m_localDrives = localDrives;
        m_szHelpURL = helpURL;
        this.setIconImage( Icons.getImageIcon( Icons.ICON_VM ).getImage() );

        try
        {
            jbInit();
            // Detail table look: no grid lines, white background, 20-pixel rows and no row
            // selection, since it only reports state.
            jTableDetailView.setDragEnabled( false );
            jTableDetailView.setAutoCreateColumnsFromModel( true );
            jTableDetailView.setShowHorizontalLines( false );
            jTableDetailView.setShowVerticalLines( false );
            jTableDetailView.setBackground( Color.white );
            jTableDetailView.setOpaque(true);
            jTableDetailView.setRowHeight(20);
            jTableDetailView.setBackground( Color.white );
            jTableDetailView.setRowSelectionAllowed( false );
            jTableDetailView.getTableHeader().setReorderingAllowed( false );
            // The viewport is painted white too, otherwise the area below the last row would show
            // the default background.
            jScrollPaneDetailView.getViewport().setBackground(Color.white);

            // One header renderer, one cell renderer and one editor are shared by the FDC and
            // CD-ROM tables; Swing asks a renderer for one cell at a time, so sharing an instance
            // works as long as every call sets all the properties it needs.
            TableHeaderRenderer headerRenderer = new TableHeaderRendererClient();
            TableCellRenderer cellRenderer = new TableCellRendererClient();
            TableCellEditor cellEditor = new TableCellEditDevice();

            // The argument is only compared with drive unique names; when no drive matches it, the
            // model selects row 0.
            TableModel modelClient = new TableModelClient("");
            // With auto-creation on, setModel builds TableColumns whose identifiers fall back to
            // the model's column names, which is what lets getColumn look them up by
            // decodedStrings values below.
            m_floppyDevicesTable.setAutoCreateColumnsFromModel( true );
            m_floppyDevicesTable.setModel( modelClient );
            m_floppyDevicesTable.setDragEnabled( false );
            m_floppyDevicesTable.setShowHorizontalLines( true );
            m_floppyDevicesTable.setShowVerticalLines( false );
            m_floppyDevicesTable.setBackground( Color.white );
            m_floppyDevicesTable.setOpaque(true);
            m_floppyDevicesTable.setRowHeight(25);

            m_floppyDevicesTable.setSelectionBackground(Color.blue);
            m_floppyDevicesTable.setBackground( Color.white );
            m_floppyDevicesTable.getTableHeader().setReorderingAllowed( false );

            // Column identifier 3 is model column 0, the selection column; it alone gets the
            // radio-button editor that actually edits, and equal min and max widths pin it to 130
            // pixels.
            m_floppyDevicesTable.getColumn(decodedStrings[3]).setHeaderRenderer(headerRenderer);
            m_floppyDevicesTable.getColumn(decodedStrings[3]).setCellRenderer(cellRenderer);
            m_floppyDevicesTable.getColumn(decodedStrings[3]).setCellEditor(cellEditor);

            m_floppyDevicesTable.getColumn(decodedStrings[3]).setMinWidth(130);
            m_floppyDevicesTable.getColumn(decodedStrings[3]).setMaxWidth(130);

            // Model column 1 holds friendly names and is pinned to 260 pixels; it has no editor
            // because the model reports only column 0 as editable.
            m_floppyDevicesTable.getColumn(decodedStrings[0]).setHeaderRenderer(headerRenderer);
            m_floppyDevicesTable.getColumn(decodedStrings[0]).setCellRenderer(cellRenderer);

            m_floppyDevicesTable.getColumn(decodedStrings[0]).setMinWidth(260);
            m_floppyDevicesTable.getColumn(decodedStrings[0]).setMaxWidth(260);
            // Model column 2 holds unique names; it is given the editor as well, but
            // isCellEditable returns false for column 2, so the editor is never started there.
            m_floppyDevicesTable.getColumn(decodedStrings[7]).setHeaderRenderer(headerRenderer);
            m_floppyDevicesTable.getColumn(decodedStrings[7]).setCellRenderer(cellRenderer);
            m_floppyDevicesTable.getColumn(decodedStrings[7]).setCellEditor(cellEditor);

            m_floppyDevicesScrollPane.getViewport().setBackground(Color.white);
            m_floppyDevicesTable.setVisible( true );
            
            // The browse label and click handler are set here rather than in jbInit, after the
            // table model exists.
            m_floppyBrowseButton.setText( (Res.getString(decodedStrings[2])) );
            m_floppyBrowseButton.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent evt )
                {
                    addFloppyImageBrowseAction(evt);
                }
            });

            // Same setup as the FDC table, applied to the CD-ROM list; the same column identifiers
            // are valid because TableModelDevice uses the same column names.
            TableModel modelDevice = new TableModelDevice("");
            m_cdDvdTable.setAutoCreateColumnsFromModel( true );
            m_cdDvdTable.setModel( modelDevice );
            m_cdDvdTable.setDragEnabled( false );
            m_cdDvdTable.setShowHorizontalLines( true );
            m_cdDvdTable.setShowVerticalLines( false );
            m_cdDvdTable.setBackground( Color.white );
            m_cdDvdTable.setOpaque(true);
            m_cdDvdTable.setRowHeight(25);
            m_cdDvdTable.setSelectionBackground(Color.blue);
            m_cdDvdTable.setBackground( Color.white );

            m_cdDvdTable.getColumn(decodedStrings[3]).setHeaderRenderer(headerRenderer);
            m_cdDvdTable.getColumn(decodedStrings[3]).setCellRenderer(cellRenderer);
            m_cdDvdTable.getColumn(decodedStrings[3]).setCellEditor(cellEditor);

            m_cdDvdTable.getColumn(decodedStrings[3]).setMinWidth(130);
            m_cdDvdTable.getColumn(decodedStrings[3]).setMaxWidth(130);

            m_cdDvdTable.getColumn(decodedStrings[0]).setHeaderRenderer(headerRenderer);
            m_cdDvdTable.getColumn(decodedStrings[0]).setCellRenderer(cellRenderer);

            m_cdDvdTable.getColumn(decodedStrings[0]).setMinWidth(260);
            m_cdDvdTable.getColumn(decodedStrings[0]).setMaxWidth(260);

            m_cdDvdTable.getColumn(decodedStrings[7]).setHeaderRenderer(headerRenderer);
            m_cdDvdTable.getColumn(decodedStrings[7]).setCellRenderer(cellRenderer);
            m_cdDvdTable.getColumn(decodedStrings[7]).setCellEditor(cellEditor);

            // Header reordering is disabled so model column 0 stays the first visible column,
            // where the radio-button editor sits.
            m_cdDvdTable.getTableHeader().setReorderingAllowed( false );
            m_cdDvdScrollPane.getViewport().setBackground(Color.white);
            m_cdDvdTable.setVisible( true );
            
            // The CD-ROM browse button reuses the same label resource as the FDC one.
            m_cdDvdBrowseButton.setText( Res.getString(decodedStrings[2]) );
            m_cdDvdBrowseButton.addActionListener(new ActionListener() {
                public void actionPerformed( ActionEvent evt )
                {
                    actionPerformedAddImageISO(evt);
                }
            });

            // The detail table gets its own renderers because column 0 shows a state icon read
            // directly from TableModelDetails.
            TableCellRenderer cellRendererDetail = new TableCellRendererDetails();
            TableCellRenderer headerRendererDetail = new TableHeaderRendererDetails();
            // The model starts with no rows; init() fills it once a session is bound, and its
            // column count is 3, or 4 in extended mode.
            TableModelDetails modelDetails = new TableModelDetails();
            jTableDetailView.setModel( modelDetails );
            
            // Identifier 6 is the state-icon column, pinned at 130 pixels.
            jTableDetailView.getColumn(decodedStrings[6]).setHeaderRenderer(headerRendererDetail);
            jTableDetailView.getColumn(decodedStrings[6]).setCellRenderer(cellRendererDetail);
            jTableDetailView.getColumn(decodedStrings[6]).setMinWidth(130);            
            jTableDetailView.getColumn(decodedStrings[6]).setMaxWidth(130);

            // Identifier 1 is the device name column, allowed to vary between 200 and 260 pixels.
            jTableDetailView.getColumn(decodedStrings[1]).setHeaderRenderer(headerRendererDetail);
            jTableDetailView.getColumn(decodedStrings[1]).setCellRenderer(cellRendererDetail);
            jTableDetailView.getColumn(decodedStrings[1]).setMinWidth(200);            
            jTableDetailView.getColumn(decodedStrings[1]).setMaxWidth(260);
            
            // Identifier 8 is the comments column, 80 to 120 pixels wide.
            jTableDetailView.getColumn(decodedStrings[8]).setHeaderRenderer(headerRendererDetail);
            jTableDetailView.getColumn(decodedStrings[8]).setCellRenderer(cellRendererDetail);
            jTableDetailView.getColumn(decodedStrings[8]).setMinWidth(80);            
            jTableDetailView.getColumn(decodedStrings[8]).setMaxWidth(120);


            // The fourth column exists only in extended mode; JTable.getColumn throws
            // IllegalArgumentException for an unknown identifier, so this lookup must keep the
            // same guard as TableModelDetails.
            if (m_bExtendedGui)
            {
                jTableDetailView.getColumn(decodedStrings[5]).setHeaderRenderer(headerRendererDetail);
                jTableDetailView.getColumn(decodedStrings[5]).setCellRenderer(cellRendererDetail);
                jTableDetailView.getColumn(decodedStrings[5]).setMinWidth(80);            
                jTableDetailView.getColumn(decodedStrings[5]).setMaxWidth(120);
            }
            
            jTableDetailView.setVisible( true );

            // The lock icon appears only when both extended mode is on and the constructor's lock
            // state is true; setLockState changes it later.
            jLabelStatusIndicator.setVisible(m_bExtendedGui && bLockState);
            // This must run after jbInit, which hid the button; the option is read with a default
            // of true, so the button shows unless the option turns it off.
            this.jButtonUsbReset.setVisible(OptionsFile.getBoolean(decodedStrings[4], true));
            
            // pack() sizes the non-resizable window from the preferred sizes set by the GridBag
            // padding and the fixed column widths.
            this.pack();
            // With DO_NOTHING_ON_CLOSE, the window manager's close request only reaches
            // closeWindow through the listener below, so answering No in its dialog leaves the
            // window open.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
            addWindowListener(new WindowAdapter() 
            {
                public void windowClosing( WindowEvent e) 
                {
                    closeWindow();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Asks the user to confirm exit and returns true only when they chose Yes, in which case the
     * session is terminated and the window disposed; otherwise nothing changes and false is
     * returned.
     */
    public boolean closeWindow()
    {
        Log.trace(TRACE_CONTEXT,decodedStrings[40]); 
        boolean bExit = false;
        int choice;
        // When drives are mapped, the question names how many; the resource pattern receives the
        // count as its single argument and the second resource text is appended after
        // decodedStrings[38].
        int nMappedDrives = m_localDrives.getNumberOfMappedDrives();
        if( nMappedDrives > 0 )
        {
            Object[] args = new Object[1];
            // The count is passed as a String so MessageFormat inserts plain digits, for example
            // 1000 shows as 1000 rather than a locale-grouped form such as 1,000.
            args[0] = String.valueOf(nMappedDrives);
            choice = JOptionPane.showConfirmDialog(this, 
                    MessageFormat.format( Res.getString(decodedStrings[39]), args )
                    + decodedStrings[38]
                    + Res.getString(decodedStrings[41]),
                    Res.getString(decodedStrings[37]),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);                
            // When abstractJFrameVM.controlFlag is set, a second dialog without the drive count is
            // shown, and its answer replaces the first one as the value that decides.
            if (abstractJFrameVM.controlFlag)
            {
                choice = JOptionPane.showConfirmDialog(this, 
                    Res.getString(decodedStrings[41]),
                    Res.getString(decodedStrings[37]),JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);                
            }
        }
        else
        {
            choice = JOptionPane.showConfirmDialog(this, 
                    Res.getString(decodedStrings[41]), Res.getString(decodedStrings[37]),
                    JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE);                
        }
        if (choice==JOptionPane.YES_OPTION)
        {
            // The session is terminated before the window is hidden and disposed, so the session
            // stops while the frame still exists as its parent.
            m_applianceSession.terminate();        
            this.setVisible(false);
            dispose();
            bExit = true;
        }
        return bExit;
    }

    /**
     * Rebuilds both device tables from the current drive lists while keeping each table's
     * selection: the unique name of the selected row is read from the old model and given to the
     * new one, which selects the row with that name or row 0.
     */
    public void refresh()
    {
        // clear and re-initialize the tables
        TableModelClient mdlClient = (TableModelClient)m_floppyDevicesTable.getModel();
        String selName = mdlClient.getSelectedName(0);
        mdlClient.getMappedDrive();               
        // Auto-creation is switched off before setModel, otherwise JTable would rebuild its
        // columns from the new model and drop the renderers, editor and fixed widths set in the
        // constructor.
        m_floppyDevicesTable.setAutoCreateColumnsFromModel( false );        
        // need to create a new model to remove complete grid
        TableModelClient aModel = new TableModelClient(selName);
        m_floppyDevicesTable.setModel( aModel );
        
        TableModelDevice mdlDevice = (TableModelDevice)m_cdDvdTable.getModel();
        selName = mdlDevice.getSelectedName(0);
        mdlDevice.getMappedDrive();

        m_cdDvdTable.setAutoCreateColumnsFromModel( false );
        // need to create a new model to remove complete grid
        TableModelDevice aModel2 = new TableModelDevice(selName);
        m_cdDvdTable.setModel( aModel2 );

        // The new models start enabled, so updateControls must run to lock selection again if a
        // drive is mapped.
        updateControls();
    }

    /**
     * Binds the session and must run once after the constructor: it sets this frame as the
     * session's parent, registers for mapping and drive-change callbacks, sets the title, loads
     * the detail rows and starts ThreadUpdate.
     */
    public void init(ApplianceSession applianceSession)
    {
        m_applianceSession = applianceSession;
               
        m_applianceSession.setParent(this);
        m_applianceSession.registerDiskMappingListener( this );
        m_applianceSession.registerLocalDriveChangeListener( this );

        // With the option on and controlFlag not set, the title comes from the session parameters;
        // otherwise it is the session's server name followed by a resource suffix.
        if (OptionsFile.getBoolean(decodedStrings[13], false) && !abstractJFrameVM.controlFlag)
        {
            setTitle( m_sessionParameters.m_szTitle );
        }
        else
        {
            setTitle(
                    m_applianceSession.getPath().getServerName() + Res.getString(decodedStrings[14]));
        }

        // Registration with the viewer is skipped when the session has none; it uses the title
        // just set, so it must come after setTitle.
        if (m_applianceSession.getIFaceViewer() != null)
            m_applianceSession.getIFaceViewer().registerWindow(this, getTitle(), 9);
        TableModelDetails modelDetails = (TableModelDetails)jTableDetailView.getModel();
        // The detail model has no rows until this call, which reads every drive from
        // m_localDrives.
        modelDetails.init();
        
        // Packed again because the title and the detail rows can change the preferred size.
        this.pack();
        
        // ThreadUpdate waits for m_applianceSession, which is already set at this point, asks the
        // session to refresh drive status off the event thread and then calls refresh() on it.
        new ThreadUpdate().start();
        m_applianceSession.registerDiskMappingListener( this );
    }

    /**
     * Mapping callback: the index addresses a row of the detail table, because
     * TableModelDetails.init builds row i from getLocalDriveByIndex(i); negative indices skip the
     * row update, but the controls are still recomputed.
     */
    public void listenerDiskMapping(int nDriveIndexUF,
            int nDriveType, boolean mapped)
    {
    	if (nDriveIndexUF >= 0)
        {
        	TableModelDetails model = (TableModelDetails)jTableDetailView.getModel();
        	model.setRow(nDriveIndexUF, mapped);
        }       
        updateControls();
    }

    /**
     * Derives control state from the models: a table whose getMappedDrive is negative has nothing
     * mapped, so selection, browsing and the connect text are enabled; otherwise selection is
     * locked, browsing is disabled and the button shows the disconnect text.
     */
    void updateControls()
    {
        TableModelClient mdlClient = (TableModelClient)m_floppyDevicesTable.getModel();
        int mapped = mdlClient.getMappedDrive();        
        boolean mapEnabled = (mapped < 0);

        mdlClient.setEnabled(mapEnabled);
        
        m_floppyConnectButton.setText( mapEnabled ? Res.getString(decodedStrings[16]) : Res.getString(decodedStrings[15]) );
        m_floppyBrowseButton.setEnabled(mapEnabled);
        
        // getSelected returns the selected row's position in the full local drive list, or -1 when
        // there is no row, for example when no FDC drive exists.
        int nIndex = mdlClient.getSelected(false);
        if (nIndex >= 0)
        {
            LocalDrive local = m_localDrives.getLocalDriveByIndex(nIndex);
            if (mapEnabled)
            {
                // The checkbox follows the drive only while nothing is mapped; a read-only drive
                // or an image file forces it on, while during a mapping it keeps the value used
                // for that mapping.
                m_readOnlyCB.setSelected(local.isReadOnly() || local.isImgOrIsoFile());
            }
            
            // Editable only for a drive that is unmapped, writable and not an image file; for
            // example, an unmapped image file shows the box checked and disabled.
            m_readOnlyCB.setEnabled(!(local.isMapped() || local.isReadOnly() || local.isImgOrIsoFile()));
            // With controlFlag set, the checkbox is forced off and disabled whatever the drive's
            // state.
            if (abstractJFrameVM.controlFlag)
            {
                m_readOnlyCB.setSelected(false);
                m_readOnlyCB.setEnabled(false);                
            }
        }
        else
        {
            m_readOnlyCB.setSelected(false);
            m_readOnlyCB.setEnabled(false);
        }

        TableModelDevice mdlDevice = (TableModelDevice)m_cdDvdTable.getModel();
        // The CD-ROM table has no read-only option, so only the selection lock, the connect text
        // and the browse button are updated.
        mapped = mdlDevice.getMappedDrive();        
        mapEnabled = (mapped < 0);
        mdlDevice.setEnabled(mapEnabled);
        m_cdDvdConnectButton.setText( mapEnabled ? Res.getString(decodedStrings[18]) : Res.getString(decodedStrings[17]) );
        m_cdDvdBrowseButton.setEnabled(mapEnabled);

        // Button texts can change width, so the fixed-size window is packed again.
        pack();
    }
    
    /**
     * Checks the read-only box only when an FDC drive is mapped and it is the selected row; the
     * given index is not consulted.
     */
    public void setReadOnly(int nDiskIndex)
    {
        TableModelClient model = (TableModelClient)m_floppyDevicesTable.getModel();              
        int mapped = model.getMappedDrive();  
        if ((mapped >= 0) && (mapped == model.getSelected(false)))
        {
            m_readOnlyCB.setSelected(true);
        }
    }
    
    /**
     * Clears the read-only box under the same condition: an FDC drive is mapped and it is the
     * selected row.
     */
    public void setReadWrite(int nDiskIndex)
    {
        TableModelClient model = (TableModelClient)m_floppyDevicesTable.getModel();              
        int mapped = model.getMappedDrive();  
        if ((mapped >= 0) && (mapped == model.getSelected(true)))
        {
            m_readOnlyCB.setSelected(false);
        }
    }

    /**
     * The checkbox becomes visible only in extended mode, while the argument controls whether it
     * can be clicked.
     */
    public void setReserveEnabled(boolean reserveEnabled)
    {
        m_jReserveKvmCB.setVisible(m_bExtendedGui);
        m_jReserveKvmCB.setEnabled(reserveEnabled);

        pack();
    }
    
    /**
     * Can be called from any thread; the visibility change runs later on the event dispatch
     * thread, using the value captured in the final parameter.
     */
    public void setLockState(final boolean state)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                jLabelStatusIndicator.setVisible(m_bExtendedGui && state);
            }
        });
    }
    
    
   

    /**
     * Builds the widget tree: column 0 of the main panel stacks each label above its table, and
     * column 1 holds the lock icon, the button panels and the CD-ROM buttons; the window is not
     * resizable, so the padding values below fix its size.
     */
    private void jbInit() throws Exception
    {

        this.setResizable(false);
        jPanelMain.setLayout(gridBagLayoutPanelMain);
        jPanelButtons1.setLayout(new GridBagLayout());
        jPanelButtons2.setLayout(new GridBagLayout());

        jLabelClientView.setText(Res.getString(decodedStrings[32])); 
        m_cdDvdLabel.setText(Res.getString(decodedStrings[33]));
        jLabelDetailView.setText(Res.getString(decodedStrings[35]));

        // The initial text is the connect resource; updateControls switches it between that and
        // the disconnect text.
        m_floppyConnectButton.setText(Res.getString(decodedStrings[16]));
        m_floppyConnectButton.addActionListener(m_buttonActionListener);
        m_readOnlyCB.setText(Res.getString(decodedStrings[30]));
        // The checkbox exists in every mode but is shown only in extended mode.
        m_readOnlyCB.setVisible(m_bExtendedGui);
        m_readOnlyCB.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent arg0)
                    {
                        readOnlyAction(arg0);                        
                    }
                });
        m_cdDvdConnectButton.setText(Res.getString(decodedStrings[18]));
        m_cdDvdConnectButton.addActionListener(m_buttonActionListener);
        // Starts hidden; the constructor and setLockState decide when it appears.
        jLabelStatusIndicator.setIcon(Icons.getIcon(Icons.ICON_LOCK));
        jLabelStatusIndicator.setToolTipText(Res.getString(decodedStrings[36]));
        jLabelStatusIndicator.setVisible(false);
        jButtonExit.setText(Res.getString(decodedStrings[28]));
        // Exit goes through closeWindow, the same confirmation path as closing the window frame.
        jButtonExit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
                closeWindow();
            }
        });

        jButtonHelp.setText(Res.getString(decodedStrings[31]));
        // Opens the help URL in a browser; a failure is only written to the trace log, and the
        // user sees no message.
        jButtonHelp.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        try
                        {
                            BrowserLauncher.openURL(m_szHelpURL);
                        }
                        catch (Exception exception)
                        {
                            Log.trace(TRACE_CONTEXT, exception.getMessage(), exception);
                        }
                    }
                });

        jButtonUsbReset.setText(Res.getString(decodedStrings[34]));
        // Hidden here; the constructor then applies the option that may show it.
        jButtonUsbReset.setVisible(false);
        jButtonUsbReset.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        // Only forwards the request; this window holds no USB state of its own.
                        m_applianceSession.requestUSBReset();
                    }
                });

        m_jReserveKvmCB.setText(Res.getString(decodedStrings[29]));
        // Hidden here; setReserveEnabled shows it in extended mode.
        m_jReserveKvmCB.setVisible(false);
        m_jReserveKvmCB.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent arg0)
            {
                // Sends the checkbox's new selected state as the lock request.
                m_applianceSession.requestLockAction(m_jReserveKvmCB.isSelected());
            }
        });

        // Labels use large right insets and no fill, so the left column keeps its width even when
        // a label's text is short.
        jPanelMain.add(jLabelClientView, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 20, 0, 255), 0, 0));

        // A negative ipady of -300 lowers the scroll pane's preferred height by 300 pixels, and
        // ipadx widens it by 66, so the table shows only a few rows.
        jPanelMain.add(m_floppyDevicesScrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 19, 6, 0), 66, -300));
        
        jPanelMain.add(m_cdDvdLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 20, 0, 295), 0, 0));       
        
        // The CD-ROM table uses the same padding as the FDC table, with a larger bottom gap before
        // the detail label.
        jPanelMain.add(m_cdDvdScrollPane, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 19, 16, 0), 66, -300));
       
        jPanelMain.add(jLabelDetailView, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
                ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(11, 19, 0, 316), 40, 1));

        // The detail pane's preferred size is reduced by 66 pixels in width and 337 in height.
        jPanelMain.add(jScrollPaneDetailView, new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 19, 8, 0), -66, -337));
        
        // Each table becomes its viewport's view, which also lets JScrollPane show the table
        // header.
        m_floppyDevicesScrollPane.getViewport().add(m_floppyDevicesTable, null);
        
        m_cdDvdScrollPane.getViewport().add(m_cdDvdTable, null);
        
        jScrollPaneDetailView.getViewport().add(jTableDetailView, null);
        
        // The lock icon sits in column 1 of the first row, level with the FDC label.
        jPanelMain.add(jLabelStatusIndicator, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                ,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 10, 10), 0, 0));
        
        // The FDC button panel sits beside the FDC table in row 1 and is anchored at the top.
        jPanelMain.add(jPanelButtons1, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
               ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 10, 10), 20, 0));
        
        jPanelButtons1.add(m_floppyConnectButton, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0
                ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelButtons1.add(m_readOnlyCB, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0
                ,GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
        jPanelButtons1.add(m_floppyBrowseButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0
                ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));

        // The CD-ROM buttons go straight into the main panel, connect beside the CD-ROM table in
        // row 3 and browse in row 4 beside the detail label.
        jPanelMain.add(m_cdDvdConnectButton, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0
                ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 10, 10, 10), 20, 0));
        jPanelMain.add(m_cdDvdBrowseButton, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0
                ,GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 10, 10, 10), 20, 0));
        
        // A gridheight of 0 is GridBagConstraints.REMAINDER, so this panel is the last cell in
        // column 1, starting at row 5.
        jPanelMain.add(jPanelButtons2, new GridBagConstraints(1, 5, 1, 0, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 20, 0));
        
        jPanelButtons2.add(m_jReserveKvmCB, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        jPanelButtons2.add(jButtonUsbReset, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        jPanelButtons2.add(jButtonHelp, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0
                ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        // The exit button is the only one with weighty 0, so the extra height goes to the rows
        // above it.
        jPanelButtons2.add(jButtonExit, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0
                ,GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        // The main panel fills the content pane's single GridBag cell.
        this.getContentPane().setLayout(gridBagLayout4);
        this.getContentPane().add(jPanelMain, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
                ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        
    }

    /**
     * Main Button Click Handler
     */
    void buttonAction(ActionEvent actionEvent)
    {

        // Both connect buttons lead to connectAction, which checks the source again to choose the
        // table.
        Object src = actionEvent.getSource();

        if (src == m_cdDvdConnectButton)
        {
            connectAction(actionEvent);
        }
        else if (src == m_floppyConnectButton)
        {
            connectAction(actionEvent);
        }
    }

    /**
     * Connect/Disconnect Button Click Handler
     */

    void connectAction(ActionEvent actionEvent)
    {

        // Toggles a mapping: when a drive in the clicked table is mapped, it asks and then unmaps
        // it; otherwise it maps the selected row's drive, and nothing happens while the session is
        // not running.
        int nSelected = -1;

        TableModelDevice mdlDevice = null;
        TableModelClient mdlClient = null;

        if (!m_applianceSession.isSessionRunning())
        {
            return;
        }

        // Holds the mapped drive's index in the full local drive list, or -1 when that table has
        // nothing mapped.
        int nMappedDrive = -1;
        if (actionEvent.getSource() == m_cdDvdConnectButton)
        {
            mdlDevice = (TableModelDevice)m_cdDvdTable.getModel();
            nMappedDrive = mdlDevice.getMappedDrive();
            if (nMappedDrive >= 0)
            {
                // The question names the unique name of the selected row, formatted into the
                // confirmation resource pattern.
                Object[] args = new Object[1];
                args[0] = mdlDevice.getSelectedName(0);
                int response = JOptionPane.showConfirmDialog(this,
                        MessageFormat.format( Res.getString(decodedStrings[22]), args ),
                        Res.getString(decodedStrings[20]),
                        JOptionPane.YES_NO_OPTION);
                if (response == JOptionPane.YES_OPTION)
                {
                    // unmapDrive runs on the event thread, so the wait cursor stays visible until
                    // it returns.
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    m_applianceSession.unmapDrive(nMappedDrive);
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    
                }
                // Without controlFlag, a click on a table with a mapped drive only handles the
                // disconnect and never continues to map.
                if (!abstractJFrameVM.controlFlag)
                {
                    // disconnect request has happened -> no other follow up was needed
                    return;
                }                          
            }
            
            // try to get the selected row of the list.
            nSelected = mdlDevice.getSelected(false);

            // With no selected row, an information message is shown, and without controlFlag the
            // method stops there.
            if (nSelected < 0)
            {
                JOptionPane.showMessageDialog(JFrameVM_Simple.this,
                        Res.getString(decodedStrings[21]),
                        Res.getString(decodedStrings[19]),
                        JOptionPane.INFORMATION_MESSAGE);
                if (!abstractJFrameVM.controlFlag)
                {
                    return;
                }
            }
            // When mapDrive returns false, unmapDrive is called for the same index.
            if (!m_applianceSession.mapDrive(nSelected, false))
            {
                m_applianceSession.unmapDrive(nSelected);
            }
        }
        else if (actionEvent.getSource() == m_floppyConnectButton)
        {
            // The FDC branch follows the CD-ROM one step for step and differs only in the
            // read-only flag passed to mapDrive.
            mdlClient = (TableModelClient)m_floppyDevicesTable.getModel();
            nMappedDrive = mdlClient.getMappedDrive();
            if (nMappedDrive >= 0)
            {
                Object[] args = new Object[1];
                args[0] = mdlClient.getSelectedName(0);
                int response = JOptionPane.showConfirmDialog(this,
                        MessageFormat.format( Res.getString(decodedStrings[22]), args ),
                        Res.getString(decodedStrings[20]),
                        JOptionPane.YES_NO_OPTION);
                if (response == JOptionPane.YES_OPTION)
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    m_applianceSession.unmapDrive(nMappedDrive);
                    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    
                }
                if (!abstractJFrameVM.controlFlag)
                {
                    // disconnect request has happened -> no other follow up was needed
                    return;
                }                          
            }      

            // try to get the selected row of the list.
            nSelected = mdlClient.getSelected(false);

            if (nSelected < 0)
            {
                JOptionPane.showMessageDialog(JFrameVM_Simple.this,
                        Res.getString(decodedStrings[21]),
                        Res.getString(decodedStrings[19]),
                        JOptionPane.INFORMATION_MESSAGE);
                if (!abstractJFrameVM.controlFlag)
                {
                    return;
                }
            }
            // The flag is taken from the checkbox only in extended mode; otherwise the checkbox is
            // hidden and false is passed whatever its state.
            boolean bReadOnly = false;            
            if (m_bExtendedGui)
            {
                bReadOnly = m_readOnlyCB.isSelected();
            }
            if (!m_applianceSession.mapDrive(nSelected, bReadOnly))
            {
                m_applianceSession.unmapDrive(nSelected);
            }            
        }        
    }

    /**
     * Handles a click on the read-only checkbox: in extended mode, when the checkbox is disabled
     * and the selected FDC drive is read-only or mapped, the box is checked again.
     */
    void readOnlyAction(ActionEvent actionEvent)
    {
        if (m_bExtendedGui && !m_readOnlyCB.isEnabled())
        {
            TableModelClient mdlClient = (TableModelClient)m_floppyDevicesTable.getModel();
            int nIndex = mdlClient.getSelected(false);
            LocalDrive local = m_localDrives.getLocalDriveByIndex(nIndex);
            if (local.isReadOnly() || local.isMapped())
            {
                // Deferred with invokeLater so the re-check runs after the current event has
                // finished changing the checkbox.
                SwingUtilities.invokeLater( new Runnable()
                        {
                            public void run()
                            {
                                m_readOnlyCB.setSelected(true);
                            }
                        });
            }            
        }
    }

    /**
     * Drive-change callbacks may arrive on any thread, so the table and control updates are posted
     * to the event dispatch thread after the event is logged.
     */
    public void listenerLocalDriveAdded()
    {
        Log.trace(TRACE_CONTEXT,decodedStrings[24]); 
        SwingUtilities.invokeLater ( new Runnable()
        {
            public void run()
            {
                // refreshTables repaints the device tables from their current models and reloads
                // the detail rows, and updateControls then reapplies the locks.
                refreshTables();
                updateControls();                                                
            }
        });
    }

    public void listenerLocalDriveRemoved(int nDriveIndex, boolean isMapped)
    {
    }

    /**
     * Handles removal the same way as an added drive: log, then refresh on the event dispatch
     * thread.
     */
    public void listenerLocalDriveRemoved()
    {
        Log.trace(TRACE_CONTEXT,decodedStrings[23]);
        SwingUtilities.invokeLater ( new Runnable()
        {
            public void run()
            {
                refreshTables();
                updateControls();
            }
        });
    }
    
    /**
     * Same refresh sequence for a changed drive.
     */
    public void listenerLocalDriveChanged()
    {
        Log.trace(TRACE_CONTEXT,decodedStrings[42]); 
        SwingUtilities.invokeLater ( new Runnable()
        {
            public void run()
            {
                refreshTables();
                updateControls();
            }
        });
    }

    /**
     * Lets the user pick an image file for the FDC list, registers it as a local drive and
     * rebuilds the table so that the new drive can be selected.
     */
    private void addFloppyImageBrowseAction(ActionEvent evt)
    {
        int nReturnVal;
        // Opens in the directory of the last accepted image; while that is null, JFileChooser uses
        // its default directory.
        JFileChooser aFileChooser = new JFileChooser(m_lastFloppyBrowsePath);
        aFileChooser.setFileFilter(new FileFilterImage(decodedStrings[11]));
        // Only the extension filter is offered, but a typed name can still bypass it, hence the
        // check below.
        aFileChooser.setAcceptAllFileFilterUsed(false);
        nReturnVal = aFileChooser.showOpenDialog(this);

        if (nReturnVal == JFileChooser.APPROVE_OPTION)
        {
            File aSelectedFile = aFileChooser.getSelectedFile();

            //check if the file is an img (covering the case where a user enters a name with other extension
            if (!aSelectedFile.getName().toLowerCase().endsWith(decodedStrings[11]))
            {
                // A file with the wrong extension is rejected with an error dialog, and the
                // last-used directory is left unchanged.
                JOptionPane.showMessageDialog(this,
                        Res.getString(decodedStrings[9]),
                        Res.getString(decodedStrings[12]),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The directory is stored before the drive is added, so it is kept even if adding
            // fails.
            m_lastFloppyBrowsePath = aSelectedFile.getParentFile();
            
            int nDriveType = LocalDrive.TYPE_IMG;
            // Sector size is 512 bytes; the count is the file length divided by it, for example
            // 1,474,560 bytes give 2880 sectors, and a trailing partial sector is dropped, so
            // 1,000 bytes give 1.
            int nSectorSize = 0x0200;
            // The cast to int is applied to the length before the division.
            int nSectorCount = (int)aSelectedFile.length() / nSectorSize;

            try
            {
                m_localDrives.addDriveFromImageFile(nDriveType,
                        aSelectedFile.getAbsolutePath(),
                        nSectorSize,
                        nSectorCount);
                // Auto-creation is switched off before the setModel below so the configured
                // columns survive the model swap.
                m_floppyDevicesTable.setAutoCreateColumnsFromModel( false );
            } 
            catch (ExecutionException e)
            {
                // exception while creating the local drive
                Log.trace(TRACE_CONTEXT, decodedStrings[10], e);
                return;
            }
            
            // The absolute path is given as the initial selection, so the new drive's row is
            // selected if its unique name equals that path; otherwise row 0 is.
            TableModelClient aModel = new TableModelClient(aSelectedFile.getAbsolutePath());
            m_floppyDevicesTable.setModel( aModel );

        }
    }


    
    /**
     * The CD-ROM counterpart of the FDC browse action, using ISO images with 2048-byte sectors.
     */
    private void actionPerformedAddImageISO(ActionEvent event)
    {
        int nReturnVal;
        JFileChooser aFileChooser = new JFileChooser(m_lastCDBrowsePath);
        aFileChooser.setFileFilter(new FileFilterImage(decodedStrings[25]));
        aFileChooser.setAcceptAllFileFilterUsed(false);
        nReturnVal = aFileChooser.showOpenDialog(this);

        // The drive type is fixed before the dialog result is checked, and it is used only on
        // approval.
        int nDriveType = LocalDrive.TYPE_ISO;

        if (nReturnVal == JFileChooser.APPROVE_OPTION)
        {
            File aSelectedFile = aFileChooser.getSelectedFile();

            //check if the file is an iso (covering the case where a user enters a name with other extension
            if (!aSelectedFile.getName().toLowerCase().endsWith(decodedStrings[25]))
            {
                JOptionPane.showMessageDialog(this,
                        Res.getString(decodedStrings[9]),
                        Res.getString(decodedStrings[12]),
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Remembered as the start folder for the next CD-ROM image dialog.
            m_lastCDBrowsePath = aSelectedFile.getParentFile();
            int nSectorSize = 2048;
            // The count is computed in long and is one less than the whole sectors in the file,
            // for example 4,194,304 bytes give 2048 - 1 = 2047, and a file shorter than 2048 bytes
            // gives -1.
            long nSectorCount = (aSelectedFile.length()) / nSectorSize - 1;
            // The computed sector count is written to the trace log before the drive is created.
            Log.trace(TRACE_CONTEXT, decodedStrings[27] + nSectorCount);

            try
            {
                m_localDrives.addDriveFromImageFile(nDriveType,
                        aSelectedFile.getAbsolutePath(),
                        nSectorSize,
                        nSectorCount);
                m_cdDvdTable.setAutoCreateColumnsFromModel( false );

            } catch (ExecutionException e)
            {
                // exception while creating the local drive
                Log.trace(TRACE_CONTEXT, decodedStrings[26], e);
                return;
            }
            
            // A new model selects the added image by its absolute path, as in the FDC action.
            TableModelDevice aModel = new TableModelDevice(aSelectedFile.getAbsolutePath());
            m_cdDvdTable.setModel( aModel );

        }
    }

    /**
     * Unlike refresh, this keeps the existing device models and only has them notify their tables,
     * so their row arrays stay as they were built; the detail model is reloaded from
     * m_localDrives.
     */
    public void refreshTables()
    {
        TableModelClient mdlClient = (TableModelClient)m_floppyDevicesTable.getModel();
        mdlClient.fireTableDataChanged();
        TableModelDevice mdlDevice = (TableModelDevice)m_cdDvdTable.getModel();
        mdlDevice.fireTableDataChanged();
        ((TableModelDetails)jTableDetailView.getModel()).init();

    }

    /**
     * Converts the literal to a char array; only a one-character input has that character XOR-ed
     * with 0x57, and every other length is returned unchanged for unscramble.
     */
    private static char[] toScrambledChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x57;
        }
        return chars;
    }

    /**
     * XORs each character in place with a key chosen by its position modulo 5, cycling through
     * five fixed values; for example, position 7 gives 7 % 5 = 2 and uses key 24, and the result
     * is interned so equal texts share one String instance.
     */
    private static String unscramble(char[] chars)
    {
        int i = 0;
        while (i < chars.length)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 37;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // The char array is changed in place, so the array passed in is not reusable afterwards.
        return new String(chars).intern();
    }

    /**
     * Table model for the CD-ROM drives: a snapshot of names taken at construction with a
     * single-choice selection, where rows are positions in the CD-ROM list and getSelected and
     * getMappedDrive turn them into positions in the full drive list.
     */
    class TableModelDevice extends AbstractTableModel
    {
        
        /**
         * Sizes and names are fixed when the model is built; a change in the drive list needs a
         * new model, which refresh() creates.
         */
        private int m_nRows = 0;
        private int m_nCols = 3;
        private String[] m_ColumnNames = null;
        private String[] m_FriendlyNames = null;
        private String[] m_UniqueNames = null;
        /**
         * At most one entry is true, because setSelected writes every entry.
         */
        private boolean[] m_Selected = null;
        /**
         * Cleared by updateControls while a CD-ROM drive is mapped, which blocks editing of the
         * selection column.
         */
        private boolean m_Enabled = true;
        private String m_initialSelection = null;
        
        /**
         * Selects the row whose unique name equals initialSelection, and the last match wins; with
         * names A and B and initialSelection B, row 1 is selected, and with no match row 0 is.
         */
        TableModelDevice(String initialSelection)
        {
            super();
            int i;
            int nSel = 0;

            m_initialSelection = initialSelection;
            // the column names are the identifiers used to look up the table columns
            m_ColumnNames = new String[m_nCols];
            m_ColumnNames[0] = decodedStrings[3];
            m_ColumnNames[1] = decodedStrings[0];
            m_ColumnNames[2] = decodedStrings[7];

            // With zero CD-ROM drives the arrays are empty, setSelected(0) marks nothing, and
            // getSelected returns -1.
            m_nRows = m_localDrives.getCdromDrivesCount();
            m_FriendlyNames = new String[m_nRows];
            m_UniqueNames = new String[m_nRows];
            m_Selected = new boolean[m_nRows];
            for (i = 0; i < m_nRows; i++)
            {
                LocalDrive local = m_localDrives.getCdromDrive(i);
                m_FriendlyNames[i] = local.getFriendlyName();
                m_UniqueNames[i] = local.getUniqueName();
                if (m_UniqueNames[i].equals(m_initialSelection))
                {
                    nSel = i;
                }
            }

            setSelected(nSel);
        }

        /**
         * A method to get the name of a column.
         */

        public String getColumnName(int index)
        {
            return m_ColumnNames[index];
        }

        /**
         * A method to get the number of rows in the data model.
         */

        public int getRowCount()
        {
            return m_nRows;
        }

        /**
         * A method to get the number of columns that the data
         * model knows how to display.
         */

        public int getColumnCount()
        {
            return m_nCols;
        }

        /**
         * A method to get the value of a given cell in the
         * data model.  Column values are determined by column
         * number, row values are determined by row number.
         */

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Column 0 yields a Boolean, which TableCellRendererClient casts without checking, so
            // its type must not change.
            if (columnIndex == 0)
            {
                return Boolean.valueOf(m_Selected[rowIndex]);
            }
            else if (columnIndex == 1)
            {
                return m_FriendlyNames[rowIndex];
            }
            else
            {
                return m_UniqueNames[rowIndex];
            }

        }

        /**
         * A method to set the value of a given cell in the
         * data model.  Only the selection column is editable.
         */

        public void setValueAt(Object obj, int row, int col)
        {
            // Only a true value selects; the radio editor always reports true, so a click selects
            // its row and clears the others, and a false value is ignored so an edit cannot leave
            // the table with no selection.
            if (col == 0 && obj instanceof Boolean && ((Boolean)obj).booleanValue())
            {
                setSelected(row);
            }
        }

        /**
         * Only the selection column can be edited, and only while no drive is mapped.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return columnIndex == 0 && m_Enabled;
        }

        /**
         * Set by updateControls: false while a drive of this table is mapped, true otherwise.
         */
        public void setEnabled(boolean enabled)
        {
            m_Enabled = enabled;
        }
        
        /**
         * Makes the given row the only selected one and refreshes the table; an index outside 0 to
         * m_nRows-1, such as -1, clears every row.
         */
        public void setSelected(int newSelectedRow)
        {
            for (int i = 0; i < m_nRows; i++)
            {
                m_Selected[i] = (i == newSelectedRow);
            }
            fireTableDataChanged();
        }
        
        /**
         * Returns the unique name of the first selected row, which the next model uses to restore
         * the selection; the int argument is not consulted.
         */
        public String getSelectedName(int firstsel)
        {
            for (int i = 0; i < m_nRows; i++) 
            {
                if (m_Selected[i])
                {
                    return  m_UniqueNames[i];
                }
            }
            return "";
        }
        
        /**
         * Scans the rows in order and returns the full-list index of the first drive m_localDrives
         * reports as mapped by unique name, or -1; for example, if the second CD-ROM row is mapped
         * and that drive is at position 3 of the full list, 3 is returned.
         */
        public int getMappedDrive()
        {
            for (int i = 0; i < m_nRows; i++)
            {
                if (m_localDrives.isDriveMappedByName(m_UniqueNames[i]))
                {
                    return m_localDrives.getIndexOfLocalDrive(m_localDrives.getCdromDrive(i));
                }
            }
            return -1;
        }
        
        /**
         * Returns the full-list index of the selected row's drive, or -1 when nothing is selected;
         * the boolean argument is not consulted.
         */
        public int getSelected(boolean firstsel)
        {
            for (int i = 0; i < m_nRows; i++) 
            {
                if (m_Selected[i])
                {
                    return m_localDrives.getIndexOfLocalDrive(m_localDrives.getCdromDrive(i));
                }
            }
            return -1;
        }
    }

    /**
     * Table model for the FDC drives with the same columns and selection rules as
     * TableModelDevice, plus a per-row mapped snapshot that the cell renderer uses to grey out
     * rows.
     */
    class TableModelClient extends AbstractTableModel
    {

        private int m_nRows = 0;
        private int m_nCols = 3;
        private String[] m_ColumnNames = null;
        private String[] m_FriendlyNames = null;
        private String[] m_UniqueNames = null;
        /**
         * Copied from isMapped when the model is built and not updated afterwards, so it reflects
         * mapping state as of the last refresh or model rebuild.
         */
        private boolean[] m_Disabled = null;
        private boolean[] m_Selected = null;
        private boolean m_Enabled = true;
        private String m_selectedName = null;

        /**
         * Picks the initial row exactly as TableModelDevice does: the last row whose unique name
         * matches, or row 0.
         */
        TableModelClient(String selectedName)
        {
            super();
            int i;
            int nSel = 0;

            m_selectedName = selectedName;
            // the column names are the identifiers used to look up the table columns
            m_ColumnNames = new String[m_nCols];
            m_ColumnNames[0] = decodedStrings[3];
            m_ColumnNames[1] = decodedStrings[0];
            m_ColumnNames[2] = decodedStrings[7];

            // Rows come from the FDC list of m_localDrives; zero drives give an empty table and no
            // selection.
            m_nRows = m_localDrives.getFdcDrivesCount();
            m_FriendlyNames = new String[m_nRows];
            m_UniqueNames = new String[m_nRows];
            m_Disabled = new boolean[m_nRows];
            m_Selected = new boolean[m_nRows];

            for (i = 0; i < m_nRows; i++)
            {
                LocalDrive local = m_localDrives.getFdcDrive(i);
                m_FriendlyNames[i] = local.getFriendlyName();
                m_UniqueNames[i] = local.getUniqueName();   
                m_Disabled[i] = local.isMapped();
                if (m_UniqueNames[i].equals(m_selectedName))
                {
                    nSel = i;
                }
            }
            setSelected(nSel);
        }
        /**
         * A method to get the name of a column.
         */

        public String getColumnName(int index)
        {
            return m_ColumnNames[index];
        }

        /**
         * A method to get the number of rows in the data model.
         */

        public int getRowCount()
        {
            return m_nRows;
        }

        /**
         * A method to get the number of columns that the data
         * model knows how to display.
         */

        public int getColumnCount()
        {
            return m_nCols;
        }

        /**
         * A method to get the value of a given cell in the
         * data model.  Column values are determined by column
         * number, row values are determined by row number.
         */

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (columnIndex == 0)
            {
                return Boolean.valueOf(m_Selected[rowIndex]);
            }
            else if (columnIndex == 1)
            {
                return m_FriendlyNames[rowIndex];
            }
            else
            {
                return m_UniqueNames[rowIndex];
            }

        }

        /**
         * A method to set the value of a given cell in the
         * data model.  Only the selection column is editable.
         */

        public void setValueAt(Object obj, int row, int col)
        {
            // As in TableModelDevice, only a true value selects its row, and it clears all the
            // others.
            if (col == 0 && obj instanceof Boolean && ((Boolean)obj).booleanValue())
            {
                setSelected(row);
            }
        }

        /**
         * Only the selection column can be edited, and only while no drive is mapped.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return columnIndex == 0 && m_Enabled;
        }

        public void setEnabled(boolean enabled)
        {
            m_Enabled = enabled;
        }
        
        /**
         * Exclusive selection: the given row becomes the only true entry, and an out-of-range
         * index clears all.
         */
        public void setSelected(int newSelectedRow)
        {
            for (int i = 0; i < m_nRows; i++)
            {
                m_Selected[i] = (i == newSelectedRow);
            }
            fireTableDataChanged();
        }
        
        public String getSelectedName(int firstsel)
        {
            for (int i = 0; i < m_nRows; i++) 
            {
                if (m_Selected[i])
                {
                    return  m_UniqueNames[i];
                }
            }
            return "";
        }
        
        /**
         * Returns the full-list index of the first mapped FDC drive, or -1; updateControls,
         * setReadOnly and setReadWrite compare it with getSelected.
         */
        public int getMappedDrive()
        {
            for (int i = 0; i < m_nRows; i++)
            {
                if (m_localDrives.isDriveMappedByName(m_UniqueNames[i]))
                {
                    return m_localDrives.getIndexOfLocalDrive(m_localDrives.getFdcDrive(i));
                }
            }
            return -1;
        }
        
        /**
         * Full-list index of the selected FDC row's drive, or -1; the boolean argument has no
         * effect here.
         */
        public int getSelected(boolean firstsel)
        {
            for (int i = 0; i < m_nRows; i++) 
            {
                if (m_Selected[i])
                {
                    return m_localDrives.getIndexOfLocalDrive(m_localDrives.getFdcDrive(i));
                }
            }
            return -1;
        }
    }

    /**
     * Read-only model with one row per drive in m_localDrives, showing connection state, name,
     * comments and, in extended mode, a remap number; its rows stay empty until init() is called.
     */
    class TableModelDetails extends AbstractTableModel
    {

        private int m_nRows = 0;
        private int m_nCols = 0;
        private String[] m_strDeviceName = null;
        private String[] m_strComments = null;
        /**
         * Stores getRemapIndex() + 1, so 0 means no remap; getValueAt shows it as a dash.
         */
        private int[] m_nDeviceRemap = null;
        /**
         * Holds a UfadStream state per row, which TableCellRendererDetails reads directly to pick
         * the icon.
         */
        private int[] m_nDeviceRedirect = null;
        private String[] m_ColumnNames = null;

        /**
         * Column names depend on m_bExtendedGui, so the constructor's getColumn calls for the
         * fourth identifier must use the same guard.
         */
        TableModelDetails()
        {
            super();
            m_nCols = 3;
            if (m_bExtendedGui)
            {
                m_nCols = 4;
            }
            // the column names are the identifiers used to look up the table columns
            m_ColumnNames = new String[m_nCols];
            m_ColumnNames[0] = decodedStrings[6];
            m_ColumnNames[1] = decodedStrings[1];
            m_ColumnNames[2] = decodedStrings[8];
            if (m_bExtendedGui)
            {
                m_ColumnNames[3] = decodedStrings[5];                
            }
        }

        /**
         * Rebuilds every row array from the current drive list, then notifies the table; setRow is
         * only valid for indices below the row count set here.
         */
        public void init()
        {
            m_nRows = m_localDrives.getDrivesCount();

            m_strDeviceName = new String[m_nRows];
            m_strComments = new String[m_nRows];
            m_nDeviceRedirect = new int[m_nRows];
            m_nDeviceRemap = new int[m_nRows];
            
            for (int i = 0; i < m_nRows; i++)
            {
                LocalDrive local = m_localDrives.getLocalDriveByIndex(i);
                m_strDeviceName[i] = local.getFriendlyName();
                m_strComments[i] = local.getComments();
                // Only two states are written here, connected for a mapped drive and initial
                // otherwise, although the renderer also handles other states.
                m_nDeviceRedirect[i] = local.isMapped() ? UfadStream.STATE_CONNECTED : UfadStream.STATE_INITIAL;
                // For example, a remap index of -1 is stored as 0 and shown as a dash, and 2 is
                // stored as 3 and shown as 3.
                m_nDeviceRemap[i] = local.getRemapIndex() + 1;
            }
            fireTableDataChanged();
        }

        /**
         * Updates only the state of one row, by full-list drive index, without re-reading names or
         * comments.
         */
        public void setRow(int nDriveIndex, boolean mapped)
        {            
            m_nDeviceRedirect[nDriveIndex] = mapped ? UfadStream.STATE_CONNECTED : UfadStream.STATE_INITIAL;
            fireTableDataChanged();
        }

        /**
         * A method to get the name of a column.
         */

        public String getColumnName(int index)
        {
            return m_ColumnNames[index];
        }

        /**
         * A method to get the number of rows in the data model.
         */

        public int getRowCount()
        {
            return m_nRows;
        }

        /**
         * A method to get the number of columns that the data
         * model knows how to display.
         */

        public int getColumnCount()
        {
            return m_nCols;
        }

        /**
         * A method to get the value of a given cell in the
         * data model.  Column values are determined by column
         * number, row values are determined by row number.
         */

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // Column 0 returns no text; the renderer draws its icon from m_nDeviceRedirect
            // instead.
            if (columnIndex == 0)
            {
                // the state column only shows an icon
                return "";
            }
            else if (columnIndex == 1)
            {
                return m_strDeviceName[rowIndex];
            }
            else if (columnIndex == 2)
            {
                return m_strComments[rowIndex];
            }
            else if (columnIndex == 3)
            {
                // The fourth column exists only in extended mode, and a stored value of 0 or less
                // shows a dash.
                int index = m_nDeviceRemap[rowIndex];
                if (index > 0)
                {
                    return String.valueOf(index);
                }
                else
                {
                    return "-";
                }
            }
            else
            {
                return "";
            }

        }

        /**
         * The details table is read only.
         */
        public void setValueAt(Object obj, int row, int col)
        {
        }
    }

    /**
     * Editor for the selection column: DefaultCellEditor requires a component, so it is given a
     * JCheckBox, but the component actually returned is a radio button whose click ends editing at
     * once and writes TRUE into the model.
     */
    class TableCellEditDevice extends DefaultCellEditor
    {
        JRadioButton renderer;

        public TableCellEditDevice()
        {
            super(new JCheckBox());
            renderer = new JRadioButton();
            // Uses the same selected and unselected icons as TableCellRendererClient, so the cell
            // looks the same while editing.
            renderer.setSelectedIcon(Icons.getIcon(Icons.SELECTED));
            renderer.setIcon(Icons.getIcon( Icons.UNSELECTED ) );
            renderer.setOpaque(true);
            renderer.addActionListener(new ActionListener()
            {

                public void actionPerformed(ActionEvent e)
                {
                    // switch radiobuttons
                    stopCellEditing();

                }
            });
        }

        // clicking a radio button always selects its row
        public Object getCellEditorValue()
        {
            // Always TRUE, so setValueAt makes the edited row the selected one.
            return Boolean.TRUE;
        }

        public Component getTableCellEditorComponent(JTable table,
                                                     Object value,
                                                     boolean isSelected,
                                                     int rowIndex,
                                                     int columnIndex)
        {
            // Mirrors the cell's current Boolean, and any other value shows unselected.
            renderer.setSelected(value instanceof Boolean && ((Boolean)value).booleanValue());
            renderer.setEnabled(true);
            // Editing re-enables the table and its row selection each time it starts.
            table.setEnabled(true);
            table.setRowSelectionAllowed(true);
            return renderer;
        }
    }

    /**
     * Renders detail cells: column 0 shows an icon chosen from the row's stored connection state,
     * and every other column shows plain text.
     */
    class TableCellRendererDetails extends DefaultTableCellRenderer
    {

        /**
         * Holds the icon chosen for the last column-0 cell painted.
         */
        private Icon image = null;

        public TableCellRendererDetails()
        {
            super();
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            // The default is only a placeholder; for column 0 it is replaced by the model value
            // before the switch.
            int nDeviceRedirect = UfadStream.STATE_INITIAL;
            // determine what to iconify
            if (column == 0)
            {
                // The cast assumes this renderer is installed only on a table whose model is a
                // TableModelDetails.
                TableModelDetails tableModel = (TableModelDetails)table.getModel();
                nDeviceRedirect = tableModel.m_nDeviceRedirect[row];
                // A failed connection shows a warning icon, a connected drive the selected icon,
                // and every other state, including unknown values, the unselected icon.
                switch (nDeviceRedirect)
                {
                    case UfadStream.STATE_CONNECT_FAILED:
                        image = Icons.getIcon(Icons.WARNING);
                        break;
                    case UfadStream.STATE_CONNECTED:
                        image = Icons.getIcon(Icons.SELECTED);
                        break;
                    case UfadStream.STATE_INITIAL:
                    case UfadStream.STATE_DISCONNECTED:
                    case UfadStream.STATE_CONNECT_PENDING:
                    case UfadStream.STATE_DISCONNECT_PENDING:
                    default:
                        image = Icons.getIcon(Icons.UNSELECTED);
                        break;
                }
                setIcon(image);
            }
            else
            {
                // The icon is cleared for other columns because the same label instance paints
                // every cell.
                setIcon(null);
            }
            // Every value TableModelDetails returns is a String, which is what makes this cast
            // hold.
            setText((String)value);
            return this;
        }
    }
    
    /**
     * Header renderer for the detail table: it returns its own bold blue-on-white JLabel rather
     * than itself, and it has no border.
     */
    class TableHeaderRendererDetails extends DefaultTableCellRenderer
    {
        protected JLabel renderer = null;

        public TableHeaderRendererDetails()
        {
            super();
            renderer = new JLabel();
            renderer.setOpaque(true);
            renderer.setBackground(Color.WHITE);
            renderer.setFont(this.getFont().deriveFont(Font.BOLD));
            renderer.setForeground(Color.BLUE);
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            renderer.setBackground(Color.WHITE);
            renderer.setIcon(null);
            renderer.setText((String)value);
            return renderer;
        }
    }

    /**
     * Base for the device-table headers: the label itself is the renderer, styled once with bold
     * blue left-aligned text and a one-pixel blue line border, and subclasses only set the text.
     */
    abstract class TableHeaderRenderer extends JLabel
        implements TableCellRenderer
    {
        /**
         * Points at this object, so renderer and this are the same label.
         */
        protected JLabel renderer = this;

        public TableHeaderRenderer()
        {
            renderer.setOpaque(true);
            renderer.setBackground(Color.WHITE);
            renderer.setFont(this.getFont().deriveFont(Font.BOLD));
            renderer.setForeground(Color.BLUE);
            renderer.setHorizontalAlignment(LEFT);
            renderer.setBorder(new LineBorder(Color.blue, 1, false));

        }

        public abstract Component getTableCellRendererComponent(JTable table,
                                                                Object value,
                                                                boolean isSelected,
                                                                boolean hasFocus,
                                                                int row,
                                                                int column);

    }
    /**
     * Shared header renderer for both device tables; it resets background and icon on each call
     * and shows the column name.
     */
    class TableHeaderRendererClient extends TableHeaderRenderer
    {
        public TableHeaderRendererClient()
        {
            super();
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            renderer.setBackground(Color.WHITE);
            renderer.setIcon(null);
            renderer.setText((String)value);
            return renderer;
        }
    }

    /**
     * Cell renderer shared by the FDC and CD-ROM tables: column 0 draws a selected or unselected
     * icon from its Boolean, and other columns draw text in colours that depend on row selection
     * and mapping.
     */
    class TableCellRendererClient extends DefaultTableCellRenderer
    {
        protected JLabel renderer = this;
        public TableCellRendererClient()
        {
            super();
            renderer.setOpaque(true);
            renderer.setBackground(Color.WHITE);
            renderer.setFont(this.getFont().deriveFont(Font.BOLD));
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row,
                                                       int column)
        {
            // Selected rows use white text on the table's selection background, which the
            // constructor sets to blue for both tables.
            if (isSelected)
            {
                renderer.setForeground(Color.WHITE);
                renderer.setBackground(table.getSelectionBackground());
            }
            else
            {
                renderer.setForeground(Color.BLACK);
                renderer.setBackground(Color.WHITE);
            }
            TableModel model = table.getModel();
            // Mapped FDC rows are greyed after the selection colours are set, so the grey applies
            // even to a selected row; CD-ROM rows are never greyed because only TableModelClient
            // has this array.
            if (model instanceof TableModelClient && ((TableModelClient) model).m_Disabled[row])
            {
                renderer.setForeground(Color.LIGHT_GRAY);
            }
            if (column == 0)
            {
                // The cast holds because both device models return a Boolean for column 0.
                if (((Boolean)value).booleanValue())
                {
                    renderer.setIcon(Icons.getIcon(Icons.SELECTED));
                }
                else
                {
                    renderer.setIcon(Icons.getIcon(Icons.UNSELECTED));
                }
                renderer.setText("");
            }
            else
            {
                renderer.setIcon(null);
                renderer.setText((String)value);
            }
            return renderer;
        }
    }

    
    /**
     * Background start-up task: it polls every 500 ms until a session is set, asks the session to
     * refresh drive status, and then schedules refresh() on the event dispatch thread.
     */
    private class ThreadUpdate extends Thread
    {

        public void run()
        {
            // init() sets m_applianceSession before starting this thread, so the loop normally
            // ends at once; an interrupt is ignored and polling continues.
            while (m_applianceSession == null)
            {
                try
                {
                    Thread.sleep(500);
                } catch (InterruptedException ex1)
                {
                }
            }

            try
            {
                // A failure is logged, and refresh() is still scheduled so the tables show
                // whatever state is known.
                m_applianceSession.refreshDriveStatus();
            } catch (ExecutionException ex)
            { 
                Log.trace(TRACE_CONTEXT, ex.getMessage(), ex);
            }
            // refresh replaces table models, so it is posted to the event dispatch thread instead
            // of being run on this thread.
            SwingUtilities.invokeLater( new Runnable()
            {
                public void run()
                {
                    refresh();
                }
            });
        }
    }
    
    /**
    *         A Filter For Image Files
    */

    class FileFilterImage extends FileFilter
    {
        /**
         * Extension the file name must end with, also used as the filter's description.
         */
        private String m_ext;

        public FileFilterImage( String extension )
        {
            m_ext = extension;
        }

        /**
         * Directories are always accepted so the user can navigate; files match when their
         * lowercased name ends with m_ext, so a match with an upper-case name needs m_ext itself
         * to be lowercase.
         */
        public boolean accept( File f )
        {
            if( f.isDirectory() )
            {
                return true;
            }

            return f.getName().toLowerCase().endsWith( m_ext );
        }

        /**
         * The chooser shows the extension itself as the name of the filter.
         */
        public String getDescription()
        {
            return m_ext;
        }
    }
    
}
