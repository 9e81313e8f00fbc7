/*
 * Bus payload for an item state: status (1 unless set), selection and position.
 */
package com.veltadex.android.core.rx.message;

public class StateMessage extends BaseMessage {

	public int status = 1;
	
	public boolean selected;
	
	public int position;
	
}
