/*
 * Holds the values one submission has for one report column, keyed by the column's uid; JAXB
 * writes the list as a values element that wraps one value element per entry.
 */
package net.calriro.plugins.conf.easyform.reports;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The values one submission holds for one column, by the column's uid.
 */
@XmlRootElement(name = "field")
public class Field {

    private String uid;
    /**
     * Starts empty, so a field made by create() can be filled at once; setValues puts the given
     * list in place of this one.
     */
    private List<String> values = new ArrayList<>();

    public Field() {}

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    @XmlElement(name = "value")
    @XmlElementWrapper(name = "values")
    public List<String> getValues() {
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public static Field create(String uid) {
        Field field = new Field();
        field.setUid(uid);
        return field;
    }
}
