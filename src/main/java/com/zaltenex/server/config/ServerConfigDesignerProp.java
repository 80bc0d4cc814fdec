package com.zaltenex.server.config;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.graphics.Image;

/**
 * Designer of the nodes of a server configuration: their icon and type by their class; their rows in a property
 * sheet from the server configuration setup (the rows of a class are those of its "...0" class, else the setup's).
 */
public class ServerConfigDesignerProp extends DesignerProp {
	public ServerConfigDesignerProp(PropCnr propertyContainer) {
		super(propertyContainer);
	}

	/** @return the icon name and the type of the node */
	private String[] kind() {
		return switch (propertyContainer.getClass().getSimpleName()) {
			case "EditorServerSettings" -> new String[] { "server.png", "Server Settings" };
			case "EditorServerConfigEnvProps" -> new String[] { "server_environment.png", "Environment" };
			case "EditorServerAppConfigs" -> new String[] { "server_apps.png", "Applications" };
			case "EditorServerAppConfig" -> new String[] { "server_app.png", "Application" };
			case "EditorPolicyProps" -> new String[] { "server_policy.png", "Policies" };
			case "EditorLetsEncryptDomain" -> new String[] { "server_certificate.png", "Let's Encrypt Domain" };
			case "EditorMailProps" -> new String[] { "server_mail.png", "Mail" };
			case "EditorWebServerPortConfig" -> new String[] { "server_port.png", "Web Server Port" };
			case "EditorServerPluginConfig" -> new String[] { "server_plugin.png", "Server Plug-in" };
			default -> new String[] { "server.png", "Server Configuration" };
		};
	}

	@Override
	protected PropertyEditorSetup getPropertyEditorSetup() {
		return Activator.setupServerConfig;
	}

	@Override
	public Image getCNImage(int kernelDesc) {
		return ApplicationUI.getInstance().getImage(kind()[0]);
	}

	@Override
	public String getCNDescriptionType() {
		return kind()[1];
	}
}
