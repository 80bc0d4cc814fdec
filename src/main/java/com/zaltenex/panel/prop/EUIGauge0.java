/*
 * Holds the transfer table for gauge components and the editor properties built from it once at
 * class initialization. Most gauge-specific entries pair a short name with a gauge-prefixed one,
 * such as min=gaugeMin. The table also lists Atom.VSFIELD and a $value entry.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.Activator;
import com.zaltenex.prop.PropCnrEditorProperties;
import com.galvedor.prop.Atom;

public class EUIGauge0 extends EUIComp0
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
        "type=gaugeType",
        "style=gaugeStyle",
        "min=gaugeMin",
        "max=gaugeMax",
        "$OnUICreate",
        "$OnUIDestroy",
        "$OnUIFocus",
        "$OnUIValueChange",
        "$value=gaugeValue",
        Atom.VSFIELD,
        Atom.ENABLED,
        Atom.VISIBLE,
        Atom.CSS_CLASSNAME,
        "area=gaugeArea",
        "mode=gaugeMode",
        "major=gaugeMajor",
        "minor=gaugeMinor",
        "mint=gaugeMint",
        "snap=gaugeSnap",
        "duration=gaugeDuration"
      };

    /**
     * Relies on transferProps being declared above, since static fields initialize in textual
     * order.
     */
    private static final PropCnrEditorProperties editProperties =
      new PropCnrEditorProperties(Activator.setupPanel, transferProps);

    @Override
    public PropCnrEditorProperties getComponentEditProperties()
      {
      return editProperties;
      }
  }
