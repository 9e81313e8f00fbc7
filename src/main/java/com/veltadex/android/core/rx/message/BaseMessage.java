/*
 * Base bus payload carrying a numeric code and text for subclasses.
 */
package com.veltadex.android.core.rx.message;

public class BaseMessage {

	public int code;
	
	public String text;
	
}
