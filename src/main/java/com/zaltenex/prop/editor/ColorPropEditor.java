/*
 * Edits a color property in one property-sheet row, shown as a swatch image, a text label and a
 * "more" button whose popup menu opens a color dialog or toggles the inherited state. A
 * double-click opens the dialog, and a non-primary mouse button opens a drop-down picker. Both
 * paths store the pick in the static last color shared by all instances, set it as the current
 * value and call onUpdate. onUpdate rebuilds the label text, the tooltip and the swatch, then
 * reveals the labels; onUndefined and onDefine(false) hide them again. Palette references (%name)
 * are resolved through the first parent container against the saved scheme.
 */
package com.zaltenex.prop.editor;

import com.zaltenex.color.DesignerPalette;
import com.zaltenex.prop.BaseEditor;
import com.zaltenex.prop.editor.dialog.ColorDialog;
import com.zaltenex.swt.ColorSelectionWidget;
import com.zaltenex.swt.GraphicsGC;
import com.galvedor.ILog;
import com.galvedor.prop.ColorProp;
import com.galvedor.prop.ColorResolver;
import com.galvedor.prop.GColor;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.swt.IzMenu;
import com.galvedor.swt.IzMenuItem;
import com.galvedor.swt.SWTHelper;
import com.galvedor.swt.widget.IZ_Label;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.text.NumberFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

public class ColorPropEditor extends BaseEditor<ColorProp,GColor> implements MouseListener {

   /**
    * Shared by every editor instance. It is the starting color whenever the current value is
    * missing or inherited.
    */
   private static GColor lastColor;

   /**
    * Creates the value lazily so this getter never returns null, unlike getDefaultValue, which
    * reads the field directly.
    */
   public static GColor getLastColor() {
      if (lastColor == null) {
         lastColor = new GColor(0,false);
      }
      return lastColor;
   }

   public static void setLastColor(GColor color) {
      lastColor = color;
   }

   private IZ_Label valueLabel;

   private IZ_Label swatchLabel;

   private int swatchWidth;

   private int swatchHeight;

   private Image swatchImage;

   private NumberFormat percentFormat;

   private String toolTipText;

   private boolean allowAlpha = true;

   private ColorSelectionWidget colorPicker;

   @Override
   protected void create() {
      // OPAQUE, matched case-insensitively, is the only recognized option; it turns off alpha
      // editing in both the picker and the dialog. Any other option is logged and ignored.
      if (options != null) {
         for (String option : options) {
            if (option.equalsIgnoreCase("OPAQUE"))
               allowAlpha = false;
            else
               ILog.SEVERE(getClass(), "Invalid color property editor option \"" + option + "\"");
         }
      }
      createGridLayout(3,0);
      createMoreButton("Display Color Chooser");
      // The parent and both labels share this listener, so a click anywhere in the row reaches
      // mouseDown or mouseDoubleClick.
      parent.addMouseListener(this);
      moreMenu = new IzMenu(more);
      moreMenu.setMenu(more,true).add("Select color...",appUI.getImage("colors.png"),(e)->{ openColorDialog(); }).addSeparator();
      inheritedMenuItem = new IzMenuItem(moreMenu,SWT.CHECK,"Inherited color");
      inheritedMenuItem.addListener(SWT.Selection,(e)->{ onInheritToggled(); });

      // The image takes the full property height, but the label's height hint is two pixels less;
      // onUpdate draws only swatchWidth by swatchHeight into the image's top-left.
      int propHeight = appUI.cyProperty();
      swatchWidth = appUI.cx(45);
      swatchImage = new Image(display,swatchWidth,propHeight);
      GridData gd = new GridData(SWT.LEFT,SWT.CENTER,false,false);
      swatchHeight = gd.heightHint = propHeight - 2;
      swatchLabel = new IZ_Label(parent,SWT.NONE);
      swatchLabel.setBackground(appUI.propEditorBackground);
      swatchLabel.addMouseListener(this);
      swatchLabel.setLayoutData(gd);
      swatchLabel.setImage(swatchImage);
      // Both labels start hidden; onUpdate reveals them once a value exists.
      swatchLabel.setVisible(false);

      gd = new GridData(SWT.FILL,SWT.FILL,true,true);
      gd.horizontalIndent = 2;
      valueLabel = new IZ_Label(parent,SWT.LEFT);
      valueLabel.setBackground(appUI.propEditorBackground);
      valueLabel.addMouseListener(this);
      valueLabel.setLayoutData(gd);
      valueLabel.setVisible(false);

      colorPicker = new ColorSelectionWidget(SWT.NONE,allowAlpha,-1,-1);
      colorPicker.setWidget(swatchLabel.getShell(),swatchLabel,()->{
         String ref = colorPicker.getSelectedReference();
         // A palette reference chosen in the picker takes precedence over its raw color value.
         GColor newColor = ref != null ? GColor.ofRef(ref) : new GColor(colorPicker.getColor(),allowAlpha);
         lastColor = newColor;
         setCurrentValue(newColor);
         onUpdate(newColor);
      });
   }

