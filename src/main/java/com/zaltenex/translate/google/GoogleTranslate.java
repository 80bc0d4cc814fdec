/*
 * Binds the Google translator to workspace properties, which hold its key. The constructor loads
 * the stored key into serverLockedIP_API_Key, configure opens the key dialog and reloads the key
 * after OK, setDemo stores the key from TranslatorKeys, and deconfigure removes it. Each of these
 * skips its property work when no container exists.
 */
package com.zaltenex.translate.google;

import com.zaltenex.WorkspaceProperties;
import com.zaltenex.translate.IEditorTranslator;
import com.zaltenex.translate.TranslatorKeySettings;
import com.zaltenex.translate.TranslatorKeys;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.widgets.Shell;

public class GoogleTranslate extends com.galvedor.translate.google.GoogleTranslate implements IEditorTranslator {

   static PropCnr propertyContainer() {
      return WorkspaceProperties.getPropertyContainer(GoogleTranslate.class);
   }

   public GoogleTranslate() {
      super();
      PropCnr p= propertyContainer();
      if (p != null) {
         this.serverLockedIP_API_Key= TranslatorKeySettings.getKey(p);
      }
   }

   @Override
   public boolean configure(Shell parentShell) {
      GoogleKeyDialog dlg= new GoogleKeyDialog(parentShell);
      // The dialog saves the key itself when validation succeeds, so on OK it only needs to be
      // read back.
      if (dlg.show()) {
         PropCnr p= propertyContainer();
         if (p != null) {
            this.serverLockedIP_API_Key= TranslatorKeySettings.getKey(p);
            return true;
         }
      }
      return false;
   }

   public static void setDemo() {
      PropCnr p= propertyContainer();
      if (p != null) {
         // A null result leaves any stored key unchanged.
         String demoKey= TranslatorKeys.getGoogleKey(); // null when no key is available
         if (demoKey != null) {
            TranslatorKeySettings.setKey(p, demoKey);
         }
      }
   }

   @Override
   public void deconfigure() {
      super.deconfigure();
      PropCnr p= propertyContainer();
      if (p != null) {
         TranslatorKeySettings.removeKey(p);
         // Removed together with the key so no language list outlives it.
         p.removeProp2("languages"); // set by the key dialog
      }
   }
}
