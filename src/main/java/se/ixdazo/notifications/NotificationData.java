/*
 * Parses a push message into a flash type, the text without its type prefix, a date, a tipsa id
 * and an article id, where -1 marks an absent id. The constructors throw
 * NotificationParseException on a null text or date. The static factories catch that exception and
 * return null instead, and getNewsFlashFromIntentOrNull reads all the parts from intent extras
 * first.
 */
package se.ixdazo.notifications;

import android.content.Intent;

import java.util.Date;

import se.ixdazo.android.util.Logger;

public class NotificationData {

	public enum FlashType {
		/**
		 * Each string is a text prefix, and parsing tests the prefixes in this declaration order.
		 */
		BREAKING_NEWS("BREAKING NEWS:"), JUST_NU("JUST NU:"), TIPSA("Tipsa!");

		private final String stringRep;

		private FlashType(String stringRep) {
			this.stringRep = stringRep;
		}

		public String getString() {
			return stringRep;
		}

	}

	private final static Logger log = Logger.getLogger(NotificationData.class);
	
	private final FlashType flashType;
	private final String newsText;
	private final Date newsDate;
	private final long tipsaId;
	private final long articleId;

	/**
	 * Unlike the other factories, this one drops parse failures without logging them.
	 */
	public static NotificationData getNewsFlashFromMessageOrNull(String fullFlashText) {

		try {
			return new NotificationData(fullFlashText);
		} catch (NotificationParseException e) {
			// Ignore, parse errors are ok
		}
		return null;
	}

	public static NotificationData getNewsFlashFromMessageOrNull(String message, Date timestamp) {
		// An id of -1 means absent; hasTipsaId and hasArticleId test for values above -1.
		return getNewsFlashFromMessageOrNull(message, timestamp, -1, -1);
	}

	public static NotificationData getNewsFlashFromMessageOrNull(String message, Date timestamp, long articleId) {
		return getNewsFlashFromMessageOrNull(message, timestamp, -1, articleId);
	}

	public static NotificationData getNewsFlashFromMessageOrNull(String message, Date timestamp, long tipsaId,
		long articleId) {

		NotificationData newsFlash = null;
		try {
			newsFlash = new NotificationData(message, timestamp, tipsaId, articleId);
		} catch (NotificationParseException e) {
			log.error(e, "Failed to parse news flash: %s", message);
		}
		return newsFlash;
	}

	public static NotificationData getNewsFlashFromIntentOrNull(Intent intent) {
		String fullFlashText = getMessageFromIntent(intent);
		Date timestamp = getDateFromIntent(intent);
		long tipsaId = getGivenIdOrMinusOneFromIntent(GcmConsts.RESPONSE_KEY_TIPSAID, intent);
		long articleId = getGivenIdOrMinusOneFromIntent(GcmConsts.RESPONSE_KEY_ARTICLEID, intent);
		return getNewsFlashFromMessageOrNull(fullFlashText, timestamp, tipsaId, articleId);
	}

	/**
	 * Parses news flash from a full news flash text. The news flash time stamp is set to time of parsing.
	 * @param fullFlashText initial news flash text including news flash type prefix
	 */
	public NotificationData(String fullFlashText) throws NotificationParseException {
		this(fullFlashText, new Date(), -1, -1);
	}

	/**
	 * Parses news flash from a full news flash text and given time stamp
	 * @param fullFlashText initial news flash text including news flash type prefix
	 * @param timestamp creation time stamp of the news flash
	 */
	public NotificationData(String fullFlashText, Date timestamp, long tipsaId, long articleId) throws NotificationParseException {
		verifyNotNullArg(fullFlashText, "Flash text is null");
		verifyNotNullArg(timestamp, "Time stamp is null");

		// Any tipsa id of 0 or more forces TIPSA whatever the text says; for example, tipsaId 0
		// with the text "BREAKING NEWS: x" gives type TIPSA with the text "x".
		if (tipsaId >= 0) {
			this.flashType = FlashType.TIPSA;
		} else {
			this.flashType = getFlashTypeFromText(fullFlashText);
		}
		this.newsText = stripOutFlashPrefix(fullFlashText);
		this.newsDate = timestamp;
		this.tipsaId = tipsaId;
		this.articleId = articleId;
	}

