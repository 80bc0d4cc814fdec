package com.zaltenex.panel;

import com.zaltenex.panel.prop.IEUICompCommon;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorDataPropCnr;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.ui.UIPanelBase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers for the guides of the designer.
 *
 * Guides are stored as named {@link EditorPropCnr} properties in the
 * <code>$guides</code> container of the designer's editor property container.
 */
public final class DesignerGuides {

   /** Name of the property containing the guides. */
   public static final String GUIDES = "$guides";

   /** Pre-created atom for the guides container. */
   public static final Atom GUIDES_ATOM = Atom.get(GUIDES);

   /** Atom name of the integer guide position in each guide container. */
   public static final int char_placeholder_removed_marker = 0;

   /**
    * @return whether the panel has guides
    */
   public static boolean hasGuides(UIPanelBase panel) {
      PropCnr guides = getGuides(panel);
      return guides != null && guides.getPropCount() > 0;
   }

   /**
    * Removes all guides of the panel.
    */
   public static void clearGuides(UIPanelBase panel) {
      PropCnr guides = getGuides(panel);
      if (guides != null)
         guides.getParent().removeProp2(GUIDES_ATOM);
   }

   private static PropCnr getGuides(UIPanelBase panel) {
      EditorPropCnr editorProps = panel instanceof IEUICompCommon c ? c.getEditorPropCnr(false) : null;
      return editorProps != null ? (PropCnr) editorProps.getProp(GUIDES_ATOM, PropCnr.class) : null;
   }
}
