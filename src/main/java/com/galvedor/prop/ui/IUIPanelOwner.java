package com.galvedor.prop.ui;

/**
 * The top of a user interface tree (a panel, dialog or float): what lies below it belongs to it.
 */
public interface IUIPanelOwner {
}
