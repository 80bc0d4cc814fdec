/*
 * Holds the property transfer table for dialogs, which EUIDialog.getTransferProps reads directly,
 * and the editor properties built from it. The table mixes Atom constants with plain strings, and
 * some of the strings join two names with an equals sign.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIDialog0 extends EUIComp0
  {
    static final Object[] transferProps =
      {
        "$",
        "%extends",
        "%extendsPrivate",
        "%extendsFinal",
        Atom.DESCR,
        Atom.THEMES,
        "$text=dialogText",
        Atom.TITLE,
        Atom.MESSAGE,
        Atom.CONTEXT_MENU_REF,
        "floatRef",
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
        "x=dlg_x",
        "y=dlg_y",
        "cx=inner_cx",
        "cy=inner_cy",
        Atom.CSS_CLASSNAME,
        "moveable",
        "closeable",
        "warnEmpty",
        "defaultTextTable"
      };

    /**
     * Built once at class initialization from Activator.setupPanel and the table above.
     * transferProps must stay declared first, because static fields initialize in textual order.
     */
    private static final PropCnrEditorProperties editProperties =
      new PropCnrEditorProperties(Activator.setupPanel, transferProps);

    @Override
    public PropCnrEditorProperties getComponentEditProperties()
      {
      return editProperties;
      }
  }
