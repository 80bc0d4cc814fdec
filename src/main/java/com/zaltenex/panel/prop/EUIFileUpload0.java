/*
 * Keeps the transfer table for file upload components, which EUIFileUpload.getTransferProps
 * returns, and the editor properties built from it. After the common Atom entries and the four
 * $OnUI handler names, most entries use an equals sign to pair a name with one that carries an
 * upl_ prefix.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIFileUpload0 extends EUIComp0
  {
    static final Object[] transferProps =
      {
        "$",
        "%extends",
        "%extendsPrivate",
        "%extendsFinal",
        Atom.TITLE,
        Atom.TOOLTIP,
        Atom.MESSAGE,
        Atom.BADGE,
        "$OnUICreate",
        "$OnUIDestroy",
        "$OnUIFocus",
        "$OnUIUpload",
        Atom.ENABLED,
        Atom.VISIBLE,
        Atom.CSS_CLASSNAME,
        "multiple=upl_multiple",
        "maxFiles=upl_maxFiles",
        "maxFileSize=upl_maxFileSize",
        "maxTotalSize=upl_maxTotalSize",
        "accept=upl_accept",
        "autoStart=upl_autoStart",
        "capture=upl_capture",
        "group=upl_group",
        "notices=upl_notices",
        "hint=upl_hint",
        "pickText=upl_pickText",
        "uploadText=upl_uploadText",
        "showDrop=upl_showDrop",
        "showPicker=upl_showPicker",
        "showProgress=upl_showProgress",
        "showList=upl_showList",
        "showLog=upl_showLog",
        "allowPause=upl_allowPause",
        "allowCancel=upl_allowCancel",
        "allowRetry=upl_allowRetry"
      };

    /**
     * Created once at class initialization from Activator.setupPanel and the table. transferProps
     * must stay declared first, because static fields initialize in textual order.
     */
    private static final PropCnrEditorProperties editProperties =
      new PropCnrEditorProperties(Activator.setupPanel, transferProps);

    @Override
    public PropCnrEditorProperties getComponentEditProperties()
      {
      return editProperties;
      }
  }
