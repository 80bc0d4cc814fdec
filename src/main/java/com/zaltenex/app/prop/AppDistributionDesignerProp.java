package com.zaltenex.app.prop;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;

import org.eclipse.swt.graphics.Image;

/**
 * Designer of the application distribution settings (file .iiziApp): shown and edited with the
 * setup of the application distributor property page.
 */
public class AppDistributionDesignerProp extends DesignerProp {
	AppDistributionDesignerProp(AppDistributionProps props) {
		super(props);
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup() {
		return Activator.setupAppDist;
	}

	@Override
	public Image getCNImage(int kernelDesc) {
		return ApplicationUI.getInstance().getImage("app_distribution.png");
	}

	@Override
	public String getCNDescriptionType() {
		return "Application distribution";
	}
}
