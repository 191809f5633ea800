package com.valtarex.vm;

import com.valtarex.lib.log.Log;
import com.valtarex.lib.exception.ExecutionException;
import com.valtarex.lib.util.BrowserLauncher;
import com.valtarex.lib.process.Settings;
import com.valtarex.vm.media.ServerSideImage;
import com.valtarex.vm.media.VirtualMediaListener;
import com.valtarex.vm.media.action.ImageControllerAction;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class JFrameVirtualMedia extends abstractJFrameVM implements DropTargetListener, VirtualMediaListener
{
	final static String TRACE_CONTEXT;

	/** Resources for localized text */
	static final Settings RES;

	final static int MOUNT_MODE = 0;  // mount button displays "mount"
	final static int UNMOUNT_MODE = 1;// mount button displays "unmount" - means at least 1 device is being mounted

	JPanel panel1 = new JPanel();
	JPanel jPanelButtons = new JPanel();
	JPanel jPanelDetailsButtons = new JPanel();

	JScrollPane jScrollPaneClientView = new JScrollPane();
	JScrollPane jScrollPaneDetailsView = new JScrollPane();
	JLabel jLabelClientView = new JLabel();
	JLabel jLabelDetails = new JLabel();
	JTable jTableClientView = new JTable();
	JTable jTableDetailsView = new JTable();
	JButton jButtonExit = new JButton();
	JButton jButtonAddImage = new JButton();
	JButton jButtonHelp = new JButton();
	JButton jButtonDetails = new JButton();
	JButton jButtonUsbReset = new JButton();

	JButton m_rdocButton = new JButton();  // Image controller button

	JButton mountButton = new JButton();
	JLabel jLabelStatusIndicator = new JLabel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	GridBagLayout gridBagLayout4 = new GridBagLayout();
	JCheckBox jCheckBoxReserveKVM = new JCheckBox();
	JFileChooser fileChooser = new JFileChooser();
	int mode; // mount button is displaying "Mount" or "Unmount".
	boolean m_bDetailsShowing = false;
	protected VirtualMedia m_controller;

	private Object[][] dataVirtualMappings; // [row][Mount? | Read only? | Device name | Description | object ]

	protected int totalNumberMapCheck = 0;

	// Encoded texts and resource keys, decoded once when the class is loaded
	private static final String[] STRINGS;

	static
	{
		TRACE_CONTEXT = decode(prepare(""));
		STRINGS = new String[]
		{
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
			decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))
		};
		RES = Settings.getInstance(System.getProperties().getProperty(decode(prepare("")), decode(prepare(""))));
	}

	/**
	 * Constructor makes GUI components and registers listeners.
	 */
	public JFrameVirtualMedia(VirtualMedia controller, SessionParameters sessionParameters, LocalDrives localDrives,
			boolean jLabelStatusIndicatorVisible, String szHelpURL)
	{
		m_controller = controller;

		Log.trace(TRACE_CONTEXT, STRINGS[26]);
		m_sessionParameters = sessionParameters;
		m_localDrives = localDrives;
		setIconImage(Icons.getImageIcon(Icons.ICON_VM).getImage());
		jLabelStatusIndicator.setVisible(jLabelStatusIndicatorVisible);
		m_szHelpURL = szHelpURL;

		try
		{
			jbInit();
			new DropTarget(this, this);
			//
			// Set up table connected to local drives device file system.
			//
			final TableModelClient modelClient = new TableModelClient(this);
			jTableClientView.setAutoCreateColumnsFromModel(true);

			jTableClientView.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			jTableClientView.getTableHeader().setReorderingAllowed(false);
			jTableClientView.getTableHeader().setResizingAllowed(true);
			jTableClientView.setModel(modelClient);
			jTableClientView.setShowHorizontalLines(false);
			jTableClientView.setShowVerticalLines(false);
			jTableClientView.setOpaque(true);

			TableColumn column = jTableClientView.getColumn(STRINGS[28]);
			column.setCellRenderer(new TableCellRendererClient(this));
			column.setMinWidth(400);
			column.setWidth(400);

			column = jTableClientView.getColumn(STRINGS[25]);
			column.setCellRenderer(new TableCellRendererClient(this));
			column.setMinWidth(70);
			column.setMaxWidth(100);
			column.setWidth(70);

			column = jTableClientView.getColumn(STRINGS[27]);
			column.setCellRenderer(new TableCellRendererClient(this));
			column.setMinWidth(70);
			column.setMaxWidth(100);
			column.setWidth(70);

			final TableHeaderRendererClient headerRendererClient = new TableHeaderRendererClient(this);
			jTableClientView.getColumn(STRINGS[25]).setHeaderRenderer(headerRendererClient);
			jTableClientView.getColumn(STRINGS[27]).setHeaderRenderer(headerRendererClient);
			jTableClientView.getColumn(STRINGS[28]).setHeaderRenderer(headerRendererClient);
			jTableClientView.setRowHeight(25);

			jTableClientView.setSelectionBackground(Color.blue);
			jTableClientView.setBackground(Color.white);
			jScrollPaneClientView.getViewport().setBackground(Color.white);

			jTableClientView.setVisible(true);

			//
			// Set up Details table
			//
			jTableDetailsView.setAutoCreateColumnsFromModel(true);
			jTableDetailsView.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
			jTableDetailsView.getTableHeader().setReorderingAllowed(false);
			jTableDetailsView.getTableHeader().setResizingAllowed(true);

			jTableDetailsView.setShowHorizontalLines(false);
			jTableDetailsView.setShowVerticalLines(false);

			jTableDetailsView.setBackground(Color.white);
			jTableDetailsView.setOpaque(true);
			jTableDetailsView.setMinimumSize(new Dimension(400, 100));
			jScrollPaneDetailsView.getViewport().setBackground(Color.white);
			pack();
			
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

			//This is to catch the event of the enter key on the details screen.
			jTableDetailsView.addKeyListener(new KeyListener()
			{
				public void keyTyped(KeyEvent e)
				{
					this_DetailskeyPressed(e);
				}// keyTyped()

				public void keyPressed(KeyEvent e)
				{
				}

				public void keyReleased(KeyEvent e)
				{
				}
			});

			//This is to catch the event of the enter key on the client screen.
			jTableClientView.addKeyListener(new KeyListener()
			{
				public void keyTyped(KeyEvent e)
				{
					this_ClientkeyPressed(e);
				}// keyTyped()

				public void keyPressed(KeyEvent e)
				{
				}

				public void keyReleased(KeyEvent e)
				{
				}
			});

			this.addFocusListener(new FocusListener()
			{
				public void focusGained(FocusEvent e)
				{
					Log.trace(TRACE_CONTEXT, e.paramString());
				}

				public void focusLost(FocusEvent e)
				{
					Log.trace(TRACE_CONTEXT, e.paramString());
				}
			});

			addWindowListener(new WindowAdapter()
			{
				 @Override
				public void windowClosing(WindowEvent e)
				{
					Log.trace(TRACE_CONTEXT, STRINGS[38]);
					if (!closeWindow())
					{
						Log.trace(TRACE_CONTEXT, STRINGS[37]);
					}
				}
			});

			// Register for RDOC dialog being opened and closed (from the main controller).
			m_controller.getServerSideImageController().addDialogListener(new ImageListener()
			{
				public void SSDialogOpened()
				{
					Log.trace(TRACE_CONTEXT, "VM GUI notified of RDOC dialog being opened");
					m_controller.SSDialogOpened();
					mountButton.setEnabled(false);

				}

				public void SSDialogClosed()
				{
					Log.trace(TRACE_CONTEXT, "VM GUI notified of RDOC dialog being closed");
					m_controller.SSDialogClosed();
					mountButton.setEnabled(true);
				}
			});

			m_controller.getServerSideImageController().addUploadListener(new UploadListener()
			{
				public void notifyUploadStarted()
				{
					Log.trace(TRACE_CONTEXT, "VM GUI notified of upload being started");
					JFrameVirtualMedia.this.notifyUploadStarted();
				}

				public void notifyUploadEnded()
				{
					Log.trace(TRACE_CONTEXT, "VM GUI notified of upload being ended");
					JFrameVirtualMedia.this.notifyUploadEnded();
				}

				public void handleUpdateProgress()
				{
					Log.trace(TRACE_CONTEXT, "VM GUI notified of update progress");
				}
			});

		}//try
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}// JFrameVirtualMedia constructor

	public void notifyUploadStarted()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		m_rdocButton.setEnabled(false);
		mountButton.setEnabled(false);
	}

	public void notifyUploadEnded()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		m_rdocButton.setEnabled(true);
		mountButton.setEnabled(true);
	}

	public VirtualMedia getMainController()
	{
		return m_controller;
	}

	public void showUploadDialog(LocalDrive drive)
	{
		final UploadDialog ud = new UploadDialog(drive, this);
		ud.setLocationRelativeTo(this);
		ud.setVisible(true);
	}

	void this_ClientkeyPressed(KeyEvent e)
	{
		if (e.getKeyChar() == '\t')
		{
			e.consume();
			if (e.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK)
			{
				if (m_bDetailsShowing)
					jButtonUsbReset.requestFocus();
				else
					jButtonDetails.requestFocus();
			}// if
			else
			{
				jButtonExit.requestFocus();
			}// else

		}// if
		if (e.getKeyChar() == '\'' || (e.getKeyChar() == KeyEvent.VK_ENTER))
			e.consume();
	}// this_ClientkeyPressed()

	void this_DetailskeyPressed(KeyEvent e)
	{
		if (e.getKeyChar() == '\t')
		{
			e.consume();
			if (e.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK)
				jButtonDetails.requestFocus();
			else
				jButtonUsbReset.requestFocus();

		}// if
		if (e.getKeyChar() == '\'' || (e.getKeyChar() == KeyEvent.VK_ENTER))
			e.consume();
	}// this_DetailskeyPressed()

	@Override
	public boolean closeWindow()
	{
		Log.trace(TRACE_CONTEXT, STRINGS[46]);

		if (didUserConfirmOnClose())
		{
			Log.trace(TRACE_CONTEXT, STRINGS[45]);
			m_applianceSession.terminate();
			setVisible(false);
			dispose();
			return true;
		}

		Log.trace(TRACE_CONTEXT, STRINGS[44]);
		return false;
	} // closeWindow()

	/**
	 * If there are drives mounted, get confirmation from user for unmounting
	 * before closing window
	 */
	private boolean didUserConfirmOnClose()
	{
		int rVal = JOptionPane.OK_OPTION;

		int numberMountDrives = getNumberMountDrives();

		if (numberMountDrives > 0)
		{
			Object[] messageArguments =
			{ "" + numberMountDrives, };
			rVal = JOptionPane.showConfirmDialog(this,
					MessageFormat.format(RES.getString(STRINGS[3]), messageArguments),
					RES.getString(STRINGS[5]),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		}
		if (m_applianceSession.isUserUploadingData())
		{
			rVal = 1;
			JOptionPane.showMessageDialog(this, STRINGS[2], STRINGS[4], JOptionPane.INFORMATION_MESSAGE);
		}

		if (rVal == JOptionPane.OK_OPTION){
			return true;
		}

		return false;
	}

	/**
	 * If there are drives mounted, get confirmation from user for unmounting
	 */
	protected boolean didUserConfirmUnmap()
	{
		int rVal = JOptionPane.OK_OPTION;

		int numberMountDrives = getNumberMountDrives();
		if (numberMountDrives > 0)
		{
			Object[] messageArguments =
			{ numberMountDrives + "", };
			rVal = JOptionPane.showConfirmDialog(this,
					MessageFormat.format(RES.getString(STRINGS[42]), messageArguments),
					RES.getString(STRINGS[43]),
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

		}
		if (rVal == JOptionPane.OK_OPTION){
			return true;
		}else{
			return false;
		}
	}

	public void drop(DropTargetDropEvent e)
	{

		try
		{

			if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{

				e.acceptDrop(DnDConstants.ACTION_COPY);

				@SuppressWarnings("unchecked") // a wrong element type fails with a ClassCastException
				List<File> list = (List<File>) e.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
				e.dropComplete(true);

				File file;
				for (int i = 0; i < list.size(); i++)
				{
					String szDriveName = list.get(i).getName().toLowerCase();

					Object[] messageArguments;

					if (szDriveName.endsWith(RES.getString(STRINGS[41])) || szDriveName.endsWith(RES.getString(STRINGS[39])))
					{
						boolean driveAdded = false;
						int deviceType = -1;
						int blockSize = 512;
						if (szDriveName.endsWith(RES.getString(STRINGS[41])))
						{ // CD-ROM image
							deviceType = LocalDrive.TYPE_ISO;
							blockSize = 2048;
						} else if (szDriveName.endsWith(RES.getString(STRINGS[39])))
						{ // floppy image
							deviceType = LocalDrive.TYPE_IMG;
							blockSize = 512;
						}

						try
						{
							file = list.get(i);
							// First check to see if it is already in list
							if (m_localDrives.isFileAlreadyInList(file.getAbsolutePath()))
							{
								JOptionPane
										.showMessageDialog(
												this,
												RES.getString(STRINGS[36]),
												RES.getString(STRINGS[40]), JOptionPane.INFORMATION_MESSAGE);
								continue;

							}
							m_localDrives
									.addDriveFromImageFile(deviceType,
											file.getAbsolutePath(),
											blockSize,
											(int) (file.length() / blockSize));
							driveAdded = true;
						} catch (ExecutionException ee)
						{
							JOptionPane
									.showMessageDialog(this,
											RES.getString(STRINGS[34]),
											RES.getString(STRINGS[38]), JOptionPane.ERROR_MESSAGE);
							break;
						}

						if (driveAdded)
						{

							jTableClientView
									.setAutoCreateColumnsFromModel(false);
							TableModelClient modelClient = new TableModelClient(
									this);
							jTableClientView.setModel(modelClient);
						}

					} else
					{
						messageArguments = new Object[]
						{ szDriveName, };
						JOptionPane.showMessageDialog(this,
								MessageFormat
										.format(RES.getString(STRINGS[35]),
												messageArguments),
								RES.getString(STRINGS[37]), JOptionPane.INFORMATION_MESSAGE);

					} // else if

				} // for loop
			}// if isdataflavor
			else
			{
				e.rejectDrop();
			}// else
		} catch (IOException io)
		{
			io.printStackTrace();
		} // catch()
		catch (UnsupportedFlavorException ufe)
		{
			ufe.printStackTrace();
		}// catch()
	}// drop()

	public void dragEnter(DropTargetDragEvent e)
	{
	}// dragEnter()

	public void dragExit(DropTargetEvent e)
	{
	}// dragExit()

	public void dragOver(DropTargetDragEvent e)
	{
	}// dragOver()

	public void dropActionChanged(DropTargetDragEvent e)
	{
	}// dropActionChanged()

	/**
	 * Initializes an already established appliance session object.
	 * 
	 */
	@Override
	public void init(ApplianceSession applianceSession)
	{
		m_applianceSession = applianceSession;
		m_applianceSession.setParent(this);
		Log.trace(TRACE_CONTEXT, STRINGS[59]);
		// Listen for device connect / disconnect events.
		m_applianceSession.registerDiskMappingListener(this);
		// Listen for device table change events.
		m_applianceSession.registerLocalDriveChangeListener(this);
		setTitle(m_applianceSession.getPath().getServerName() + RES.getString(STRINGS[60]));
		if (m_applianceSession.getIFaceViewer() != null)
			m_applianceSession.getIFaceViewer().registerWindow(this, getTitle(), 9);
		//
		// Set up columns and icons for Details table
		//
		final TableModelDetails modelDetails = new TableModelDetails(this);
		jTableDetailsView.setModel(modelDetails);
		TableCellRendererDetails cellRendererDetails = new TableCellRendererDetails(this);

		TableColumn column = jTableDetailsView.getColumn(STRINGS[58]);
		column.setCellRenderer(cellRendererDetails);
		column.setMinWidth(100);
		column.setWidth(100);

		column = jTableDetailsView.getColumn(STRINGS[57]);
		column.setCellRenderer(cellRendererDetails);
		column.setMinWidth(150);
		column.setWidth(150);

		column = jTableDetailsView.getColumn(STRINGS[56]);
		column.setCellRenderer(cellRendererDetails);
		column.setMinWidth(75);
		column.setWidth(75);

		column = jTableDetailsView.getColumn(STRINGS[54]);
		column.setCellRenderer(cellRendererDetails);
		column.setMinWidth(75);
		column.setWidth(75);

		column = jTableDetailsView.getColumn(STRINGS[55]);
		column.setCellRenderer(cellRendererDetails);
		column.setMinWidth(75);
		column.setWidth(75);

		final TableHeaderRendererDetails headerRenderer = new TableHeaderRendererDetails(this);

		jTableDetailsView.getColumn(STRINGS[58]).setHeaderRenderer(headerRenderer);
		jTableDetailsView.getColumn(STRINGS[57]).setHeaderRenderer(headerRenderer);
		jTableDetailsView.getColumn(STRINGS[56]).setHeaderRenderer(headerRenderer);
		jTableDetailsView.getColumn(STRINGS[54]).setHeaderRenderer(headerRenderer);
		jTableDetailsView.getColumn(STRINGS[55]).setHeaderRenderer(headerRenderer);
		jTableDetailsView.setRowHeight(25);

		jTableDetailsView.setSelectionBackground(Color.blue);
		jTableDetailsView.setBackground(Color.white);
		jTableDetailsView.setVisible(true);

		new ThreadUpdate().start();
	}// init( ApplianceSession )

	@Override
	public void listenerDiskMapping(int nDevice, int deviceType, boolean bMapped)
	{
		Log.trace(TRACE_CONTEXT, STRINGS[63] + nDevice + STRINGS[62] + bMapped);

		int localDriveIndex = -1;

		if (bMapped == false)
		{
			LocalDrive localDrive = m_localDrives.getRemoteDriveToLocalDriveMapping(nDevice);
			if (localDrive != null)
			{
				localDriveIndex = m_localDrives.getIndexOfLocalDrive(localDrive);
				Log.trace(TRACE_CONTEXT, STRINGS[61] + localDriveIndex);
			} else
			{
				Log.trace(TRACE_CONTEXT, STRINGS[64]);
			}

		}
		final int finalRemoteDriveIndex = nDevice;
		final int finalLocalDriveIndex = localDriveIndex;
		final boolean finalMapped = bMapped;
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				// If a disk served device, update local drive record for changed drive.
				if (finalLocalDriveIndex != -1)
				{
					jTableClientView.editingStopped(null);
					jTableClientView.setValueAt(new Boolean(finalMapped),
							finalLocalDriveIndex, 0);
				}

				// Find this in the list of disk mappings and update mount field
				for (int i = 0; i < dataVirtualMappings.length; i++)
				{
					Object localObject = dataVirtualMappings[i][4];
					if (localObject instanceof LocalDrive)
					{
						if (((LocalDrive) localObject).getDriveNumber() == finalRemoteDriveIndex)
						{
							dataVirtualMappings[i][0] = finalMapped;

							// If we are in unmount mode and no drives are mounted, make mount button into a "Mount" button
							if (mode == UNMOUNT_MODE)
							{
								int numberMountDrives = getNumberMountDrives();
								if (numberMountDrives == 0)
								{
									mountButton.setText(RES.getString(STRINGS[6]));
									mode = MOUNT_MODE;
								}
							}
						}
					}
				}
				m_controller.recordMap(finalRemoteDriveIndex, finalMapped);

			}// run()
		});// SwingUtilities
	} // listenerDiskMapping()

	/**
	 * Used to notify VM listeners about the addition of one or more new local removable devices .
	 */
	@Override
	public void listenerLocalDriveAdded()
	{
		Log.trace(TRACE_CONTEXT, STRINGS[67]);
		// Event was fired by ApplianceSession, so listen to thread that handles its transmission.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				jTableClientView.setModel(new TableModelClient(JFrameVirtualMedia.this));

			}
		});
	} // listenerLocalDriveAdded()

	@Override
	public void listenerLocalDriveRemoved(int driveNumber, boolean mapped)
	{
	}

	/**
	 * Used to notify VM listeners about the removal of one or more local removable devices .
	 */
	@Override
	public void listenerLocalDriveRemoved()
	{
		Log.trace(TRACE_CONTEXT, STRINGS[65]);

		// Event was fired by ApplianceSession, so listen to thread that handles its transmission.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				jTableClientView.setModel(new TableModelClient(JFrameVirtualMedia.this));
			}
		});
	} // listenerLocalDriveRemoved();

	/**
	 * Used to notify VM listeners about the availability of a new device name for a local drive.
	 */
	@Override
	public void listenerLocalDriveChanged()
	{
		Log.trace(TRACE_CONTEXT, STRINGS[31]);

		// Event was fired by ApplianceSession, so listen to thread that handles its transmission.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				jTableClientView.setModel(new TableModelClient(JFrameVirtualMedia.this));
			}
		});
	} // listenerLocalDriveChanged();

	@Override
	public void setReadOnly(int remoteDriveNumber)
	{
		Log.trace(STRINGS[1], STRINGS[32] + remoteDriveNumber + "");

		TableModelClient clientModel = (TableModelClient) jTableClientView.getModel();

		for (int localDriveIndex = 0; localDriveIndex < clientModel.getRowCount(); localDriveIndex++)
		{
			LocalDrive nextDrive = m_localDrives.getLocalDriveByIndex(localDriveIndex);

			// The drive may be null in the case of the LocalDrives object adding an empty entry to the begining and / or
			// end of its ArrayList.
			if (nextDrive == null)
				continue;

			if (nextDrive.getDriveNumber() == remoteDriveNumber)
			{
				clientModel.setValueAt(new Boolean(true), localDriveIndex, 1);
				break;
			}
		}
	} // setReadOnly();
	@Override
	public void setReadWrite(int remoteDriveNumber)
	{
		Log.trace(STRINGS[1], STRINGS[0] + remoteDriveNumber + "");

		TableModelClient clientModel = (TableModelClient) jTableClientView.getModel();
		for (int localDriveIndex = 0; localDriveIndex < clientModel.getRowCount(); localDriveIndex++)
		{
			LocalDrive nextDrive = m_localDrives.getLocalDriveByIndex(localDriveIndex);

			// The drive may be null in the case of the LocalDrives object adding an empty entry to the begining and / or
			// end
			// of its ArrayList.
			if (nextDrive == null)
				continue;

			if (nextDrive.getDriveNumber() == remoteDriveNumber)
			{
				clientModel.setValueAt(new Boolean(false), localDriveIndex, 1);
				break;
			}
		}

	} // setReadWrite();
	@Override
	public void setReserveEnabled(boolean bEnabled)
	{
		jCheckBoxReserveKVM.setEnabled(bEnabled);
	}
	@Override
	public void setLockState(final boolean state)
	{
		// Execute code to set button state in the GUI thread.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				jCheckBoxReserveKVM.setSelected(state);
			}
		});

	}

	// ///////////////////////////////////////////////////////////////////////
	//
	// G U I C O D E
	//
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Configure GUI frame.
	 */
	private void jbInit() throws Exception
	{

		this.setResizable(true);
		panel1.setLayout(gridBagLayout3);
		jPanelButtons.setLayout(gridBagLayout2);
		jPanelDetailsButtons.setLayout(gridBagLayout1);
		jLabelClientView.setText(RES.getString(STRINGS[7]));
		jLabelDetails.setText(RES.getString(STRINGS[10]));
		jButtonExit.setText(RES.getString(STRINGS[8]));
		jButtonExit.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (didUserConfirmOnClose())
				{
					getMainController().exit();
					setVisible(false);
					if (m_applianceSession != null)
					{
						m_applianceSession.terminate();
					}
					dispose();
				}
			}
		});

		jLabelStatusIndicator.setIcon(Icons.getIcon(Icons.ICON_LOCK));
		jLabelStatusIndicator.setToolTipText(RES.getString(STRINGS[16]));

		jButtonAddImage.setText(RES.getString(STRINGS[15]));
		jButtonAddImage.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				actionPerformedAddImage(e);
			}
		});
		m_rdocButton.setText(RES.getString(STRINGS[13]));
		m_rdocButton.setAction(new ImageControllerAction(m_controller.getServerSideImageController()));
		mountButton.setText(RES.getString(STRINGS[6]));
		mountButton.setEnabled(false);
		mode = MOUNT_MODE;
		mountButton.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (mode == MOUNT_MODE)
				{
					actionPerformedMountDrives(e);
				} else
				{
					actionPerformedUnMountDrives(e);
				}

			}
		});
		jButtonHelp.setText(RES.getString(STRINGS[11]));
		jButtonHelp.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				Help_ActionListener(e);
			}
		});
		jButtonDetails.setText(RES.getString(STRINGS[10]));
		jButtonDetails.setHorizontalTextPosition(SwingConstants.LEFT);
		try
		{
			ImageIcon icon = new ImageIcon(JFrameVirtualMedia.class.getResource(STRINGS[9]));
			jButtonDetails.setIcon(icon);
		} catch (Exception e)
		{
			Log.traceException(TRACE_CONTEXT, e.getMessage(), e);
		}

		jCheckBoxReserveKVM.setEnabled(false);

		jButtonDetails.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!m_bDetailsShowing)
				{
					jLabelClientView.setVisible(false);
					jLabelDetails.setVisible(true);
					jScrollPaneClientView.setVisible(false);
					jScrollPaneDetailsView.setVisible(true);
					jPanelButtons.setVisible(false);
					jPanelDetailsButtons.setVisible(true);
					jButtonUsbReset.setVisible(true);
					jCheckBoxReserveKVM.setVisible(true);
					jButtonDetails.setText(RES.getString(STRINGS[47]));
					m_bDetailsShowing = true;
				}// if
				else
				{
					jLabelClientView.setVisible(true);
					jLabelDetails.setVisible(false);
					jScrollPaneClientView.setVisible(true);
					jScrollPaneDetailsView.setVisible(false);
					jPanelButtons.setVisible(true);
					jPanelDetailsButtons.setVisible(false);
					jButtonUsbReset.setVisible(false);
					jCheckBoxReserveKVM.setVisible(false);
					jButtonDetails.setText(RES.getString(STRINGS[10]));
					m_bDetailsShowing = false;
				}// else
			}
		});

		jCheckBoxReserveKVM.setText(RES.getString(STRINGS[12]));
		jCheckBoxReserveKVM.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_applianceSession.requestLockAction(jCheckBoxReserveKVM.isSelected());
			}
		});

		jButtonUsbReset.setText(RES.getString(STRINGS[14]));
		jButtonUsbReset.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				m_applianceSession.requestUSBReset();
			}
		});

		getContentPane().setLayout(gridBagLayout4);
		getContentPane().add(panel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0,
						0, 0), 0, -1));
		panel1.add(jScrollPaneClientView, new GridBagConstraints(0, 1, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 19, 6, 0), -66, -300));
		panel1.add(jLabelClientView, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 19,
						0, 295), 38, 1));
		panel1.add(jLabelStatusIndicator, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 9,
						0, 0), 10, 1));
		panel1.add(jPanelButtons, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0,
				GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0,
						0, 0, 12), 0, 0));
		jScrollPaneClientView.getViewport().add(jTableClientView, null);
		jScrollPaneDetailsView.getViewport().add( jTableDetailsView, null);
		jPanelButtons.add(jButtonExit, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(4, 6, 0, 2), 45, 0));
		jPanelButtons.add(jButtonAddImage, new GridBagConstraints(0, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 0, 2), 21, 0));
		jPanelButtons.add(m_rdocButton, new GridBagConstraints(0, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 0, 2), 21, 0));
		jPanelButtons.add(mountButton, new GridBagConstraints(0, 4, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 0, 2), 21, 0));
		if ((m_szHelpURL != null) && (m_szHelpURL.length() > 0))
			jPanelButtons.add(jButtonHelp, new GridBagConstraints(0, 0, 1, 1, 0.0,
					0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
					new Insets(6, 6, 0, 2), 41, 0));

		panel1.add(jButtonDetails, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 19, 12), 13, 0));

		jScrollPaneDetailsView.setVisible(false);
		jLabelDetails.setVisible(false);
		jPanelDetailsButtons.setVisible(false);
		jButtonUsbReset.setVisible(false);
		jCheckBoxReserveKVM.setVisible(false);
		panel1.add(jScrollPaneDetailsView,new GridBagConstraints(0, 3, 1, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 19, 18, 0), -66, -317));
		panel1.add(jLabelDetails, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(11, 19, 0, 316), 40, 1));
		panel1.add(jPanelDetailsButtons, new GridBagConstraints(1, 3, 1, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 12), 0, 0));
		jPanelDetailsButtons.add(jButtonUsbReset, new GridBagConstraints(0, 0, 1,
				1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(24, 6, 0, 2), 23, 0));
		jPanelDetailsButtons.add(jCheckBoxReserveKVM, new GridBagConstraints(0, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(10, 6, 8, 2), 7, 0));
	}

	public void SSDialogOpened()
	{
		mountButton.setEnabled(false);

	}

	public void SSDialogClosed()
	{
		mountButton.setEnabled(true);
	}

	/**
	 * When user pushes help button, get help url from bundle and pass to default browser.
	 */
	private void Help_ActionListener(ActionEvent e)
	{
		ResourceBundle bundle = null;

		try
		{
			Log.trace(STRINGS[20], STRINGS[24]);
			bundle = ResourceBundle.getBundle(STRINGS[22]);
			Log.trace(STRINGS[20], STRINGS[19]);
		} catch (Exception exception)
		{
			Log.error(STRINGS[20], STRINGS[18]);
		}

		try
		{
			BrowserLauncher.openURL(m_szHelpURL + "" + bundle.getString(STRINGS[23]));
		} catch (Exception exception)
		{
			Log.traceException(STRINGS[20], STRINGS[21], exception);
		}
	}// Help_ActionListener();

	/**
	 * load specified icon into frame
	 */
	private ImageIcon loadIcon(String name)
	{
		ImageIcon imageIcon = null;

		try
		{
			imageIcon = new ImageIcon(JFrameVirtualMedia.class.getResource(name));
			if (imageIcon == null)
				Log.error(STRINGS[30], STRINGS[29] + name);
		} catch (Exception exception)
		{
			Log.traceException(STRINGS[30], STRINGS[29] + name, exception);
		}

		return (imageIcon);
	} // loadIcon()

	private String timeFormat(int time)
	{
		String szTime = "";
		int hours = time / 3600;
		int minutes = (time - (hours * 3600)) / 60;
		int seconds = (time - (hours * 3600)) - (minutes * 60);
		String szSeparator = RES.getString(STRINGS[47]);
		if (hours > 9)
			szTime = "" + hours;
		else
			szTime += "0" + hours;
		szTime += szSeparator;
		if (minutes > 9)
			szTime += minutes;
		else
			szTime += "0" + minutes;
		szTime += szSeparator;
		if (seconds > 9)
			szTime += seconds;
		else
			szTime += "0" + seconds;

		return (szTime);
	} // timeFormat();

	private boolean isDriveSelected(int index)
	{
		if (dataVirtualMappings[index][4] != null)
		{
			if (dataVirtualMappings[index][4] instanceof LocalDrive)
			{
				return ((LocalDrive) dataVirtualMappings[index][4]).getSelected();
			} else if (dataVirtualMappings[index][4] instanceof ServerSideImage)
			{
				return ((ServerSideImage) dataVirtualMappings[index][4]).isSelected();
			}
		}
		return false;

	}

	private void setDriveSelected(int index, boolean state)
	{
		if (dataVirtualMappings[index][4] != null)
		{
			if (dataVirtualMappings[index][4] instanceof LocalDrive)
			{
				((LocalDrive) dataVirtualMappings[index][4]).setSelected(state);
			}
			if (dataVirtualMappings[index][4] instanceof ServerSideImage)
			{
				((ServerSideImage) dataVirtualMappings[index][4]).setSelected(state);
			}
		}
	}

	private void unmapFromGui(int index, boolean state)
	{
		if (dataVirtualMappings[index][4] != null)
		{
			if (dataVirtualMappings[index][4] instanceof LocalDrive)
			{
				((LocalDrive) dataVirtualMappings[index][4]).setUnmapFromGUI(state);
			}
		}
	}

	/**
	 * Count up the number of mounted drives.  Drives are only counted in "Unmount" mode. 
	 * 
	 * @return - number of drives mounted.
	 */
    private int getNumberMountDrives()
    {
        int numberMountDrives = 0;
        
        // The button is currently labelled as Unmount so we need to count up the mounted drives/images
        if (mode == UNMOUNT_MODE)
        {
            for (int index = 0; index < dataVirtualMappings.length; index++)
            {
                if (dataVirtualMappings[index][4] != null)
                {
                    if ((Boolean)dataVirtualMappings[index][0] == true)
                    {
                        numberMountDrives++;
                    }
                }
            }
        }
        return numberMountDrives;
    }

	/**
	 * Try to map the drive.  If succesful, return true 
	 * 
	 * @param index - row in virtual mappings list
	 * @return true - device map Succesful
	 */
	private boolean mountDrive(int index)
	{

		Boolean mountState = (Boolean) dataVirtualMappings[index][0];
		Boolean readOnly = (Boolean) dataVirtualMappings[index][1];

		// If the drive is checked for mounting.
		if ((mountState == true) && (dataVirtualMappings[index][4] != null))
		{

			// check to see if it is a local drive or a server side image
			if (dataVirtualMappings[index][4] instanceof LocalDrive)
			{

				LocalDrive localDrive = (LocalDrive) dataVirtualMappings[index][4];
				int deviceNumber = localDrive.getDriveNumber();

				Log.trace(TRACE_CONTEXT, STRINGS[52] + deviceNumber + STRINGS[51] + localDrive.getName() + STRINGS[49] + localDrive.getDescription());
				boolean mapSuccesful = m_applianceSession.mapDrive(deviceNumber, readOnly);
				if ( mapSuccesful ){
					Log.trace(TRACE_CONTEXT, STRINGS[53] + deviceNumber + STRINGS[51] + localDrive.getName() + STRINGS[49] + localDrive.getDescription() + STRINGS[48]);
				}else{
					Log.trace(TRACE_CONTEXT, STRINGS[50] + deviceNumber + STRINGS[51] + localDrive.getName() + STRINGS[49] + localDrive.getDescription());

					// Clear the mount check of the drive that failed to map
					dataVirtualMappings[index][0] = false;
					jTableClientView.revalidate();
					jTableClientView.repaint();
				}
				return mapSuccesful;
			} else if (dataVirtualMappings[index][4] instanceof ServerSideImage)
			{
				ServerSideImage ssi = (ServerSideImage) dataVirtualMappings[index][4];
				m_applianceSession.sendImageMap(ssi, ssi.getImageNumber(), readOnly);
				return true;
			}
		}
		
		return false;

	}


	/**
	 * Try to unmap the drive.  Return true if successful 
	 * 
	 * @param index - row in virtual mappings list
	 * @return true - device unmap Succesful
	 */
	private boolean unmountDrive(int index)
	{

			// If the drive is to be unmounted
        try
        {
		if ((dataVirtualMappings[index][4] != null))
		{
		
	
	  	   	// check to see if it is a local drive or a server side image
	   		if (dataVirtualMappings[index][4] instanceof LocalDrive) 
	   		{
	
			LocalDrive localDrive = (LocalDrive) dataVirtualMappings[index][4];
			localDrive.setUnmapFromGUI(true);
			m_applianceSession.unmapDrive(localDrive.getDriveNumber());
			
			return true;
	   		}else if (dataVirtualMappings[index][4] instanceof ServerSideImage) 
	   		{
	

				ServerSideImage ssi = (ServerSideImage) dataVirtualMappings[index][4];

				m_applianceSession.sendImageUnmap( ssi);
				return true;
	   		}
	
		}
        } catch (IOException e)
        {
	        e.printStackTrace();
	        Log.traceException(TRACE_CONTEXT, STRINGS[33] + e.getMessage(), e);
        }
		return false;

	}
	

	/**
	 * Mount floppy/iso drives listed in table.
	 * 
	 * @param e action event
	 * 
	 */
	public void actionPerformedMountDrives(ActionEvent e)
	{
		Log.trace(TRACE_CONTEXT, STRINGS[17]);
 
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		int floppyCount = 0;
		int cdCount = 0;
		int otherCount = 0;

		
		// Set a flag to enable the detection if we are to go into Mount mode or Unmount mode
		// We will only go into Unmount mode if (mountflag == 1) .
		// This flag is required because since this button handles both the Mount and UnMount buttons, we want to wait until 
		// We are finished trying to MOUNT all the selected drives before switching to UNMOUNT mode if required.
		int mountFlag = 0;

		// Work out how many devices of each type go into the calculation for device use count.
		for (int i = 0; i < dataVirtualMappings.length; i++)
		{
			// loop through devices that are checked for mounting
			if (((Boolean) dataVirtualMappings[i][0]) == true)
			{
				mountFlag = 1;
				// add to the count of devices in use calculation
				
				if (dataVirtualMappings[i][4] != null)
				{
					if (dataVirtualMappings[i][4] instanceof LocalDrive)
					{
						int deviceType = ((LocalDrive) (dataVirtualMappings[i][4])).getType();
						if ((deviceType == LocalDrive.TYPE_CDROM) || (deviceType == LocalDrive.TYPE_ISO))
						{ // CD types
							cdCount++;
						} else if ((deviceType == LocalDrive.TYPE_FLOPPY) || (deviceType == LocalDrive.TYPE_IMG))
						{ // floppy types
							floppyCount++;
						} else
							otherCount++;

					}
					if (dataVirtualMappings[i][4] instanceof ServerSideImage)
					{
						otherCount++;
					}

				}
			}
		}

		// Record the number of devices of each type in the device session objects for later retrieval when terminating
		m_applianceSession.setDeviceCounts(cdCount, otherCount, floppyCount);

		int numberMounted = 0;
		// loop through devices that are checked for mounting in the GUI and mount them.
		for (int i = 0; i < dataVirtualMappings.length; i++)
		{
			if ( mountDrive( i )){
				setDriveSelected(i, true);
				numberMounted++;
			}
		}

		// If some of the drives were successfully mounted and we had at least one drive to begin with then we are in Unmount mode 
		if (( numberMounted > 0 ) && ( mountFlag == 1)){
			mode = UNMOUNT_MODE;
			mountButton.setText(RES.getString(STRINGS[68]));
		}
	
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

	} // actionPerformedMountDrives();

	/**
	 * If there are drives to unmount, confirm the action then unmount drives listed in table.
	 * 
	 * @param e action event
	 * 
	 */

	public void actionPerformedUnMountDrives(ActionEvent e)
	{
		Log.trace(TRACE_CONTEXT, STRINGS[66]);

		if ( didUserConfirmUnmap()){
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			for (int i = 0; i < dataVirtualMappings.length; i++)
			{
				Boolean mountState = (Boolean) dataVirtualMappings[i][0];
	
				// If the drive is to be unmounted
				dataVirtualMappings[i][0] = false;
				setDriveSelected(i, false);
				
				if ( mountState ){
					unmountDrive(i);
				}
			}
			// If there are no drives mounted then we must be in MOUNT mode.
			mountButton.setText(RES.getString(STRINGS[6]));
			mode = MOUNT_MODE;
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			m_applianceSession.setDeviceCounts(0, 0, 0);
		}

	} // actionPerformedUnMountDrives();

	/**
	 * Call add image dialog to allow user to search for a floppy or iso file on their system
	 * 
	 * @param e action event
	 */
	private void actionPerformedAddImage(ActionEvent e)
	{

		fileChooser.setFileFilter(new FileFilterISO(this));

		//
		// Get file image to be added
		//
		fileChooser.setAcceptAllFileFilterUsed(false);
		int returnVal = fileChooser.showOpenDialog(null);

		if (returnVal == JFileChooser.APPROVE_OPTION)
		{

			File file = fileChooser.getSelectedFile();

			int deviceType = -1;
			int blockSize = 512;

			boolean driveAdded = false;

			if (file.getName().toLowerCase().endsWith(RES.getString(STRINGS[41])))
			{ // CD-ROM image
				deviceType = LocalDrive.TYPE_ISO;
				blockSize = 2048;
			} // if
			else if (file.getName().toLowerCase().endsWith(RES.getString(STRINGS[39])))
			{ // floppy image
				deviceType = LocalDrive.TYPE_IMG;
				blockSize = 512;
			} // else if
			else
			{
				JOptionPane.showMessageDialog(this, RES.getString(STRINGS[34]), RES.getString(STRINGS[38]), JOptionPane.ERROR_MESSAGE);
				return;
			}

			// First check to see if it is already in list
			if (m_localDrives.isFileAlreadyInList(file.getAbsolutePath()))
			{
				JOptionPane.showMessageDialog(this, RES.getString(STRINGS[36]), RES
						.getString(STRINGS[40]), JOptionPane.INFORMATION_MESSAGE);
				return;

			}
			try
			{
				m_localDrives.addDriveFromImageFile(deviceType, file
						.getAbsolutePath(), blockSize, (int) (file.length() / blockSize));
				driveAdded = true;

			} catch (ExecutionException ee)
			{
				JOptionPane.showMessageDialog(this, RES.getString(STRINGS[34]), RES.getString(STRINGS[38]), JOptionPane.ERROR_MESSAGE);
				return;
			}

			if (driveAdded)
			{

				jTableClientView.setAutoCreateColumnsFromModel(false);
				TableModelClient modelClient = new TableModelClient(this);
				jTableClientView.setModel(modelClient);
			}
		} // if

	} // actionPerformedAddImage();

	protected void updateClientTable(){
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				TableModelClient clientModel = (TableModelClient) jTableClientView.getModel();
				
				clientModel.fireTableDataChanged();
			}
		});
	}

	/**
	 * The client table: the local drives in drive order, then the appliance's server-side images,
	 * one row each in the frame's dataVirtualMappings. Its column names are the frame's look-up keys.
	 */
	static class TableModelClient extends AbstractTableModel
	{
		private final JFrameVirtualMedia m_frame;
		private final String[] m_columnNames = { STRINGS[25], STRINGS[27], STRINGS[28] };

		TableModelClient(JFrameVirtualMedia frame)
		{
			m_frame = frame;
			List<Object[]> rows = new ArrayList<Object[]>();
			for (int i = 0; i < frame.m_localDrives.getDrivesCount(); i++)
			{
				LocalDrive drive = frame.m_localDrives.getLocalDriveByIndex(i);
				rows.add(new Object[] { drive.isMapped(), drive.isMapped() ? drive.isMappedReadOnly()
						: drive.isReadOnly() || drive.isImgOrIsoFile(), drive.getName(), drive.getDescription(), drive });
			}
			for (ServerSideImage image : frame.m_controller.getServerSideImageController().getImages())
				rows.add(new Object[] { image.isMapped(), image.isReadOnly(), image.getName(), image.getDescription(), image });
			frame.dataVirtualMappings = rows.toArray(new Object[rows.size()][]);
		}

		public String getColumnName(int nColumn)
		{
			return m_columnNames[nColumn];
		}

		public Class<?> getColumnClass(int nColumn)
		{
			return nColumn < 2 ? Boolean.class : String.class;
		}

		public int getColumnCount()
		{
			return m_columnNames.length;
		}

		public int getRowCount()
		{
			return m_frame.dataVirtualMappings.length;
		}

		public Object getValueAt(int nRow, int nColumn)
		{
			return m_frame.dataVirtualMappings[nRow][nColumn];
		}

		/** In Mount mode the mount box can be checked, and the read-only box of what can be written. */
		public boolean isCellEditable(int nRow, int nColumn)
		{
			Object drive = m_frame.dataVirtualMappings[nRow][4];
			boolean bReadOnly = drive instanceof LocalDrive ? ((LocalDrive) drive).isReadOnly() : ((ServerSideImage) drive).isReadOnly();
			return m_frame.mode == MOUNT_MODE && (nColumn == 0 || nColumn == 1 && !bReadOnly);
		}

		/** A checked row clears its drive's earlier unmap and enables the Mount button. */
		public void setValueAt(Object value, int nRow, int nColumn)
		{
			m_frame.dataVirtualMappings[nRow][nColumn] = value;
			if (nColumn == 0 && (Boolean) value)
			{
				m_frame.unmapFromGui(nRow, false);
				m_frame.mountButton.setEnabled(true);
			}
			fireTableCellUpdated(nRow, nColumn);
		}
	}

	/** Check boxes for the mount and read-only columns, the description as the name's tool tip. */
	static class TableCellRendererClient extends DefaultTableCellRenderer
	{
		private final JFrameVirtualMedia m_frame;
		private final JCheckBox m_checkBox = new JCheckBox();

		TableCellRendererClient(JFrameVirtualMedia frame)
		{
			m_frame = frame;
			m_checkBox.setHorizontalAlignment(CENTER);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			setToolTipText(String.valueOf(m_frame.dataVirtualMappings[row][3]));
			if (!(value instanceof Boolean))
				return this;
			m_checkBox.setSelected((Boolean) value);
			m_checkBox.setEnabled(table.isCellEditable(row, column));
			m_checkBox.setBackground(getBackground());
			return m_checkBox;
		}
	}

	/** Column names in bold blue on white. */
	static class TableHeaderRendererClient extends JLabel implements TableCellRenderer
	{
		TableHeaderRendererClient(JFrameVirtualMedia frame)
		{
			setOpaque(true);
			setBackground(Color.WHITE);
			setForeground(Color.BLUE);
			setFont(getFont().deriveFont(Font.BOLD));
			setBorder(new LineBorder(Color.BLUE, 1, false));
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column)
		{
			setText(String.valueOf(value));
			return this;
		}
	}

	/**
	 * The details table: per row of the client table its state, name, description, the index the
	 * appliance maps it under (counted from 1) and how long it has been mapped.
	 */
	static class TableModelDetails extends AbstractTableModel
	{
		private final JFrameVirtualMedia m_frame;
		private final String[] m_columnNames = { STRINGS[56], STRINGS[58], STRINGS[57], STRINGS[54], STRINGS[55] };

		TableModelDetails(JFrameVirtualMedia frame)
		{
			m_frame = frame;
		}

		public String getColumnName(int nColumn)
		{
			return m_columnNames[nColumn];
		}

		public int getColumnCount()
		{
			return m_columnNames.length;
		}

		public int getRowCount()
		{
			return m_frame.dataVirtualMappings.length;
		}

		/** Mapped; mounted from this window but not (or no longer) mapped; or neither. */
		int getState(int nRow)
		{
			Object drive = m_frame.dataVirtualMappings[nRow][4];
			if (drive instanceof LocalDrive ? ((LocalDrive) drive).isMapped() : ((ServerSideImage) drive).isMapped())
				return UfadStream.STATE_CONNECTED;
			return m_frame.isDriveSelected(nRow) ? UfadStream.STATE_CONNECT_FAILED : UfadStream.STATE_INITIAL;
		}

		public Object getValueAt(int nRow, int nColumn)
		{
			Object[] mapping = m_frame.dataVirtualMappings[nRow];
			LocalDrive drive = mapping[4] instanceof LocalDrive ? (LocalDrive) mapping[4] : null;
			switch (nColumn)
			{
				case 0:
					return "";
				case 1:
					return mapping[2];
				case 2:
					return mapping[3];
				case 3:
					return drive != null && drive.getRemapIndex() >= 0 ? String.valueOf(drive.getRemapIndex() + 1) : "-";
				default:
					return m_frame.timeFormat(drive == null ? 0 : drive.getMappedTime());
			}
		}
	}

	/** The state column's icon: mapped, not mapped though mounted, or not mapped. */
	static class TableCellRendererDetails extends DefaultTableCellRenderer
	{
		private final ImageIcon m_iconMapped;
		private final ImageIcon m_iconFailed;
		private final ImageIcon m_iconUnmapped;

		TableCellRendererDetails(JFrameVirtualMedia frame)
		{
			m_iconMapped = frame.loadIcon("selected.png");
			m_iconFailed = frame.loadIcon("warning.png");
			m_iconUnmapped = frame.loadIcon("unselected.png");
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
				int row, int column)
		{
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			int nState = ((TableModelDetails) table.getModel()).getState(row);
			setIcon(column != 0 ? null : nState == UfadStream.STATE_CONNECTED ? m_iconMapped
					: nState == UfadStream.STATE_CONNECT_FAILED ? m_iconFailed : m_iconUnmapped);
			return this;
		}
	}

	static class TableHeaderRendererDetails extends TableHeaderRendererClient
	{
		TableHeaderRendererDetails(JFrameVirtualMedia frame)
		{
			super(frame);
			setHorizontalAlignment(CENTER);
		}
	}

	/** Redraws both tables once a second while the window is open: mapping events and mapped times. */
	private class ThreadUpdate extends Thread
	{
		ThreadUpdate()
		{
			setDaemon(true);
		}

		public void run()
		{
			while (isDisplayable())
			{
				updateClientTable();
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						((TableModelDetails) jTableDetailsView.getModel()).fireTableDataChanged();
					}
				});
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}

	/** Folders, and the image files the frame takes. */
	static class FileFilterISO extends FileFilter
	{
		FileFilterISO(JFrameVirtualMedia frame)
		{
		}

		public boolean accept(File file)
		{
			String szName = file.getName().toLowerCase();
			return file.isDirectory() || szName.endsWith(RES.getString(STRINGS[41])) || szName.endsWith(RES.getString(STRINGS[39]));
		}

		public String getDescription()
		{
			return RES.getString(STRINGS[41]) + " " + RES.getString(STRINGS[39]);
		}
	}

	/**
	 * Turns an encoded string into its characters; a single character is masked first.
	 */
	private static char[] prepare(String encoded)
	{
		char[] chars = encoded.toCharArray();
		if (chars.length == 1)
		{
			chars[0] ^= 5;
		}
		return chars;
	}

	/**
	 * Applies the repeating five-value XOR key and interns the result.
	 */
	private static String decode(char[] chars)
	{
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
				case 0:
					key = 76;
					break;
				case 1:
					key = 32;
					break;
				case 2:
					key = 37;
					break;
				case 3:
					key = 102;
					break;
				default:
					key = 5;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}// JFrameVirtualMedia class
