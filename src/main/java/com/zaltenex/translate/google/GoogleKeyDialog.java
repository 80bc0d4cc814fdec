package com.zaltenex.translate.google;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.swt.LineWidget;
import com.zaltenex.translate.TranslatorKeySettings;
import com.galvedor.ILog;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.widget.IZ_CLabel;
import com.galvedor.translate.RequestException;
import com.galvedor.translate.google.Language;
import com.galvedor.translate.google.LanguageInfo;
import com.galvedor.virtual.VirtualThreads;

import java.net.URI;
import java.net.URL;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * The Google Translate key configuration dialog.
 */
class GoogleKeyDialog extends Dialog {

   private Shell shell;
   private Display display;
   private final PropCnr propContainer;
   private Text keyText;
   private Button okButton, cancelButton, validateButton;

   private boolean accepted;

   private RequestException requestException;
   private LanguageInfo[] languageInfos;

   GoogleKeyDialog(Shell parentShell) {
      super(parentShell, SWT.NONE);
      setText("Google Translate Settings");
      propContainer= GoogleTranslate.propertyContainer();
   }

   /**
    * Opens the dialog and returns the user's press of the OK button.
    * @return true if the OK button was pressed on closure of the dialog.
    */
   boolean show() {
      createContents();
      shell.open();
      shell.layout();
      Shell parentShell= getParent();
      Display display= parentShell.getDisplay();
      while (!shell.isDisposed()) {
         if (!display.readAndDispatch()) {
            display.sleep();
         }
      }
      return accepted;
   }

