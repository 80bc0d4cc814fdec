/*
 * Shows the licensee, installation and license state reported by an IDesignerLicenseSystem in a
 * two-column SWT grid of labels and read-only fields. It also offers actions to activate, change
 * user, release the installation, extend a trial and change the profile picture. The constructor
 * registers a server listener, then buildUi creates the widgets and ends with refreshDetails,
 * which fills every field and calls updateConnectionState to set the status text and enable
 * buttons from the connected flag and the validate reply. Server callbacks and finished remote
 * operations reach the UI thread through Display.asyncExec or syncExec and end in refreshDetails
 * again. Images and temporary picture files are released in clearProfilePicture, including on
 * dispose.
 */
package com.zaltenex.setup;

import com.zaltenex.ApplicationUI;
import com.zaltenex.editor.PropEditorPart;
import com.galvedor.ILog;
import com.galvedor.Utilities;
import com.galvedor.license.DesignerLicenseGate;
import com.galvedor.license.IDesignerLicenseSystem;
import com.galvedor.license.ILicenceSystemComm;
import com.galvedor.license.ILicenseServerListener;
import com.galvedor.license.ProfilePicture;
import com.galvedor.license.ValidateReply;
import com.galvedor.license.v2.LicenseDocument;
import com.galvedor.license.v2.LicenseState;
import com.galvedor.swt.SWTHelper;
import com.galvedor.text.util.PrettyLocaledTexts;
import com.galvedor.user.IBasicUserInfoDetailNames;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.coobird.thumbnailator.Thumbnails;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * License System page composite.
 */
public class LicenseSystemPageComposite extends Composite implements IBasicUserInfoDetailNames {

  /**
   * Null when no license system is loaded; the constructor then shows only an error composite, and
   * none of the widget fields are assigned.
   */
  private final IDesignerLicenseSystem licenseSystem;
  private final ApplicationUI applicationUI = ApplicationUI.getInstance();
  private final Display display;
  /**
   * Horizontal grid spacing, reused as the vertical indent that separates groups of rows.
   */
  private final int spacing;
  /**
   * Mirror of the server connection; written by serverListener callbacks, which may arrive off the
   * UI thread, and read by updateConnectionState.
   */
  private boolean connected;
  /**
   * Set by refreshDetails when getDetails returns null; updateConnectionState then enables only
   * the change-user button, whatever the reply.
   */
  private boolean noDetails;
  private Text emailText;
  private Text recoveryEmailText;
  private Text developerIdText;
  private Text developerGroupIdText;
  private Text detailsText;
  /**
   * The trial widgets exist only if isTrialMode was true when buildUi ran; refreshDetails tests
   * trialStartText and updateConnectionState tests trialExtendedLink for null before using them.
   */
  private Text trialStartText;
  private Text trialExtensionText;
  private Text trialEndText;
  private int pictureSize;
  private Link pictureLink;
  private Label pictureLabel;
  private GridData pictureLayoutData;
  private GridData detailsLayoutData;
  /**
   * Picture chosen on this page; while it is set, refreshDetails does not fetch the stored picture
   * from the license system.
   */
  private File pictureFile;
  private File tempPictureFile;
  private String lastPicturePath;
  /**
   * Picture fetched from the license system; clearProfilePicture with a true flag deletes its
   * temporaries and drops it.
   */
  private ProfilePicture profilePicture;
  private Label validFromLabel, validToLabel;
  private Text validFromText, validToText;
  /**
   * Kept in fields so refreshDetails can set exclude on them and collapse the validity rows when
   * they are hidden.
   */
  private GridData validFromLayoutData, validToLayoutData;
  private GridData validFromTextLayoutData, validToTextLayoutData;
  private Text installIdText;
  private Text licenseStateText;
  private Link trialExtendedLink;
  private Button activateButton;
  private Button changeUserButton;
  private Button releaseButton;
  private Label statusLabel;
  /**
   * Canonical file whose thumbnail is currently shown, so loadProfilePicture can skip reloading
   * the same file; null when nothing is loaded.
   */
  private File loadedPictureFile;

  /**
   * Each callback flips the flag only on a real change, so repeated notifications queue no extra
   * updates; the UI work runs later on the UI thread through asyncExec.
   */
  private final ILicenseServerListener serverListener = new ILicenseServerListener() {

    @Override
    public void onConnected(ILicenceSystemComm licenseServerComm) {
      if (!connected) {
        connected = true;
        display.asyncExec(() -> updateConnectionState());
      }
    }

    @Override
    public void onClosed(ILicenceSystemComm licenseServerComm) {
      if (connected) {
        connected = false;
        display.asyncExec(() -> updateConnectionState());
      }
    }

  };

