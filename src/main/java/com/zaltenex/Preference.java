/*
 * Supplies default values for designer preferences and copies them between public fields, a typed
 * property container and the Eclipse preference store. One table of type-prefixed names and
 * defaults drives three loops. initProperties builds typed props from it, setStoreDefaults
 * registers each default as a string, and loadFromStore parses the stored strings back into the
 * props. The no-argument constructor builds every group and, if no singleton exists yet, becomes
 * it, sets store defaults and loads stored values. Preference(int) builds one group without
 * touching the store, and saveToStore writes one group chosen by an index.
 */
package com.zaltenex;

import com.zaltenex.vs.VirtualSpaceEditor;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.LongProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.StringProp;

import java.util.HashMap;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * zalteNex designer preferences.
 */
public class Preference extends AbstractPreferenceInitializer {
	/**
	 * Group selectors for Preference(int); saveToStore uses the same numbers 0, 1 and 2 as its
	 * case labels.
	 */
	public static final int P_ROOT = 0;
	public static final int P_DESIGNER_GENERAL = 1;
	public static final int P_NAME_SPACE = 2;
	/**
	 * Pairs of a property id, prefixed with one type character
	 * ('B' boolean, 'I' int, 'L' long, else string), and its default value.
	 */
	private static final Object[] propertyDefaults = new Object[] {
			"IbackgroundColor", 16250871,
			"BautoHideScrollbars", false,
			"Izoom", 100,
			"IsizeOpacity", 80,
			"IpointerCrossSize", 7,
			"IpointerCrossLineStyle", 0,
			"LpointerCrossLineColor", 3761254448L,
			"IrulePointerLineStyle", 1,
			"LrulePointerLineColor", 3761254448L,
			"ImoveBeginDistance", 2,
			"BisMoveLockedToContainer", false,
			"BisDragDropEnabled", false, // Drag & Drop
			"IgridInsertControlsStyle", 2,
			"ImovedControlOpacity", 15,
			"IgridMovedControlOpacity", 40,
			"IgridMoveControlPreviewSize", 75,
			"IdropInsertLineStyle", 0,
			"LdropInsertLineColor", 3221225472L,
			"LdropInsertBackgroundColor", 805306623L,
			"IdropAppendLineStyle", 0,
			"LdropAppendLineColor", 3221225472L,
			"LdropAppendBackgroundColor", 1610678016L,
			"IgridInsertLineStyle", 1,
			"LgridInsertLineColor", 1610612736L,
			"LgridInsertBackgroundColor", 335544575L,
			"IgridAppendLineStyle", 1,
			"LgridAppendLineColor", 1610612736L,
			"LgridAppendBackgroundColor", 536936192L,
			"BabsoluteResponsive", true, // Distribution + MarginGrid
			"IcxDistribute", 5,
			"IcyDistribute", 5,
			"IgridMarginLeft", 10,
			"IgridMarginTop", 10,
			"IgridMarginRight", 10,
			"IgridMarginBottom", 10,
			"IgridWidth", 10,
			"IgridHeight", 10,
			"BareGridLinesDisplayed", false, // Grid
			"BareEmptyCellsDisplayed", true,
			"IgridLineToggleKey", 1,
			"IgridLineStyle", 513,
			"LgridLineColor", 541616009L,
			"LgridCellBackgroundColor", 1085593850L,
			"IextendGridWidth", 80,
			"IextendGridHeight", 20,
			"IgridSizeMode", 0,
			"BsnapToGuides", true, // Guides
			"BareGuidesDisplayed", true,
			"BareGuidesLocked", false,
			"LguideColor", 3505422368L,
			"LguideNumberColor", 1073741824L,
			"BisPanelGridDisplayed", false, // PanelGrid
			"IpanelGridCx", 20,
			"IpanelGridCy", 20,
			"LpanelGridDotColor", 1626374176L,
			"BisSnapActivated", true, // Snap and UnSnap
			"ItoggleSnapKey", 4,
			"IsnapDistanceX", 6,
			"IsnapDistanceY", 6,
			"IunsnapDistanceX", 6,
			"IunsnapDistanceY", 6,
			"IunsnapDistance", 9,
			"BisSnapPaintOnly", false,
			"BsnapUseVisibleRect", false,
			"BsnapToContainer", true,
			"BsnapToGrid", false,
			"LsnapLineColor", 3774819995L,
			"IsnapLineStyle", 0,
			"IsnapCentreLineStyle", 769,
			"IsnapMaxLines", 6,
			"BisSnapLabelDisplayed", true,
			"BsnapLabelShowsValue", false,
			"IsnapLabelFontSize", 10,
			"LsnapLabelColor", 4294913691L,
			"LsnapLabelBackgroundColor", 3238002687L,
			"BisControlHoverDisplayed", true, // Hover
			"IcontrolHoverToggleKey", 2,
			"LcontrolHoverBackgroundColor", 67108864L,
			"BisContainerHoverMarkDisplayed", true,
			"IcontainerHoverToggleKey", 2,
			"LcontainerHoverBackgroundColor", 140836800L,
			"BisRectangleMarkIntersectionSufficient", true, // Selecting Marks
			"BisRectangleMarkIntersectionSufficientC", false,
			"BisPathMarkIntersectionSufficient", false,
			"BisPathMarkIntersectionSufficientC", false,
			"BisMarkHoverDisplayed", true,
			"ItoggleMarkHoverKey", 2,
			"LnormalMarkBorderColor", 3760998531L,
			"LnormalMarkBackgroundColor", 1087953112L,
			"LnormalMarkDecorationBorderColor", 3494074494L,
			"LnormalMarkDecorationBackgroundColor", 2961285866L,
			"LreferenceMarkBorderColor", 3764528963L,
			"LreferenceMarkBackgroundColor", 1090519008L,
			"LreferenceMarkDecorationBorderColor", 3496421190L,
			"LreferenceMarkDecorationBackgroundColor", 2962766183L,
			"LmarkHoverBorderColor", 2694145161L,
			"LmarkHoverBackgroundColor", 551592142L,
			"LmarkLineColor", 2956171775L,
			"LrectangleMarkBackgroundColor", 2158545644L,
			"LrectangleMarkLineStyle", 0L,
			"LpathMarkLineColor", 3493042687L,
			"LpathMarkBackgroundColor", 2158545644L,
			"BisPointerCrossHairDisplayed", true, // Pointer CrossHair
			"LpointerCrossHairColor", 2963316736L,
			"ItogglePointerCrossKey", 3,
			"IpointerCrossHairLineStyle", 769 };

