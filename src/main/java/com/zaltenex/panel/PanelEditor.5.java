package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.zaltenex.editor.PropEditorPart;
import com.zaltenex.editor.PropHelper;
import com.zaltenex.editor.complex.ComplexOperation;
import com.zaltenex.editor.complex.IComplexOperationSelection;
import com.zaltenex.jface.PartAction;
import com.zaltenex.panel.prop.IEUICompCommon;
import com.galvedor.prop.Atom;
import com.galvedor.prop.EditorPropCnr;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.ui.AbsoluteData;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.device.DeviceProp;
import com.galvedor.prop.ui.device.GSimpleDevice;
import com.galvedor.prop.ui.device.GThemes;
import com.galvedor.prop.ui.device.UISchemes;
import com.galvedor.prop.ui.device.UIThemes;
import com.galvedor.swt.DropdownSelectionListener;
import com.galvedor.swt.IzMenuItem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.ToolItem;

public class PanelEditor extends PropEditorPart implements IComplexOperationSelection, IPreviewThemeProvider {
  private final static boolean devMode;

  private static ComponentAction activeEntry;
  UIPanelBase panel;
  private String title;
  private final ArrayList<ViewTransactionCommListener> commListeners = new ArrayList<>();

  // Actions
  private PartAction copyAction2;
  private PartAction gridAction;
  private PartAction centerAction2;
  private PartAction bringForwardAction;

  // Devices
  private static GSimpleDevice defaultDevice;
  private GSimpleDevice currentDevice;
  private ToolItem orientationItem;

  // Themes
  private static String defaultDesktopTheme;
  private static String defaultMobileTheme;
  /**
   * Taken from the static defaults when the editor is created. The selection handlers later write
   * the user's choice back into those statics.
   */
  private String desktopThemeName = defaultDesktopTheme;
  private String mobileThemeName = defaultMobileTheme;
  private final HashMap<UIThemes.Name, IzMenuItem> themeMenuItems = new HashMap<>();
  private IzMenuItem defaultThemeItem;

  // Dark/light scheme
  private static String defaultFamily;
  private static String defaultMode;
  private String currentLabel = defaultFamily;
  private String currentLabelValue = defaultMode;
  private final HashMap<UISchemes.Family, IzMenuItem> familyItems = new HashMap<>();
  private final HashMap<UISchemes.Mode, IzMenuItem> modeItems = new HashMap<>();

  private final SchemePreview schemePreview = new SchemePreview();
  private IzMenuItem savedPreviewItem;
  private final HashMap<UISchemes.Scheme, IzMenuItem> schemeItems = new HashMap<>();

  /**
   * Enables only the menu items of one kind, desktop or mobile. A null list with widenOptions
   * enables every item of that kind. A null list without widenOptions counts as UIThemes.NONE and
   * disables them all. Returns true when a checked item was disabled, so the caller must pick and
   * apply another theme.
   */
  private boolean setThemeSelection(boolean bMobile, UIThemes.Name[] names, boolean widenOptions) {
    if (!widenOptions && null == names) {
      names = UIThemes.NONE;
    }

    boolean bRefreshNeeded = false;

    if (null == names) {
      for (Map.Entry<UIThemes.Name, IzMenuItem> entry : themeMenuItems.entrySet()) {
        UIThemes.Name name = entry.getKey();
        if (name.isMobile == bMobile) {
            entry.getValue().setEnabled(true);
        }
      }
    } else {
      for (Map.Entry<UIThemes.Name, IzMenuItem> entry : themeMenuItems.entrySet()) {
        UIThemes.Name name = entry.getKey();

        if (name.isMobile == bMobile) {
          boolean found = false;

          for (UIThemes.Name n : names) {
            if (n.equals(name)) {
              found = true;
              break;
            }
          }

          IzMenuItem mi = entry.getValue();
          mi.setEnabled(found);

          if (!found && mi.getSelection()) {
            bRefreshNeeded = true;
          }
        }
      }
    }

    return bRefreshNeeded;
  }

