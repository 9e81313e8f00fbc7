/*
 * Adds no fields; subscribers tell it apart by class alone.
 */
package com.veltadex.android.core.rx.message;

public class RefreshMessage extends BaseMessage {

}
