/*
 * One-method contract, refresh(), for views that redraw their shown vehicle data.
 */
package com.zenvavel.busRiderML.v2;

public interface UnitView {
	abstract public void refresh();
}