  private IzMenuItem addDesktopThemeItem(DropdownSelectionListener dsl, UIThemes.Name n) {
    IzMenuItem mi = dsl.add(n.description, 16,
        e -> {
          IzMenuItem mi1 = IzMenuItem.fromEvent(e);
          if (!mi1.getSelection()) {
            return;
          }
          for (Map.Entry<UIThemes.Name, IzMenuItem> entry : themeMenuItems.entrySet()) {
            UIThemes.Name n1 = entry.getKey();
            if (!n1.isMobile) {
              IzMenuItem mi2 = entry.getValue();
              if (mi2 != mi1) {
                mi2.setSelection(false);
              }
            }
          }
          if (!n.name.equals(desktopThemeName)) {
            desktopThemeName = n.name;
            defaultDesktopTheme = desktopThemeName;
            Activator.getInstance().getPreferenceStore().setValue("client.theme.desktop", defaultDesktopTheme);
            applyThemes();
          }
          refreshThemes();
        });
    if (n.name.equals(desktopThemeName)) {
      mi.setSelection(true);
    }
    themeMenuItems.put(n, mi);
    return mi;
  }

  /**
   * A null name adds the "(None)" item, whose value is the empty string. That item is kept in
   * defaultThemeItem, not in themeMenuItems. It must be added before any other mobile item can be
   * selected, because the listener unchecks it without a null test.
   */
  private IzMenuItem addMobileThemeItem(DropdownSelectionListener dsl, UIThemes.Name n) {
    String desc = (null != n) ? n.description : "(None)";
    String value = (null != n) ? n.name : "";

    IzMenuItem mi = dsl.add(desc, 16,
        e -> {
          IzMenuItem mi1 = IzMenuItem.fromEvent(e);
          // The listener also runs when an item is unchecked. Only the newly checked item acts.
          if (!mi1.getSelection()) {
            return;
          }
          if (mi1 != defaultThemeItem) {
            defaultThemeItem.setSelection(false);
          }
          for (Map.Entry<UIThemes.Name, IzMenuItem> entry : themeMenuItems.entrySet()) {
            UIThemes.Name n1 = entry.getKey();
            if (n1.isMobile) {
              IzMenuItem mi2 = entry.getValue();
              if (mi2 != mi1) {
                mi2.setSelection(false);
              }
            }
          }
          // Updating the static default and the preference store makes editors opened later start
          // with this theme. Themes are applied only on a real change, but the menu is refreshed
          // in any case.
          if (!value.equals(mobileThemeName)) {
            mobileThemeName = value;
            defaultMobileTheme = mobileThemeName;
            Activator.getInstance().getPreferenceStore().setValue("client.theme.mobile", defaultMobileTheme);
            applyThemes();
          }
          refreshThemes();
        });
    if (value.equals(mobileThemeName)) {
      mi.setSelection(true);
    }
    if (null != n) {
      themeMenuItems.put(n, mi);
    } else {
      defaultThemeItem = mi;
    }
    return mi;
  }

  private IzMenuItem addFamilyItem(DropdownSelectionListener dsl, UISchemes.Family f) {
    IzMenuItem mi = dsl.add(f.description, 16,
        e -> {
          IzMenuItem mi1 = IzMenuItem.fromEvent(e);
          if (!mi1.getSelection()) {
            return;
          }
          for (Map.Entry<UISchemes.Family, IzMenuItem> entry : familyItems.entrySet()) {
            IzMenuItem mi2 = entry.getValue();
            if (mi2 != mi1) {
              mi2.setSelection(false);
            }
          }
          if (!f.name.equals(currentLabel)) {
            currentLabel = f.name;
            defaultFamily = currentLabel;
            Activator.getInstance().getPreferenceStore().setValue("client.theme.family", defaultFamily);
            // The saved choice has changed, so the preview entries are resynced before the new
            // scheme is applied.
            if (schemePreview.savedChoiceChanged()) {
              refreshPreviewItems();
            }
            applyThemes();
          }
        });
    if (f.name.equals(currentLabel)) {
      mi.setSelection(true);
    }
    familyItems.put(f, mi);
    return mi;
  }

