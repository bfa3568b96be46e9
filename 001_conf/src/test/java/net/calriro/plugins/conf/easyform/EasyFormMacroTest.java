/*
 * Renders the easy-form and easy-form-report macros through page views on the test host and checks
 * what they store and show. licensed() puts autowired subclasses with doLicenseCheck overridden
 * into the host's macro map for the length of a job, then puts the host's macros back. Without
 * that swap, the licence test expects the licence message and no stored form. The other tests
 * build macro markup with macro(), save pages through TestHost.page, view them as different users,
 * and read data attributes out of the HTML with attribute().
 */
package net.calriro.plugins.conf.easyform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.upm.api.license.PluginLicenseManager;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.easyform.db.ConfigurationService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.FormsService;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.easyform.service.EasyFormReportService;
import net.calriro.plugins.conf.users.UsersService;

import org.junit.jupiter.api.Test;

class EasyFormMacroTest {

    /** The macros as a licensed install runs them. */
    public static class LicensedFormMacro extends EasyFormMacro {
        /**
         * Passes every dependency through unchanged, so createBean can build it by autowiring the
         * superclass's constructor from the Easy Forms context.
         */
        public LicensedFormMacro(FormsService forms, SubmissionsService submissions, PageManager pages, PermissionsService permissions,
                PluginLicenseManager licences, UserAccessor userAccessor, UsersService users, FormatSettingsManager formats, LocaleManager locales,
                XhtmlContent xhtml, EasyFormsPluginService plugin, SpaceManager spaces, ConfigurationService configuration, TimeZoneManager timeZones, I18nResolver i18n) {
            super(forms, submissions, pages, permissions, licences, userAccessor, users, formats, locales, xhtml, plugin, spaces, configuration, timeZones, i18n);
        }

        @Override
        protected String doLicenseCheck() {
            return "";
        }
    }

    public static class LicensedReportMacro extends EasyFormReportMacro {
        public LicensedReportMacro(FormsService forms, SubmissionsService submissions, EasyFormReportService reports, PageManager pages, PermissionsService permissions,
                PluginLicenseManager licences, UserAccessor userAccessor, UsersService users, FormatSettingsManager formats, LocaleManager locales,
                EasyFormsPluginService plugin, SpaceManager spaces, ConfigurationService configuration, TimeZoneManager timeZones, I18nResolver i18n) {
            super(forms, submissions, reports, pages, permissions, licences, userAccessor, users, formats, locales, plugin, spaces, configuration, timeZones, i18n);
        }

        @Override
        protected String doLicenseCheck() {
            return "";
        }
    }

    /**
     * Takes parameters as name and value pairs, so the count must be even; names and values are
     * put in as written, with no escaping.
     */
    private static String macro(String name, String... parameters) {
        StringBuilder macro = new StringBuilder("<ac:structured-macro ac:name=\"" + name + "\">");
        // For example, macro("easy-form", "name", "lic") gives a single parameter element named
        // name with text lic inside the structured-macro element.
        for (int i = 0; i < parameters.length; i += 2)
            macro.append("<ac:parameter ac:name=\"").append(parameters[i]).append("\">").append(parameters[i + 1]).append("</ac:parameter>");
        return macro.append("</ac:structured-macro>").toString();
    }

    private static String view(long pageId, String user) {
        return TestHost.http("GET", "/pages/" + pageId, user, null).body();
    }

    private static String attribute(String html, String name) {
        // Returns the first match only, so with several forms on a page it reads the first one's
        // attribute.
        Matcher matcher = Pattern.compile(name + "=\"([^\"]*)\"").matcher(html);
        // Passes the whole HTML as the failure message, which makes a missing attribute easy to
        // see.
        assertTrue(matcher.find(), html);
        return matcher.group(1);
    }

    /** Runs the job with both macros put in place as a licensed install has them, then puts the host's back. */
    private static void licensed(Runnable job) {
        // The map is the runner's live macro table, so a put here changes what the next page view
        // renders.
        Map<String, Macro> macros = TestHost.RUNNER.macros();
        Macro form = macros.get("easy-form");
        Macro report = macros.get("easy-form-report");
        var factory = TestHost.RUNNER.context(TestHost.EASY_FORMS).getAutowireCapableBeanFactory();
        macros.put("easy-form", factory.createBean(LicensedFormMacro.class));
        macros.put("easy-form-report", factory.createBean(LicensedReportMacro.class));
        try {
            job.run();
        } finally {
            macros.put("easy-form", form);
            macros.put("easy-form-report", report);
        }
    }

    @Test
    void macrosShowTheLicenceMessage() {
        long pageId = TestHost.page("EFM", "Macro licence", macro("easy-form", "name", "lic") + macro("easy-form-report", "page", "Macro licence", "name", "lic"));
        String admin = view(pageId, "admin");
        // split with limit -1 keeps trailing empty parts, so the number of parts minus one counts
        // every occurrence, here one per macro.
        assertEquals(2, admin.split("Admin Info:  The error is: license EXPIRED", -1).length - 1, admin);
        String alice = view(pageId, "alice");
        // alice, who is not an admin, gets the general message without the admin details.
        assertTrue(alice.contains("Please ask your Confluence administrator to update the license") && !alice.contains("Admin Info"), alice);
        // The licence failure happens before anything is saved, so no form exists for the page and
        // name.
        assertNull(TestHost.bean(TestHost.EASY_FORMS, FormsService.class).find(pageId, "lic"));
    }

