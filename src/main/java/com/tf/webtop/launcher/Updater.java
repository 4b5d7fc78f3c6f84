/*
 * Shows the update dialog and reacts to update progress. Class initialization configures Linux
 * fonts and fills static paths, platform name, edition flag and default texts from system
 * properties. The constructor then creates an UpdateTask downloader and overwrites the texts from
 * a localized resource bundle. start() runs run(), which builds and shows the dialog. Button
 * clicks reach actionPerformed, which tells buttons apart by comparing the action command with the
 * current label texts. The downloader reports back through the UpdateListener callbacks, which
 * drive the progress view and, on completion, exit the process.
 */
package com.tf.webtop.launcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Provides automatic updating features.
 */
public class Updater
extends Thread
implements UpdateListener, ActionListener
{
	private static boolean retailEdition;
	public static String platformName;
	public static final int STATUS_NONE = 0;
	public static final int STATUS_DONE = 1;
	public static String executableName;
	public static String home;
	static String sysDir;
	static String iniFileName;
	public static String updateUrl;
	public static String sysFolder;
	static String startButtonLabel;
	static String stopButtonLabel;
	static String cancelButtonLabel;
	static String commentMessage;
	static String updateListMessage;
	static String updateStartMessage;
	static String latestVersionMessage;
	static String updatingMessage;
	static String downloadMessage;
	static String successMessage;
	static String failMessage;
	static String userMessage;
	static String finishMessage;
	static String cancelMessage;
	static String progressTitle;
	static String okButtonLabel;
	static String progressTotalLabel;
	static String updateDirectory;
	static String packageFolder;
	static String updatePropertiesPath;
	static String dialogTitle;
	static String updateAvailableMessage;
	
	public static File getExecutableFile() 
	{
		return new File(home, executableName);
	}
	
	/**
	 * Does nothing without tfo.updater.executable. On Mac the file is passed to the "open"
	 * command; where the installer runs on shutdown, a hook runs it when the JVM exits; elsewhere
	 * it is executed directly. Failures are only printed.
	 */
	public static void launchExecutable()
	{
		if (executableName != null)
		{
			try
			{
				String installPath = getExecutableFile().getCanonicalPath();
				if (Platform.isMac())
				{
					Runtime.getRuntime().exec(new String[] { "open", installPath });
				}
				else if (Platform.runsInstallerOnShutdown())
				{
					Runtime.getRuntime().addShutdownHook(new ShutdownHookTask(installPath));
				}
				else
				{
					Runtime.getRuntime().exec(new String[] { installPath });
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	static boolean isRetailEdition()
	{
		return retailEdition;
	}
	
	/**
	 * Returns "" for retail and "_premium" otherwise; the suffix selects resource keys such as
	 * "title_premium" and the image "update_premium.png".
	 */
	private String getEditionSuffix()
	{
		String path = "";
		if (!isRetailEdition())
		{
			path += "_premium";
		}
		return path;
	}

	UpdateTask downloader;

	JDialog dialog;

	int dialogWidth = 525;

	/**
	 * ImagePanel also reads this as its preferred height, and getDialog uses it with dialogWidth
	 * for centring.
	 */
	int dialogHeight = 350;

	/**
	 * Never shown itself: it owns both dialogs, carries the window icon, is the default message
	 * parent and the MediaTracker's component.
	 */
	Frame frame = new Frame();

	ButtonPanel buttonPanel;

	MainPanel progressView;

	JPanel imagePanel;

	boolean active = true;

	/**
	 * Resource handler
	 */
	ResourceLoader resources;

	final static int bufferSize = 4096;

	/**
	 * Constructor 클래스 생성.
	 */
	public Updater() {
		Image icon = loadImage("/com/tf/webtop/launcher/resources/frame.gif");

		if (icon != null) {
			frame.setIconImage(icon);
		}

		downloader = new UpdateTask();
		downloader.setBufferSize(bufferSize);
		downloader.setListener(this);
		// updateUrl is null when tfo.updater.url is absent.
		downloader.setServerUrl(updateUrl);

		loadResources();
	}

	/**
	 * Set classLoader for the update task.
	 * 
	 * @param classLoader
	 */
	void setClassLoader(ClassLoader classLoader) {
		downloader.setClassLoader(classLoader);
	}

	/**
	 * Load resources.
	 */
	private void loadResources() {
		resources = ResourceLoader.getLoader("com.tf.webtop.launcher.resources.UpdateResource",
				Locale.getDefault(), 
				getClass().getClassLoader());

		String path = getEditionSuffix();

		// All keys are read in one try block, so the first missing key stops the rest, and those
		// later texts keep their static defaults.
		try {
			startButtonLabel = resources.getString("button_start");
			stopButtonLabel = resources.getString("button_stop");
			cancelButtonLabel = resources.getString("button_cancel");
			okButtonLabel = resources.getString("button_ok");
			dialogTitle = resources.getString("title" + path);
			commentMessage = resources.getString("message_comment" + path);
			updateListMessage = resources.getString("message_update_list" + path);
			updateStartMessage = resources.getString("message_update_start");
			latestVersionMessage = resources.getString("message_latest");
			updatingMessage = resources.getString("message_now_update");
			downloadMessage = resources.getString("message_download_comment");
			successMessage = resources.getString("message_success");
			finishMessage = resources.getString("message_finish");
			cancelMessage = resources.getString("message_cancel");
			userMessage = resources.getString("message_user");
			failMessage = resources.getString("message_fail");
			progressTitle = resources.getString("progress_title");
			progressTotalLabel = resources.getString("progress_total");
			updateAvailableMessage = resources.getString("message_update_available");
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// Add client information.
		BufferedReader br = null;
		String buf = null;

		try {
			// The client id comes from the first line that starts with "RegisteredKey" and
			// contains '='. With locale ko_KR on Linux, "RegisteredKey=ab12" yields
			// "ab12:ko_KR:linux". If the file is missing, the client id is not set.
			File fs = new File(sysDir + File.separatorChar + iniFileName);

			if (fs.exists()) {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(fs)));
				while ((buf = br.readLine()) != null) {
					if (buf.startsWith("RegisteredKey")) {
						int idx = buf.indexOf("=");
						if (idx > -1) {
							buf = buf.substring(idx + 1);
							downloader.setClientId(buf + ":" + Locale.getDefault().toString() + ":" + platformName);
							break;
						}
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if (br != null) {
					br.close();
				}
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * Create a dialog
	 * 
	 * @return JDialog instance that is initialized completely
	 */
	private JDialog getDialog() {
		// Built once; later calls only re-centre it. On a 1920 by 1080 screen the location is
		// ((1920-525)/2, (1080-350)/2) = (697, 365).
		if (dialog == null) {
			dialog = new JDialog(frame);

			dialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "escape");
			dialog.getRootPane().getActionMap().put("escape", new UpdateAction(this));

			dialog.setTitle(dialogTitle);

			Container contentPane = dialog.getContentPane();

			contentPane.setLayout(new BorderLayout());
			contentPane.add(getProgressView(), BorderLayout.CENTER);
			contentPane.add(getButtonPanel(), BorderLayout.SOUTH);
			contentPane.add(getImagePanel(), BorderLayout.WEST);

			dialog.setSize(dialogWidth, dialogHeight);
			dialog.setResizable(false);
			dialog.addWindowListener(new WindowCloseListener(this));
		}

		Dimension d = frame.getToolkit().getScreenSize();
		dialog.setLocation((d.width - dialogWidth) / 2, (d.height - dialogHeight) / 2);

		return dialog;
	}

	public void showLatestMessageDefault() {
		showLatestMessage(null);
	}

	public void showLatestMessage(Component parent) {
		showMessageDialog(parent, latestVersionMessage);
	}

	public void showFailureMessageDefault() {
		showFailureMessage(null);
	}

	public void showFailureMessage(Component parent) {
		showMessageDialog(parent, failMessage);
	}

	public void showMessage(String message) {
		showMessageDialog(null, message);
	}

	public void showMessageDialog(Component parent, String message) {
		if (parent == null)
			parent = frame;

		JOptionPane.showMessageDialog(parent, message, dialogTitle, JOptionPane.INFORMATION_MESSAGE);
	}

	JDialog confirmDialog;

	/**
	 * Set only through setConfirmed and read after the modal confirmation dialog closes.
	 */
	private static boolean confirmed;

	public boolean confirmUpdate() {
		return showUpdateConfirmDialog(updateAvailableMessage);
	}

	public boolean showUpdateConfirmDialog(String message) {
		// Only the first call builds the modal dialog and blocks in setVisible(true) until it
		// closes, then returns confirmed; every later call brings the kept dialog to the front and
		// returns false.
		if (confirmDialog == null) {
			confirmDialog = new JDialog(frame, true);

			confirmDialog.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "escape");
			confirmDialog.getRootPane().getActionMap().put("escape", new CloseAction(this));

			Container contentPane = confirmDialog.getContentPane();

			confirmDialog.setTitle(dialogTitle);
			contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));

			// add message
			JLabel msgLabel = new JLabel(message, JLabel.CENTER);
			JPanel msgPanel = new JPanel();
			msgPanel.add(msgLabel, BorderLayout.CENTER);

			// add buttons
			JPanel panel = new JPanel();
			SizedButton confirmButton = null;
			SizedButton cancelButton = null;
			if (Platform.isMac()) {
				Dimension d = new Dimension(98, 28);
				confirmButton = new SizedButton(okButtonLabel, d);
				cancelButton = new SizedButton(cancelButtonLabel, d);
			} else {
				Dimension d = new Dimension(95, 25);
				confirmButton = new SizedButton(okButtonLabel, d);
				cancelButton = new SizedButton(cancelButtonLabel, d);
			}
			confirmButton.addActionListener(new ConfirmListener(this));
			cancelButton.addActionListener(new CancelListener(this));

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 10));
			buttonPanel.add(confirmButton);
			buttonPanel.add(cancelButton);

			// add to panel
			contentPane.add(panel);
			contentPane.add(msgPanel);
			contentPane.add(buttonPanel);
			contentPane.add(new JPanel());

			// Width follows the message, so a label 300 wide gives a dialog 320 wide; the height
			// is always 110.
			confirmDialog.setSize(msgPanel.getPreferredSize().width + 20, 110);
			confirmDialog.setLocationRelativeTo(dialog);
			confirmDialog.setVisible(true);

			return confirmed;
		}
		else {
			confirmDialog.toFront();
			return false;
		}
	}

	static boolean setConfirmed(boolean con) {
		confirmed = con;
		return confirmed;
	}

	public void setActive(boolean flag) {
		active = flag;
	}

	public boolean isActive() {
		return active;
	}

	public void actionPerformed(ActionEvent ae) {
		try {
			String cmd = ae.getActionCommand();
			// Branches are chosen by text, so the labels loaded in loadResources decide which
			// branch runs; any other command returns both panels to view 0.
			if (cmd.equals(startButtonLabel)) {
				// Only when the check reports updates does it switch to view 1 and start the
				// download; otherwise the latest-version message appears.
				if (downloader.checkForUpdates()) {
					getProgressView().getStatusPanel().setTitle(updatingMessage);
					getProgressView().getStatusPanel().setMessage(downloadMessage);

					getProgressView().getProgressPanel().reset();
					getButtonPanel().setView(1);
					getProgressView().switchView(1);

					downloader.start();
					dialog.repaint();
				}
				else {
					showMessageDialog(frame, latestVersionMessage);
				}
			}
			else if (cmd.equals(stopButtonLabel)) {
				exit();
			}
			else if (cmd.equals(cancelButtonLabel)) {
				downloader.cancel();
			}
			else {
				getProgressView().getStatusPanel().setTitle(dialogTitle);
				getProgressView().getStatusPanel().setMessage(commentMessage);
				getProgressView().switchView(0);
				getButtonPanel().setView(0);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			showMessageDialog(frame, failMessage);
		}
	}

	/**
	 * Returns the progress panel.
	 */
	private MainPanel getProgressView() {
		if (progressView == null) {
			progressView = new MainPanel();
		}

		return progressView;
	}

	/**
	 * Close dialog and exit program
	 */
	public void exit() {
		if (dialog != null) {
			dialog.dispose();
		}

		// Ends the JVM with status 0 after disposing the dialog; onComplete and the Stop button
		// rely on this.
		System.exit(0);
	}

	public boolean isDownloadReady() {
		try {
			// Any exception during the check counts as nothing to download.
			return downloader.checkForUpdates();
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the button panel
	 */
	private ButtonPanel getButtonPanel() {
		if (buttonPanel == null) {
			buttonPanel = new ButtonPanel();
			buttonPanel.attachListener(this);
		}

		return buttonPanel;
	}

	/**
	 * Returns the image panel
	 * 
	 * @return 설명서 내용을 나타내는 icon을 포함한 JPanel
	 */
	private JPanel getImagePanel() {
		if (imagePanel == null) {
			String edition = getEditionSuffix();
			String imageName = "update" + edition;
			Image image = loadImage("/com/tf/webtop/launcher/resources/" + imageName + ".png");
			imagePanel = new ImagePanel(this, image); 
		}

		return imagePanel;
	}

	/**
	 * Load image by name and return completely loaded image.
	 * 
	 * @param imageName
	 * @return loaded image instance
	 */
	private Image loadImage(String imageName) {
		Toolkit tk = Toolkit.getDefaultToolkit();
		Image img = tk.createImage(getClass().getResource(imageName));

		if (img != null) {
			// Waits until the image is fully loaded so it is complete before being painted; an
			// interruption is ignored and the image returned as it stands.
			MediaTracker tracker = new MediaTracker(frame);
			tracker.addImage(img, 1);

			try {
				tracker.waitForAll();
			}
			catch (InterruptedException e) {
			}
		}

		return img;
	}

	@Override
	public void run() {
		// Runs on this Updater thread after start(), building the dialog on first use.
		getDialog().setVisible(true);
	}

	public void onTotal( int total )
	{
		// Uses progressView directly, so the dialog must already exist; the file, progress, phase
		// and status callbacks below need the same.
		progressView.getProgressPanel().setTotalSteps( total );
	}
	
	public void onComplete() {
		getProgressView().getStatusPanel().setTitle(dialogTitle);
		getProgressView().getStatusPanel().setMessage(commentMessage);
		getProgressView().switchView(0);
		getButtonPanel().setView(0);
		// The message is modal, so the process exits only after the user dismisses it.
		showMessageDialog(frame, successMessage);
		exit();
	}

	public void onError(String message) {
		getProgressView().getStatusPanel().setTitle(dialogTitle);
		getProgressView().getStatusPanel().setMessage(commentMessage);
		getProgressView().switchView(0);
		getButtonPanel().setView(0);
		// The message text itself is not shown: any non-null message gives the generic failure
		// text, and null gives the permission text.
		if (message != null) {
			showMessageDialog(frame, failMessage);
		}
		else {
			showMessageDialog(frame, userMessage);
		}
	}

	public void onFileStart(String file, int length) {
		progressView.getProgressPanel().setLabel(file);
		// Per-file progress is bounded by the file length, and onFileEnd advances the overall bar
		// by that same length.
		progressView.getProgressPanel().setSecondTotal(length);
	}

	public void onFileEnd(String file, int length) {
		progressView.getProgressPanel().advance(length);
	}
	
	public void onProgress(String filename, int progress)
	{
		progressView.getProgressPanel().advanceSecond( progress );
	}

	public void onPhase(String phase) {
		// The phase argument is ignored; the finishing message is always shown.
		progressView.getStatusPanel().setMessage( finishMessage );
	}
	
	public void onStatus(String file, String status) {
		progressView.getStatusPanel().setMessage(file + " " + status);
	}

	public boolean onCancelled() {
		getProgressView().getStatusPanel().setTitle(dialogTitle);
		getProgressView().getStatusPanel().setMessage(commentMessage);
		getProgressView().switchView(0);
		getButtonPanel().setView(0);
		showMessageDialog(frame, cancelMessage);
		dialog.repaint();
		
		return true;
	}

	public static void main( String[] args ) {
		new Updater().start();
	}

	static {
		if (Platform.isLinux()){
			// Runs during class initialization, before any Updater dialog is created.
			LinuxFontConfigurator.configure();
		}

		home = System.getProperty("tfo.home");
		sysFolder = System.getProperty("tfo.sysfolder");

		updateUrl = System.getProperty("tfo.updater.url");
		executableName = System.getProperty("tfo.updater.executable");

		sysDir = System.getProperty("tfo.sys.dir");
		iniFileName = System.getProperty("tfo.ini.file", "tfoini.properties");
		// Id 1 maps to "win", 3 to "linux", 2 to "mac", and any other id to "win".
		if (Platform.getPlatformId() == 1) {
			platformName = "win";
		}
		else if (Platform.getPlatformId() == 3) {
			platformName = "linux";
		}
		else if (Platform.getPlatformId() == 2) {
			platformName = "mac";
		}
		else
		{
			platformName = "win";
		}
		// These paths join parts with "/" rather than File.separator.
		updateDirectory = home + "/.update";
		packageFolder = sysFolder + "/" + "package";
		updatePropertiesPath = packageFolder + "/update.properties";
		
		// Korean default texts, kept until loadResources replaces them.
		startButtonLabel = "시작";
		stopButtonLabel = "종료";
		cancelButtonLabel = "취소";
		okButtonLabel = "확인";
		dialogTitle = "Sample Suite 자동 업데이트";
		commentMessage = "Sample Suite " + "제품을 항상 최신 상태로 유지 하기 위한\\n" + "자동 업데이트 프로그램입니다.";
		updateListMessage = "Sample Suite Calc\n" + "Sample Suite Write\n" + "Sample Suite Show";
		updateStartMessage = "[시작]을 누르면 업데이트가 시작됩니다.";
		latestVersionMessage = "이미 최신 버전을 사용하고 있습니다.";
		updateAvailableMessage = "최신 버전으로  업데이트가 가능합니다. 업데이트 하시겠습니까?";
		updatingMessage = "업데이트 중";
		downloadMessage = "서버로 부터 파일을 전송받는 중입니다.";
		progressTitle = "전송 파일:";
		progressTotalLabel = "전체 파일";
		successMessage = "업데이트를 완료 하였습니다.";
		finishMessage = "업데이트를 마무리 합니다.";
		cancelMessage = "업데이트를 취소하였습니다.";
		failMessage = "업데이트를 실패하였습니다. 잠시후 다시 시도 하시기 바랍니다.";
		userMessage = "업데이트 권한이 없습니다.";

		// An explicit tf.retail.distribution wins and means retail only when it is "true" in any
		// case; without it the edition is retail unless tfo.premium.edition is "true".
		String property = System.getProperty("tf.retail.distribution");
		if (property == null)
		{
			retailEdition = !Boolean.getBoolean("tfo.premium.edition");
		}
		else
		{
			retailEdition = Boolean.parseBoolean(property);
		}
	}
}
