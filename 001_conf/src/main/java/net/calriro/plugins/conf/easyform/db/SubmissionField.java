/*
 * ActiveObjects entity for one submitted value, indexed by submission and name. Values up to 255
 * characters go only into the indexed short column. Longer ones are stored whole in the unlimited
 * column, with a prefix in the short column. Reads prefer the long column.
 */
package net.calriro.plugins.conf.easyform.db;

import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.StringLength;

import org.apache.commons.lang3.StringUtils;

@Indexes({
        @Index(name = "submission_name", methodNames = {"getSubmission", "getName"})
})
@Preload
public interface SubmissionField extends EasyFormEntity
{
  @Indexed
  Submission getSubmission();
  void setSubmission(Submission submission);

  /** ID of the form this field belongs to. */
  int getFormId();
  void setFormId(int formId);

  /** User-visible, non-unique identifier of the field. */
  String getName();
  void setName(String name);

  /** Unique identifier of the field */
  @Indexed
  String getUid();
  void setUid(String uid);

  @StringLength(StringLength.UNLIMITED)
  String getValue();

  @StringLength(StringLength.UNLIMITED)
  void setValue(String value);

  @Indexed
  String getShortValue();
  void setShortValue(String value);

  static String doGetValue(SubmissionField submissionField)
  {
    // The long column is null for values of 255 characters or fewer, so the short column holds
    // them.
    String value = submissionField.getValue();
    if (StringUtils.isEmpty(value))
    {
      value = submissionField.getShortValue();
    }
    return value;
  }

  /** The first limit characters of a longer value; a surrogate pair that the limit would split is left out whole. */
  static String toShortValue(String value, int limit)
  {
    // Needs value length of at least limit. With limit 255 and a high surrogate at index 254, the
    // first 254 characters are kept.
    return value.substring(0, Character.isHighSurrogate(value.charAt(limit - 1)) ? limit - 1 : limit);
  }

  static void doSetValue(SubmissionField submissionField, String value)
  {
    final int AO_VARCHAR_DEFAULT_SIZE_LIMIT = 255;
    if (!StringUtils.isEmpty(value))
    {
      // A 300-character value is stored whole in the long column, and its first 255 (or 254)
      // characters go into the short column.
      if (value.length() > AO_VARCHAR_DEFAULT_SIZE_LIMIT)
      {
        submissionField.setValue(value);
        String shortValue = toShortValue(value, AO_VARCHAR_DEFAULT_SIZE_LIMIT);
        submissionField.setShortValue(shortValue);
      }
      else
      {
        submissionField.setValue(null);
        submissionField.setShortValue(value);
      }
    }
    else
    {
      // Null or empty input clears both columns, so reads then return null.
      submissionField.setValue(null);
      submissionField.setShortValue(null);
    }
  }
}
