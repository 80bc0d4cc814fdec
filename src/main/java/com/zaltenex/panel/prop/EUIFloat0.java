/*
 * Holds the transfer table for float panels, which EUIFloat.getTransferProps returns, and the
 * editor properties built from it. It repeats the dialog's extends, Atom and handler entries but
 * has no Atom.TITLE. It adds size, modality, backdrop and animation entries, most of them paired
 * with a float-prefixed name through an equals sign.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIFloat0 extends EUIComp0
  {
    static final Object[] transferProps =
      {
        "$",
        "%extends",
        "%extendsPrivate",
        "%extendsFinal",
        Atom.DESCR,
        Atom.THEMES,
        Atom.MESSAGE,
        Atom.CONTEXT_MENU_REF,
        Atom.VIRTUALSPACE,
        Atom.PRIMARY,
        Atom.SELECTOR,
        "vsSF",
        "vsBack=dialogBack",
        Atom.CLASS,
        "$OnUIConnect",
        "$OnUICreate",
        "$OnUIDestroy",
        "$OnUIBack",
        "$OnUIFocus",
        "$OnUISelection",
        "$OnUITextChange",
        "$OnUIValueChange",
        "sizeMode=floatSizeMode",
        "cx=floatCX",
        "cy=floatCY",
        Atom.CSS_CLASSNAME,
        "modality=floatModality",
        "backdrop=floatBackdrop",
        "scrimColor=floatScrimColor",
        "blurRadius=floatBlurRadius",
        "phoneMode=floatPhoneMode",
        "floatAnim",
        "floatSpeed",
        "easing=floatEasing",
        "closeOthersAnimated",
        "warnEmpty",
        "defaultTextTable"
      };

    /**
     * Built once when the class initializes; it must follow transferProps because static fields
     * initialize in textual order.
     */
    private static final PropCnrEditorProperties editProperties =
      new PropCnrEditorProperties(Activator.setupPanel, transferProps);

    /**
     * Does nothing beyond the implicit call to the superclass constructor.
     */
    public EUIFloat0()
      {
      }

    @Override
    public PropCnrEditorProperties getComponentEditProperties()
      {
      return editProperties;
      }
  }