  /**
   * With a null license system only an error composite spanning both columns is added; otherwise
   * the listener is registered and the page is built.
   */
  public LicenseSystemPageComposite(Composite parent, IDesignerLicenseSystem licenseSystem) {
    super(parent, SWT.NONE);

    this.licenseSystem = licenseSystem;

    display = parent.getDisplay();

    // Setup layout.
    GridLayout layout = new GridLayout(2, false);
    // Zero margins so the page lines up with its container; only the spacing between columns is
    // set.
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    spacing = layout.horizontalSpacing = applicationUI.s10();
    setLayout(layout);

    if (licenseSystem != null) {
      // preOpen is paired with preClose and addListener with removeListener in the dispose
      // listener, so the license system does not keep a listener to a disposed page.
      licenseSystem.preOpen();
      // Initial state read before the listener is added; later changes arrive through
      // serverListener.
      connected = licenseSystem.isConnected();
      licenseSystem.addListener(serverListener);
      addListener(SWT.Dispose, e -> {
        licenseSystem.removeListener(serverListener);
        licenseSystem.preClose();
        // True also deletes the temporaries of the picture fetched from the license system.
        clearProfilePicture(true);
      });
      buildUi();
    } else {
      Composite c = PropEditorPart.createLicenseExceptionComposite(this, "License System is not loaded");
      c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
    }
  }

