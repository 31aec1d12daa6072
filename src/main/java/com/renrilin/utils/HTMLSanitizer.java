package com.renrilin.utils;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.IOException;
import java.util.Objects;

import org.apache.commons.lang3.StringEscapeUtils;
import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.HtmlSanitizer;
import org.owasp.html.HtmlStreamRenderer;

/**
 * <p>This utility sanitizes untrusted HTML or plain text using policies from the OWASP Java HTML Sanitizer.
 */
public final class HTMLSanitizer
{

	private static final Logger	log	= LoggerFactory.getLogger(HTMLSanitizer.class);

	/**
	 * <p>Sanitizes content with a policy that allows no markup and returns the sanitized value.
	 */
	public String sanitize(String untrusted)
	{
		HtmlPolicyBuilder policyBuilder = createNoMarkupPolicy();
		return sanitize(untrusted, policyBuilder);
	}

	/**
	 * Sanitizes content with a policy that allows links and formatting markup.
	 */
	public String sanitizeLinksAndFormattingMarkupAllowed(String untrusted)
	{
		HtmlPolicyBuilder policyBuilder = createLinksAndFormattingOnlyPolicy();
		return sanitize(untrusted, policyBuilder);
	}

	public String sanitize(String untrusted, HtmlPolicyBuilder policyBuilder)
	{
		StringBuilder buffer = new StringBuilder();
		// IO errors and tags the renderer rejects are only logged, never thrown, so the caller
		// gets whatever reached the buffer.
		HtmlStreamRenderer renderer = HtmlStreamRenderer.create(buffer,
				(IOException error) -> {
					log.error(error.getMessage());
				},
				(String invalidTag) -> {
					log.error(invalidTag);
				});
		// build(renderer) binds a policy to this call's renderer, so each call builds a fresh
		// policy from the same builder.
		HtmlSanitizer.sanitize(untrusted, policyBuilder.build(renderer));
		String sanitized = buffer.toString();
		return sanitized;
	}

	/**
	 * href is kept only on a elements, and only with http or https URLs. Common inline formatting
	 * elements are allowed too.
	 */
	private HtmlPolicyBuilder createLinksAndFormattingOnlyPolicy()
	{
		return new HtmlPolicyBuilder()
				.allowElements("a", "p", "h1", "h2", "h3", "h4", "h5", "h6")
				.allowUrlProtocols("https")
				.allowUrlProtocols("http")
				.allowAttributes("href")
				.onElements("a")
				.allowCommonInlineFormattingElements();
	}

	/**
	 * Adds br, lists and more inline tags to the links-and-formatting set. Only
	 * matchesSimpleHtmlMarkupPolicy uses it.
	 */
	private HtmlPolicyBuilder createSimpleHtmlMarkupPolicy()
	{
		return new HtmlPolicyBuilder()
				.allowElements("h1", "h2", "h3", "h4", "h5", "h6")
				.allowElements("p")
				.allowElements("a")
				.allowAttributes("href")
				.onElements("a")
				.allowUrlProtocols("http", "https")
				.allowElements("br")
				.allowElements("b", "i", "s", "u", "o", "sup", "sub", "ins", "del", "strong", "strike", "tt", "code",
						"big", "small", "em", "li", "ul", "ol");
	}

	/**
	 * An empty builder allows no elements, so every tag is stripped and text is escaped.
	 */
	public HtmlPolicyBuilder createNoMarkupPolicy()
	{
		return new HtmlPolicyBuilder();
	}

	public boolean containsMarkup(String untrusted)
	{
		// Unlike sanitize, this rejects null with a NullPointerException.
		Objects.requireNonNull(untrusted);
		String sanitizedString = sanitize(untrusted, this.createNoMarkupPolicy());
		return isDifferent(untrusted, sanitizedString);
	}

	/**
	 * Determines if all HTML tags in a given String are allowed by the links and formatting policy
	 * 
	 * @param htmlToCheck the String containing the HTML
	 * @return true if all tags are allowed, false if not
	 */
	public boolean matchesLinksAndFormattingPolicy(String htmlToCheck)
	{
		return matchesPolicy(htmlToCheck, createLinksAndFormattingOnlyPolicy());
	}

	/**
	 * Determines if all HTML tags in a given String are allowed by the simple HTML markup policy
	 * 
	 * @param htmlToCheck the String containing the HTML
	 * @return true if all tags are allowed, false if not
	 */
	public boolean matchesSimpleHtmlMarkupPolicy(String htmlToCheck)
	{
		return matchesPolicy(htmlToCheck, createSimpleHtmlMarkupPolicy());
	}

	/**
	 * Determines if all HTML tags in a given String are allowed in this given spec.
	 * 
	 * @param htmlToCheck the String containing the HTML
	 * @return true if all tags are allowed, false if not
	 */
	public boolean matchesPolicy(String htmlToCheck, HtmlPolicyBuilder policyBuilder)
	{
		// Any dropped tag or attribute makes the output differ, so it fails the match. Escaping
		// alone does not.
		String santizedHtml = sanitize(htmlToCheck, policyBuilder);
		return !isDifferent(htmlToCheck, santizedHtml);
	}

	/*
	 * Both the plain sanitized content and its unescaped form are compared, since the sanitizer escapes characters
	 * that the policy itself does not reject.
	 */
	private boolean isDifferent(String untrusted, String sanitized)
	{
		// If either comparison matches, nothing counts as changed. Example: "a & b" is escaped to
		// "a &amp; b", which unescapes back to "a & b".
		return !untrusted.equals(sanitized) && !untrusted.equals(StringEscapeUtils.unescapeHtml4(sanitized));
	}
}
