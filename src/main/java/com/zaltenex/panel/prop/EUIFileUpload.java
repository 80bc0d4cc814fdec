/*
 * Adds editor behaviour to UIFileUpload: a designer bound to each instance, a styles prop and an
 * image preview added with the predefined props, and the fixed tables the editor asks for. As a
 * leaf component it offers no child classes. Linking is delegated to the shared UI component link
 * helpers. getTransferProps returns the table kept by EUIFileUpload0.
 */
package com.zaltenex.panel.prop;

import com.zaltenex.ApplicationUI;
import com.zaltenex.link.ILinkOperation;
import com.zaltenex.link.LinkData;
import com.zaltenex.prop.editor.dialog.SelectPropViewerFilter;
import com.zaltenex.style.prop.EditorStyles;
import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.prop.Styles;
import com.galvedor.prop.ui.ImagePreview;
import com.galvedor.prop.ui.UIFileUpload;

import java.util.Collection;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;

public class EUIFileUpload extends UIFileUpload implements IEUIComp
  {
    /**
     * Returned for every styles prop, whatever argument getSupportedStyles receives.
     */
    private static final String[] styleNames = new String[]
      {
        "*extends",
        "*bg",
        "*border",
        "*margin",
        "*padding",
        "*font"
      };

    private UICompDesignerProp designer;

    private ImagePreview imagePreview;

    /**
     * Empty, so the editor is offered no child classes for a file upload.
     */
    private static final Class<?>[] possibleChildren = new Class<?>[] {};

    private static final Class<?>[] extendsClasses =
      {
        EUIFileUpload.class
      };

    /**
     * Lists the same four events as the $OnUI entries in EUIFileUpload0.transferProps: create,
     * destroy, focus and upload.
     */
    private static final AnnotationType[] annotationTypes =
      {
        AnnotationType.OnUICreate,
        AnnotationType.OnUIDestroy,
        AnnotationType.OnUIFocus,
        AnnotationType.OnUIUpload
      };

    public EUIFileUpload()
      {
      designer = new UICompDesignerProp(this);
      }

    public EUIFileUpload(Atom propAtom)
      {
      super(propAtom);

      designer = new UICompDesignerProp(this);
      }

    protected Styles createStyles()
      {
      return new EditorStyles(Atom.STYLES);
      }

    @Override
    protected void addPredefinedProps() throws PropException
      {
      // Super runs first. Then the styles prop from createStyles and a new UI_PREVIEW prop are
      // passed through maybeAddProp, and the results are stored in the styles and imagePreview
      // fields.
      super.addPredefinedProps();

      styles = (Styles) maybeAddProp(createStyles());

      imagePreview = (ImagePreview) maybeAddProp(new ImagePreview(Atom.UI_PREVIEW));
      }

    @Override
    public void getPredefinedProps()
      {
      super.getPredefinedProps();
      // This override sets only the preview field, by lookup under Atom.UI_PREVIEW after the
      // superclass has run.
      imagePreview = (ImagePreview) getProp(Atom.UI_PREVIEW, ImagePreview.class);
      }

    @Override
    public ImagePreview getImagePreview()
      {
      return imagePreview;
      }

    @Override
    public UICompDesignerProp getDesigner()
      {
      return designer;
      }

    @Override
    public Image getCNImage(boolean open)
      {
      return ApplicationUI.getInstance().imageUIFileUpload;
      }

    @Override
    public String getCNDescriptionType()
      {
      return "File upload";
      }

    @Override
    public EUIFileUpload clone()
      {
      // A fresh designer bound to the copy replaces the one that super.clone left in the field.
      EUIFileUpload clone = (EUIFileUpload) super.clone();

      clone.designer = new UICompDesignerProp(clone);

      return clone;
      }

    @Override
    public Class<?>[] getPossibleChildren()
      {
      return possibleChildren;
      }

    @Override
    public String getStylesName(EditorStyles styles)
      {
      return "File upload styles";
      }

    @Override
    public String[] getSupportedStyles(EditorStyles styles)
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
      return "Select Extends File upload";
      }

    @Override
    public ViewerFilter getSelectPropViewerFilter()
      {
      // A new filter is made on each call, limited to EUIFileUpload through extendsClasses.
      return new SelectPropViewerFilter(extendsClasses);
      }

    @Override
    public AnnotationType[] getMethodReferenceAnnotationTypes()
      {
      return annotationTypes;
      }

    @Override
    public IStatus isLinkCapable(LinkData linkData)
      {
      // Both link methods delegate to the shared UI component helpers, passing the same LinkData.
      return isUIComponentLinkCapable(linkData);
      }

    @Override
    public Collection<ILinkOperation> getLinkOperations(LinkData linkData)
      {
      return getUIComponentLinkOperations(linkData);
      }
    
    @Override
    public Object[] getTransferProps()
      {
      return EUIFileUpload0.transferProps;
      }
  }
