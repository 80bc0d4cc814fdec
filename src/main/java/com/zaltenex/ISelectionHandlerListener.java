/*
 * Declares an empty listener interface with no methods, usable as a marker type.
 */
package com.zaltenex;

public interface ISelectionHandlerListener
{
}
