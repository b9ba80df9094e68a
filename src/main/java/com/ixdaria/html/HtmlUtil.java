package com.ixdaria.html;

import java.util.Map;

public final class HtmlUtil {

	private HtmlUtil() {
		// Disabled constructor
	}
	
	/**
	 * Convenience method for when you have an html snippet (plaintext) that you want to mark up by replacing
	 * tags (most commonly with underline or bold tags). 
	 * 
	 * Iterates over the keys of <code>markup</code> to find instance of those tags in <code>html</code>. When
	 * a key term is found, you can produce a markup-wrapped version by taking the corresponding value for the key and
	 * replacing instances of "___" with the matching cased term from <code>html</code>.
	 * 
	 * An example: we'd like to find any term matching SKATING or skating and emphasize it with a
	 * preferred style of bold text. 
	 * <code>
	 * Map<String, String> markup = new HashMap<String, String>();
	 * markup.put("skating", "<b>___</b>");
	 * HtmlUtil.wrapTextWithTags(text, markup, true)
	 * </code>
	 * might output:
	 * <code>
	 * Sonny, you got me the most amazing gift. I feel like the man with the eight arms on the <b>skating</b> rink.
	 * </code>
	 * 
	 * @param html The snippet to be marked up.
	 * @param markup Key-value pairs where the keys are terms that should be marked up and the values are the tags/markup to be applied. To match multiple terms to the same markup, the caller should send in multiple entries.
	 * @param ignoreCase Allows searching in a case-insensitive manner
	 */
	public static String wrapTextWithTags(String html, Map<String, String> markup, boolean ignoreCase) {
        String workingHtml = html;
		// Keys are applied in map iteration order, and a later key can match text inside markup
		// inserted by an earlier one.
		for (Map.Entry<String,String> entry : markup.entrySet()) {
			String tagSubstitution = entry.getValue();
			
			// Always work with either a all-lowercase version of html
			// or just html depending on the case-sensisitivity of
			// the caller.
			String targetHtml = workingHtml;
			// Only the search copy is lowercased, so with ignoreCase the keys must be lowercase to
			// match.
			if (ignoreCase) {
			    targetHtml = targetHtml.toLowerCase();
			}
			
			// Searching backwards means each replacement changes only text after keyIndex, so
			// earlier indices in targetHtml still line up with workingHtml.
			int keyIndex = targetHtml.lastIndexOf(entry.getKey());
			while (keyIndex != -1) {
				// Taken from workingHtml to keep the original casing, e.g. key "skating" turns
				// "Skating" into "<b>Skating</b>".
				String keyTerm = workingHtml.substring(keyIndex, keyIndex + entry.getKey().length());
				String newTerm = tagSubstitution.replace("___", keyTerm);
				workingHtml = workingHtml.substring(0, keyIndex) + newTerm + workingHtml.substring(keyIndex+ entry.getKey().length());
				// Truncating drops the match and everything after it, so inserted markup is never
				// searched again and matches never overlap.
				targetHtml = targetHtml.substring(0, keyIndex);
				keyIndex = targetHtml.lastIndexOf(entry.getKey());
			}
		}
		
		return workingHtml;
	}
}