	/**
	 * Built lazily by getDefaultPanelValue; its keys are names without the type character.
	 */
	private static HashMap<String, Object> defaultPanelValues;

	/**
	 * The first call walks the table two entries at a time and drops the type prefix, so "Izoom",
	 * 100 becomes key "zoom" with value 100. An unknown name returns null.
	 */
	public static Object getDefaultPanelValue(String propName) {
		if (defaultPanelValues == null) {
			defaultPanelValues = new HashMap<>();
			Object[] defaults = propertyDefaults;
			for (int i = 0, len = defaults.length; i < len; ) {
				String id = ((String) defaults[i++]).substring(1);
				Object value = defaults[i++];
				defaultPanelValues.put(id, value);
			}
		}
		return defaultPanelValues.get(propName);
	}

	public Preference() {
		// Builds all groups first. Only the first no-argument instance becomes the singleton and
		// loads from the store; later ones keep the table defaults.
		this(-1);
		if (instance == null) {
			instance = this;
			// Store the defaults, then load the stored values
			this.setStoreDefaults();
			this.loadFromStore();
		}
	}

	public Preference(int mode) {
		initProperties(mode);
	}

	private void initProperties(int mode) {
		// A negative mode builds all three groups, 0 to 2 builds one, and any other value builds
		// none.
		if (mode < 0 || mode == P_ROOT) {
			isLocalHost = true;
			portNumber = 8080;
			host = "";
		}
		if (mode < 0 || mode == P_DESIGNER_GENERAL) {
			try {
				designerProps = new PropCnr(Atom.get("params"));
				// Advances two entries per pair. For 'I' and 'L' the default goes through Number,
				// so a Long entry such as "LrectangleMarkLineStyle", 0L still fits its declared
				// type.
				for (int i = 0; i < propertyDefaults.length; ) {
					// Prefixed with 1 char for the property type (B, I, L or string)
					char type = ((String) propertyDefaults[i++]).charAt(0);
					String id = ((String) propertyDefaults[i - 1]).substring(1);
					Object defaultObj = propertyDefaults[i++];
					Atom pa = Atom.get(id);
					IGProp gprop;
					switch (type) {
					case 'B':
						gprop = new BoolProp(pa, (Boolean) defaultObj);
						break;
					case 'I':
						gprop = new IntProp(pa, ((Number) defaultObj).intValue());
						break;
					case 'L':
						gprop = new LongProp(pa, ((Number) defaultObj).longValue());
						break;
					default:
						gprop = new StringProp(pa, (String) defaultObj);
						break;
					}
					this.designerProps.addProp(gprop);
				}
			} catch (PropException pex) {
				// A PropException here means the table itself is inconsistent, so it surfaces as
				// an InternalError rather than a checked exception.
				throw new InternalError("Construct Preference error", pex);
			}
		}
		if (mode < 0 || mode == P_NAME_SPACE) {
			doShowVSWizard = true;
			doCreateVSFields = true;
			doResolveVSFieldNameCollisions = false;
		}
	}