   @Override
   protected void setColors(Control ...controls) {
      // Ignores the controls passed in and applies the editor colors to the value label only.
      super.setColors(valueLabel);
   }

   @Override
   protected void onDispose() {
      // Releases the image allocated in create; the label keeps showing it until then.
      swatchImage.dispose();
   }

   private IzMenu moreMenu;

   private IzMenuItem inheritedMenuItem;

   @Override
   public void onMore() {
      SWTHelper.showPopupMenu(moreMenu,more);
   }

   /**
    * Opens the {@link ColorDialog}. A property holding a palette reference
    * passes its %ref to the dialog. A color chosen in the dialog becomes the
    * new value and the last used color.
    */
   private void openColorDialog() {
      GColor current = getCurrentValue();
      // A reference starts the dialog at its resolved color, or at the unresolved marker color if
      // it cannot be resolved.
      String refName = (current != null && current.isReference())
            ? current.getRef() : null;
      int color;
      if (refName != null) {
         color = resolveReferenceColor(current);
      } else {
         GColor source = (current == null || current.isInherited()) ? getLastColor() : current;
         color = source.getColor();
      }
      ColorDialog dialog = new ColorDialog(valueLabel.getShell(),color,allowAlpha,getParentProp(),refName);
      GColor result = dialog.open();
      if (result != null) {
         lastColor = result;
         setCurrentValue(result);
         onUpdate(result);
         more.setFocus();
      } else {
         // On cancel with no prior value, the row is defined through the base class; whatever
         // value then exists is redrawn.
         if (current == null)
            onDefine(false);
         GColor value = getCurrentValue();
         if (value != null)
            onUpdate(value);
      }
   }

   private void onInheritToggled() {
      more.setFocus();
      // The check state is read after SWT has toggled it. Unchecking goes through onDefine(false),
      // which also clears the check and hides the labels.
      if (inheritedMenuItem.getSelection()) {
         setCurrentValue(GColor.INHERIT);
         onUpdate(GColor.INHERIT);
      } else
         onDefine(false);
   }

   @Override
   public void onUndefined() {
      // The layout and redraw are skipped when the labels are already hidden.
      if (valueLabel.isVisible()) {
         valueLabel.setVisible(false);
         swatchLabel.setVisible(false);
         inheritedMenuItem.setSelection(false);
         parent.layout(true,true);
         parent.redraw();
      }
   }

