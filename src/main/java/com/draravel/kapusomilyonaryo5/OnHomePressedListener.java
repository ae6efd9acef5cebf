/*
 * Callbacks for a short and a long press of the home key.
 */
package com.draravel.kapusomilyonaryo5;

public interface OnHomePressedListener {

	void onHomePressed();
	void onHomeLongPressed();

}
