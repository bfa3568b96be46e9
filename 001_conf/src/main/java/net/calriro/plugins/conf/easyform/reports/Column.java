package net.calriro.plugins.conf.easyform.reports;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import net.calriro.plugins.conf.easyform.db.FormField;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.util.Fields;

/**
 * One report column, made from a form field: its uid, field type and label.
 */
@XmlRootElement(name = "column")
public class Column {

    private String uid;
    private String type;
    private String title;
    private boolean deletedAndEmpty;

    /**
     * JAXB needs the no-argument constructor.
     */
    public Column() {}

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * True for a deleted field that no submission holds a value for; such columns are pruned.
     */
    @XmlTransient
    @JsonIgnore
    public boolean isDeletedAndEmpty() {
        return deletedAndEmpty;
    }

    /**
     * The label is unescaped only for fields saved before plug-in versions were recorded, as
     * submission values are. pluginVersion is the running plug-in's version.
     */
    public static Column create(FormField formField, String pluginVersion, SubmissionsService submissionsService) {
        Column column = new Column();
        column.setUid(formField.getUid());
        column.setType(formField.getType());
        column.setTitle(Fields.unescape(formField.getLabel(), formField.getPluginVersion()));
        column.deletedAndEmpty = formField.isDeleted() && submissionsService.isEmpty(formField.getUid());
        return column;
    }
}