   private void createContents() {
      ApplicationUI appUI= ApplicationUI.getInstance();
      int s10= appUI.s10();
      shell= new Shell(getParent(), SWT.DIALOG_TRIM | SWT.PRIMARY_MODAL);
      shell.setImage(appUI.imageTranslate);
      shell.setText(getText());
      appUI.center(shell, 532, 271);
      display= shell.getDisplay();
      GridLayout gl;
      GridData gd;
      int buttonWidth;
      {
         gl= new GridLayout(1, true);
         gl.marginHeight= 0;
         gl.marginWidth= 0;
         gl.verticalSpacing= 0;
         gl.horizontalSpacing= 0;
         gl.marginTop= 0;
         shell.setLayout(gl);
      }
      {
         gl= new GridLayout(1, true);
         gl.marginLeft= s10;
         gl.marginTop= s10;
         gl.marginHeight= 0;
         gl.marginWidth= 0;
         gl.verticalSpacing= 0;
         gl.horizontalSpacing= 0;
         gl.marginBottom= 0;
      }
      Color background= appUI.background;
      {
         Composite logoHeader= new Composite(shell, SWT.NONE);
         logoHeader.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
         logoHeader.setBackground(background);
         logoHeader.setLayout(gl);
         {
            IZ_CLabel iconLabel= new IZ_CLabel(logoHeader, SWT.NONE);
            iconLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
            iconLabel.setImage(appUI.getImage("google_translate_logo.gif"));
            iconLabel.setBackground(background);
         }
      }
      {
         new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      }
      {
         gl= new GridLayout(3, false);
         gl.marginWidth= s10;
         gl.verticalSpacing= s10;
         gl.marginHeight= s10;
         gl.horizontalSpacing= s10;
         Composite main= new Composite(shell, SWT.NONE);
         main.setLayout(gl);
         main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
         {
            Label infoLabel= new Label(main, SWT.WRAP);
            gd= new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
            infoLabel.setLayoutData(gd);
            infoLabel.setText("To prevent abuse, Google places limits on API requests. " +
                              "An API key allows you to exceed anonymous limits by connecting requests back to your project.");
         }
         {
            Link keyLabel= new Link(main, SWT.NONE);
            keyLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
            keyLabel.setText("Enter the \"Key for server apps (with IP locking)\" that is retrieved from the <a>API Access</a> page on Google API Project.");
            keyLabel.addListener(SWT.Selection, e -> {
               try {
                  URL url= new URI("https://code.google.com/apis/console/").toURL();
                  PlatformUI.getWorkbench().getBrowserSupport().getExternalBrowser().openURL(url);
               } catch (Exception x) {
                  ILog.INFO(GoogleKeyDialog.class, "Failed opening browser to display API Access for Google Translate", x);
               }
            });
         }
         {
            gd= new GridData(SWT.FILL, SWT.CENTER, false, false);
            gd.verticalIndent= 10;
            Label keyLabel= new Label(main, SWT.NONE);
            keyLabel.setText("Key for server apps:");
            keyLabel.setLayoutData(gd);
         }
         {
            gd= new GridData(SWT.FILL, SWT.CENTER, true, false);
            gd.verticalIndent= s10;
            keyText= new Text(main, SWT.BORDER);
            keyText.setLayoutData(gd);
            keyText.setMessage("Enter Key");
            keyText.setTextLimit(50);
            keyText.setFocus();
         }
         {
            gd= new GridData(SWT.LEFT, SWT.CENTER, false, false);
            gd.verticalIndent= s10;
            gd.widthHint= buttonWidth= appUI.cx(80);
            validateButton= new Button(main, SWT.NONE);
            validateButton.setLayoutData(gd);
            validateButton.setText("&Validate");
            keyText.addModifyListener(new ModifyListener() {
               public void modifyText(ModifyEvent e) {
                  validateButton.setEnabled(!keyText.getText().isEmpty());
                  okButton.setEnabled(false);
               }
            });
         }
         Runnable keyValidator= () -> {
            shell.setEnabled(true);
            keyText.setFocus();
            if (requestException == null) {
               TranslatorKeySettings.setKey(propContainer, keyText.getText());
               StringBuilder propLanguages= new StringBuilder();
               StringBuilder logLanguages= new StringBuilder();
               for (LanguageInfo languageInfo : languageInfos) {
                  if (propLanguages.length() > 0) {
                     propLanguages.append('\u0009');
                     logLanguages.append(", ");
                  }
                  propLanguages.append(languageInfo.langID).append(',').append(languageInfo.name);
                  logLanguages.append(languageInfo.langID).append('=').append(languageInfo.name);
               }
               propContainer.setString("languages", propLanguages.toString());
               logConfigured(keyText.getText(), logLanguages.toString());
               Activator.messageBox(shell, "Key verification successful", "Key successfully validated against the Google Translate engine.", SWT.OK | SWT.ICON_INFORMATION);
               okButton.setEnabled(true);
            } else {
               Activator.messageBox(shell, "Key verification failed", "Key failed validation against the Google Translate engine.\n\n" + requestException.getMessage() + ".", SWT.OK | SWT.ICON_ERROR);
               requestException= null;
               validateButton.setEnabled(true);
            }
         };
         validateButton.addListener(SWT.Selection, e -> {
            String serverLockedIP_API_Key= keyText.getText();
            requestException= null;
            validateButton.setEnabled(false);
            shell.setEnabled(false);
            VirtualThreads virtualThreads= VirtualThreads.getVirtualThreads();
            virtualThreads.startThread(() -> {
               try {
                  languageInfos= com.galvedor.translate.google.GoogleTranslate.getLanguages(serverLockedIP_API_Key, Language.English);
               } catch (RequestException x) {
                  requestException= x;
               }
               display.asyncExec(keyValidator);
            }, "GoogleTranslateKeyTester");
         });
      }
      {
         new LineWidget(shell, true, SWT.NONE, 1).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      }
      {
         gl= new GridLayout(2, true);
         gl.marginBottom= s10;
         gl.marginTop= s10;
         gl.verticalSpacing= 0;
         gl.marginHeight= 0;
         gl.marginRight= s10 / 2;
         Composite buttons= new Composite(shell, SWT.NONE);
         buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
         buttons.setLayout(gl);
         {
            gd= new GridData(SWT.FILL, SWT.CENTER, false, false);
            gd.widthHint= buttonWidth;
            okButton= new Button(buttons, SWT.PUSH);
            okButton.setEnabled(false);
            okButton.setLayoutData(gd);
            okButton.setText("OK");
            okButton.addListener(SWT.Selection, e -> {
               accepted= true;
               shell.dispose();
            });
            shell.setDefaultButton(okButton);
         }
         {
            cancelButton= new Button(buttons, SWT.PUSH);
            cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
            cancelButton.setText("Cancel");
            cancelButton.addListener(SWT.Selection, e -> shell.dispose());
         }
      }
      String key= TranslatorKeySettings.getKey(propContainer);
      if (key != null) {
         keyText.setText(key);
      }
      validateButton.setEnabled(!keyText.getText().isEmpty());
   }

   static void logConfigured(String key, String logLanguages) {
      ILog.INFO(GoogleTranslate.class, "Google Translate successfully configured with the Server Key (" +
                                       TranslatorKeySettings.describe(key) + "), supporting translation in languages: " + logLanguages);
   }

}
