package net.calriro.plugins.conf.easyform.helpers;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.core.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EasyFormsUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(EasyFormsUtil.class);

    /**
     * This will get the blog post by its title. The title is expected in the
     * form /yyyy/mm/dd/blog-title.
     *
     * @param blogPostTitle The title for the blog post, including the posting date.
     * @param spaceKey The space key
     * @param pageManager The page manager from Confluence
     * @return ContentEntityObject representing the blog post, otherwise null.
     */
    public static ContentEntityObject getBlogPost(String blogPostTitle,
                                                  String spaceKey, PageManager pageManager) {

        if (StringUtils.isEmpty(blogPostTitle) || !blogPostTitle.startsWith("/")) {
            return null;
        }

        // The result is either null or exactly two elements: the posting date and the title.
        List<Object> parsedValues = parseBlogPost(blogPostTitle);
        if ((parsedValues == null) || (parsedValues.size() != 2)) {
            return null;
        }

        Calendar postingDate = (Calendar) parsedValues.get(0);
        String blogPostName = (String) parsedValues.get(1);
        return pageManager.getBlogPost(spaceKey, blogPostName, postingDate);
    }

    /*
    * This accepts a unique blog post identifier and returns the date and the
    * trailing blog title in a tuple.
    *
    * NOTE: It is assumed this accepts a blog-post title that starts with '/', such
    *       as how the configuration represents blog post titles, which is:
    *           /yyyy/mm/dd/blog-title
    *
    * @return A list with the following elements:
        0    Calendar object representing the date part of the parameter,
             such as for the string 2012/01/01
        1    Blog title
    * (OR)
    *
    *    Null if it cannot be parsed.
    */
    public static List<Object> parseBlogPost(String blogPostTitle) {

        List<Object> parsedValues = new ArrayList<>();

        // Leading and trailing slashes are skipped by StringTokenizer. For example,
        // "/2012/01/05/Title" yields the tokens "2012", "01" and "05" before the name.
        if ((StringUtils.isBlank(blogPostTitle)) || (!blogPostTitle.startsWith("/"))) {
            return null;
        }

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
            // The month has one subtracted because Calendar months start at zero. A non-numeric
            // part throws NumberFormatException, which the catch turns into null.
            Calendar postingDate = DateUtils.getCalendarDay(Integer.parseInt(postingYear),
                                                            Integer.parseInt(postingMonth) - 1,
                                                            Integer.parseInt(postingDay));
            parsedValues.add(postingDate);

            // The title is cut by length rather than by token, so a name that contains "/" stays
            // whole. For example, "/2012/01/05/A/B" gives 1+4+1+2+1+2+1 = 12, and substring(12) is
            // "A/B".
            int dateStrLen = 1 + postingYear.length()
                             + 1 + postingMonth.length()
                             + 1 + postingDay.length() + 1;
            String blogPostName = blogPostTitle.substring(dateStrLen);
            // A date with no name after it, such as "/2012/01/05/", is treated as unparseable.
            if (StringUtils.isBlank(blogPostName)) {
                return null;
            }
            parsedValues.add(blogPostName);

            return parsedValues;

        } catch (Exception ex) {
            LOGGER.debug("Error parsing date from potential blog post title: {}", blogPostTitle, ex);
            return null;
        }
    }

    /**
     * This returns the page from the given space key and title.
     *
     * NOTE: We do not expect the title to start with "/", otherwise
     * it is expected to be a blog post.
     *
     * @return The page object, otherwise null if the page cannot be found.
     */
    public static ContentEntityObject getPage(String spaceKey, String pageTitle, PageManager pageManager) {
        return pageManager.getPage(spaceKey, pageTitle);
    }
}
