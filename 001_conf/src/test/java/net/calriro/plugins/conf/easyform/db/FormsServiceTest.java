/*
 * Exercises FormsService in the shared TestHost container by following one form from start to
 * finish. The form is created by name on a source page, and its field design is saved twice. Its
 * macro parameters are then updated, and it is copied to a second page. Fields dropped from a
 * design stay stored but are marked deleted, and they become live again when a later design names
 * them. All calls go through the same service bean, so each step reads back what the step before
 * it stored.
 */
package net.calriro.plugins.conf.easyform.db;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.calriro.plugins.conf.TestHost;
import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.users.UsersService;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FormsServiceTest {
    /**
     * FIELDS holds a required text field a1 and a paragraph b2. FIELD_B_ONLY drops a1 and relabels
     * b2 to B2, which is what turns a1 into a deleted field.
     */
    private static final String FIELDS = "{\"fields\":[{\"uid\":\"a1\",\"field_type\":\"text\",\"label\":\"A\",\"required\":true},"
            + "{\"uid\":\"b2\",\"field_type\":\"paragraph\",\"label\":\"B\"}]}";
    private static final String FIELD_B_ONLY = "{\"fields\":[{\"uid\":\"b2\",\"field_type\":\"paragraph\",\"label\":\"B2\"}]}";

    private final FormsService forms = TestHost.bean(TestHost.EASY_FORMS, FormsService.class);

    @Test
    void formIsCreatedUpdatedAndCopiedFromAnotherPage() {
        // The user key is read while acting as alice. The acting user is then cleared, so the
        // pages below are created with no user.
        TestHost.as("alice");
        String alice = TestHost.bean(TestHost.EASY_FORMS, UsersService.class).getArtemisUser().getUniqueUserId();
        TestHost.as(null);
        long sourcePage = TestHost.page("DS", "Forms service source", "");
        long copyPage = TestHost.page("DS", "Forms service copy", "");

        // the macro's first render creates the form, the designer saves fields and then drops one
        Form form = forms.create("fs-form", sourcePage, "Survey", alice, false, false, "", "", "");
        assertEquals(form, forms.find(sourcePage, "fs-form"));
        assertEquals("{\"fields\":[]}", form.getDescriptor());
        forms.update(form, FIELDS, alice);
        forms.update(forms.find(form.getID()), FIELD_B_ONLY, alice);

        Form stored = forms.find(form.getID());
        assertEquals(FIELD_B_ONLY, stored.getDescriptor());
        // The field order lists only live uids, so it is "b2" alone. getFormFields still returns
        // both a1 and b2, in that order, with a1 keeping its required flag.
        assertEquals("b2", stored.getFieldOrder());
        FormField[] fields = stored.getFormFields();
        assertEquals(Arrays.asList("a1", "b2"), Arrays.stream(fields).map(FormField::getUid).collect(Collectors.toList()));
        assertTrue(fields[0].isDeleted() && fields[0].isRequired());
        assertFalse(fields[1].isDeleted());
        assertEquals("B2", fields[1].getLabel());
        // Each field saved by a design update carries the plugin version reported by the running
        // service.
        assertEquals(TestHost.bean(TestHost.EASY_FORMS, EasyFormsPluginService.class).getPluginVersion(), fields[1].getPluginVersion());

        // a later render with other macro parameters
        forms.update(stored, "bob-key", "fs-form", "Survey 2", true, true, "u1", "g1", "a@example.com");
        // The parameter overload of update sets the title, the flags and the notify emails. It
        // records "bob-key" as the updater but leaves createdBy as alice.
        stored = forms.find(form.getID());
        assertEquals("Survey 2", stored.getTitle());
        assertEquals("bob-key", stored.getUpdatedBy());
        assertEquals(alice, stored.getCreatedBy());
        assertTrue(stored.getReportsUnrestricted() && stored.isAnonymous());
        assertEquals("a@example.com", stored.getNotifyEmails());

        // the page is copied: the macro's source page id names the first page, a blank title takes the source's
        Form copy = forms.copy(stored, "fs-form", copyPage, " ", alice, false, false, "", "", "");
        // The copy is found on copyPage under the same name, with a new id. Its blank title " " is
        // replaced by the source title "Survey 2". It carries only the one live field, while the
        // source keeps both of its stored fields.
        assertEquals(copy, forms.find(copyPage, "fs-form"));
        assertNotEquals(form.getID(), copy.getID());
        assertEquals("Survey 2", copy.getTitle());
        assertEquals(FIELD_B_ONLY, copy.getDescriptor());
        assertEquals("b2", copy.getFieldOrder());
        assertEquals(1, copy.getFormFields().length);
        assertEquals(2, forms.find(sourcePage, "fs-form").getFormFields().length);

        // the designer adds the dropped field back: it is live again
        forms.update(forms.find(form.getID()), FIELDS, alice);
        // Index 0 is a1, which is no longer deleted now that FIELDS names it again.
        assertFalse(forms.find(form.getID()).getFormFields()[0].isDeleted());

        // An empty form name is refused with IllegalArgumentException before anything is stored.
        assertThrows(IllegalArgumentException.class, () -> forms.create("", sourcePage, "t", alice, false, false, "", "", ""));
    }
}
