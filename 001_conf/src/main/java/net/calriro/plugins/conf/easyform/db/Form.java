package net.calriro.plugins.conf.easyform.db;

import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

/** "Form" entity, table "Form". */
@Indexes({@Index(name = "pageid_name", methodNames = {"getPageId", "getName"})
        ,@Index(name = "updated", methodNames = {"getUpdated" })
        ,@Index(name = "created", methodNames = {"getCreated" })})
@Preload
public interface Form extends EasyFormEntity
{
    // Forms are found by page id and name together, using the pageid_name index. The index does
    // not make the pair unique.
    @Indexed
    String getName();
    void setName(String name);

    // The id may name a page or a blog post. PermissionsServiceImpl tries the page first and then
    // the blog post.
    @Indexed
    long getPageId();
    void setPageId(long pageId);

    @Indexed
    String getTitle();
    void setTitle(String title);

    /**
     * All form fields.
     * 
     * @return The form fields defined in this entity.
     */
    @OneToMany
    FormField[] getFormFields();

    /**
     * Json descriptor for form design.
     * 
     * @return The JSON descriptor defining entire form, including all fields.
     */
    @StringLength(StringLength.UNLIMITED)
    String getDescriptor();

    /**
     * Set form design.
     * 
     * @param descriptor The JSON descriptor defining entire form, including all fields.
     */
    @StringLength(StringLength.UNLIMITED)
    void setDescriptor(String descriptor);

    /**
     * Form field ordering.
     *
     * Comma separated and prefixed by tab/section id for sections.
     *
     * @return  The field order for form reports.
     */
    @StringLength(StringLength.UNLIMITED)
    String getFieldOrder();

    /**
     * Set the persisted field order.
     *
     * Comma separated and prefixed by tab id for sections.
     *
     * @param fieldOrder  The field order.
     */
    @StringLength(StringLength.UNLIMITED)
    void setFieldOrder(String fieldOrder);
    
    /**
     * Original creator of the form.
     * This will be set once when the form is created.
     * 
     * @return Username/key.
     */   
    @Indexed
    String getCreatedBy(); 
    void setCreatedBy(String createdBy);
   
    /**
     * User who last updated the form.
     * 
     * @return Username/key.
     */    
    @Indexed
    String getUpdatedBy(); 
    void setUpdatedBy(String updatedBy);    
    
    /**
     * Allow any logged-in user to view reports.
     * 
     * @return Reports unrestricted
     */      
    boolean getReportsUnrestricted(); 
    // When true, any logged-in user can view reports. Anonymous users still need edit permission
    // on the page.
    void setReportsUnrestricted(boolean reportsUnrestricted);
    
    /**
     * Anonymous submission flag.
     */
    boolean isAnonymous();   
    void setAnonymous(boolean anonymous);
    
    /**
     * Csv of user keys to notify.
     */
    @StringLength(StringLength.UNLIMITED)
    void setNotifyUsers(String notifyUsers);
    // Comma separated user keys stored as one unlimited text column. Parsing is left to the
    // readers.
    @StringLength(StringLength.UNLIMITED)
    String getNotifyUsers();
    
    /**
     * Csv of groups to notify.
     */
    @StringLength(StringLength.UNLIMITED)
    void setNotifyGroups(String notifyGroups);
    @StringLength(StringLength.UNLIMITED)
    String getNotifyGroups();    
    
    /**
     * Csv of emails of arbitrary email addresses who should be notified
     */
    @StringLength(StringLength.UNLIMITED)
    void setNotifyEmails(String notifyEmails);
    @StringLength(StringLength.UNLIMITED)
    String getNotifyEmails();

    /**
     * Room token used for sending a notification to a single room.
     */
    @StringLength(StringLength.UNLIMITED)
    String getHipChatRoomToken();
    // The token is stored as plain text on the form row, alongside the global HipChat settings in
    // Configuration.
    @StringLength(StringLength.UNLIMITED)
    void setHipChatRoomToken(String token);
}
