/*
 * One page of Reply results with its paging numbers limit, offset and total, each stored exactly
 * as set.
 */
package com.veltadex.android.guokrcollection.io.data;

/**
 * 回复列表.
 * <p/>
 */
public class ReplyList {
    private int limit;
    private int offset;
    /**
     * Null until set, and nothing ties its length to limit or total.
     */
    private Reply[] result;
    private int total;

    public int getLimit() {
        return limit;
    }

    public int getOffset() {
        return offset;
    }

    public Reply[] getResult() {
        return result;
    }

    public int getTotal() {
        return total;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setResult(Reply[] result) {
        this.result = result;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
