/*
 * Gives the editor a float panel built on UIFloat, with the same structure as the dialog type.
 * That means a designer bound to each instance and clone, an image preview prop, editor-side
 * layout, components and styles props, and fixed tables for styles, layout managers and extends
 * choices. The undo context and layout verification are both delegated to the designer. Unlike the
 * dialog, one styles list serves every styles prop, and the float reports that it can be marked.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.prop.editor.IDefaultGUnitProvider;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIFloat;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIFloat extends UIFloat implements IEUIPanel, IDefaultGUnitProvider
  {
    /**
     * Returned for every styles prop, whatever argument getSupportedStyles receives. It has
     * outline and box groups that neither dialog list has.
     */
    private static final String[] styleNames =
      {
        "*extends",
        "*font",
        "*bg",
        "*text",
        "*border",
        "*lists",
        "*outline",
        "*margin",
        "*padding",
        "*box",
        "*opacity",
        "*transform",
        "*image"
      };

    /**
     * Recreated for the copy in clone, so it always refers to the instance that owns it.
     */
    private UIContainerDesignerProp designer;

    private ImagePreview imagePreview;

    /**
     * IELayoutMgrDND is the only accepted layout manager type.
     */
    private static final Class<?>[] acceptedLayoutMgrClasses =
      {
        IELayoutMgrDND.class
      };

    private static final Class<?>[] extendsClasses =
      {
        EUIFloat.class
      };

    public EUIFloat()
      {
      designer = new UIContainerDesignerProp(this);
      }

    public EUIFloat(Atom propAtom)
      {
      super(propAtom);
      designer = new UIContainerDesignerProp(this);
      }

    @Override
    public EPanelData createLayout()
      {
      return new EPanelData(Atom.LAYOUT);
      }

    @Override
    public EUIComps createCompsCnr()
      {
      return new EUIComps(Atom.COMPONENTS);
      }

    @Override
    public Styles createStyles()
      {
      return new EditorStyles(Atom.STYLES);
      }

    @Override
    public void addPredefinedPropsImpl() throws PropException
      {
      // Stores the ImagePreview that maybeAddProp returns for Atom.UI_PREVIEW, for use by
      // getImagePreview.
      imagePreview = (ImagePreview) maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
      }

    @Override
    public void getPredefinedProps()
      {
      // After the superclass has run, the preview field is set again from the prop found under
      // Atom.UI_PREVIEW.
      super.getPredefinedProps();
      imagePreview = (ImagePreview) getProp(Atom.UI_PREVIEW, ImagePreview.class);
      }

    @Override
    public EUIComps getCompsCnr()
      {
      return (EUIComps) super.getCompsCnr();
      }

    @Override
    public ImagePreview getImagePreview()
      {
      return imagePreview;
      }

    @Override
    public UIContainerDesignerProp getDesigner()
      {
      return designer;
      }

    @Override
    public IUndoContext getUndoContext()
      {
      // Comes from the designer, so a clone uses the designer that clone installs for it.
      return designer.getUndoContextFromTree();
      }

    @Override
    public Image getCNImage(boolean open)
      {
      return ApplicationUI.getInstance().imageUIFloat;
      }

    @Override
    public String getCNDescriptionType()
      {
      return "Float";
      }

    @Override
    public EUIFloat clone()
      {
      EUIFloat clone = (EUIFloat) super.clone();

      // The copy gets its own designer, bound to the clone rather than to this instance.
      clone.designer = new UIContainerDesignerProp(clone);

      return clone;
      }

    @Override
    public EditorClassReference getClassReference(String actionName, boolean useLocalOnly)
      {
      return getClassReferenceImpl(actionName, useLocalOnly);
      }

    @Override
    public Class<?>[] getPossibleCompChildren()
      {
      return UICOMP_CLASS;
      }

    @Override
    public Class<?>[] getAcceptedLayoutMgrs()
      {
      return acceptedLayoutMgrClasses;
      }

    @Override
    public String getStylesName(EditorStyles stylesProp)
      {
      return "Float styles";
      }

    @Override
    public String[] getSupportedStyles(EditorStyles stylesProp)
      {
      return styleNames;
      }

    @Override
    public Class<?>[] getExtendsPossibleClasses()
      {
      return extendsClasses;
      }

    @Override
    public String getSelectPropDialogTitle()
      {
      return "Select Extends Float";
      }

    @Override
    public ViewerFilter getSelectPropViewerFilter()
      {
      return new SelectPropViewerFilter(extendsClasses);
      }

    @Override
    public boolean verify(PropVerification verifier)
      {
      // Layout is checked only when the inherited checks pass. Then true is returned whatever the
      // layout check reports.
      if (!super.verify(verifier))
        return false;

      designer.verifyComponentLayout(verifier);

      return true;
      }

    @Override
    public GUnit getDefaultValue(Atom propAtom, GUnit defUnit)
      {
      GRect bounds = getBounds();

      // With unset bounds, or for atoms other than cx and cy, the caller's defUnit is returned unchanged.
      if (bounds != null && (propAtom.getAtomName().equals("cx") || propAtom.getAtomName().equals("cy")))
        {
        // Bounds width goes to cx and height to cy. For example, a getCY() of 300 gives new
        // GUnit(300) for cy.
        int i = propAtom.getAtomName().equals("cx") ? bounds.getCX() : bounds.getCY();

        defUnit = new GUnit(i);
        }
      return defUnit;
      }

    @Override
    public boolean canMark()
      {
      // Always reports that the float can be marked.
      return true;
      }
    
    @Override
    public Object[] getTransferProps()
      {
      // Shares the single package-private table of EUIFloat0 across all float instances.
      return EUIFloat0.transferProps;
      }
  }