   @Override
   public void onUpdate(GColor colorObj) {
      String text, ttt;
      int alpha;
      int color = colorObj.getColor();
      // The top byte is alpha. For 0x80FF8000 the int is negative, so the shift sign-extends, and
      // the mask brings the result back to 128.
      alpha = (color >> 24) & 0xff;
      if (colorObj.isInherited()) {
         inheritedMenuItem.setSelection(true);
         text = "inherit";
         ttt = "Inherited color";

      } else if (colorObj.isReference()) {
         inheritedMenuItem.setSelection(false);
         String refName = colorObj.getRef();
         ColorResolver.Result result = DesignerPalette.resolve(getParentProp(),colorObj,
               DesignerPalette.getSavedScheme());
         String where = DesignerPalette.getSavedFamily() + "/" + DesignerPalette.getSavedScheme();
         // A reference that resolves to an inherited color is treated as unresolved.
         if (result.isResolved() && !result.getColor().isInherited()) {
            color = result.getColor().getColor();
            alpha = (color >> 24) & 0xff;
            text = "%" + refName + "  = #" + hexFormat(color,16) + hexFormat(color,8)
                  + hexFormat(color,0) + "  (" + where + ")";
            ttt = "Palette color reference\n%" + refName + "\nresolves to #"
                  + hexFormat(color,16) + hexFormat(color,8) + hexFormat(color,0) + " in " + where;
         } else {
            color = GColor.UNRESOLVED.getColor();
            alpha = 255;
            text = "%" + refName + "  - unresolved";
            ttt = "Palette color reference\n%" + refName + "\nunresolved: " + result.getDetail();
         }
      } else {
         inheritedMenuItem.setSelection(false);
         // For 0x80FF8000 the text reads "#FF8000  255,128,0  transp 49.8%" when the default
         // locale is English.
         text = "#" + hexFormat(color,16) + hexFormat(color,8) + hexFormat(color,0)
               + "  " + channelText(color,16) + "," + channelText(color,8)
               + "," + channelText(color,0) + "  transp " + transparencyText(color);
         ttt = "Color in RGB\n#" + hexFormat(color,16) + hexFormat(color,8) + hexFormat(color,0)
               + "\n" + channelText(color,16) + "," + channelText(color,8)
               + "," + channelText(color,0);
         if (alpha == 255)
            ttt += "\nfully opaque";
         else
            ttt += "\ntransparency " + transparencyText(color);
         ttt += "\nalpha value " + alpha;
      }
      valueLabel.setText(text);

      toolTipText = ttt;
      swatchLabel.setToolTipText(ttt);
      valueLabel.setToolTipText(ttt);

      // Draws a frame, a white fill and centered sample text, then paints the color over them with
      // its alpha. The text's x is half the spare width, and its baseline sits at half the spare
      // height plus the font ascent.
      GraphicsGC swatchGc = new GraphicsGC(swatchWidth,swatchHeight);
      Graphics2D g2 = swatchGc.getGraphics();
      g2.setColor(new Color(0x606060,false));
      g2.drawRect(0,0,swatchWidth - 1,swatchHeight - 1);
      g2.setColor(Color.WHITE);
      g2.fillRect(1,1,swatchWidth - 2,swatchHeight - 2);
      g2.setFont(new Font("SansSerif",Font.PLAIN,10));
      g2.setColor(new Color(0x7f7f7f,false));
      FontMetrics metrics = g2.getFontMetrics();
      g2.drawString("abc 123",(swatchWidth - metrics.stringWidth("abc 123")) / 2,
            (swatchHeight - metrics.getHeight()) / 2 + metrics.getAscent());
      // Translucent colors show the sample text underneath
      g2.setColor(new Color(color,true));
      g2.fillRect(1,1,swatchWidth - 2,swatchHeight - 2);
      // The AWT result is copied into the persistent SWT image. The temporary image and both GCs
      // are disposed on every update, so repeated updates do not leak resources.
      Image swatch = swatchGc.getImage();
      GC gc = new GC(swatchImage);
      gc.drawImage(swatch,0,0);
      swatch.dispose();
      gc.dispose();
      swatchGc.dispose();

      // The relayout runs only when the labels first appear; later updates just redraw the swatch.
      if (!valueLabel.isVisible()) {
         valueLabel.setVisible(true);
         swatchLabel.setVisible(true);
         parent.layout(true,true);
         parent.redraw();
      }
      swatchLabel.redraw();
   }

