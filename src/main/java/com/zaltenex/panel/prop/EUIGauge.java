package com.zaltenex.panel.prop;

import com.galvedor.api.AnnotationType;
import com.galvedor.prop.Atom;

/**
 * A gauge showing a value on a scale (its property rows in EUIGauge0).
 */
@SuppressWarnings("serial")
public class EUIGauge extends EUIComponent
{
	public EUIGauge()
	{
	}

	public EUIGauge(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Gauge";
	}

	@Override
	protected String getImageName()
	{
		return "ui_gauge.png";
	}

	@Override
	public AnnotationType[] getMethodReferenceAnnotationTypes()
	{
		return VALUE_EVENTS;
	}

	@Override
	public Object[] getTransferProps()
	{
		return EUIGauge0.transferProps;
	}
}