  private IzMenuItem addModeItem(DropdownSelectionListener dsl, UISchemes.Mode m) {
    IzMenuItem mi = dsl.add(m.description, 16,
        e -> {
          IzMenuItem mi1 = IzMenuItem.fromEvent(e);
          if (!mi1.getSelection()) {
            return;
          }
          for (Map.Entry<UISchemes.Mode, IzMenuItem> entry : modeItems.entrySet()) {
            IzMenuItem mi2 = entry.getValue();
            if (mi2 != mi1) {
              mi2.setSelection(false);
            }
          }
          if (!m.name.equals(currentLabelValue)) {
            currentLabelValue = m.name;
            defaultMode = currentLabelValue;
            Activator.getInstance().getPreferenceStore().setValue("client.theme.mode", defaultMode);
            if (schemePreview.savedChoiceChanged()) {
              refreshPreviewItems();
            }
            applyThemes();
          }
        });
    if (m.name.equals(currentLabelValue)) {
      mi.setSelection(true);
    }
    modeItems.put(m, mi);
    return mi;
  }

  public String getScheme() {
    return schemePreview.effective(currentLabel, currentLabelValue);
  }

  /**
   * Adds one "saved" entry plus a Light and a Dark entry for each family. For three families that
   * makes seven entries. Each entry is keyed by Scheme(family, mode), so refreshPreviewItems can
   * check the one being previewed.
   */
  private void addPreviewItems(DropdownSelectionListener dsl) {
    savedPreviewItem = dsl.add("Preview: the saved theme", 16,
        e -> {
          if (IzMenuItem.fromEvent(e).getSelection()) {
            setPreview((UISchemes.Family) null, (UISchemes.Mode) null);
          }
        });
    savedPreviewItem.setSelection(true);

    for (UISchemes.Family f : UISchemes.Family.values()) {
      for (UISchemes.Mode m : new UISchemes.Mode[] { UISchemes.Mode.LIGHT, UISchemes.Mode.DARK }) {
        IzMenuItem mi = dsl.add("Preview: " + f.description + ", " + m.description, 16,
            e -> {
              if (IzMenuItem.fromEvent(e).getSelection()) {
                setPreview(f, m);
              }
            });
        schemeItems.put(new UISchemes.Scheme(f, m), mi);
      }
    }
  }

  /**
   * A null family returns to the saved scheme. The menu is always resynced, but themes are pushed
   * only when the effective scheme changed.
   */
  private void setPreview(UISchemes.Family family, UISchemes.Mode mode) {
    boolean changed = (family == null)
        ? schemePreview.clear(currentLabel, currentLabelValue)
        : schemePreview.set(family, mode, currentLabel, currentLabelValue);
    refreshPreviewItems();
    if (changed) {
      applyThemes();
    }
  }

  private void refreshPreviewItems() {
    if (savedPreviewItem != null) {
      savedPreviewItem.setSelection(!schemePreview.isPreviewing());
    }
    for (Map.Entry<UISchemes.Scheme, IzMenuItem> entry : schemeItems.entrySet()) {
      entry.getValue().setSelection(
          schemePreview.isPreviewing(entry.getKey().family(), entry.getKey().mode()));
    }
  }

  void releaseListeners() {
    if (isDisposed()) {
      return;
    }

    {
      ClientSideEditor clientEditor = getClientEditor();
      if (null != clientEditor) {
        clientEditor.pushPalette();
      }
    }

    for (ViewTransactionCommListener listener : commListeners) {
      listener.pushPalette();
    }

    for (ViewTransactionCommListener listener : getListeners()) {
      if (listener.getPanelBase() == panel) {
        listener.pushPalette();
      }
    }
  }

  /**
   * Loads the preferences first so the statics are set. The result has the form "family/mode".
   */
  static String getDefaultScheme() {
    loadThemePreferences();
    return defaultFamily + "/" + defaultMode;
  }

  /**
   * The result has the form "desktop,mobile". With no mobile theme it ends in a comma, as in "A,".
   */
  @Override
  public String getThemes() {
    return desktopThemeName + "," + mobileThemeName;
  }

