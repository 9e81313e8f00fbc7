/*
 * Hands out a fresh parser for a response type, chosen either by an int code or by a string name
 * from ParserKey. The single factory instance lives in a holder class, so it is created on the
 * first getInstance call, and class initialization makes that happen once. Every lookup builds a
 * new parser. Keys with no branch yield null, which callers must check before calling parseJson.
 */
package com.veltadex.android.guokrcollection.io.data.json;

public class JsonParserFactory {
	private static class InstanceHolder {
		public static JsonParserFactory holder = new JsonParserFactory();
	}

	JsonParserFactory() {
	}

	public static JsonParserFactory getInstance() {
		return InstanceHolder.holder;
	}

	/**
	 * Example: getParser(ParserKey.ARTICLE_LUCKY), that is 7, returns a new LuckyParser.
	 * REPLY_CREATE and REPLY_DELETE both map to ReplyParser, which reads "result" as one Reply.
	 * Any other int falls to default and returns null.
	 */
	public JsonParserBase getParser(int parserKey) {
		JsonParserBase parser = null;
		switch (parserKey) {
		case ParserKey.ARTICLE_LIST:
			// 文章列表解析
			parser = new ArticleListParser();
			break;
		case ParserKey.ARTICLE_DETAIL:
			// 文章详细内容解析
			parser = new ArticleDetailParser();
			break;
		case ParserKey.REPLY_CREATE:
			// 评论发表解析
			parser = new ReplyParser();
			break;
		case ParserKey.REPLY_RETRIEVE:
			// 评论列表获取
			parser = new ReplyListParser();
			break;
		case ParserKey.REPLY_DELETE:
			// 评论删除
			parser = new ReplyParser();
			break;
		
		case ParserKey.ADVERTISE_ANDROID_RETRIEVE:
			//广告
			parser = new AdParser();
			break;
		case ParserKey.FEED_BACK:
			//意见反馈
		parser = new FeedBackParser();
		break;
		case ParserKey.ARTICLE_LUCKY:
			//试试手气
			parser = new LuckyParser();
			break;
		case ParserKey.WELCOME_ADVERTISEMENT:
			//欢迎广告
			parser = new WelcomeAdParser();
			break;
		default:
			break;
		}
		return parser;

	}

	/**
	 * The welcome and lucky checks sit outside the else-if chain, but every key string differs, so
	 * at most one branch matches and nothing is overwritten. Because equals is called on the
	 * constants, a null key matches nothing and gives null.
	 */
	public JsonParserBase getParser(String parserKey) {
		JsonParserBase parser = null;
		if(ParserKey.WELCOME_ADVERTISEMENT_STR.equals(parserKey)){
			//欢迎广告
			parser = new WelcomeAdParser();
		}
		
		if (ParserKey.ARTICLE_LUCKY_STR.equals(parserKey)) {
			//试试手气
			parser = new LuckyParser();
		}
		if (ParserKey.ARTICLE_LIST_STR.equals(parserKey)) {
			// 文章列表解析
			parser = new ArticleListParser();
		} else if (ParserKey.ARTICLE_DETAIL_STR.equals(parserKey)) {
			// 文章详细内容解析
			parser = new ArticleDetailParser();
		} else if (ParserKey.REPLY_CREATE_STR.equals(parserKey)) {
			// 评论发表解析
			parser = new ReplyParser();
		} else if (ParserKey.REPLY_RETRIEVE_STR.equals(parserKey)) {
			// 评论列表获取
			parser = new ReplyListParser();
		} else if (ParserKey.REPLY_DELETE_STR.equals(parserKey)) {
			// 评论删除
			parser = new ReplyParser();
		} else if (ParserKey.ADVERTISE_ANDROID_RETRIEVE_STR.equals(parserKey)) {
			//广告
			parser = new AdParser();
		} else if (ParserKey.FEED_BACK_STR.equals(parserKey)) {
			//意见反馈
			parser = new FeedBackParser();
		}
		return parser;

	}

	/**
	 * Each response type has an int code, 0 to 8, for getParser(int) and a string name for
	 * getParser(String). Codes and names must stay distinct for either lookup to pick one parser.
	 */
	public interface ParserKey {
		public static final int ARTICLE_LIST = 0;
		public static final String ARTICLE_LIST_STR = "article_list";

		public static final int ARTICLE_DETAIL = 1;
		public static final String ARTICLE_DETAIL_STR = "article_detail";

		public static final int REPLY_CREATE = 2;
		public static final String REPLY_CREATE_STR = "reply_create";

		public static final int REPLY_RETRIEVE = 3;
		public static final String REPLY_RETRIEVE_STR = "reply_retrieve";

		public static final int REPLY_DELETE = 4;
		public static final String REPLY_DELETE_STR = "reply_delete";
		
		public static final int ADVERTISE_ANDROID_RETRIEVE = 5;
		public static final String ADVERTISE_ANDROID_RETRIEVE_STR = "advertise_android_retrieve";
		
		public static final int FEED_BACK = 6;
		public static final String FEED_BACK_STR = "feed_back";

		public static final int ARTICLE_LUCKY = 7;
		public static final String ARTICLE_LUCKY_STR = "article_lucky";
		public static final int WELCOME_ADVERTISEMENT = 8;
		public static final String WELCOME_ADVERTISEMENT_STR = "welcome_advertisement";
		/**
		 * Has no int code and no branch in either getParser, so looking it up returns null.
		 */
		public static final String ARTICLE_REPLIES_STR = "article_replies";
		
	}

}