  /**
   * Creates the rows in grid order, two controls per row (label, then value), so a control added
   * without a partner or span shifts every following row. It is also called again by changeUser
   * after all children are disposed, and it ends by filling the values through refreshDetails.
   */
  private void buildUi() {
    GridData gd;
    Label label;

    // Title.
    gd = new GridData(SWT.LEFT, SWT.TOP, false, false, 2, 1);
    label = new Label(this, SWT.NONE);
    label.setLayoutData(gd);
    label.setFont(applicationUI.getBoldFont());
    if (licenseSystem == null) {
      label.setText("License System failed to load.");
      return;
    }
    label.setText("zalteNex Licensee:");

    gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    gd.verticalIndent = spacing;
    label = new Label(this, SWT.NONE);
    label.setLayoutData(gd);
    label.setText("Email:");
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gd.verticalIndent = spacing;
    emailText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
    emailText.setLayoutData(gd);
    emailText.setMessage("(no signed in user)");

    gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    label = new Label(this, SWT.NONE);
    label.setLayoutData(gd);
    label.setText("Recovery email:");
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    recoveryEmailText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
    recoveryEmailText.setLayoutData(gd);
    recoveryEmailText.setMessage("(n/a)");

    gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    gd.verticalIndent = spacing;
    label = new Label(this, SWT.NONE);
    label.setLayoutData(gd);
    label.setText("Developer ID:");
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gd.verticalIndent = spacing;
    developerIdText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
    developerIdText.setLayoutData(gd);
    developerIdText.setMessage("(n/a)");

    gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    label = new Label(this, SWT.NONE);
    label.setLayoutData(gd);
    label.setText("Developer Group ID:");
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    developerGroupIdText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
    developerGroupIdText.setLayoutData(gd);
    developerGroupIdText.setMessage("(no group)");

    gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    gd.verticalIndent = spacing;
    label = new Label(this, SWT.NONE);
    label.setLayoutData(gd);
    label.setText("Install ID:");
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gd.verticalIndent = spacing;
    installIdText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
    installIdText.setLayoutData(gd);
    installIdText.setMessage("(n/a)");

    gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
    label = new Label(this, SWT.WRAP);
    label.setLayoutData(gd);
    label.setText("License state:");
    gd = new GridData(SWT.FILL, SWT.TOP, true, false);
    // With a 500-pixel-wide parent the hint stays at 400; with 1000 it becomes 800.
    gd.widthHint = Math.max(400, getParent().getSize().x - 200); // Make it at least a bit wider.
    licenseStateText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
    licenseStateText.setLayoutData(gd);
    licenseStateText.setMessage("(n/a)");

    // Remaining of data may be present only if user is logged in.
    validFromLayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    validFromLayoutData.verticalIndent = spacing;
    validFromLabel = new Label(this, SWT.NONE);
    validFromLabel.setLayoutData(validFromLayoutData);
    validFromLabel.setText("Valid from:");
    validFromTextLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    validFromTextLayoutData.verticalIndent = spacing;
    validFromText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
    validFromText.setLayoutData(validFromTextLayoutData);
    validFromText.setMessage("(no limitation)");

    validToLayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
    validToLabel = new Label(this, SWT.NONE);
    validToLabel.setLayoutData(validToLayoutData);
    validToLabel.setText("Valid to:");
    validToTextLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
    validToText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
    validToText.setLayoutData(validToTextLayoutData);
    validToText.setMessage("(no limitation)");

    // Trial rows are created only when trial mode is on at build time; a later change of mode is
    // only seen after buildUi runs again.
    if (licenseSystem.isTrialMode()) {
      gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      gd.verticalIndent = spacing;
      label = new Label(this, SWT.NONE);
      label.setLayoutData(gd);
      label.setText("Trial start:");
      gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
      gd.verticalIndent = spacing;
      trialStartText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
      trialStartText.setLayoutData(gd);
      trialStartText.setMessage("n/a");

      gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      label = new Label(this, SWT.NONE);
      label.setLayoutData(gd);
      label.setText("Trial end:");
      gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
      trialEndText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
      trialEndText.setLayoutData(gd);
      trialEndText.setMessage("n/a");

      gd = new GridData(SWT.LEFT, SWT.CENTER, false, false);
      trialExtendedLink = new Link(this, SWT.NONE);
      trialExtendedLink.setLayoutData(gd);
      trialExtendedLink.setText("<a href=\"E\">Trial extended by</a>:");
      trialExtendedLink.setToolTipText("Click to extend trial when less than one week remains");
      // updateConnectionState enables this link only for the trial replies while connected.
      trialExtendedLink.addListener(SWT.Selection, e -> extendTrial());
      gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
      trialExtensionText = new Text(this, SWT.SINGLE | SWT.READ_ONLY);
      trialExtensionText.setMessage("(no extension)");
      trialExtensionText.setLayoutData(gd);
    }

    pictureLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
    pictureLayoutData.verticalIndent = spacing;
    pictureLink = new Link(this, SWT.NONE);
    pictureLink.setLayoutData(pictureLayoutData);
    pictureLink.setText("<a href=\"C\">Profile picture</a>:");
    pictureLink.addListener(SWT.Selection, e -> changeProfilePicture());
    pictureLink.setToolTipText("Click to change profile picture.\n\n" //
        + "The image file must be smaller than 1 MB and its\n" //
        + "size 250x250 pixels or larger, preferably square.");

    gd = new GridData(SWT.LEFT, SWT.TOP, false, false);
    gd.verticalIndent = spacing;
    label = new Label(this, SWT.NONE);
    label.setLayoutData(gd);
    label.setText("Licensee information:");
    label.setFont(applicationUI.getBoldFont());

    // Edge length of the thumbnail; the label box below is 4 larger to leave room for its border.
    pictureSize = applicationUI.cx(130);
    detailsLayoutData = new GridData(SWT.LEFT, SWT.TOP, false, false);
    detailsLayoutData.verticalIndent = spacing;
    detailsLayoutData.heightHint = detailsLayoutData.widthHint = detailsLayoutData.minimumHeight = detailsLayoutData.minimumWidth =
        pictureSize + 4;

    // detailsLayoutData is this picture label's layout data, so excluding it hides the picture
    // cell while the details text beside it stays.
    pictureLabel = new Label(this, SWT.BORDER);
    pictureLabel.setLayoutData(detailsLayoutData);
    pictureLabel.setAlignment(SWT.CENTER);

    gd = new GridData(SWT.FILL, SWT.FILL, true, true);
    gd.verticalIndent = spacing;
    detailsText = new Text(this, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.V_SCROLL);
    detailsText.setLayoutData(gd);

    // Separator.
    gd = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
    gd.verticalIndent = spacing;
    new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL).setLayoutData(gd);

    // Four columns: three buttons and the status label, which grabs the remaining width.
    GridLayout buttonComparisonLayout = new GridLayout(4, false);
    buttonComparisonLayout.marginHeight = 0;
    buttonComparisonLayout.marginWidth = 0;
    buttonComparisonLayout.horizontalSpacing = spacing;
    buttonComparisonLayout.marginBottom = spacing;

