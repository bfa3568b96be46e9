package net.calriro.plugins.conf.easyform.helpers;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.core.util.DateUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper utilities for Easy Forms
 */
public class EasyFormsUtil {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(EasyFormsUtil.class);
	//Default byte limit of Active Objects varchar columns.
	public static final int AO_VARCHAR_DEFAULT_SIZE_LIMIT_IN_BYTES = 255;
	
	//Compares the value's byte length in the server encoding against the Active Objects limit.
	public static boolean isLongerThanAOStringLimit(String value) {
		boolean isLongerThanAOStringLimit;
		// Null and empty values never exceed the limit. A value of exactly 255 bytes still fits,
		// so only a longer one counts.
		if(!StringUtils.isEmpty(value)) {
			String serverEncoding = getConfluenceServerEncoding();
			try {
				// Bytes are counted rather than characters because a multi-byte encoding such as
				// UTF-8 can push a short string over the column limit.
				byte[] valueBytes = value.getBytes(serverEncoding);
				if(valueBytes.length > AO_VARCHAR_DEFAULT_SIZE_LIMIT_IN_BYTES) {
					isLongerThanAOStringLimit = true;
				} else {
					isLongerThanAOStringLimit = false;
				}
			} catch (UnsupportedEncodingException e) {
				LOGGER.error("Confluence server encoding is set to an unsupported value: {} " +
						"Cannot properly set short values for Easy Form submissions.", serverEncoding);
				//assume the worst and set short value
				isLongerThanAOStringLimit = true;
			}
		} else {
			isLongerThanAOStringLimit = false;
		}

		return isLongerThanAOStringLimit;
	}
	
	//Returns the longest prefix of the value that fits into the Active Objects byte limit in the server encoding.
	public static String getShortValueForAOString(String value) {
		String shortValue = "";
		// Values that fit, including null and empty ones, are returned unchanged.
		if(isLongerThanAOStringLimit(value)) {
			String serverEncoding = getConfluenceServerEncoding();
			try {
				int charIndex = 0;
				// Grows the prefix one code point at a time, so a surrogate pair is never split, and
				// re-encodes it each time. In UTF-8, if the prefix is 254 bytes and the next char
				// takes two bytes, the total reaches 256 and that char is dropped, leaving 254 bytes.
				while(charIndex <= value.length() - 1) {
					String nextChar = value.substring(charIndex, value.offsetByCodePoints(charIndex, 1));
					shortValue = shortValue + nextChar;
					charIndex += nextChar.length();
					byte[] shortValueBytes = shortValue.getBytes(serverEncoding);
					if(shortValueBytes.length < AO_VARCHAR_DEFAULT_SIZE_LIMIT_IN_BYTES) {
						continue;
					} else if(shortValueBytes.length == AO_VARCHAR_DEFAULT_SIZE_LIMIT_IN_BYTES) {
						return shortValue;
					} else if(shortValueBytes.length > AO_VARCHAR_DEFAULT_SIZE_LIMIT_IN_BYTES) {
						//oops we're on char too many. scoot back
						shortValue = shortValue.substring(0, shortValue.length()-nextChar.length());
						return shortValue;
					}
				}
				} catch (UnsupportedEncodingException e) {
					LOGGER.error("Confluence server encoding is set to an unsupported value: {} " +
                            "Cannot properly set short values for long Easy Form submissions. Defaulting " +
							 "to setting a few characters in short values", serverEncoding);
					//Fall back to a short prefix of the value
					int maxSize = Math.min(63, value.length());
					shortValue = value.substring(0, maxSize);
				}
		} else {
			shortValue = value;
		}
		
		return shortValue;
	}
	
	private static String getConfluenceServerEncoding() {
		return GeneralUtil.getCharacterEncoding();
	}
	
	public static ContentEntityObject getBlogPost(String blogPostTitle, String spaceKey, PageManager pageManager) {
		// Only titles starting with "/" are treated as blog post paths. Anything else, including a
		// null title, yields null.
		if (!StringUtils.isEmpty(blogPostTitle) && blogPostTitle.startsWith("/")) {
			List<Object> parsedValues = EasyFormsUtil.parseBlogPost(blogPostTitle);
			if (parsedValues == null || parsedValues.size() != 2) {
				return null;
			}
			Calendar postingDate = (Calendar) parsedValues.get(0);
			String blogPostName = (String) parsedValues.get(1);
			return pageManager.getBlogPost(spaceKey, blogPostName, postingDate);
		} else {
			return null;
		}
	}

	/**
	 * Parses a blog post title into a Calendar posting date and String blog post name
	 * Returns null if there was a parsing error.
	 * Date: [0]
	 * Name: [1]
	 *
	 * @param blogPostTitle in the form "/2012/06/04/blogpost-name"
	 * @return List&lt;Object&gt;
	 */
	public static List<Object> parseBlogPost(String blogPostTitle) {
		List<Object> parsedValues = new ArrayList<Object>();
		if (!StringUtils.isBlank(blogPostTitle) && blogPostTitle.startsWith("/")) {
			try {
				StringTokenizer tok = new StringTokenizer(blogPostTitle, "/");

				if (!tok.hasMoreTokens()) {
					return null;
				}
				String postingYear = tok.nextToken();
				if (!tok.hasMoreTokens()) {
					return null;
				}
				String postingMonth = tok.nextToken();
				if (!tok.hasMoreTokens()) {
					return null;
				}
				String postingDay = tok.nextToken();

				// Calendar months are zero-based, so "06" becomes 5.
				Calendar postingDate = DateUtils.getCalendarDay(Integer.parseInt(postingYear),
						Integer.parseInt(postingMonth) - 1, Integer.parseInt(postingDay));
				parsedValues.add(postingDate);

				// skip the date prefix including its "/" separators
				int dateStrLen = 1 + postingYear.length() + 1 + postingMonth.length() + 1 + postingDay.length() + 1;
				String blogPostName = blogPostTitle.substring(dateStrLen);

				if (StringUtils.isBlank(blogPostName)) {
					return null;
				}

				parsedValues.add(blogPostName);

				return parsedValues;
			} catch (Exception e) {
				LOGGER.debug("Error parsing date from potential blog post title: {}", blogPostTitle, e);
				return null;
			}
		}
		return null;
	}

	public static ContentEntityObject getPage(String spaceKey, String pageTitle, PageManager pageManager) {
		return pageManager.getPage(spaceKey, pageTitle);
	}

}