    @Test
    void formMacroStoresUpdatesAndCopiesItsForm() {
        licensed(() -> {
            FormsService forms = TestHost.bean(TestHost.EASY_FORMS, FormsService.class);
            // The form id is read from the rendered HTML and then matched against the stored form
            // for this page and name.
            long pageId = TestHost.page("EFM", "Macro form", macro("easy-form", "name", "mf", "title", "One", "anonymous-form", "true", "users", "alice,bob"));
            int formId = Integer.parseInt(attribute(view(pageId, "alice"), "data-form-id"));
            Form form = forms.find(pageId, "mf");
            assertEquals(formId, form.getID());
            assertEquals("One", form.getTitle());
            assertTrue(form.isAnonymous() && !form.getReportsUnrestricted());
            // The notify list the test expects for users alice,bob.
            assertEquals("ff80800000000002,ff80800000000003", form.getNotifyUsers());

            // Saving the same page again, with source-page-id pointing at itself, keeps the form
            // id but applies the new parameters: anonymous-form is now absent, so it turns off.
            TestHost.page("EFM", "Macro form", macro("easy-form", "name", "mf", "title", "Two", "reports-unrestricted", "true", "source-page-id", "" + pageId));
            assertEquals("" + formId, attribute(view(pageId, "bob"), "data-form-id"));
            form = forms.find(formId);
            assertTrue(form.getReportsUnrestricted() && !form.isAnonymous());

            // Gives the form a one-field descriptor so the copy below can be checked for carrying
            // it over.
            forms.update(form, "{\"fields\":[{\"uid\":\"u1\",\"field_type\":\"text\",\"label\":\"Name\"}]}", "ff80800000000001");
            // Same name and a source page on a different page: a new form id is expected, with the
            // title and descriptor taken from the source even though this macro sets no title.
            long copyId = TestHost.page("EFM", "Macro form copy", macro("easy-form", "name", "mf", "source-page-id", "" + pageId));
            assertNotEquals("" + formId, attribute(view(copyId, "alice"), "data-form-id"));
            Form copy = forms.find(copyId, "mf");
            assertEquals("Two", copy.getTitle());
            assertEquals(forms.find(formId).getDescriptor(), copy.getDescriptor());
        });
    }

    @Test
    void formMacroRefusesDuplicateNamesAndExpiredForms() {
        licensed(() -> {
            long pageId = TestHost.page("EFM", "Macro duplicates", macro("easy-form", "name", "dup") + macro("easy-form", "name", "dup"));
            String html = view(pageId, "alice");
            // Both macros with the duplicate name show the error, and no form is saved under that
            // name.
            assertEquals(2, html.split("There can be only one Easy Forms per page with the name: <strong>dup</strong>", -1).length - 1, html);
            assertNull(TestHost.bean(TestHost.EASY_FORMS, FormsService.class).find(pageId, "dup"));

            // One date lies in the past and one cannot be parsed; the parameter name
            // formExpriationDate is used exactly as the macro reads it.
            long expired = TestHost.page("EFM", "Macro expired", macro("easy-form", "name", "old", "formExpriationDate", "2020-01-31 12:00")
                    + macro("easy-form", "name", "bad", "formExpriationDate", "soon"));
            String expiredHtml = view(expired, "alice");
            assertTrue(expiredHtml.contains("This form has expired.") && expiredHtml.contains("Could not parse the expiration date: soon"), expiredHtml);
        });
    }

    @Test
    void reportMacroShowsTheFirstPageOrTheError() {
        licensed(() -> {
            long formPage = TestHost.page("EFM", "Macro report form", macro("easy-form", "name", "rm", "title", "Poll"));
            int formId = Integer.parseInt(attribute(view(formPage, "alice"), "data-form-id"));
            FormsService forms = TestHost.bean(TestHost.EASY_FORMS, FormsService.class);
            // Adds field u1 so that the submissions below have a column to fill.
            forms.update(forms.find(formId), "{\"fields\":[{\"uid\":\"u1\",\"field_type\":\"text\",\"label\":\"Vote\"}]}", "ff80800000000001");
            // alice and bob each submit once through the REST endpoint, which gives the report two
            // rows.
            TestHost.http("POST", "/rest/easyform/1.0/forms/" + formId + "/submissions", "alice", "{\"fields\":{\"u1\":\"yes\"}}");
            TestHost.http("POST", "/rest/easyform/1.0/forms/" + formId + "/submissions", "bob", "{\"fields\":{\"u1\":\"no\"}}");
            // The report names its form by space key and page title plus the form name.
            long reportPage = TestHost.page("EFM", "Macro report", macro("easy-form-report", "page", "EFM:Macro report form", "name", "rm"));
            String html = view(reportPage, "bob");
            assertEquals("Poll", attribute(html, "data-form-title"));
            // The first report page is embedded as Base64 JSON, so it is decoded before its text
            // is checked.
            String rows = new String(Base64.getDecoder().decode(attribute(html, "data-report-page")), StandardCharsets.UTF_8);
            assertTrue(rows.contains("\"rowsTotal\":2,") && rows.contains("\"values\":[\"yes\"]") && rows.contains("\"values\":[\"no\"]"), rows);

            String anonymous = view(reportPage, null);
            // An anonymous viewer gets the access message, and no report data is embedded in the
            // page.
            assertTrue(anonymous.contains("You do not have access to this report.") && !anonymous.contains("data-report-page"), anonymous);
        });
    }
}
