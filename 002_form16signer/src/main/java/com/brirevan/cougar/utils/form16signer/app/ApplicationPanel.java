/*
 * Swing panel that signs Form-16 batches with a private key picked from a keystore and tracks each
 * batch's progress in a table. The constructor only builds the widgets, and load() must run next:
 * it starts a five-second key poll and fetches financial years, which in turn loads the batches
 * for the first year. "Sign All" walks the table rows one at a time, with each task's callback
 * starting the next row. A row's own Sign button instead queues its index in signInIndex and signs
 * queued rows one by one. The processing and loadingBatches flags keep signing and batch loading
 * from overlapping, and batchModel is shared by the table, its renderers and every signer task.
 */
package com.brirevan.cougar.utils.form16signer.app;

import com.brirevan.cougar.utils.form16signer.event.Callback;
import com.brirevan.cougar.utils.form16signer.exception.ApplicationException;
import com.brirevan.cougar.utils.form16signer.misc.Utils;
import com.brirevan.cougar.utils.form16signer.model.table.Record;
import com.brirevan.cougar.utils.form16signer.service.AppService;
import com.brirevan.cougar.utils.form16signer.service.HttpService;
import com.brirevan.cougar.utils.form16signer.service.JsonService;
import com.brirevan.cougar.utils.form16signer.service.KeyStoreService;
import com.brirevan.cougar.utils.form16signer.service.PDFService;
import com.brirevan.cougar.utils.form16signer.swing.SwingUtils;
import com.brirevan.cougar.utils.form16signer.swing.component.ButtonColumn;
import com.brirevan.cougar.utils.form16signer.swing.component.FlatActionIcon;
import com.brirevan.cougar.utils.form16signer.swing.component.RoundedButton;
import com.brirevan.cougar.utils.form16signer.swing.table.BatchModel;
import com.brirevan.cougar.utils.form16signer.swing.table.renderer.BatchLabelRenderer;
import com.brirevan.cougar.utils.form16signer.swing.table.renderer.ProgressCellRender;
import com.brirevan.cougar.utils.form16signer.task.BatchLoadingTask;
import com.brirevan.cougar.utils.form16signer.task.FinancialYearLoaderTask;
import com.brirevan.cougar.utils.form16signer.task.SignerTask;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationPanel extends JPanel {

	private static final long serialVersionUID = -4075726647648686833L;

	private Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Key in the shared config map where the chosen alias is stored, only after the keystore
	 * returns a non-null key for it.
	 */
	private static final String KEY_ALIAS = "key-alias";

	/**
	 * Card names in keyPanel's CardLayout; loadKeys shows the plugged card only when at least one
	 * real alias exists.
	 */
	private static final String KEY_PANEL_PLUGGED = "keyPlugged";
	private static final String KEY_PANEL_UNPLUGGED = "keyUnplugged";

	/**
	 * Card names in mainPanel's CardLayout: the batch table, the all-signed message, and the empty
	 * or failed-load message.
	 */
	private static final String MAIN_PANEL_BATCH_TABLE = "batch-table";
	private static final String MAIN_PANEL_COMPLETE = "batch-complete-view";
	private static final String MAIN_PANEL_NO_BATCH = "no-batch-view";

	private HttpService httpService;
	private KeyStoreService ksService;
	private PDFService pdfService;
	private AppService appService;
	private JsonService jsonService;

	/**
	 * Map handed in by the caller and shared with it; this class only writes KEY_ALIAS into it.
	 */
	private Map<String, Object> config;

	private JPanel keyPanel;

	/**
	 * One reload icon sits on each key card, so one stays visible whichever card is shown; both
	 * call loadKeys.
	 */
	private FlatActionIcon btnKeyReload1;
	private FlatActionIcon btnKeyReload2;
	/**
	 * Created in addPluggedPanel; the unplugged card has its own disabled local combo of the same
	 * name.
	 */
	private JComboBox<String> cmbSignature;
	private JComboBox<Integer> cmbFinancialYears;

	/**
	 * Filled by the financial-year loader; an empty list when the service returns null or nothing.
	 */
	private List<Integer> financialYears;

	private JPanel mainPanel;

	private JTable tblBatch;
	private BatchModel batchModel;

	private RoundedButton btnBatchReload;
	private JButton btnSignInAll;

	/**
	 * Daemon timer, so a scheduled key poll never keeps the JVM alive after the window closes.
	 */
	private Timer keyMonitorTimer = new Timer("KeyMonitor", true);

	/**
	 * Makes initialize a no-op after its first full run.
	 */
	private boolean initialized;

	/**
	 * True from signRecords until clearProcess; signRecords and clearProcess write the field
	 * directly, so volatile keeps those writes visible to the synchronized accessors and the timer
	 * thread.
	 */
	private volatile boolean processing;
	/**
	 * True from the start of loadBatches until one of its callbacks runs, or until setting up the
	 * worker throws.
	 */
	private volatile boolean loadingBatches;

	/**
	 * FIFO of row indices clicked for single-row signing; the head is the row in flight. Created
	 * in load(), so load() must run before any row Sign button is used.
	 */
	private List<Integer> signInIndex;

	/**
	 * Builds the UI only; no timer, keystore read or network call starts until load() is called.
	 */
	public ApplicationPanel(HttpService httpService, KeyStoreService ksService, PDFService pdfService,
			AppService appService, JsonService jsonService, Map<String, Object> config) {
		this.httpService = httpService;
		this.ksService = ksService;
		this.pdfService = pdfService;
		this.appService = appService;
		this.jsonService = jsonService;
		this.config = config;

		initialize();
	}

	public synchronized boolean isProcessing() {
		return processing;
	}

	public synchronized void setProcessing(boolean processing) {
		this.processing = processing;
	}

	public synchronized boolean isLoadingBatches() {
		return loadingBatches;
	}

	public synchronized void setLoadingBatches(boolean loadingBatches) {
		this.loadingBatches = loadingBatches;
	}

	/**
	 * Reads the background image on every repaint and draws it at the top-left; a read failure is
	 * rethrown unchecked as ApplicationException.
	 */
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		try {
			BufferedImage backgroundImage = Utils.getImage("images/app-bg.png");
			g.drawImage(backgroundImage, 0, 0, this);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}
	}

	public void load() {
		logger.info("Loading panel details...");
		// The first poll runs at once (delay 0), then every 5000 ms on the timer's own thread.
		keyMonitorTimer.scheduleAtFixedRate(new KeyMonitorTask(), 0, 5000);

		loadFinancialYears();

		signInIndex = new ArrayList<Integer>();
	}

	/**
	 * Does nothing while signing or another load is running, so a reload cannot replace rows a
	 * signer task is using. The model is cleared before the request, so the table empties straight
	 * away.
	 */
	protected void loadBatches(Integer financialYear) {
		logger.debug("Loading batches...");

		if (!(isProcessing() || isLoadingBatches())) {
			try {
				setLoadingBatches(true);
				batchModel.clearRecords();

				// On success, a null or empty list shows the no-batch card; otherwise the table
				// card is shown and filled.
				BatchLoadingTask worker = new BatchLoadingTask(httpService, new Callback<List<Map<String, Object>>>() {
					@Override
					public void handle(List<Map<String, Object>> batches) {
						((CardLayout) mainPanel.getLayout()).show(mainPanel,
								CollectionUtils.isEmpty(batches) ? MAIN_PANEL_NO_BATCH : MAIN_PANEL_BATCH_TABLE);
						onBathListLoad(batches);

						setLoadingBatches(false);
					}
				}, new ExceptionCallbak(ApplicationPanel.this, false) {
					@Override
					public void handle(Throwable ex) {
						super.handle(ex);

						((CardLayout) mainPanel.getLayout()).show(mainPanel, MAIN_PANEL_NO_BATCH);

						setLoadingBatches(false);
					}
				}, financialYear);

				worker.execute();
			} catch (RuntimeException ex) {
				setLoadingBatches(false);
			}
		} else {
			logger.debug("Skipping batch loading since a process is already running...");
		}
	}

	protected void onBathListLoad(List<Map<String, Object>> batches) {
		logger.debug("Setting baches as: {}", batches);
		// Clearing first makes each load replace the rows rather than append to them.
		batchModel.clearRecords();
		batchModel.addRecords(batches);
	}

	/**
	 * The order of the add calls matters. mainPanel is anchored below keyPanel, and the dropdown
	 * and buttons are anchored above mainPanel. "Sign All" is placed against the year combo's east
	 * edge. cmbSignature is created inside addPluggedPanel, before anything reads it.
	 */
	private synchronized void initialize() {
		logger.debug("Initializing panel with state: {}", initialized);

		if (initialized) {
			return;
		}

		SpringLayout appLayout = new SpringLayout();
		setLayout(appLayout);

		Utils.setFullPanelSize(this);

		// Key panel
		keyPanel = new JPanel();
		keyPanel.setPreferredSize(new Dimension(520, 100));
		keyPanel.setLayout(new CardLayout());
		add(keyPanel);
		appLayout.putConstraint(SpringLayout.WEST, keyPanel, 15, SpringLayout.WEST, this);
		appLayout.putConstraint(SpringLayout.NORTH, keyPanel, 16, SpringLayout.NORTH, this);

		addUnpluggedPanel(keyPanel, KEY_PANEL_UNPLUGGED);
		addPluggedPanel(keyPanel, KEY_PANEL_PLUGGED);

		// Main panel
		mainPanel = new JPanel();
		mainPanel.setPreferredSize(new Dimension(445, 100));
		mainPanel.setLayout(new CardLayout());
		add(mainPanel);
		appLayout.putConstraint(SpringLayout.WEST, mainPanel, 15, SpringLayout.WEST, this);
		// mainPanel stretches between keyPanel and the panel's bottom: 40 px below keyPanel, 15 px
		// in from each side and 40 px up from the bottom.
		appLayout.putConstraint(SpringLayout.NORTH, mainPanel, 40, SpringLayout.SOUTH, keyPanel);
		appLayout.putConstraint(SpringLayout.EAST, mainPanel, -15, SpringLayout.EAST, this);
		appLayout.putConstraint(SpringLayout.SOUTH, mainPanel, -40, SpringLayout.SOUTH, this);

		addNoBatchView();
		addBatchTable(appLayout);
		addCompleteView();

		addFinancialYearDropDown(appLayout);
		addSignAllBtn(appLayout);

		addBatchReloadBtn(appLayout);

		SwingUtils.addBottomPanels(this, -16, -10);

		initialized = true;

		logger.debug("Initialization completed...");
	}

	private void addFinancialYearDropDown(SpringLayout appLayout) {
		// Starts empty; loadFinancialYears later swaps in a model built from the fetched years.
		cmbFinancialYears = new JComboBox<Integer>(new Integer[0]);
		cmbFinancialYears.setEnabled(true);
		cmbFinancialYears.setPreferredSize(new Dimension(190, 28));
		cmbFinancialYears.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The selection is null when the model is empty, and then no load is started.
					Integer year = (Integer) cmbFinancialYears.getSelectedItem();
					if (year != null) {
						loadBatches(year);
					}
				} catch (Exception ex) {
					logger.error(ex.toString(), ex);
					SwingUtils.showError(keyPanel,
							"Unknown error occurred while processing the request, kindly contact the support team");
				}
			}
		});
		add(cmbFinancialYears);
		appLayout.putConstraint(SpringLayout.WEST, cmbFinancialYears, 0, SpringLayout.WEST, mainPanel);
		appLayout.putConstraint(SpringLayout.SOUTH, cmbFinancialYears, -5, SpringLayout.NORTH, mainPanel);
	}

	private void loadFinancialYears() {
		logger.debug("Loading financialYears...");

		// On success the first year in the list has its batches loaded and the combo is rebuilt.
		// For example, [2024, 2023] loads 2024's batches and lists both years. loadBatches is
		// called before the combo's model is replaced.
		FinancialYearLoaderTask worker = new FinancialYearLoaderTask(httpService, new Callback<List<Integer>>() {
			@Override
			public void handle(List<Integer> years) {
				if (years != null && years.size() > 0) {
					financialYears = years;
					loadBatches(financialYears.get(0));
				} else {
					financialYears = new ArrayList<Integer>();
				}
				cmbFinancialYears.setModel(new DefaultComboBoxModel<Integer>(financialYears.toArray(new Integer[0])));
			}
		}, new ExceptionCallbak(ApplicationPanel.this, false));

		worker.execute();
	}

	private void addSignAllBtn(SpringLayout appLayout) {
		btnSignInAll = new JButton("Sign All") {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(120, 28);
			}
		};
		add(btnSignInAll);
		appLayout.putConstraint(SpringLayout.WEST, btnSignInAll, 5, SpringLayout.EAST, cmbFinancialYears);
		appLayout.putConstraint(SpringLayout.SOUTH, btnSignInAll, -5, SpringLayout.NORTH, mainPanel);

		// Checks run in order: a year must be selected, then a non-blank signature.
		// attemptAutoSigning then applies its own checks on loading state and row count.
		btnSignInAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				if (cmbFinancialYears.getSelectedItem() == null) {
					JOptionPane.showMessageDialog(tblBatch, "No Form-16 Batches are available to sign");
				} else {
					String key = (String) cmbSignature.getSelectedItem();

					if (StringUtils.isBlank(key)) {
						JOptionPane.showMessageDialog(tblBatch, "Please select valid signature");
						cmbSignature.requestFocus();
					} else {
						logger.debug("Found valid key: {}", key);
						attemptAutoSigning();
					}
				}
			}
		});
	}

	private void addBatchReloadBtn(SpringLayout appLayout) {
		// Reloads the batches for the selected year; loadBatches may still skip the request if
		// signing or another load is running.
		btnBatchReload = new RoundedButton("Reload Batches", 25) {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(120, 25);
			}
		};
		btnBatchReload.setBackground(new Color(56, 146, 178));
		btnBatchReload.setForeground(new Color(243, 247, 249));
		btnBatchReload.setBorder(false);
		add(btnBatchReload);
		appLayout.putConstraint(SpringLayout.EAST, btnBatchReload, 0, SpringLayout.EAST, mainPanel);
		appLayout.putConstraint(SpringLayout.SOUTH, btnBatchReload, -5, SpringLayout.NORTH, mainPanel);

		btnBatchReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (cmbFinancialYears.getSelectedItem() == null) {
					JOptionPane.showMessageDialog(tblBatch, "No Form-16 Batches are available to sign in");
				} else {
					Integer selectedItem = (Integer) cmbFinancialYears.getSelectedItem();
					loadBatches(selectedItem);
				}
			}
		});
	}

	/**
	 * Shown when a load returns no batches, fails, or when single-row signing has removed every
	 * row. Labels are 8 and 5 points larger than the default label font.
	 */
	private void addNoBatchView() {
		JPanel panel = new JPanel();
		SpringLayout layout = new SpringLayout();
		panel.setLayout(layout);
		panel.setBackground(new Color(241, 228, 188));

		JLabel lbl1 = new JLabel("No Form-16 batches are available to sign!");
		lbl1.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(lbl1);

		Font font = lbl1.getFont();
		lbl1.setFont(new Font(font.getName(), Font.PLAIN, font.getSize() + 8));

		layout.putConstraint(SpringLayout.WEST, lbl1, 0, SpringLayout.WEST, panel);
		layout.putConstraint(SpringLayout.EAST, lbl1, 0, SpringLayout.EAST, panel);
		layout.putConstraint(SpringLayout.NORTH, lbl1, 100, SpringLayout.NORTH, panel);

		JLabel lbl2 = new JLabel("Kindly release the batch from greytHR portal to proceed further");
		lbl2.setHorizontalAlignment(SwingConstants.CENTER);
		panel.add(lbl2);
		lbl2.setFont(new Font(font.getName(), Font.PLAIN, font.getSize() + 5));

		layout.putConstraint(SpringLayout.WEST, lbl2, 0, SpringLayout.WEST, panel);
		layout.putConstraint(SpringLayout.EAST, lbl2, 0, SpringLayout.EAST, panel);
		layout.putConstraint(SpringLayout.NORTH, lbl2, 2, SpringLayout.SOUTH, lbl1);

		mainPanel.add(panel, MAIN_PANEL_NO_BATCH);
	}

	/**
	 * Shown only at the end of a Sign All run in which no row failed (model status is not
	 * STATUS_EXCEPTION).
	 */
	private void addCompleteView() {
		JPanel panel = new JPanel();
		SpringLayout layout = new SpringLayout();
		panel.setLayout(layout);
		panel.setBackground(new Color(207, 238, 209));

		JLabel lbl1 = new JLabel("All the batches are signed successfully!");
		lbl1.setHorizontalAlignment(SwingConstants.CENTER);
		lbl1.setForeground(new Color(15, 70, 90));
		panel.add(lbl1);

		Font font = lbl1.getFont();
		lbl1.setFont(new Font(font.getName(), Font.PLAIN, font.getSize() + 8));

		layout.putConstraint(SpringLayout.WEST, lbl1, 0, SpringLayout.WEST, panel);
		layout.putConstraint(SpringLayout.EAST, lbl1, 0, SpringLayout.EAST, panel);
		layout.putConstraint(SpringLayout.NORTH, lbl1, 100, SpringLayout.NORTH, panel);

		JLabel lbl2 = new JLabel("Kindly release the batch from greytHR portal to proceed further");
		lbl2.setHorizontalAlignment(SwingConstants.CENTER);
		lbl2.setForeground(new Color(15, 70, 90));
		panel.add(lbl2);
		lbl2.setFont(new Font(font.getName(), Font.PLAIN, font.getSize() + 5));

		layout.putConstraint(SpringLayout.WEST, lbl2, 0, SpringLayout.WEST, panel);
		layout.putConstraint(SpringLayout.EAST, lbl2, 0, SpringLayout.EAST, panel);
		layout.putConstraint(SpringLayout.NORTH, lbl2, 2, SpringLayout.SOUTH, lbl1);

		mainPanel.add(panel, MAIN_PANEL_COMPLETE);
	}

	protected void addBatchTable(SpringLayout appLayout) {
		batchModel = new BatchModel();
		tblBatch = new JTable(batchModel);
		tblBatch.createDefaultColumnsFromModel();

		// Shared width for the download, sign and upload progress columns (1 to 3).
		int progressWidth = 95;

		// Handler for the per-row button in column 4; the event's action command is parsed as the
		// row index.
		Action onclickSignIn = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				String key = (String) cmbSignature.getSelectedItem();

				if (StringUtils.isNotBlank(key)) {
					logger.debug("Found valid key: {}", key);
					int index = Integer.valueOf(e.getActionCommand());

					// Signing starts only when the queue is empty, and the index is appended
					// either way, so the head is always the row in flight. For example, clicking
					// row 2 on an empty queue signs row 2 with queue [2]; clicking row 5 meanwhile
					// makes it [2, 5], and row 5 starts after row 2's callback removes the head.
					if (signInIndex.size() == 0) {
						signSingleRecord(index);
					}
					signInIndex.add(index);
				} else {
					JOptionPane.showMessageDialog(tblBatch, "Please select valid signature");
					cmbSignature.requestFocus();
				}
			}
		};

		// Column 0 holds the batch label at 327 px; columns 1 to 3 each render one progress stage
		// read from batchModel.
		setColumnProperties(tblBatch, 0, 327, new BatchLabelRenderer());
		setColumnProperties(tblBatch, 1, progressWidth,
				new ProgressCellRender(batchModel, ProgressCellRender.Type.DOWNLOAD));
		setColumnProperties(tblBatch, 2, progressWidth, new ProgressCellRender(batchModel, ProgressCellRender.Type.SIGN));
		setColumnProperties(tblBatch, 3, progressWidth,
				new ProgressCellRender(batchModel, ProgressCellRender.Type.UPLOAD));

		new ButtonColumn(tblBatch, onclickSignIn, 4);

		// Second table sharing the model and selection
		JTable headerColumn = new JTable(batchModel);
		headerColumn.createDefaultColumnsFromModel();
		// The two tables share one selection model, so a row selected in either is selected in
		// both.
		tblBatch.setSelectionModel(headerColumn.getSelectionModel());
		headerColumn.setBackground(Color.lightGray);
		headerColumn.setColumnSelectionAllowed(false);
		headerColumn.setCellSelectionEnabled(false);

		JViewport jv = new JViewport();
		jv.setView(headerColumn);
		jv.setPreferredSize(headerColumn.getMaximumSize());
		// Turning auto-resize off keeps the preferred widths set above; the scroll pane then
		// scrolls sideways when the columns exceed the view.
		tblBatch.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		JScrollPane scrollPane = new JScrollPane(tblBatch);
		// Lets the table paint over the empty space below the last row.
		tblBatch.setFillsViewportHeight(true);

		mainPanel.add(scrollPane, MAIN_PANEL_BATCH_TABLE);
	}

	/**
	 * Sets the renderer and preferred width of column index; the index must exist in the column
	 * model or the lookup throws.
	 */
	protected void setColumnProperties(JTable jt, int index, int width, TableCellRenderer cellRenderer) {
		jt.getColumnModel().getColumn(index).setCellRenderer(cellRenderer);
		jt.getColumnModel().getColumn(index).setPreferredWidth(width);
	}

	/**
	 * Card shown when the keystore has aliases. It sets the fields btnKeyReload2 and cmbSignature,
	 * which the rest of the panel reads.
	 */
	private void addPluggedPanel(JPanel container, String name) {
		JPanel panel = new JPanel();
		SpringLayout layout = new SpringLayout();
		panel.setLayout(layout);

		container.add(panel, name);

		try {
			panel.setBackground(new Color(207, 238, 209));

			JLabel lblKeyImage = new JLabel(new ImageIcon(Utils.getImage("images/key-plugged.png")));
			panel.add(lblKeyImage);
			layout.putConstraint(SpringLayout.WEST, lblKeyImage, 30, SpringLayout.WEST, panel);
			layout.putConstraint(SpringLayout.NORTH, lblKeyImage, 0, SpringLayout.NORTH, panel);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}

		try {
			btnKeyReload2 = createReloadKeyButton();
			panel.add(btnKeyReload2);
			layout.putConstraint(SpringLayout.EAST, btnKeyReload2, -17, SpringLayout.EAST, panel);
			layout.putConstraint(SpringLayout.NORTH, btnKeyReload2, 36, SpringLayout.NORTH, panel);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}

		cmbSignature = new JComboBox<String>(new String[0]);
		cmbSignature.setPreferredSize(new Dimension(190, 28));
		// Choosing an alias records it in config only if the keystore returns a key for it. The
		// blank first entry added by loadKeys is ignored.
		cmbSignature.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					String alias = (String) cmbSignature.getSelectedItem();

					if (StringUtils.isBlank(alias)) {
						return;
					}

					PrivateKey key = ksService.getKey(alias);

					if (key != null) {
						config.put(KEY_ALIAS, alias);
					}
				} catch (Exception ex) {
					logger.error(ex.toString(), ex);
					SwingUtils.showError(keyPanel,
							"Unknown error occurred while processing the request, kindly contact the support team");
				}
			}
		});
		panel.add(cmbSignature);
		// Keeps the signature combo 5 px left of the reload icon, with both tops 36 px below the
		// card's top.
		layout.putConstraint(SpringLayout.EAST, cmbSignature, -5, SpringLayout.WEST, btnKeyReload2);
		layout.putConstraint(SpringLayout.NORTH, cmbSignature, 36, SpringLayout.NORTH, panel);
	}

	/**
	 * Card shown when no alias is found: an animated warning image, an insert-token message, a
	 * disabled placeholder combo and a reload icon.
	 */
	private void addUnpluggedPanel(JPanel container, String name) {
		JPanel panel = new JPanel();
		SpringLayout layout = new SpringLayout();
		panel.setLayout(layout);

		container.add(panel, name);

		try {
			panel.setBackground(new Color(244, 245, 159));
			// The GIF is built from its raw bytes, and the label is made the icon's image observer
			// so the label repaints as each animation frame arrives.
			ImageIcon icon = new ImageIcon(IOUtils.toByteArray(Utils.getResourceAsStream("images/key-error.gif")));
			JLabel lblKeyImage = new JLabel(icon);
			icon.setImageObserver(lblKeyImage);
			panel.add(lblKeyImage);
			layout.putConstraint(SpringLayout.WEST, lblKeyImage, 30, SpringLayout.WEST, panel);
			layout.putConstraint(SpringLayout.NORTH, lblKeyImage, 0, SpringLayout.NORTH, panel);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}

		JPanel msgPanel = new JPanel();
		msgPanel.setBackground(new Color(238, 133, 59));
		msgPanel.setPreferredSize(new Dimension(225, 28));
		msgPanel.add(new JLabel("Please insert the token!"));

		panel.add(msgPanel);
		layout.putConstraint(SpringLayout.EAST, msgPanel, -17, SpringLayout.EAST, panel);
		layout.putConstraint(SpringLayout.SOUTH, msgPanel, -10, SpringLayout.SOUTH, panel);

		// Local variable that shadows the field; this combo is for display only and is never read.
		JComboBox<String> cmbSignature = new JComboBox<String>(new String[] { "Missing" });
		cmbSignature.setEnabled(false);
		cmbSignature.setPreferredSize(new Dimension(190, 28));
		panel.add(cmbSignature);
		layout.putConstraint(SpringLayout.WEST, cmbSignature, 0, SpringLayout.WEST, msgPanel);
		layout.putConstraint(SpringLayout.SOUTH, cmbSignature, -8, SpringLayout.NORTH, msgPanel);

		try {
			btnKeyReload1 = createReloadKeyButton();
			panel.add(btnKeyReload1);
			layout.putConstraint(SpringLayout.EAST, btnKeyReload1, 0, SpringLayout.EAST, msgPanel);
			layout.putConstraint(SpringLayout.SOUTH, btnKeyReload1, -6, SpringLayout.NORTH, msgPanel);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * Both key cards get one of these; a failed reload is passed to SwingUtils.logException
	 * instead of propagating out of the listener.
	 */
	protected FlatActionIcon createReloadKeyButton() throws IOException {
		FlatActionIcon btnKeyReload = new FlatActionIcon("images/icons/reload.png");
		btnKeyReload.setPreferredSize(new Dimension(32, 32));
		btnKeyReload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					loadKeys();
				} catch (Exception ex) {
					SwingUtils.logException(logger, ex);
				}
			}
		});

		return btnKeyReload;
	}

	/**
	 * Returns the keystore's alias list. loadKeys inserts into this list, so it must be
	 * modifiable.
	 */
	private List<String> getAliases() {
		return ksService.getAliases();
	}

	private String[] getAliasesArray(List<String> aliases) {
		return aliases.toArray(new String[0]);
	}

	/**
	 * Runs on the timer thread every 5 s. It reloads keys only while the signature combo has no
	 * selected item, so a chosen key is not reset under the user.
	 */
	private class KeyMonitorTask extends TimerTask {

		@Override
		public void run() {
			logger.info("Reloading keys from monitor task");

			// The blank entry counts as no key chosen, so the store is polled until one is picked;
			// not while the list is open, which a reload would close.
			if (StringUtils.isBlank((String) cmbSignature.getSelectedItem()) && !cmbSignature.isPopupVisible()) {
				try {
					loadKeys();
				} catch (Exception e) {
					logger.error(e.toString(), e);
					SwingUtils.showError(keyPanel,
							"Unknown error occurred while processing the request, kindly contact the support team");
				}
			} else {
				logger.debug("Skipping reload as a key is already selected");
			}
		}
	}

	/***
	 * Reloads the keystore and refreshes the signature list and key panel
	 * 
	 * @throws IOException
	 * @throws CertificateException
	 * @throws NoSuchAlgorithmException
	 * @throws UnrecoverableKeyException
	 * @throws KeyStoreException
	 */
	protected void loadKeys() throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException,
			CertificateException, IOException {
		logger.info("Reloading keys...");

		// A keystore reload during signing would rebuild the combo the signer task reads its alias
		// from, so it is skipped while processing.
		if (isProcessing()) {
			logger.debug("Skipping batch loading since a process is already running...");
			return;
		}

		ksService.loadKeys();

		List<String> aliases = getAliases();

		logger.info("Found aliases: {}", aliases);

		// The blank first entry lets the combo show no choice, and every sign check treats it as
		// no signature. For example, aliases [k1] become ["", k1] with size 2, so the plugged card
		// shows; no aliases gives [""], size 1, and the unplugged card shows.
		aliases.add(0, "");

		cmbSignature.setModel(new DefaultComboBoxModel<String>(getAliasesArray(aliases)));

		((CardLayout) keyPanel.getLayout()).show(keyPanel,
				aliases.size() > 1 ? KEY_PANEL_PLUGGED : KEY_PANEL_UNPLUGGED);
	}

	/**
	 * Signs only when a non-blank signature is selected, no load is running and the table has at
	 * least one row.
	 */
	protected void attemptAutoSigning() {
		logger.info("Trying to initialize signer...");

		// Sign only when a signature is selected and batches are loaded
		if (StringUtils.isNotBlank((String) cmbSignature.getSelectedItem()) && !isLoadingBatches()
				&& batchModel.getRowCount() > 0) {
			signRecords();
		} else {
			logger.info("Skipping signing attempt as all data points are not filled...");
		}
	}

	/**
	 * The processing check comes first, so a repeat click during signing is only logged; a running
	 * load is reported to the user instead. STATUS_SIGNING is set on the model before row 0 starts,
	 * and a failure while starting the chain resets processing.
	 */
	private void signRecords() {

		if (isProcessing()) {
			logger.warn("Another signing process is under progress, so skipping this request...");
		} else if (isLoadingBatches()) {
			SwingUtils.showError(this, "Please try again as batch informations are being fetched");
		} else {
			try {
				processing = true;
				batchModel.setStatus(BatchModel.STATUS_SIGNING);

				signRecord(0);
			} catch (Exception e) {
				clearProcess(true);
				SwingUtils.logException(logger, this, e);
			}
		}
	}

	/**
	 * Locks every control that could change the year, key or rows while a signer task runs.
	 */
	public void ebablePageControls(boolean enable) {
		tblBatch.setEnabled(enable);
		cmbSignature.setEnabled(enable);
		cmbFinancialYears.setEnabled(enable);
		btnBatchReload.setEnabled(enable);
		btnSignInAll.setEnabled(enable);
	}

	/**
	 * Signs row i, and each callback, on success or on failure, starts row i + 1, so one failed
	 * row does not stop the rest. preventClosing is paired with enableClosing in the last-row
	 * branch of both callbacks. A null record ends the chain at that row.
	 */
	private void signRecord(final int i) {
		if (i < batchModel.getRowCount()) {
			SwingUtils.scrollToVisible(tblBatch, i, 0);

			Record record = batchModel.getRecord(i);

			if (record != null) {
				ebablePageControls(false);

				logger.debug("Processing record: {}", record);

				appService.preventClosing();

				SignerTask task = new SignerTask(httpService, pdfService, jsonService, batchModel, record,
						(String) cmbSignature.getSelectedItem(), new Callback<Void>() {
							@Override
							public void handle(Void context) {
								// For 3 rows, rows 0 and 1 chain onward and row 2 takes the final
								// branch; the completion card and STATUS_COMPLETED appear only if no
								// failure set STATUS_EXCEPTION earlier.
								if (i < (batchModel.getRowCount() - 1)) {
									signRecord(i + 1);
								} else {
									appService.enableClosing();
									ebablePageControls(true);

									if (batchModel.getStatus() != BatchModel.STATUS_EXCEPTION) {
										batchModel.setStatus(BatchModel.STATUS_COMPLETED);

										clearProcess(false);

										((CardLayout) mainPanel.getLayout()).show(mainPanel, MAIN_PANEL_COMPLETE);
									}
								}
							}
						}, new ExceptionCallbak(ApplicationPanel.this, true) {
							@Override
							public void handle(Throwable ex) {
								// STATUS_EXCEPTION marks the run as having a failure, which keeps the
								// success branch from showing the completion card. super then
								// resets processing (this callback was built with true) and
								// reports the error.
								batchModel.setStatus(BatchModel.STATUS_EXCEPTION);

								if (i < (batchModel.getRowCount() - 1)) {
									signRecord(i + 1);
								} else {
									appService.enableClosing();
									ebablePageControls(true);
								}

								super.handle(ex);
							}
						});

				task.execute();
			}
		}
	}

	/**
	 * Signs one queued row. On success the head of the queue is removed first. If the row ended in
	 * ERROR, the callback throws before the row is dropped or the next queued row starts. A
	 * COMPLETED row is removed from the model, the next queued index is signed, and the no-batch
	 * card is shown once no rows remain.
	 */
	private void signSingleRecord(final int i) {
		SwingUtils.scrollToVisible(tblBatch, i, 0);

		Record record = batchModel.getRecord(i);

		ebablePageControls(false);

		SignerTask task = new SignerTask(httpService, pdfService, jsonService, batchModel, record,
				(String) cmbSignature.getSelectedItem(), new Callback<Void>() {
					@Override
					public void handle(Void context) {
						signInIndex.remove(0);

						if (Record.Status.ERROR.equals(batchModel.getRecord(i).getStatus())) {
							throw new RuntimeException();
						}
						if (Record.Status.COMPLETED.equals(batchModel.getRecord(i).getStatus())) {
							batchModel.removeRecord(i);
							// Queued rows below the removed one move up by one.
							signInIndex.replaceAll(index -> index > i ? index - 1 : index);
						}
						if (signInIndex.size() > 0) {
							signSingleRecord(signInIndex.get(0));
						}
						if (batchModel.getRecords().size() == 0) {
							((CardLayout) mainPanel.getLayout()).show(mainPanel, MAIN_PANEL_NO_BATCH);
						}

						ebablePageControls(true);
					}
				}, new ExceptionCallbak(ApplicationPanel.this, true) {
					// Overrides handle without calling super, so processing is not reset and
					// nothing is logged. It empties the queue so that a later Sign click starts
					// signing again, re-enables the controls and offers a retry dialog; OK reloads
					// the batches for the selected year.
					@Override
					public void handle(Throwable ex) {
						signInIndex.clear();
						ebablePageControls(true);

						int displayDialog = JOptionPane.showConfirmDialog(tblBatch,
								"Sign-in failed. Click Sign to re-try.", "Retry", JOptionPane.DEFAULT_OPTION,
								JOptionPane.INFORMATION_MESSAGE);
						if (displayDialog == JOptionPane.OK_OPTION) {
							if (cmbFinancialYears.getSelectedItem() == null) {
								JOptionPane.showMessageDialog(tblBatch, "No Form-16 Batches are available to sign in");
							} else {
								Integer selectedItem = (Integer) cmbFinancialYears.getSelectedItem();
								loadBatches(selectedItem);
							}
						}
					}
				});

		task.execute();
	}

	/**
	 * Only resets processing; the error argument is not used.
	 */
	protected void clearProcess(boolean error) {
		processing = false;
	}

	/**
	 * Failure callback for the worker tasks. It resets processing first when clearProcess is true,
	 * then logs the error and shows it against the given component. The one-argument constructor
	 * defaults to true.
	 */
	class ExceptionCallbak implements Callback<Throwable> {

		private Component component;
		private boolean clearProcess;

		public ExceptionCallbak(Component component) {
			this(component, true);
		}

		public ExceptionCallbak(Component component, boolean clearProcess) {
			this.component = component;
			this.clearProcess = clearProcess;
		}

		@Override
		public void handle(Throwable ex) {
			if (clearProcess) {
				ApplicationPanel.this.clearProcess(true);
			}
			SwingUtils.logException(logger, component, ex);
		}
	}
}
