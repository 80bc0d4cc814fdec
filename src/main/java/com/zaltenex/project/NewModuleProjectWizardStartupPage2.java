/*
 * Collects the text table name, its language and the languages of the derived tables. Every edit
 * of a field re-validates, copying the trimmed texts into volatile fields. The package getters
 * read those fields, so the thread creating the project never touches the widgets. The description
 * is refreshed from page 1 each time the page is shown.
 */
package com.zaltenex.project;

import com.zaltenex.ApplicationUI;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * The second page of the New Module Project wizard: the text table of the application, its
 * language and the languages of the tables deriving from it.
 */
public class NewModuleProjectWizardStartupPage2 extends WizardPage {
	/**
	 * Two or three lower-case letters, then any number of '-' subtags of 2 to 8 letters or digits:
	 * en, sv and pt-BR pass, while EN and e fail.
	 */
	private static final String LANGUAGE="[a-z]{2,3}(-[A-Za-z0-9]{2,8})*";
	private final NewModuleProjectWizardStartupPage1 page1;
	private final int pageWidth;
	private final String defaultName;
	private Text nameText, languageText, otherText;
	/**
	 * tableName starts as the proposed name, so the getters have values before the controls exist.
	 */
	private volatile String tableName, language="en", otherLanguages="";

	/**
	 * @param defaultName the name proposed for the text table
	 */
	public NewModuleProjectWizardStartupPage2(NewModuleProjectWizardStartupPage1 page1,int pageWidth,String defaultName) {
		super(NewModuleProjectWizardStartupPage2.class.getName(),"Text Tables",null);
		setDescription("The text table of the application and its languages.");
		this.page1=page1;
		this.pageWidth=pageWidth;
		this.defaultName=defaultName;
		tableName=defaultName;
	}

	String getTableName() {
		return tableName;
	}

	String getLanguage() {
		return language;
	}

	/** @return the languages of the derived tables, without the table's own */
	List<String> getOtherLanguages() {
		// Traced with language en, the input " sv, pt-BR,,sv , en" gives [sv, pt-BR]: blank
		// entries are dropped, entries are trimmed, duplicates are kept once in first order, and
		// the table's own language is removed.
		LinkedHashSet<String> s=new LinkedHashSet<>();
		for (String l : otherLanguages.split(",")) {
			if (!l.isBlank()) s.add(l.trim());
		}
		s.remove(getLanguage());
		return new ArrayList<>(s);
	}

	@Override
	public void createControl(Composite parent) {
		int s=ApplicationUI.getInstance().s10();
		Composite c=new Composite(parent,SWT.NONE);
		GridLayout layout=new GridLayout(2,false);
		layout.marginWidth=layout.marginHeight=layout.verticalSpacing=s;
		c.setLayout(layout);
		nameText=field(c,"Text table &name:",defaultName);
		languageText=field(c,"&Language code:","en");
		otherText=field(c,"&Other languages:","");
		Label hint=new Label(c,SWT.WRAP);
		hint.setText("Language codes such as en, sv or pt-BR; the other languages are separated by ','. A text table is created per other language, deriving from the first one.");
		GridData gd=new GridData(SWT.FILL,SWT.TOP,true,false,2,1);
		gd.widthHint=pageWidth>0 ? pageWidth : SWT.DEFAULT;
		hint.setLayoutData(gd);
		setControl(c);
		validatePage();
	}

	private Text field(Composite c,String label,String value) {
		new Label(c,SWT.NONE).setText(label);
		Text t=new Text(c,SWT.BORDER);
		t.setText(value);
		t.setLayoutData(new GridData(SWT.FILL,SWT.CENTER,true,false));
		t.addListener(SWT.Modify,e->validatePage());
		return t;
	}

	@Override
	public void setVisible(boolean visible) {
		// Rebuilt on each show, because the project name on page 1 can change after this page is
		// constructed.
		if (visible) setDescription("The text table of the application of project '"+page1.getProjectName()+"' and its languages.");
		super.setVisible(visible);
	}

	private void validatePage() {
		tableName=nameText.getText().trim();
		language=languageText.getText().trim();
		otherLanguages=otherText.getText();
		String error=null;
		// The name starts with a letter, digit or '_' and may then also hold '-'; spaces are not
		// accepted.
		if (!getTableName().matches("[\\p{L}\\p{N}_][\\p{L}\\p{N}_\\-]*")) error="The table name may hold letters, digits, '_' and '-'";
		else if (!getLanguage().matches(LANGUAGE)) error="The language code is not valid: '"+getLanguage()+"'";
		else for (String l : getOtherLanguages()) {
			// Each invalid language overwrites the error, so the last invalid one is reported.
			if (!l.matches(LANGUAGE)) error="The language code is not valid: '"+l+"'";
		}
		setErrorMessage(error);
		// Any error, including an empty name, leaves the page incomplete.
		setPageComplete(error==null);
	}
}
