/*
 * Holds the transfer table for the image component and the editor properties built from it once
 * the class initializes. Its image-specific entries pair a short name with an img_ prefixed one,
 * from $icon=img_image to showProgress=img_progress.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIImage20 extends EUIComp0
  {
    static final Object[] transferProps =
      {
        "$",
        "%extends",
        "%extendsPrivate",
        "%extendsFinal",
        "$icon=img_image",
        Atom.TITLE,
        Atom.TOOLTIP,
        Atom.MESSAGE,
        Atom.BADGE,
        "$OnUICreate",
        "$OnUIDestroy",
        "$OnUIFocus",
        Atom.ENABLED,
        Atom.VISIBLE,
        Atom.CSS_CLASSNAME,
        "types=img_types",
        "min=img_min",
        "max=img_max",
        "size=img_maxsize",
        "circle=img_circle",
        "vp=img_cropsize",
        "showProgress=img_progress"
      };

    /**
     * Must stay after transferProps, as static initialization order requires.
     */
    private static final PropCnrEditorProperties editProperties =
      new PropCnrEditorProperties(Activator.setupPanel, transferProps);

    @Override
    public PropCnrEditorProperties getComponentEditProperties()
      {
      return editProperties;
      }
  }
