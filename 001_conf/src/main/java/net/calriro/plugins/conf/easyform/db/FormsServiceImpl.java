/*
 * Stores, reads, copies and deletes forms and their fields through ActiveObjects. A new form
 * starts with an empty-field descriptor. The descriptor update parses the JSON and reconciles the
 * stored fields by uid: it updates fields it finds, soft-deletes missing ones and creates new
 * ones. It then records the uids, in descriptor order, as the comma-joined field order. copy is
 * create followed by that descriptor update using the source form's descriptor. create, copy and
 * the descriptor update check read-only mode before writing, while the property update checks it
 * only when a value changed.
 */
package net.calriro.plugins.conf.easyform.db;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.confluence.api.service.exceptions.ReadOnlyException;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.PermissionsService;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public final class FormsServiceImpl implements FormsService
{
  /**
   * JSON descriptor with no fields; paired with an empty field order on creation.
   */
  private static final String DEFAULT_FORM_DESCRIPTOR = "{\"fields\":[]}";
  private final ActiveObjects ao;
  private final EasyFormsPluginService pluginService;
  private final PermissionsService permissionsService;

  public FormsServiceImpl(ActiveObjects ao, EasyFormsPluginService pluginService, PermissionsService permissionsService)
  {
    this.ao = Preconditions.checkNotNull(ao);
    this.pluginService = pluginService;
    this.permissionsService = permissionsService;
  }

  @Override
  public Form find(int formId)
  {
    Query query = Query.select().where("ID = ?", formId);
    Form[] forms = ao.find(Form.class, query);
    // Returns null, not an exception, when no row has that ID.
    return forms.length == 0 ? null : forms[0];
  }

  @Override
  public Form find(long pageId, String formName)
  {
    // If several forms on a page share the name, the first row returned wins; none gives null.
    Query query = Query.select().where("PAGE_ID = ? AND NAME = ?", pageId, formName);
    try
    {
      Form[] forms = ao.find(Form.class, query);
      return forms.length == 0 ? null : forms[0];
    }
    catch (Exception ex)
    {
      // Any query failure is rethrown unchecked, keeping the original as the cause.
      throw new RuntimeException(ex);
    }
  }

  @Override
  public Iterable<Form> findAll()
  {
    Form[] forms = ao.find(Form.class);
    // The array is copied into a new list and wrapped read-only, so callers cannot change it.
    return Collections.unmodifiableList(Lists.newArrayList(forms));
  }

  @Override
  public List<Form> findFiltered(int offset, int limit, @NotNull String where, @NotNull String orderBy,Object... whereParams)
  {
    Preconditions.checkNotNull(where);
    Preconditions.checkNotNull(orderBy);
    Query query = Query.select();
    // An empty where clause means no filter, and whereParams are then ignored.
    if(!"".equals(where)) {
      query = query.where(where, whereParams);
    }
    // With offset 20 and limit 10 this returns the 21st to 30th matching rows.
    query = query.offset(offset).limit(limit);
    if(!"".equals(orderBy)) {
      query = query.order(orderBy);
    }

    Form[] filteredForms = ao.find(Form.class, query);
    // Fixed-size list backed by the array: set works, add and remove throw.
    return Arrays.asList(filteredForms);
  }

  @Override
  public int countAll()
  {
    return this.ao.count(Form.class);
  }

  @Override
  public int countFiltered(@NotNull String where,Object... whereParams) {
    Preconditions.checkNotNull(where);
    // An empty clause counts every form, matching findFiltered's unfiltered case.
    if("".equals(where)) {
      return this.countAll();
    }
    return this.ao.count(Form.class, Query.select().where(where,whereParams));
  }

  @Override
  public Form create(String formName, long pageId, String formTitle, String userKey, boolean unrestricted, boolean isAnonymous, String notifyUsers, String notifyGroups, String notifyEmails)
  {
    // Checked before validation so nothing is created in read-only mode.
    if (permissionsService.isReadOnlyAccessModeEnabled())
    {
      throw new ReadOnlyException("Cannot create form in read-only mode");
    }

    if (StringUtils.isEmpty(formName))
    {
      throw new IllegalArgumentException("Form name is required");
    }

    // Created with the shared creation parameters, filled in, then saved once.
    Form form = ao.create(Form.class, EasyFormEntities.createdParams());
    form.setName(formName);
    form.setPageId(pageId);
    form.setTitle(formTitle);
    form.setDescriptor(DEFAULT_FORM_DESCRIPTOR);
    form.setFieldOrder("");
    form.setCreatedBy(userKey);
    form.setUpdatedBy(userKey);
    form.setReportsUnrestricted(unrestricted);
    form.setAnonymous(isAnonymous);
    form.setNotifyUsers(notifyUsers);
    form.setNotifyGroups(notifyGroups);
    form.setNotifyEmails(notifyEmails);
    form.save();

    return form;
  }

  @Override
  public void update(Form form, String descriptor, String userKey)
  {
    Preconditions.checkNotNull(form);
    Preconditions.checkNotNull(descriptor);
    Preconditions.checkNotNull(userKey);

    // Null checks run first, so bad arguments fail even in read-only mode.
    if (permissionsService.isReadOnlyAccessModeEnabled())
    {
      throw new ReadOnlyException("Cannot update form in read-only mode");
    }

    try
    {
      JsonFactory factory = new JsonFactory();
      ObjectMapper mapper = new ObjectMapper(factory);
      TypeReference<Map<String, Object>> typeRef = new TypeReference<Map<String, Object>>() { };
      // A descriptor that is not a JSON object fails here with an IOException, before any entity
      // is touched.
      Map<String, Object> data = mapper.readValue(descriptor, typeRef);
      // Each entry must be an object carrying a uid.
      List<Map<String, Object>> fieldMaps = (List<Map<String, Object>>)data.get("fields");

      // update the form entity
      EasyFormEntities.updated(form);
      form.setUpdatedBy(userKey);
      form.setDescriptor(descriptor);

      FormField[] fields = form.getFormFields();
      List<FormField> updatedFields = updateFormFields(form, fields, fieldMaps);
      // Descriptor fields b,a give field order "b,a"; fields dropped from the descriptor are not
      // listed.
      List<String> orderedUids = updatedFields.stream().map(FormField::getUid).collect(Collectors.toList());
      String fieldOrder = Joiner.on(',').join(orderedUids);
      form.setFieldOrder(fieldOrder);
      // The form is saved last, after every field write.
      form.save();
    }
    catch(IOException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  @Override
  public void update(Form form, String userKey, String formName, String formTitle, boolean reportsUnrestricted, boolean isAnonymous, String notifyUsers, String notifyGroups, String notifyEmails) {
    boolean changed = false;

    // Each argument's equals is called, so all string arguments must be non-null; only values that
    // differ are set.
    if (!userKey.equals(form.getUpdatedBy())) {
      form.setUpdatedBy(userKey);
      changed = true;
    }
    if (!formName.equals(form.getName())) {
      form.setName(formName);
      changed = true;
    }
    if (!formTitle.equals(form.getTitle())) {
      form.setTitle(formTitle);
      changed = true;
    }
    if (reportsUnrestricted != form.getReportsUnrestricted()) {
      form.setReportsUnrestricted(reportsUnrestricted);
      changed = true;
    }
    if (isAnonymous != form.isAnonymous()) {
      form.setAnonymous(isAnonymous);
      changed = true;
    }
    if (!notifyUsers.equals(form.getNotifyUsers())) {
      form.setNotifyUsers(notifyUsers);
      changed = true;
    }
    if (!notifyGroups.equals(form.getNotifyGroups())) {
      form.setNotifyGroups(notifyGroups);
      changed = true;
    }
    if (!notifyEmails.equals(form.getNotifyEmails())) {
      form.setNotifyEmails(notifyEmails);
      changed = true;
    }

    // A call that changes nothing passes even in read-only mode.
    if (changed)
    {
      if (permissionsService.isReadOnlyAccessModeEnabled())
      {
        throw new ReadOnlyException("Cannot update form in read-only mode");
      }
      form.save();
    }
  }

  @Override
  public boolean delete(Form form) {
    // A null form returns false without touching the store.
    if (form == null) {
      return false;
    }
    // Fields are removed for good before their form, unlike the soft delete used when a descriptor
    // drops a field.
    FormField[] fields = form.getFormFields();
    for (FormField field : fields)
    {
      ao.delete(field);
    }
    ao.delete(form);
    return true;
  }

  @Override
  public Form copy(Form sourceForm, String formName, long pageId, String formTitle, String userKey, boolean unrestricted, boolean isAnonymous, String notifyUsers, String notifyGroups, String notifyEmails) {
    if (permissionsService.isReadOnlyAccessModeEnabled())
    {
      throw new ReadOnlyException("Cannot create form in read-only mode");
    }

    // A blank new name or title falls back to the source's. For example, " " with source "Survey"
    // gives "Survey", and if both are blank the result is "", which create rejects for the name.
    formName = resolveFormValue(formName, sourceForm.getName());
    formTitle = resolveFormValue(formTitle, sourceForm.getTitle());

    // The new form starts empty; the next call builds fresh field entities with the source's uids,
    // linked to the new form.
    Form newForm = this.create(formName, pageId, formTitle, userKey, unrestricted, isAnonymous, notifyUsers, notifyGroups, notifyEmails);

    this.update(newForm, sourceForm.getDescriptor(), userKey);
    return newForm;
  }

  /**
   * Returns newValue unchanged (not trimmed) if it has any non-whitespace, else sourceValue under
   * the same test, else "".
   */
  private String resolveFormValue(String newValue, String sourceValue) {
    if(newValue != null && newValue.trim().length() > 0) {
      return newValue;
    }
    if(sourceValue != null && sourceValue.trim().length() > 0) {
      return sourceValue;
    }
    return "";
  }

  /**
   * Creates and returns a field.
   *
   * @param form the form this field is being added to
   * @param fieldMap map describing the field
   * @return the added field, saved
   */
  private FormField createFormField(Form form, Map<String, Object> fieldMap)
  {
    try
    {
      FormField field = ao.create(FormField.class, EasyFormEntities.createdParams());
      field.setForm(form);
      // Each field records the plugin version that last wrote it.
      field.setPluginVersion(pluginService.getPluginVersion());
      formFieldFromMap(field, fieldMap);
      field.save();
      return field;
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex);
    }
  }

  /** Soft-deletes a form field, preserving all data. */
  private void deleteFormField(FormField field)
  {
    EasyFormEntities.updated(field);
    field.setDeleted(true);
    field.save();
  }

  private void updateFormField(FormField field, Map<String, Object> fieldMap) throws IOException
  {
    // The plugin version and update stamp are refreshed on every rewrite, even if the definition
    // is unchanged.
    field.setPluginVersion(pluginService.getPluginVersion());
    EasyFormEntities.updated(field);
    // A field soft-deleted by an earlier update is live again once the descriptor lists it.
    field.setDeleted(false);
    formFieldFromMap(field, fieldMap);
    field.save();
  }

  /**
   * Updates a form given a list of field descriptions. Existing fields are updated, fields missing
   * from the list are soft-deleted and new ones are created.
   *
   * @param form the form to replace fields for
   * @param fields the form's current fields
   * @param fieldMaps list of field definitions from JSON
   * @return the fields in the order of the given definitions
   * @throws IOException if field options cannot be serialized
   */
  private List<FormField> updateFormFields(Form form, FormField[] fields, List<Map<String, Object>> fieldMaps) throws IOException
  {
    // uniqueIndex rejects a duplicate uid with IllegalArgumentException and a null uid with
    // NullPointerException, so such a descriptor fails before any field is written.
    Map<String, FormField> existingIndex = Maps.uniqueIndex(Arrays.asList(fields), FormField::getUid);
    Map<String, Map<String, Object>> newIndex = Maps.uniqueIndex(fieldMaps, fieldMap -> (String)fieldMap.get("uid"));

    // update existing fields, delete missing ones
    for (FormField field : fields)
    {
      // Stored fields are matched to definitions by uid only.
      Map<String, Object> fieldMap = newIndex.get(field.getUid());
      if (fieldMap != null)
      {
        updateFormField(field, fieldMap);
      }
      else
      {
        deleteFormField(field);
      }
    }


    // create new fields
    List<FormField> allFields = Lists.newArrayList();
    // This pass runs in descriptor order. With stored a,b and descriptor b,c: a was soft-deleted,
    // b updated above and reused here, c created, and the result is [b,c].
    for (Map<String, Object> fieldMap : fieldMaps)
    {
      String uid = (String) fieldMap.get("uid");
      FormField field = existingIndex.get(uid);
      if (field == null)
      {
        field = createFormField(form, fieldMap);
      }
      allFields.add(field);
    }

    return allFields;
  }

  private void formFieldFromMap(FormField field, Map<String, Object> fieldMap) throws IOException
  {
    String uid = (String)fieldMap.get("uid");
    // Reached on both create and update, so a field without a uid is never saved.
    if (StringUtils.isEmpty(uid))
    {
      throw new IllegalArgumentException("Form field uid is required");
    }
    field.setUid(uid);

    String cid = (String)fieldMap.get("cid");
    field.setCid(cid);

    String type = (String)fieldMap.get("field_type");
    field.setType(type);

    String label = (String)fieldMap.get("label");
    field.setLabel(label);

    // When "required" is absent, the stored flag keeps its previous value.
    Boolean isRequired = (Boolean)fieldMap.get("required");
    if (isRequired != null)
    {
      field.setRequired(isRequired);
    }

    Map<String, Object> fieldOptions = (Map<String, Object>) fieldMap.get("field_options");
    JsonFactory factory = new JsonFactory();
    ObjectMapper mapper = new ObjectMapper(factory);
    StringWriter out = new StringWriter();
    // The options map is stored as a JSON string; an absent map is written as "null".
    mapper.writeValue(out, fieldOptions);
    field.setFieldOptions(out.toString());
  }
}