    gd = new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1);
    gd.verticalIndent = spacing;
    Composite buttonComparison = new Composite(this, SWT.NONE);
    buttonComparison.setLayout(buttonComparisonLayout);
    buttonComparison.setLayoutData(gd);

    gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
    // Common minimum width of the buttons; a button may grow beyond it to fit its text.
    int w  = gd.widthHint = applicationUI.cx(100);
    activateButton = new Button(buttonComparison, SWT.PUSH);
    activateButton.setLayoutData(gd);
    activateButton.setText("&Activate");
    activateButton.addListener(SWT.Selection, e -> activate());

    gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
    gd.widthHint = w;
    changeUserButton = new Button(buttonComparison, SWT.PUSH);
    changeUserButton.setLayoutData(gd);
    changeUserButton.setText("&Change user or password");
    changeUserButton.setToolTipText("Signs you out and opens the sign-in page: sign in again to change your password, or with another account");
    // Measured after setText, so the hint covers the whole caption when it is longer than w.
    gd.widthHint = Math.max(w, changeUserButton.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
    changeUserButton.addListener(SWT.Selection, e -> changeUser());

    gd = new GridData(SWT.FILL, SWT.CENTER, false, false);
    releaseButton = new Button(buttonComparison, SWT.PUSH);
    releaseButton.setLayoutData(gd);
    releaseButton.setText("&Release this installation");
    releaseButton.setToolTipText("Gives up the license of this installation at the license server,\n"
        + "so that zalteNex can be registered on another machine");
    releaseButton.addListener(SWT.Selection, e -> releaseInstallation());

    gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
    gd.horizontalIndent = spacing;
    statusLabel = new Label(buttonComparison, SWT.NONE);
    statusLabel.setLayoutData(gd);

    refreshDetails();
  }

  /**
   * Reads everything anew from the license system and rewrites every field; called after building
   * and after each finished operation. It returns early on a disposed page, because queued
   * callbacks can run after the page is closed.
   */
  private void refreshDetails() {
    if (isDisposed()) {
      return;
    }

    noDetails = false;
    // A null map is replaced by an empty one, so every lookup below yields null and the page shows
    // the signed-out state.
    Map<?, ?> details = licenseSystem.getDetails();
    if (details == null) {
      details = new HashMap<>();
      noDetails = true;
    }
    // The email doubles as the signed-in marker: when it is absent, the validity rows stay hidden
    // and all licensee data below is cleared.
    String s = (String) details.get("IZS-Email");
    emailText.setText(s != null ? s : "");
    installIdText.setText(licenseSystem.getInstallationID());

    // Index 0 is the start and 1 the end, in milliseconds; zero or less means no limit on that
    // side. {0, t} with t > 0 shows both rows, with only Valid to filled and Valid from showing
    // its hint.
    long[] start_end = licenseSystem.getValidityPeriod();
    boolean visible = s != null && //
        (start_end[0] > 0 || start_end[1] > 0);
    validFromLabel.setVisible(visible);
    validToLabel.setVisible(visible);
    validFromText.setVisible(visible);
    validToText.setVisible(visible);
    // exclude removes the hidden widgets from the grid computation; setVisible alone would leave
    // empty rows.
    validFromLayoutData.exclude = validToLayoutData.exclude = //
        validFromTextLayoutData.exclude = validToTextLayoutData.exclude = !visible;
    if (visible) {
      validFromText.setText(start_end[0] > 0 ? Utilities.formatDate(start_end[0]) : "");
      validToText.setText(start_end[1] > 0 ? Utilities.formatDate(start_end[1]) : "");
    }

    if (trialStartText != null) {
      long trialStartedMillis = licenseSystem.getTrialStarted();
      long trialDurationMillis = licenseSystem.getTrialDuration();
      long trialExtensionMillis = licenseSystem.getTrialExtension();

      String trialStart = "";
      String trialEnd = "";
      String trialExtension = "";
      // A start of zero or less means no trial has begun, and all three fields stay empty. A start
      // S with a 30-day duration and a 7-day extension gives an end of S plus 37 days.
      if (trialStartedMillis > 0) {
        trialStart = Utilities.formatDate(trialStartedMillis);
        trialEnd = Utilities.formatDate(trialStartedMillis + trialDurationMillis + trialExtensionMillis);
        // No milliseconds.
        trialExtension = trialExtensionMillis > 0 //
            ? PrettyLocaledTexts.getDefault().decorateDuration(trialExtensionMillis / 1000L, 5L, 1, 3)
            : "";
      }
      trialStartText.setText(trialStart);
      trialEndText.setText(trialEnd);
      trialExtensionText.setText(trialExtension);
    }

    if (s != null) {
      s = (String) details.get("IZS-AdditionalEmail");
      recoveryEmailText.setText(s != null ? s : "");
      String developerId = licenseSystem.getDeveloperID();
      developerIdText.setText(developerId != null ? developerId : "");
      String groupId = licenseSystem.getDeveloperGroupID();
      developerGroupIdText.setText(groupId != null ? groupId : "");

      // Picture.
      visible = false;
      // A picture chosen on this page takes precedence over the stored one and is already shown.
      if (pictureFile != null) {
        visible = true;
      } else {
        try {
          ProfilePicture pp = licenseSystem.getProfilePicture();
          if (pp != null) {
            // loadProfilePicture returns at once when this canonical file is already displayed, so
            // repeated refreshes do not rebuild the image.
            loadProfilePicture(pp.getFile(), pp.getName());
            profilePicture = pp;
            visible = true;
          } else {
            // No stored picture: release any shown image and the fetched picture's temporaries.
            clearProfilePicture(true);
          }
        } catch (IOException e) {
          // An IOException is only logged; visible stays false and the picture cell is hidden.
          ILog.WARNING(getClass(), "Failed creating profile picture file: " + e.getMessage());
        }
      }
      if (!visible) {
        // Forgets the loaded file, so a later load of the same file is not skipped.
        loadProfilePicture(null, null);
      }
      pictureLink.setVisible(visible);
      pictureLabel.setVisible(visible);
      pictureLayoutData.exclude = detailsLayoutData.exclude = !visible;

      // Details.
      StringBuilder sb = new StringBuilder();
      // sep holds the text to put before the next item, so missing fields add no stray spaces or
      // blank lines.
      String sep = "";
      s = (String) details.get("IZS-FullName");
      if (s != null && !s.isEmpty()) {
        sb.append(sep).append(s);
      } else {
        // When there is a full name, FirstName, MiddleName and LastName are not displayed.
        s = (String) details.get("IZS-FirstName");
        if (s != null && !s.isEmpty()) {
          sb.append(sep).append(s);
          sep = " ";
        }
        s = (String) details.get("IZS-MiddleName");
        if (s != null && !s.isEmpty()) {
          sb.append(sep).append(s);
          sep = " ";
        }
        s = (String) details.get("IZS-LastName");
        if (s != null && !s.isEmpty()) {
          sb.append(sep).append(s);
        }
      }
      s = (String) details.get("IZS-JobTitle");
      if (s != null && !s.isEmpty()) {
        sb.append("\n").append(s);
      }
      s = (String) details.get("IZS-CompanyName");
      if (s != null && !s.isEmpty()) {
        sb.append("\n\n").append(s);
      }
      s = (String) details.get("IZS-Address");
      if (s != null && !s.isEmpty()) {
        sb.append("\n").append(s);
      }
      s = (String) details.get("IZS-Address-2");
      if (s != null && !s.isEmpty()) {
        sb.append("\n").append(s);
      }
      s = (String) details.get("IZS-Address-3");
      if (s != null && !s.isEmpty()) {
        sb.append("\n").append(s);
      }
      s = (String) details.get("IZS-StateProvince");
      if (s != null && !s.isEmpty()) {
        sb.append("\n").append(s);
      }
      // Zip code and city share a line: zip 12345 and city Springfield give a newline, then "12345
      // Springfield"; without a zip code the city starts its own line.
      sep = "\n";
      s = (String) details.get("IZS-ZipCode");
      if (s != null && !s.isEmpty()) {
        sb.append("\n").append(s);
        sep = " ";
      }
      s = (String) details.get("IZS-City");
      if (s != null && !s.isEmpty()) {
        sb.append(sep).append(s);
      }
      s = (String) details.get("IZS-Country");
      if (s != null && !s.isEmpty()) {
        sb.append("\n").append(s);
      }
      // The phone block is preceded by a blank line only before its first entry; the mobile number
      // follows on the next line.
      sep = "\n\n";
      s = (String) details.get("IZS-WorkPhone");
      if (s != null && !s.isEmpty()) {
        sb.append(sep).append("Work phone: ").append(s);
        sep = "\n";
      }
      s = (String) details.get("IZS-WorkMobile");
      if (s != null && !s.isEmpty()) {
        sb.append(sep).append("Work mobile: ").append(s);
      }

      // Trimming drops the leading newlines, for example when only the company name is known.
      s = sb.toString().trim();
      detailsText.setText(s.isEmpty() ? "(No information available)" : s);

      // Calculate size hints large enough to avoid scrollbar and resize.
      GC gc = new GC(detailsText);
      gc.setFont(detailsText.getFont());
      Point p = new Point(0, 4);
      for (String part : s.split("\n")) {
        Point ps = gc.stringExtent(part + " ");
        p.x = Math.max(p.x, ps.x);
        p.y += ps.y;
      }
      gc.dispose();
      // On each axis the larger of the measured text and the widget's own preferred size is used.
      Point computedSize = detailsText.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
      GridData layoutData = (GridData) detailsText.getLayoutData();
      layoutData.widthHint = Math.max(p.x, computedSize.x);
      layoutData.heightHint = Math.max(p.y, computedSize.y);
    } else {
      developerIdText.setText("");
      developerGroupIdText.setText("");
      detailsText.setText("");
      pictureLink.setVisible(false);
      pictureLabel.setVisible(false);
      pictureLayoutData.exclude = detailsLayoutData.exclude = true;
    }

    // Every refresh of a live page ends here, so the buttons and the status text match the new
    // data.
    updateConnectionState();
  }

  /**
   * Derives the license state text and the button enabling from the collected facts. All three
   * flags start false, so while disconnected only release can be enabled, through isReleasable.
   * Runs on the UI thread, either from refreshDetails or queued by serverListener.
   */
  private void updateConnectionState() {
    if (isDisposed()) {
      return;
    }

    boolean enableExtendTrial = false;
    boolean enableChangeUser = false;
    boolean enableActivate = false;

    DesignerLicenseGate.Facts facts = SetupWizard.collectFacts(licenseSystem);
    ValidateReply reply = facts.reply();
    licenseStateText.setText(DesignerLicenseGate.describe(facts));

    if (connected) {
      statusLabel.setText("Connected to License Server");
      statusLabel.setForeground(applicationUI.greenForeground);
      // Without details no user is signed in, so only a change of user is offered.
      if (noDetails) {
        enableChangeUser = true;
      } else {
        // Each reply enables a subset of actions; a reply that falls to default leaves all three
        // off.
        switch (reply) {
          case VALID_ACTIVATION_REQUIRED:
          case ACTIVATION_PERIOD_EXHAUSTED:
            enableActivate = enableChangeUser = true;
            break;
          case NOT_REGISTERED:
          case VALID:
            enableActivate = enableChangeUser = true;
            break;
          // Offline validity offers activation but not a change of user.
          case REGISTERED_VALID_OFFLINE:
            enableActivate = true;
            break;
          case VALID_TRIAL:
          case TRAIL_EXPIRED:
            enableExtendTrial = enableActivate = enableChangeUser = true;
            break;
          case REVOKED:
          case EXPIRED:
          case AFTER_VALIDITY_PERIOD:
          case BEFORE_VALIDITY_PERIOD:
          case DEACTIVATED:
          case NOT_VERIFIABLE:
            enableChangeUser = true;
            break;
          case NOT_INITIALIZED:
          case LICENSEE_MISSING:
          case BROKEN:
            enableChangeUser = true;
            break;
          default:
            break;
        }
      }
    } else if (!licenseSystem.isLicenseServerConfigured()) {
      statusLabel.setText("License Server not configured");
      statusLabel.setForeground(null);
    } else {
      statusLabel.setText("Connecting to License Server...");
      statusLabel.setForeground(applicationUI.errorForeground);
    }
    // The link exists only in trial mode.
    if (trialExtendedLink != null) {
      trialExtendedLink.setEnabled(enableExtendTrial);
    }
    changeUserButton.setEnabled(enableChangeUser);
    activateButton.setEnabled(enableActivate);
    // Release depends on the connection and on the license document's state, which is null when
    // there is no document.
    releaseButton.setEnabled(DesignerLicenseGate.isReleasable(connected, getLicenseState()));

    // Layout is redone so new texts and exclude flags take effect.
    layout(true);
  }

  /**
   * Disposes the shown image unless it is the shared error image, and deletes the temporary file.
   * With the flag false, the fetched ProfilePicture and its temporaries are kept, which
   * loadProfilePicture relies on when it only swaps the displayed image.
   */
  private void clearProfilePicture(boolean clearProfilePicture) {
    Image image = pictureLabel.getImage();
    if (image != null && image != applicationUI.imageError) {
      pictureLabel.setImage(null);
      image.dispose();
    }
    if (tempPictureFile != null) {
      tempPictureFile.delete();
      tempPictureFile = null;
    }
    if (profilePicture != null && clearProfilePicture) {
      profilePicture.deleteTemporaries();
      profilePicture = null;
    }
  }

  /**
   * Lets the user pick a JPEG or PNG, clears the current picture both here and in the license
   * system, shows the new one, and stores it only if it loaded. Any exception opens an error
   * dialog; after a load failure the old picture is already removed and the error image is shown.
   */
  private void changeProfilePicture() {
    Shell shell = getShell();
    FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
    if (lastPicturePath != null) {
      fileDialog.setFileName(lastPicturePath);
    }
    fileDialog.setFilterExtensions(new String[] { "*.jpg" + File.pathSeparator + "*.jpeg" + File.pathSeparator + "*.png" });
    String picturePath = fileDialog.open();
    if (picturePath != null && !picturePath.isEmpty()) {
      lastPicturePath = picturePath;
      File pictureFile = Utilities.getCanonicalFile(new File(picturePath));
      try {
        clearProfilePicture(true);
        // Stored pictures are removed before the new file is tried.
        licenseSystem.removeProfilePictures();
        String errorMessage = loadProfilePicture(pictureFile, pictureFile.getPath());
        // The load error is already shown in the label's tooltip beside the error image.
        if (errorMessage != null) {
          return;
        }
        licenseSystem.setProfilePicture(new ProfilePicture(pictureFile));
        // Set only after the picture was stored, so refreshDetails keeps showing this file instead
        // of fetching.
        this.pictureFile = pictureFile;
        refreshDetails();
      } catch (Exception e) {
        MessageDialog.openError(shell, "Profile Picture", "Failed changing profile picture: " + e.getMessage());
      }
    }
  }

  /**
   * Scales the file to fit a pictureSize square and shows it in pictureLabel, returning null on
   * success or the error text on failure. A null file only forgets the loaded file. Canonical
   * paths make two paths to one file compare equal.
   */
  private String loadProfilePicture(File pictureFile, String nameForUser) {
    if (pictureFile == null) {
      loadedPictureFile = null;
      return null;
    }
    pictureFile = Utilities.getCanonicalFile(pictureFile);
    if (pictureFile.equals(loadedPictureFile)) {
      return null; // Already displayed.
    }
    loadedPictureFile = pictureFile;
    clearProfilePicture(false);

    final File picture = pictureFile;
    // One-element array because the lambda cannot assign a local variable.
    final String[] errorMessage = new String[1];
    // showWhile runs the task on the calling UI thread with a busy cursor, so widgets may be
    // touched inside.
    BusyIndicator.showWhile(display, () -> {
      try {
        // Any name not ending in .png is re-encoded as JPEG.
        String format = picture.getName().toLowerCase().endsWith(".png") ? ".png" : ".jpg";

        // The first pass at scale 1.0 only reads the size after EXIF rotation; a 200x300 image
        // gets both the minimum-size note and the not-square warning.
        BufferedImage image = Thumbnails.of(picture).useExifOrientation(true).scale(1.0).asBufferedImage();
        int sourceWidth = image.getWidth(), sourceHeight = image.getHeight();
        image.flush();
        // Warnings only go to the tooltip; they do not stop the image from loading.
        String warning = "File " + nameForUser;
        if (sourceWidth < 250 || sourceHeight < 250) {
          warning += "\nImage size must be at least 250x250 pixels and is " + //
              sourceWidth + "x" + sourceHeight + " pixels";
        }
        if (sourceWidth != sourceHeight) {
          warning += "\nWarning: image is not square, its size is " + sourceWidth + "x" + sourceHeight + " pixels";
        }

        // The second pass fits the image within pictureSize on each side, keeping its proportions,
        // encodes it in the chosen format, and decodes the bytes into an SWT image that the label
        // shows until clearProfilePicture disposes it.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(64000);
        Thumbnails.of(picture).useExifOrientation(true).size(pictureSize, pictureSize).outputQuality(1.0)
            .outputFormat(format.substring(1)).toOutputStream(baos);
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        Image image2 = new Image(display, bais);

        pictureLabel.setImage(image2);
        pictureLabel.setToolTipText(warning);
      } catch (Exception e) {
        // Releases any image set so far before showing the shared error image.
        clearProfilePicture(false);
        pictureLabel.setImage(applicationUI.imageError);
        pictureLabel.setToolTipText(errorMessage[0] = "Failed loading image:\n" + e.getMessage());
      }
      layout(true);
    });
    return errorMessage[0];
  }

  /**
   * A null return means the request was sent, so the page is disabled until the callback runs
   * onTrialExtended on the UI thread through syncExec; a non-null return is a connection failure
   * and is shown at once.
   */
  private void extendTrial() {
    String connectionFailure = licenseSystem.extendTrial(message -> {
      display.syncExec(() -> onTrialExtended(message));
      return null;
    });
    if (connectionFailure == null) {
      SWTHelper.setEnabledRecursive(this, false);
    } else {
      MessageDialog.openError(getShell(), "Extend Trial Error", connectionFailure);
    }
  }

  /**
   * Re-enables the page whether or not the request failed, and refreshes so the new trial end
   * shows.
   */
  private void onTrialExtended(String failure) {
    if (failure != null) {
      MessageDialog.openError(getShell(), "Extend Trial Error", failure);
    }
    SWTHelper.setEnabledRecursive(this, true);
    refreshDetails();
  }

  /**
   * Works like extendTrial, except that an empty string from activate means the license is already
   * active and yields an information dialog instead of an error.
   */
  private void activate() {
    String connectionFailure = licenseSystem.activate(message -> {
      display.syncExec(() -> onActivated(message));
      return null;
    });
    if (connectionFailure == null) {
      SWTHelper.setEnabledRecursive(this, false);
    } else if (!connectionFailure.isEmpty()) {
      MessageDialog.openError(getShell(), "License Activation Error", connectionFailure);
    } else {
      MessageDialog.openInformation(getShell(), "License Activation", "The license is already activated.");
    }
  }

  private void onActivated(String failure) {
    if (failure != null) {
      MessageDialog.openError(getShell(), "License Activation Error", failure);
    }
    SWTHelper.setEnabledRecursive(this, true);
    refreshDetails();
  }

  /**
   * Null when the license system has no license document.
   */
  private LicenseState getLicenseState() {
    LicenseDocument licenseDocument = licenseSystem.getLicenseDocument();
    return (licenseDocument != null //
        ? licenseDocument.getState()
        : null);
  }

  /**
   * Asks for confirmation naming the account (null when there is no document), then starts the
   * release. Unlike activate, the callback uses asyncExec and is skipped once the display is gone,
   * so it does not wait on the UI thread.
   */
  private void releaseInstallation() {
    Shell shell = getShell();
    LicenseDocument licenseDocument = licenseSystem.getLicenseDocument();
    String accountName = (licenseDocument != null ? licenseDocument.getAccountName() : null);
    boolean proceed = MessageDialog.openQuestion(shell, "Release this Installation",
        DesignerLicenseGate.releaseQuestion(accountName));
    if (!proceed) {
      return;
    }
    String connectionMessage = licenseSystem.releaseInstallation(message -> {
      if (!display.isDisposed()) {
        display.asyncExec(() -> onReleased(message));
      }
      return null;
    });
    if (connectionMessage == null) {
      SWTHelper.setEnabledRecursive(this, false);
    } else {
      MessageDialog.openError(shell, "Release this Installation Error", connectionMessage);
    }
  }

  /**
   * Checks for disposal because the queued task may run after the page is closed; it refreshes
   * before any dialog so the page shows the released state behind it.
   */
  private void onReleased(String failure) {
    if (isDisposed()) {
      return;
    }
    SWTHelper.setEnabledRecursive(this, true);
    refreshDetails();
    if (failure != null) {
      MessageDialog.openError(getShell(), "Release this Installation Error", failure);
    } else {
      MessageDialog.openInformation(getShell(), "Release this Installation", DesignerLicenseGate.releasedMessage());
    }
  }

  /**
   * Asks for confirmation only when a developer ID exists, choosing the text by whether license
   * enforcement is on; then signs out, disables the page and runs the registration dialog. A
   * failure containing *LOGOFF* closes the workbench; otherwise all children are disposed and
   * buildUi recreates them, because trial mode and user data may differ.
   */
  private void changeUser() {
    Shell shell = getShell();
    String developerId = licenseSystem.getDeveloperID();
    if (developerId != null && !developerId.isEmpty()) {
      String enforcingWarning = "Are you sure that you wish to change user?\n\n" //
          + "This will invalidate the current license and you will be signed out.\n\n" //
          + "Please confirm that you understand what you are about to do.";
      String ungatedWarning = "You will be signed out, and the setup wizard opens: click \"Next\", " //
          + "then \"choose to Sign In\".\n\n" //
          + "To change your password: sign in again with the same e-mail and your current password, " //
          + "and tick \"Change password\".\n\n" //
          + "To use another account: sign in with that account; zalteNex then makes a new installation for it.\n\n" //
          + "If you cancel the wizard, zalteNex exits.\n\n" //
          + "In IIZI 5.0 nothing is disabled while you are signed out.";
      boolean proceed = MessageDialog.openQuestion(shell, "Change User or Password",
          DesignerLicenseGate.isEnforcing() ? enforcingWarning : ungatedWarning);
      if (!proceed) {
        return;
      }
    }
    licenseSystem.signOut();
    // Refreshes first so the page shows the signed-out state while the dialog is open.
    refreshDetails();

    SWTHelper.setEnabledRecursive(this, false);
    // Repaints the parent now, before the modal dialog takes over.
    getParent().update();

    String connectionFailure = SetupWizard.runRegistrationDialog(shell, licenseSystem);
    if (connectionFailure != null) {
      if (connectionFailure.contains("*LOGOFF*")) {
        PlatformUI.getWorkbench().close();
        return;
      }
      MessageDialog.openError(shell, "Change User Error", connectionFailure);
    }

    for (Control control : getChildren()) {
      control.dispose();
    }
    // Re-enables this composite, which setEnabledRecursive disabled, before the new children are
    // created.
    setEnabled(true);
    // Clears the picture state so the rebuilt page fetches the new user's picture instead of
    // keeping the previous one.
    loadedPictureFile = pictureFile = null;
    buildUi();
  }

}
