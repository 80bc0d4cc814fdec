package com.zaltenex.panel;

import com.zaltenex.Activator;
import com.galvedor.ILog;
import com.galvedor.prop.ui.device.GSimpleDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.swt.widgets.Shell;

/**
 * The device lists of the panel designer's device menu, one for desktop and one for mobile panels, kept in the
 * preference store ({@value #PREF_DESKTOP}, {@value #PREF_MOBILE}): one device per line, its text
 * ({@link GSimpleDevice#dataToString()}) after '+' when it is shown in the menu or '-' when not.
 */
public final class UIDevices
{
	static final String PREF_DESKTOP = "client.devices.desktop", PREF_MOBILE = "client.devices.mobile";

	/** A device of a list and whether the menu shows it. */
	record Entry(GSimpleDevice device, boolean selected)
	{
	}

	private static final String[] DEFAULT_DESKTOP = { "device;Laptop;1366;768;1.0", "device;Desktop HD;1920;1080;1.0",
			"device;Desktop WQHD;2560;1440;1.0" };
	private static final String[] DEFAULT_MOBILE = { "device;iPhone;393;852;3.0", "device;Android phone;412;915;2.625",
			"device;iPad;768;1024;2.0", "device;iPad;1024;768;2.0", "device;Android tablet;800;1280;2.0" };

	private UIDevices()
	{
	}

	/** @return the devices the menu shows for desktop or mobile panels, by name, landscape before portrait */
	public static List<GSimpleDevice> getSortedSelectedDevices(boolean mobile)
	{
		ArrayList<GSimpleDevice> devices = new ArrayList<>();
		for (Entry e : load(mobile))
			if (e.selected())
				devices.add(e.device());
		devices.sort(Comparator.comparing(GSimpleDevice::getName).thenComparing(GSimpleDevice::isPortrait));
		return devices;
	}

	/**
	 * Store the default mobile devices when no mobile device list is stored yet, for a new mobile panel.
	 *
	 * @param shell for the message when the list cannot be saved
	 */
	public static void checkCreateDefaultMobileDevices(Shell shell)
	{
		if (!store().getString(PREF_MOBILE).isBlank())
			return;
		try
		{
			save(true, defaults(true));
		}
		catch (IOException e)
		{
			MessageDialog.openError(shell, "Devices", "Failed saving the default mobile devices.\n\nCause: " + e.getMessage());
		}
	}

	private static IPreferenceStore store()
	{
		return Activator.getInstance().getPreferenceStore();
	}

	/** @return the stored list, the default one when none is stored */
	static List<Entry> load(boolean mobile)
	{
		String text = store().getString(mobile ? PREF_MOBILE : PREF_DESKTOP);
		return text.isBlank() ? defaults(mobile) : parse(text);
	}

	/** @return the devices of a stored list; bad lines are logged and left out */
	static List<Entry> parse(String text)
	{
		ArrayList<Entry> entries = new ArrayList<>();
		for (String line : text.split("\n"))
			if (line.length() > 1)
				try
				{
					entries.add(new Entry(new GSimpleDevice(line.substring(1).trim()), line.charAt(0) == '+'));
				}
				catch (IllegalArgumentException e)
				{
					ILog.WARNING(UIDevices.class, "Bad device in the device list", line, e.getMessage());
				}
		return entries;
	}

	/** @return the text stored for the list */
	static String format(List<Entry> entries)
	{
		StringBuilder b = new StringBuilder();
		for (Entry e : entries)
			b.append(e.selected() ? '+' : '-').append(e.device().dataToString()).append('\n');
		return b.toString();
	}

	static List<Entry> defaults(boolean mobile)
	{
		ArrayList<Entry> entries = new ArrayList<>();
		for (String d : mobile ? DEFAULT_MOBILE : DEFAULT_DESKTOP)
			entries.add(new Entry(new GSimpleDevice(d), true));
		return entries;
	}

	/** Store a list and save the store. */
	static void save(boolean mobile, List<Entry> entries) throws IOException
	{
		IPreferenceStore store = store();
		store.setValue(mobile ? PREF_MOBILE : PREF_DESKTOP, format(entries));
		if (store instanceof IPersistentPreferenceStore p)
			p.save();
	}
}
