package net.calriro.plugins.conf.easyform.db;

import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

/**
 * ActiveObjects entity for a Form field, in table "FormField".
 * 
 * Fields available on this entity:
 * 
 * 1. {@code form_id}   - form this field is a part of.
 * 2. {@code uid}       - unique ID for field - form local.
 * 3. {@code cid}       - additional field id - global.
 * 4. {@code type}      - field type - e.g input, textarea, select...
 * 5. {@code label}     - ui label for field.
 * 6. {@code isRequired} - true if the field is mandatory.
 * 7. {@code fieldOptions} - options for the field - e.g name, size, contents...
 */
@Preload
public interface FormField extends EasyFormEntity
{
    Form getForm();
    void setForm(Form form);

    /**
     * uid is unique only within one form, while cid is global, so a lookup by uid alone needs the
     * form as well.
     */
    String getUid();
    void setUid(String uid);

    String getCid();
    void setCid(String cid);

    String getType();
    void setType(String type);

    String getLabel();
    void setLabel(String label);

    boolean isRequired();
    void setRequired(boolean isRequired);

    /**
     * Deleting sets this flag and keeps the row, so the field still belongs to the form.
     */
    boolean isDeleted();
    void setDeleted(boolean isDeleted);

    @StringLength(StringLength.UNLIMITED)
    String getFieldOptions();
    @StringLength(StringLength.UNLIMITED)
    void setFieldOptions(String fieldOptions);

    String getPluginVersion();
    void setPluginVersion(String pluginVersion);

}
