/*
 * Bus payload for a list page or a change to it: paging counts, affected ids and an item position,
 * with TYPE_INSERT and TYPE_DELETE naming two change kinds.
 */
package com.veltadex.android.core.rx.message;

import java.util.List;

public class ListMessage extends BaseMessage {
	
	public static final int TYPE_INSERT = 1;
	
	public static final int TYPE_DELETE = 2;
	
	public boolean hasMore;
	
	public int pageIndex;
	
	public int pageSize;
	
	public int totalCount;
	
	public List<Integer> ids;

    public int itemPosition;
}