	/**
	 * Tipsa flashes show the bare text, while other flashes get their type prefix back; for
	 * example, "Storm" with no prefix parses as JUST_NU and returns "JUST NU: Storm".
	 */
	public String getFullNewsFlashText() {
		return hasTipsaId()
			? getNewsText()
			: getFlashType().getString() + " " + getNewsText();
	}

	public String getNewsText() {
		return newsText;
	}

	public Date getNewsDate() {
		return newsDate;
	}

	public long getNewsTime() {
		return newsDate.getTime();
	}

	public FlashType getFlashType() {
		return flashType;
	}

	public long getTipsaId() {
		return tipsaId;
	}

	public boolean hasTipsaId() {
		return getTipsaId() > -1;
	}

	public long getArticleId() {
		return articleId;
	}

	public boolean hasArticleId() {
		return getArticleId() > -1;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('{');
		sb.append(newsText).append(", ");
		sb.append(newsDate.toGMTString()).append(", ");
		sb.append(flashType).append(", ");
		sb.append(tipsaId).append(',');
		sb.append(articleId);
		sb.append('}');
		return sb.toString();
	}

	private static String getMessageFromIntent(Intent intent) {
		return intent.getStringExtra(GcmConsts.RESPONSE_KEY_MESSAGE);
	}

	private static Date getDateFromIntent(Intent intent) {
		return (Date) intent.getSerializableExtra(GcmConsts.RESPONSE_KEY_RECEIVED_DATE);
	}

	/**
	 * A missing extra gives a null string, which Long.parseLong rejects with
	 * NumberFormatException, so it maps to -1 like any other non-number. A negative number such as
	 * "-5" is returned as -5 and also counts as absent.
	 */
	private static long getGivenIdOrMinusOneFromIntent(String key, Intent intent) {
		String idAsText = intent.getStringExtra(key);
		long id = -1;
		try {
			id = Long.parseLong(idAsText);
		} catch (NumberFormatException nfe) {
			// invalid value, return default -1
		}
		return id;
	}

	/**
	 * This tests the untrimmed text, so a leading space hides any prefix and the JUST_NU default
	 * applies, although stripOutFlashPrefix still removes the prefix after trimming.
	 */
	private static FlashType getFlashTypeFromText(String fullFlashText) {
		for (FlashType flashType : FlashType.values()) {
			if (fullFlashText.startsWith(flashType.getString())) {
				log.debug("Flash type = %s", flashType);
				return flashType;
			}
		}
		log.debug("No flash type prefix string. Using default type = %s", FlashType.JUST_NU);
		return FlashType.JUST_NU;
	}

	/**
	 * Each prefix is removed at most once, in enum order, from the trimmed text; for example,
	 * "BREAKING NEWS:  Fire " becomes "  Fire" and then "Fire".
	 */
	private static String stripOutFlashPrefix(String fullFlashText) {
		String strippedFlashText = fullFlashText.trim();
		for (FlashType type : FlashType.values()) {
			strippedFlashText = removePrefixIfPresent(strippedFlashText, type.getString());
		}
		// in case the field contains a leading space
		return strippedFlashText.trim();
	}

	private static String removePrefixIfPresent(String title, String prefix) {
		return title.startsWith(prefix)
			? title.substring(prefix.length())
			: title;
	}

	/**
	 * The factories turn the exception thrown here into a null result.
	 */
	private static void verifyNotNullArg(Object arg, String message) throws NotificationParseException {
		if (arg == null) {
			throw new NotificationParseException(message);
		}
	}

}
