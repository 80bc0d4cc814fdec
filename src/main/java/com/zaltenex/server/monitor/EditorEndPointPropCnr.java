package com.zaltenex.server.monitor;

import com.zaltenex.Activator;
import com.zaltenex.ApplicationUI;
import com.zaltenex.prop.DesignerProp;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.PropertyEditorSetup;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropCnr;

import org.eclipse.swt.graphics.Image;

/**
 * An end point of a server watched by the server monitor: where it answers ({@code host}, {@code port},
 * {@code secure}); its rows in a property sheet come from the server monitor setup, the bundle of this class.
 */
public class EditorEndPointPropCnr extends PropCnr implements IPropDesigner {
	private DesignerProp designer = new EndPointDesignerProp(this);

	public EditorEndPointPropCnr() {
	}

	public EditorEndPointPropCnr(Atom atom) {
		super(atom);
	}

	@Override
	public DesignerProp getDesigner() {
		return designer;
	}

	@Override
	public EditorEndPointPropCnr clone() throws CloneNotSupportedException {
		EditorEndPointPropCnr clone = (EditorEndPointPropCnr) super.clone();
		clone.designer = new EndPointDesignerProp(clone);
		return clone;
	}

	private static class EndPointDesignerProp extends DesignerProp {
		EndPointDesignerProp(PropCnr endPoint) {
			super(endPoint);
		}

		@Override
		protected PropertyEditorSetup getPropertyEditorSetup() {
			return Activator.setupServerMonitor;
		}

		@Override
		public Image getCNImage(int kernelDesc) {
			return ApplicationUI.getInstance().getImage("server_port.png");
		}

		/** @return "host:port" of the end point */
		@Override
		public String getCNText(int providerFlags) {
			PropCnr p = getPropCnr();
			return (p.getBool("secure", false) ? "https://" : "http://") + p.getString("host", "localhost") + ":" + p.getInt("port", 0);
		}

		@Override
		public String getCNDescriptionType() {
			return "Server End Point";
		}
	}
}
