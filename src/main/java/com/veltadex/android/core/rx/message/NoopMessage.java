/*
 * Field-less event whose type alone carries the meaning when observed.
 */
package com.veltadex.android.core.rx.message;

public class NoopMessage {


}
