/*
 * Carries a parser's outcome: an int tag, RESULT_ERROR by default, and an untyped payload whose
 * class depends on which parser filled it, so callers cast according to the parser they used.
 */
package com.veltadex.android.guokrcollection.io.data.json;

/**
 * 解析结果
 */
public class ParserResult {
	public final static int RESULT_ERROR = 0;
	public final static int RESULT_OK = 1;

	private int resultTag = RESULT_ERROR;

	private Object result = null;

	public Object getResult() {
		return result;
	}

	public int getResultTag() {
		return resultTag;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public void setResultTag(int resultTag) {
		this.resultTag = resultTag;
	}
}
