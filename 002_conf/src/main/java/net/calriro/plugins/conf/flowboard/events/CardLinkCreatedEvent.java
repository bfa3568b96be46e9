/*
 * Renders the notice that a link was added to a card. A URI starting with 'urn:' gets a fixed
 * message with no link. For any other URI, a leading '/' is first made absolute, the link type
 * becomes localized relation text, and that text is wrapped in an anchor only when
 * hasLinkableScheme accepts the URI.
 */
package net.calriro.plugins.conf.flowboard.events;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

import net.calriro.plugins.conf.flowboard.db.Card;
import net.calriro.plugins.conf.flowboard.db.CardLink;
import net.calriro.plugins.conf.users.ArtemisUser;

import org.apache.commons.text.StringEscapeUtils;

public class CardLinkCreatedEvent extends CardLinkEvent {
	public CardLinkCreatedEvent(
			final I18nResolver i18nResolver,
			final ContentEntityObject sourceObject,
			final Card card,
			final Iterable<ArtemisUser> watchers,
			final CardLink cardLink) {
		super(i18nResolver, sourceObject, card, watchers, cardLink);
	}

	@Override
	public String getActionHtml(final Locale locale) {
		var uri = this.linkUri;
		// The check is case-sensitive, so 'URN:x' takes the other branch.
		if (uri.startsWith("urn:")) {
			return this.i18nResolver.getText(
					locale,
					"fb.events.card-link-created.urn",
					getCardAnchorTag());
		}
		else {
			if (uri.startsWith("/")) {
				// A root-relative path such as '/display/X' becomes the Confluence global base URL
				// followed by '/display/X'.
				final String baseUrl = GeneralUtil.getGlobalSettings().getBaseUrl();
				uri = baseUrl + uri;
			}
			// The link type selects a resource key "fb.events.card-link-type.<type>"; when no text
			// comes back (the resolver answers the key itself), the escaped raw type is shown instead.
			final var relationKey = "fb.events.card-link-type." + linkType;
			var relationText = this.i18nResolver.getText(locale, relationKey);
			if (relationText == null || relationText.equals(relationKey)) {
				relationText = StringEscapeUtils.escapeHtml4(linkType);
			}
			// escapeXml11 also escapes the single quote delimiting the attribute
			final var linkHtml = hasLinkableScheme(uri)
					? "<a href='" + StringEscapeUtils.escapeXml11(uri) + "' target='_blank'>" + relationText + "</a>"
					: relationText;
			return this.i18nResolver.getText(
					locale,
					"fb.events.card-link-created.linked",
					getCardAnchorTag(),
					linkHtml);
		}
	}

	private static boolean hasLinkableScheme(final String uri) {
		final int colon = uri.indexOf(':');
		if (colon < 0) {
			return true;
		}
		final String beforeColon = uri.substring(0, colon);
		if (beforeColon.indexOf('/') >= 0 || beforeColon.indexOf('?') >= 0 || beforeColon.indexOf('#') >= 0) {
			return true;
		}
		final String scheme = beforeColon.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ROOT);
		return scheme.equals("http") || scheme.equals("https") || scheme.equals("mailto") || scheme.equals("ftp");
	}
}
