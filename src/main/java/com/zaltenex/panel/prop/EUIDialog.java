/*
 * Models a dialog for the editor on top of UIDialog, adding a per-instance designer, an image
 * preview prop and the fixed tables the editor queries. Each constructor and clone builds a
 * UIContainerDesignerProp bound to the owning instance, and the undo context and layout
 * verification both go through that designer. The create methods supply editor-side layout,
 * components and styles props. The two styles props are told apart by their atom when they are
 * named or their styles are listed. getTransferProps hands out the shared table held by
 * EUIDialog0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.java.prop.EditorClassReference;
import com.zaltenex.prop.editor.IDefaultGUnitProvider;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.GRect;
import com.galvedor.prop.GUnit;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIDialog;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIDialog extends UIDialog implements IEUIPanel, IDefaultGUnitProvider
  {
    /**
     * Style groups offered for the frame styles prop, chosen by getSupportedStyles when the prop's
     * atom is Atom.STYLES. Unlike clientStyleNames, it has two entries that start with a dash.
     */
    private static final String[] frameStyleNames =
      {
        "*extends",
        "*font",
        "*bg",
        "*text",
        "-textAlign",
        "-textOverflow",
        "*border",
        "*opacity"
      };

    /**
     * Style groups for any other styles prop, such as the one createClientStyles makes under
     * Atom.CLIENT_STYLES.
     */
    private static final String[] clientStyleNames =
      {
        "*extends",
        "*font",
        "*bg",
        "*text",
        "*border",
        "*lists",
        "*margin",
        "*padding",
        "*opacity",
        "*transform",
        "*image"
      };

    /**
     * Built in each constructor and again in clone, so it always holds a reference to the instance
     * that owns it.
     */
    private UIContainerDesignerProp designer;
    
    private ImagePreview imagePreview;

    /**
     * Returned as is by getAcceptedLayoutMgrs; its single entry is the IELayoutMgrDND type.
     */
    private static final Class<?>[] acceptedLayoutMgrClasses =
      {
        IELayoutMgrDND.class,
      };

    /**
     * Limits the extends choice to EUIDialog, both for getExtendsPossibleClasses and for the
     * filter of the selection dialog.
     */
    private static final Class<?>[] extendsClasses =
      {
        EUIDialog.class
      };

    public EUIDialog()
      {
      designer = new UIContainerDesignerProp(this);
      }

    public EUIDialog(Atom propAtom)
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

    protected Styles createClientStyles()
      {
      return new EditorStyles(Atom.CLIENT_STYLES);
      }

    @Override
    public void addPredefinedPropsImpl() throws PropException
      {
      // Keeps the ImagePreview that maybeAddProp returns for Atom.UI_PREVIEW, so getImagePreview
      // can answer without a lookup.
      imagePreview = (ImagePreview) maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
      }

    @Override
    public void getPredefinedProps()
      {
      // The superclass runs first; then the preview field is set again from the prop found under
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
      return designer.getUndoContextFromTree();
      }

    @Override
    public Image getCNImage(boolean open)
      {
      return ApplicationUI.getInstance().imageUIDialog;
      }

    @Override
    public String getCNDescriptionType()
      {
      return "Dialog";
      }

    @Override
    public EUIDialog clone()
      {
      // The designer is replaced with one bound to the copy, so the clone's undo context and
      // layout checks go through its own designer and not the one built for the source instance.
      EUIDialog clone = (EUIDialog) super.clone();

      clone.designer = new UIContainerDesignerProp(clone);

      return clone;
      }

    @Override
    public EditorClassReference getClassReference(String actionName, boolean useLocalOnly)
      {
      return getClassReferenceImpl(actionName, useLocalOnly);
      }

    @Override
    public Class<?>[] getPossibleChildren()
      {
      // Shares the child class table defined on EUIContainer instead of keeping a separate one.
      return EUIContainer.possibleChildren;
      }

    @Override
    public boolean validateClassInstances(boolean inline, GProp<?>[] props, boolean result)
      {
      if (result)
        return false;

      return true;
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
      // Atoms are compared by reference. Only Atom.STYLES is named as the frame styles; any other
      // styles prop, Atom.CLIENT_STYLES included, is reported as the client area.
      return stylesProp.getPropAtom() == Atom.STYLES ? "Dialog frame styles" : "Client area styles";
      }

    @Override
    public String[] getSupportedStyles(EditorStyles stylesProp)
      {
      return stylesProp.getPropAtom() == Atom.STYLES ? frameStyleNames : clientStyleNames;
      }

    @Override
    public Class<?>[] getExtendsPossibleClasses()
      {
      return extendsClasses;
      }

    @Override
    public String getSelectPropDialogTitle()
      {
      return "Select Extends Dialog";
      }

    @Override
    public ViewerFilter getSelectPropViewerFilter()
      {
      return new SelectPropViewerFilter(extendsClasses);
      }

    @Override
    public GUnit getDefaultValue(Atom propAtom, GUnit defUnit)
      {
      // For cx or cy with known bounds, the default becomes the matching bounds size. For example,
      // bounds with getCX() of 400 turn a cx request into new GUnit(400). Any other atom, or null
      // bounds, returns defUnit unchanged.
      switch (propAtom.getAtomName())
        {
        case "cx":
        case "cy":
          GRect bounds = getBounds();

          if (bounds != null)
            {
            int i = propAtom.getAtomName().equals("cx") ? bounds.getCX() : bounds.getCY();

            defUnit = new GUnit(i);
            }
          break;
        }
      return defUnit;
      }

    @Override
    public boolean verify(PropVerification verifier)
      {
      // Layout checks run only after the inherited checks pass. Once they do, true is returned
      // whatever verifyComponentLayout reports to the verifier.
      if (!super.verify(verifier))
        return false;

      designer.verifyComponentLayout(verifier);

      return true;
      }
    
    @Override
    public Object[] getTransferProps()
      {
      // The array is the package-private table of EUIDialog0, so every dialog returns the same
      // instance.
      return EUIDialog0.transferProps;
      }
  }
