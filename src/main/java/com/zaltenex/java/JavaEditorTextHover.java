/*
 * Shows a designer property as an interactive hover over String literals in the Java editor.
 * getHoverInfo2 finds the DesignerProp at the hover offset in the file's parsed source, and that
 * prop becomes the input of a TooltipInformationControl. The mouse-over control draws the prop
 * tooltip directly under the editor's affordance text. The presenter control used once the hover
 * takes focus wraps it in a scrolled area with links.
 */
package com.zaltenex.java;

import com.zaltenex.editor.PropHelper;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.swt.IzToolTipImpl;
import com.galvedor.prop.GProp;
import com.galvedor.swt.widget.IZ_Link;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.internal.ui.text.java.hover.AbstractJavaEditorTextHover;
import org.eclipse.jface.text.AbstractInformationControl;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IInformationControlExtension2;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * Custom text hover providing interactive tooltips with property specifications from Java source in String literals, see {@link JavaManager}.
 */
public class JavaEditorTextHover extends AbstractJavaEditorTextHover {

	/**
	 * The designer property found by getHoverInfo2, reset on each hover request.
	 */
	private DesignerProp hoverProp;

	@Override
	public Object getHoverInfo2(ITextViewer textViewer, IRegion hoverRegion) {
		// Cleared first so a file with no parsed source, or no prop at the offset, returns null
		// and shows no hover.
		hoverProp = null;

		var editorInput = getEditorInputJavaElement();
		if (editorInput != null) {
			var resource = editorInput.getResource();
			if (resource != null && resource.getType() == IResource.FILE) {
				var source = JavaManager.getInstance().getParsedJavaSource(resource);
				if (source != null) 
					hoverProp = source.getDesignerPropFromPositionInString(hoverRegion.getOffset());
			}
		}
		return hoverProp;
	}

	/**
	 * Provides no text hover info, only resets the hover property.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion) {
		hoverProp = null;
		return null;
	}

	@Override
	public IInformationControlCreator getHoverControlCreator() {
		return new IInformationControlCreator() {
			@Override
			public IInformationControl createInformationControl(Shell parent) {
				return new TooltipInformationControl(parent, EditorsUI.getTooltipAffordanceString());
			}
		};
	}

	@Override
	public IInformationControlCreator getInformationPresenterControlCreator() {
		return new IInformationControlCreator() {
			@Override
			public IInformationControl createInformationControl(Shell parent) {
				return new TooltipInformationControl(parent);
			}
		};
	}

	/**
	 * setInput must come first: it stores the prop and calls create(), which builds the widgets in
	 * createContent from it.
	 */
	private static class TooltipInformationControl extends AbstractInformationControl implements IInformationControlExtension2 {
		private DesignerProp prop;
		private boolean showLinks;					// Display linked tooltip instead of mouse-over
		private Composite contentComposite;		// Used for size computation
		private boolean noBrowser;						// Content available but not presentable

		private TooltipInformationControl(Shell parent) {
			// The resizable variant used as presenter, showing scrolled content with links.
			super(parent, true);
			showLinks = true;
		}
		
		private TooltipInformationControl(Shell parent, String statusFieldText) {
			// The mouse-over variant keeps showLinks false and puts the given text in its status
			// field.
			super(parent, statusFieldText);
		}

		@Override
		public void setInput(Object input) {
			prop = (DesignerProp) input;
			create();	
		}

		@Override
		public Point computeSizeHint() {
			var shell = getShell();
			// Packing lays the widgets out at preferred size, so the hint equals the shell's
			// natural size.
			shell.pack();
			return shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		}

		@Override
		public boolean hasContents() {
			// Returning false keeps the hover manager from showing an empty or unpresentable
			// tooltip.
			if (prop == null || noBrowser)
				return false;
			else
				return true;
		}
		@Override
		public Point computeSizeConstraints(int widthInChars, int heightInChars) {
			return super.computeSizeConstraints(widthInChars, heightInChars);
		}

		@Override
		protected void createContent(Composite parent) {
			if (showLinks) {
				var layout = new GridLayout();
				layout.marginHeight = 0;
				layout.marginWidth = 0;
				layout.verticalSpacing = 0;
				parent.setLayout(layout);
				var scrolled = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
				scrolled.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				contentComposite = prop.createCNToolTip(null, null, scrolled);
				// A ScrolledComposite shows its content at the size it has, so the preferred size
				// is set explicitly for scrolling to work.
				contentComposite.setSize(contentComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				scrolled.setContent(contentComposite);
				var separator = new Label(parent, SWT.HORIZONTAL | SWT.SEPARATOR);
				separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	
				var linkData = new GridData(SWT.LEFT, SWT.FILL, true, false);
				linkData.verticalIndent = 1;
				linkData.horizontalIndent = 4;
				var link = new IZ_Link(parent, SWT.NONE);
				link.setLayoutData(linkData);
				link.setForeground(parent.getForeground());
				link.setBackground(parent.getBackground());
				// Called with false, its result decides whether the open link is offered; the
				// listener repeats the call with true when o is chosen.
				var openEntity = PropHelper.doOpenAndFocus(false, (GProp)prop.getPropCnr(), -1);
				link.setText(openEntity ?
						"<a href=\"o\">Open in editor</a> or <a href=\"f\">fit to size</a>" :
							"<a href=\"f\">Fit to size</a>");
				// An href of o opens the property container's entity, and any other link packs the
				// shell to fit its content.
				link.addListener(SWT.Selection, e -> {
					if ("o".equals(e.text)) 
						PropHelper.doOpenAndFocus(true, (GProp)prop.getPropCnr(), -1);
					else
						getShell().pack();
				});
				// Set once the text is known: the link's height plus 3 pixels. The GridData is
				// held by reference, so the pack below uses it.
				linkData.heightHint = link.computeSize(SWT.DEFAULT, SWT.DEFAULT).y + 3;
			} else {
				prop.createCNToolTip(null, null, parent);
			}
			// Content that needs a browser is not presentable without one
			noBrowser = IzToolTipImpl.takeNoBrowser(parent);
			getShell().pack();
		}

		/**
		 * Colour requests are ignored, so the tooltip keeps its current colours.
		 */
		@Override
		public void setForegroundColor(Color foreground) {}

		@Override
		public void setBackgroundColor(Color background) {}

		@Override
		public IInformationControlCreator getInformationPresenterControlCreator() {
			// The focused replacement is always the linked, resizable variant.
			return s -> new TooltipInformationControl(s);
		}
	}

}
