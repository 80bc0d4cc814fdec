package com.zaltenex.prop;

/**
 * A navigator tree element that presents part of a property (not the property itself), for instance an entry the
 * designer of a container shows among its children; dialogs can select it like a designer.
 */
public interface TreeItemNavigatorPresentation
{
}