  /**
   * Writes the themes into the panel's editor properties, then sends them to three targets: the
   * client editor, this editor's own listeners, and the shared listeners bound to this same panel
   * (compared by identity). releaseListeners reaches the same three targets.
   */
  void applyThemes() {
    EditorPropCnr propCnr = ((IEUICompCommon)panel).getEditorPropCnr(true);
    propCnr.setString("desktopTheme", desktopThemeName);
    propCnr.setString("mobileTheme", mobileThemeName);

    final String themes = getThemes();
    final String scheme = getScheme();

    {
      ClientSideEditor clientEditor = getClientEditor();
      if (null != clientEditor) {
        clientEditor.setThemes(themes);
        clientEditor.setUIScheme(scheme);
      }
    }

    for (ViewTransactionCommListener listener : commListeners) {
      listener.setThemes(themes);
      listener.setUIScheme(scheme);
    }

    for (ViewTransactionCommListener listener : getListeners()) {
      if (listener.getPanelBase() == panel) {
        listener.setThemes(themes);
        listener.setUIScheme(scheme);
      }
    }
  }

  /**
   * The order of choice is: state if not null; then global if t declares no desktop themes or
   * lists global; then the prioritized desktop theme; then global.
   */
  public static String initialDesktopTheme(GThemes t, String state, String global) {
    if (null != state) {
      return state;
    }

    UIThemes.Name[] dt = (null != t) ? t.getDesktopThemes() : null;
    if (null == dt || 0 == dt.length) {
      return global;
    }

    for (UIThemes.Name n : dt) {
      if (n.name.equals(global)) {
        return global;
      }
    }
    UIThemes.Name n = UIThemes.getPrioritized(false, dt);
    return (null != n) ? n.name : global;
  }

  /**
   * Each value not stored on the panel falls back to the static default loaded from the
   * preferences.
   */
  static String readSavedThemes(UIPanelBase panel) {
    loadThemePreferences();
    EditorPropCnr propCnr = ((IEUICompCommon)panel).getEditorPropCnr(true);
    return propCnr.getString("desktopTheme", defaultDesktopTheme)
      + "," + propCnr.getString("mobileTheme", defaultMobileTheme);
  }

  /**
   * Returns the item to be checked. An exact device match replaces any earlier pick. A match that
   * ignores orientation is taken only when nothing was picked yet.
   */
  private IzMenuItem addDeviceItem(DropdownSelectionListener dsl, final GSimpleDevice device, IzMenuItem mi0) {
    IzMenuItem mi = dsl.add(device.getName(), 16,
        e -> applyDevice(device, true));
    // The browser has no orientation, so it gets no portrait or landscape image.
    if (device != GSimpleDevice.BROWSER) {
      mi.setImage(device.isPortrait() ? appUI.imageDevicePortrait : appUI.imageDeviceLandscape);
    }

    if (device.equals(currentDevice)) {
      mi0 = mi;
    } else if (null == mi0 && device.equalsNoOrientation(currentDevice)) {
      mi0 = mi;
    }
    return mi0;
  }

  public void setDevice(GSimpleDevice device) {
    applyDevice(device, false);
  }

  /**
   * A null device is ignored. With updateProp the value goes through setPropertyValue on the
   * panel; otherwise a new DeviceProp is put on the panel directly with setProp2. Either way the
   * device is stored in the preferences and becomes the static default for later editors.
   */
  private void applyDevice(final GSimpleDevice device, boolean updateProp) {
    if (null != device) {
      Activator.getInstance().getPreferenceStore().setValue("client.device", device.dataToString());
      currentDevice = device;
      defaultDevice = device;

      if (updateProp) {
        DeviceProp prop0 = (DeviceProp)panel.getProp(Atom.DEVICE, DeviceProp.class);
        if (null == prop0) {
          prop0 = new DeviceProp(Atom.DEVICE, device);
        }
        setPropertyValue(panel, (GProp)prop0, device);
      } else {
        DeviceProp prop0 = new DeviceProp(Atom.DEVICE, device);
        panel.setProp2((IGProp)prop0);
      }

      updateOrientationItem();
    }
  }

  private void toggleOrientation(final GSimpleDevice device) {
    if (null != device) {
      final GSimpleDevice device2 = device.changeOrientation();
      // Compared by identity, so an unchanged result does not create a property change.
      if (device2 != currentDevice) {
        applyDevice(device2, true);
      }
    }
  }

