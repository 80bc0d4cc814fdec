package com.zaltenex.panel.prop.chart;

import com.zaltenex.panel.prop.EUIComponent;
import com.galvedor.prop.Atom;

/**
 * A chart of the values of a VirtualSpace table or fields.
 */
@SuppressWarnings("serial")
public class EUIChart extends EUIComponent
{
	public EUIChart()
	{
	}

	public EUIChart(Atom atom)
	{
		super(atom);
	}

	@Override
	public String getCNDescriptionType()
	{
		return "Chart";
	}

	@Override
	protected String getImageName()
	{
		return "ui_chart.png";
	}
}
