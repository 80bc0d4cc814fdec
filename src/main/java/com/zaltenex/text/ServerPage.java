package com.zaltenex.text;

import com.zaltenex.project.ModuleModel;
import com.zaltenex.project.NewWizardPage;
import com.zaltenex.text.prop.EditorTextTable;
import com.galvedor.prop.Atom;
import com.galvedor.prop.TextTable;
import com.galvedor.prop.TextTableReference;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TreeMap;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The page of the New Text Table wizard that sets the language of the new table, the table it derives from (the
 * table of the texts it translates; none for a base table) and its description.
 */
public class ServerPage extends WizardPage
{
	private static final String NO_BASE = "(none: a base table)";

	private final ModuleModel model;
	private final EditorTextTable template;
	private final NewWizardPage namePage;
	private final ArrayList<TextTable> tables = new ArrayList<>();
	private Combo languageCombo, baseCombo;
	private Text descriptionText;

	public ServerPage(ModuleModel model, EditorTextTable template, NewWizardPage namePage)
	{
		super(ServerPage.class.getName(), "Text Table Language", null);
		setDescription("Select the language of the text table and the table it translates.");
		this.model = model;
		this.template = template;
		this.namePage = namePage;
	}

	@Override
	public void createControl(Composite parent)
	{
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		new Label(c, SWT.NONE).setText("&Language:");
		languageCombo = new Combo(c, SWT.DROP_DOWN);
		languageCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		TreeMap<String, String> languages = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (String code : Locale.getISOLanguages())
			languages.put(Locale.forLanguageTag(code).getDisplayName(Locale.ENGLISH) + " (" + code + ")", code);
		languageCombo.setItems(languages.keySet().toArray(new String[0]));
		new Label(c, SWT.NONE).setText("&Translation of:");
		baseCombo = new Combo(c, SWT.READ_ONLY);
		baseCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		baseCombo.add(NO_BASE);
		if (model != null)
			for (TextTable t : model.getTextTableModuleFolder().getContainer().getAllProps(TextTable.class)) {
				tables.add(t);
				baseCombo.add(t.getReferencePropName() + (t.getLanguageCode() != null ? " (" + t.getLanguageCode() + ")" : ""));
			}
		baseCombo.select(0);
		new Label(c, SWT.NONE).setText("&Description:");
		descriptionText = new Text(c, SWT.BORDER);
		descriptionText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		languageCombo.addListener(SWT.Modify, e -> validatePage());
		baseCombo.addListener(SWT.Selection, e -> validatePage());
		descriptionText.addListener(SWT.Modify, e -> validatePage());
		setControl(c);
		setPageComplete(false);
	}

	/**
	 * The language code of an entry of the language list ("Swedish (sv)") or of a typed tag ("sv", "pt-BR").
	 *
	 * @return the code in its standard form, or null when it is no valid language tag
	 */
	static String languageCodeOf(String entry)
	{
		String s = entry == null ? "" : entry.trim();
		int open = s.lastIndexOf('('), close = s.lastIndexOf(')');
		if (open >= 0 && close > open)
			s = s.substring(open + 1, close).trim();
		if (!s.matches("[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,8})*"))
			return null;
		Locale l = Locale.forLanguageTag(s.replace('_', '-'));
		return l.getLanguage().isEmpty() ? null : l.toLanguageTag();
	}

	/**
	 * Checks the page and, when it is valid, sets the language code, base table and description of the new table.
	 *
	 * @return true when the page is valid
	 */
	public boolean validatePage()
	{
		if (languageCombo == null)
			return false;
		String code = languageCodeOf(languageCombo.getText());
		int b = baseCombo.getSelectionIndex();
		TextTable base = b > 0 ? tables.get(b - 1) : null;
		String error = code == null ? "Select or enter a language (a code such as \"en\" or \"pt-BR\")"
			: base != null && code.equals(base.getLanguageCode()) ? "The table translates \"" + base.getReferencePropName() + "\", which has the same language" : null;
		setErrorMessage(error);
		setPageComplete(error == null && namePage.isPageComplete());
		if (error != null)
			return false;
		template.setString(TextTable.LANGUAGE_CODE, code);
		String descr = descriptionText.getText().trim();
		template.setString(Atom.DESCR.getAtomName(), descr.isEmpty() ? null : descr);
		if (base != null)
			template.setProp2(new TextTableReference(Atom.get(TextTable.BASE_TEXT_TABLE), base.getReferencePropName()));
		else
			template.removeProp2(TextTable.BASE_TEXT_TABLE);
		return true;
	}
}