  private void updateOrientationItem() {
    final GSimpleDevice device = currentDevice;

    boolean canChangeOrientation = (null != device && device.canChangeOrientation());

    // 0 means portrait and 1 means landscape. Without a device the item shows landscape and is
    // disabled.
    final int orientation = (null != device && device.isPortrait()) ? 0 : 1;
    orientationItem.setEnabled(canChangeOrientation);
    orientationItem.setImage(appUI.getImage((0 == orientation) ? "device_portrait.gif" : "device_landscape.gif"));
    orientationItem.setToolTipText(!canChangeOrientation
        ? "Selects device orientation\n(Cannot change orientation)"
        : 0 == orientation
            ? "Portrait orientation\nClick for Landscape"
            : "Landscape orientation\nClick for Portrait");
  }

  /**
   * Stacks every child over the whole client area. The preferred size is the largest child extent
   * in each direction.
   */
  private static final class OverlayLayout extends Layout {
    @Override
    protected Point computeSize(final Composite composite, final int wHint, final int hHint, final boolean flushCache) {
      int wHint1 = wHint;
      int hHint1 = hHint;

      // -1 is SWT.DEFAULT, meaning no hint. It is replaced by 0 so it only acts as a floor for the
      // maximum. The children still get the original hints.
      if (-1 == wHint1) {
        wHint1 = 0;
      }
      if (-1 == hHint1) {
        hHint1 = 0;
      }

      for (final Control control : composite.getChildren()) {
        final Point pt = control.computeSize(wHint, hHint, flushCache);
        wHint1 = Math.max(wHint1, pt.x);
        hHint1 = Math.max(hHint1, pt.y);
      }
      return new Point(wHint1, hHint1);
    }

    @Override
    protected void layout(final Composite composite, final boolean flushCache) {
      final Rectangle clientArea = composite.getClientArea();
      for (final Control control : composite.getChildren()) {
        control.setBounds(clientArea);
      }
    }
  }

  private class AbsoluteMoveSizeAction extends PartAction {
    private final boolean moveEnabled;
    private final boolean isMove;

    private AbsoluteMoveSizeAction(final String id, final String tooltipResourceAction, final boolean isMove, final boolean moveEnabled) {
        super(PanelEditor.this, id, PanelEditor.this.ir.get(tooltipResourceAction), 2);
        this.isMove = isMove;
        this.moveEnabled = moveEnabled;
    }

    @Override
    public void run() {
      final List<UIComp> components = PanelEditor.this.getTargetComponents(PanelEditor.this.alignToMarked, true);
      // 1 selects the move attribute and 2 the size attribute. Only components laid out with
      // AbsoluteData are changed.
      final int mode = isMove ? 1 : 2;
      final ComplexOperation complexOperation = new ComplexOperation("Absolute move/size attributes", null, PanelEditor.this);
      for (final UIComp comp : components) {
        if (comp.getLayout() instanceof AbsoluteData) {
          final AbsoluteData absoluteData = (AbsoluteData)comp.getLayout();
          absoluteData.setMoveSize(moveEnabled, mode, complexOperation);
        }
      }
      // All changes go into one operation, so they are executed together. It is executed only when
      // something changed, so an action with no effect executes nothing.
      if (complexOperation.hasPerformedAnOperation()) {
        PropHelper.executeOperation(PanelEditor.this.getShell(), complexOperation);
      }
    }
  }

  private class AlignAction extends PartAction {
      private final int mode;

      private AlignAction(final String id, final String tooltipResourceAction, final int mode, final int accelerator) {
          super(PanelEditor.this, id, PanelEditor.this.ir.get(tooltipResourceAction), 2);
          this.mode = mode;
          setAccelerator(accelerator);
      }

      @Override
      public void run() {
        PanelEditor.this.alignComponents(true, mode, PanelEditor.this.getTargetComponents(PanelEditor.this.alignToMarked, true));
      }
  }

  private class LayoutModeAction extends PartAction {
      private final int mode;

      private LayoutModeAction(final String id, final String tooltipResourceAction, final int mode, final int accelerator) {
          super(PanelEditor.this, id, PanelEditor.this.ir.get(tooltipResourceAction));
          setAccelerator(accelerator);
          this.mode = mode;
      }

      @Override
      public void run() {
        PanelEditor.this.alignComponents(true, mode);
      }
  }
}
