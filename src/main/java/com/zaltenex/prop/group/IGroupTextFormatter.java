package com.zaltenex.prop.group;

import com.galvedor.prop.PropCnr;

/**
 * Gives the summary shown in the header of a group of rows (for instance "100px, 40px, H=2" for a layout data)
 * and its details for the header tooltip.
 */
public interface IGroupTextFormatter
{
    /**
     * @param cnrs                 the containers of the group's rows, one per edited container
     * @param html                 receives the HTML details of the tooltip
     * @param hasNonPropertyImages set [0] true when the details show more than the rows
     * @return the summary, null for none
     */
    String getGroupText(PropCnr[] cnrs, StringBuilder html, boolean[] hasNonPropertyImages);
}