	@Override
	public void initializeDefaultPreferences() {
		new Preference().setStoreDefaults();
	}

	/**
	 * Set by the first no-argument constructor call, whether that call comes from getInstance or
	 * elsewhere.
	 */
	private static Preference instance;

	private void setStoreDefaults() {
		// Without an activator, nothing is registered and the method returns quietly.
		Activator activator = Activator.getInstance();
		if (activator == null) {
			return;
		}
		IPreferenceStore store = activator.getPreferenceStore();
		store.setDefault("starredAdaptive", "");
		store.setDefault("isLocalHost", this.isLocalHost);
		store.setDefault("host", this.host);
		store.setDefault("portNumber", this.portNumber);
		for (int i = 0; i < propertyDefaults.length; ) {
			// Prefixed with 1 char for the property type (B, I, L or string)
			String id = ((String) propertyDefaults[i++]).substring(1);
			Object defaultObj = propertyDefaults[i++];
			// Every default is registered through toString, so zoom's 100 becomes "100".
			// loadFromStore later hands that string to the prop's fromElementString.
			store.setDefault(id, defaultObj.toString());
		}
		store.setDefault("doShowVSWizard", this.doShowVSWizard);
		store.setDefault("doCreateVSFields", this.doCreateVSFields);
		store.setDefault("doResolveVSFieldNameCollisions", this.doResolveVSFieldNameCollisions);
		VirtualSpaceEditor.setDefaultPreferences(store);
	}

	private void loadFromStore() {
		// Must run after initProperties has filled designerProps, since each table name is looked
		// up there.
		Activator activator = Activator.getInstance();
		if (activator == null) {
			return;
		}
		IPreferenceStore store = activator.getPreferenceStore();
		this.isLocalHost = store.getBoolean("isLocalHost");
		this.host = store.getString("host");
		this.portNumber = store.getInt("portNumber");
		try {
			// Convert the stored strings back to property values
			for (int i = 0; i < propertyDefaults.length; ) {
				String id = ((String) propertyDefaults[i++]).substring(1);
				GProp prop = this.designerProps.getProp(id);
				prop.setPropValue(prop.fromElementString(store.getString(id)));
				// Skips the default value; only the name is needed because the prop already knows
				// its type.
				i++;
			}
		} catch (Exception ex) {
			// Any lookup or conversion failure, such as a name missing from designerProps, is
			// rethrown as an InternalError.
			throw new InternalError("Error loadFromStore", ex);
		}
		this.doShowVSWizard = store.getBoolean("doShowVSWizard");
		this.doCreateVSFields = store.getBoolean("doCreateVSFields");
		this.doResolveVSFieldNameCollisions = store.getBoolean("doResolveVSFieldNameCollisions");
		VirtualSpaceEditor.loadPreferences(store);
	}

	/**
	 * Save preferences
	 */
	public void saveToStore(int selectButton) {
		Activator activator = Activator.getInstance();
		if (activator == null) {
			return;
		}
		IPreferenceStore store = activator.getPreferenceStore();
		switch (selectButton) {
		case 0:
			store.setValue("isLocalHost", this.isLocalHost);
			store.setValue("host", this.host);
			store.setValue("portNumber", this.portNumber);
			break;
		case 1:
			for (GProp prop : this.designerProps.getProps()) {
				store.setValue(prop.getPropName(), prop.toElementString(prop.getPropValue()));
			}
			break;
		case 2:
			store.setValue("doShowVSWizard", this.doShowVSWizard);
			store.setValue("doCreateVSFields", this.doCreateVSFields);
			store.setValue("doResolveVSFieldNameCollisions", this.doResolveVSFieldNameCollisions);
			break;
		}
		VirtualSpaceEditor.savePreferences(store);
	}

	/**
	 * Get the starred adaptive settings.
	 * @return the stored settings, or an empty string without an activator
	 */
	public String getStarredAdaptiveSettings() {
		Activator activator = Activator.getInstance();
		if (activator == null) {
			return "";
		}
		return activator.getPreferenceStore().getString("starredAdaptive");
	}

	public static Preference getInstance() {
		// The constructor already assigns instance before loading, so this assignment stores the
		// same object.
		if (instance == null) {
			instance = new Preference();
		}
		return instance;
	}

	/**
	 * Filled by initProperties for mode -1 or 1; it stays null for other modes.
	 */
	private PropCnr designerProps;

	public PropCnr getDesignerParameters() {
		return this.designerProps;
	}

	/**
	 * Callers read and write these public fields directly; they reach the store only through
	 * saveToStore.
	 */
	public boolean isLocalHost;
	public String host;
	public int portNumber;
	public boolean doShowVSWizard;
	public boolean doCreateVSFields;
	public boolean doResolveVSFieldNameCollisions;
}