   /**
    * Format the hex color portion of the value string.
    *
    * @param color the color
    * @param rightShift shift of color code in the integer RGBA color
    * 
    * @return the formatted code
    */
   public static String hexFormat(int color,int rightShift) {
      // The mask keeps the channel between 0 and 255, so padding to two digits is enough: 0x0A
      // becomes "A" and then "0A".
      String c = Integer.toHexString((color >> rightShift) & 0xff).toUpperCase();
      return c.length() < 2 ? "0" + c : c;
   }

   private String channelText(int color,int rightShift) {
      return Integer.toString((color >> rightShift) & 0xff);
   }

   private String transparencyText(int color) {
      if (percentFormat == null) {
         // The formatter is created once per editor and reused. Alpha 255 gives 0%, alpha 0 gives
         // 100%, and alpha 128 gives 49.8%.
         percentFormat = NumberFormat.getPercentInstance();
         percentFormat.setMaximumFractionDigits(1);
      }
      double alpha = (color >> 24) & 0xff;
      return percentFormat.format(1 - (alpha / 255));
   }

   @Override
   protected String getToolTipText() {
      return toolTipText;
   }

   @Override
   public GColor getDefaultValue() {
      // Returns null until some color has been picked, set or requested through getLastColor.
      return lastColor;
   }

   @Override
   protected GColor getValue(String value) throws Exception {
      // Text is never parsed into a color; any string maps to GColor.NONE.
      return GColor.NONE;
   }

   @Override
   public String formatValue(GColor color) {
      return "";
   }

   @Override
   public void onDefine(boolean invokeMore) {
      more.setFocus();
      // With true, only the popup menu opens. With false, the base class defines the value and the
      // labels are hidden until the next onUpdate.
      if (!invokeMore) {
         super.onDefine(invokeMore);
         swatchLabel.setVisible(false);
         valueLabel.setVisible(false);
         inheritedMenuItem.setSelection(false);
         parent.layout(true,true);
         parent.redraw();
      } else
         onMore();
   }

   /*
    * MouseListener
    */

   @Override
   public void mouseDoubleClick(MouseEvent e) {
      more.setFocus();
      openColorDialog();
   }

   @Override
   public void mouseDown(MouseEvent e) {
      more.setFocus();
      // Button 1 only moves focus. Other buttons seed the picker with the same starting color the
      // dialog would use.
      if (e.button != 1) {
         GColor current = getCurrentValue();
         int color;
         if (current != null && current.isReference())
            color = resolveReferenceColor(current);
         else
            color = (current == null || current.isInherited() ? getLastColor() : current).getColor();
         // The picker gets the parent property as context, the same context used here to resolve
         // references.
         colorPicker.setContext(getParentProp());
         colorPicker.setColor(color);
         colorPicker.showDropDown();
      }
   }

   @Override
   public void mouseUp(MouseEvent e) {
      /* do nothing */ }

   private GProp<?> getParentProp() {
      // Returns null when there is no controller or it reports no parents; only the first parent
      // is used.
      PropCnr[] parents = (propController != null) ? propController.getParents() : null;
      return (parents != null && parents.length > 0) ? (GProp<?>) parents[0] : null;
   }

   private int resolveReferenceColor(GColor reference) {
      ColorResolver.Result result = DesignerPalette.resolve(getParentProp(),reference,
            DesignerPalette.getSavedScheme());
      // Applies the same rule as onUpdate, where an unresolved or inherited result becomes the
      // unresolved marker color.
      return (result.isResolved() && !result.getColor().isInherited())
            ? result.getColor().getColor() : GColor.UNRESOLVED.getColor();
   }
}
