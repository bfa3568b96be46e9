package net.calriro.plugins.conf.easyform.service.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * DataTables server-side reply for the admin forms table: draw, totals, the site's date-time
 * format and one FormDTO per row.
 */
public class EasyFormAdminDataTableDTO {

    private int draw;
    private int recordsTotal;
    private int recordsFiltered;
    private String dateTimeFormat;

    @SerializedName("data")
    private List<FormDTO> forms;

    public void setDraw(int draw) {
        this.draw = draw;
    }

    public void setRecordsTotal(int recordsTotal) {
        this.recordsTotal = recordsTotal;
    }

    public void setRecordsFiltered(int recordsFiltered) {
        this.recordsFiltered = recordsFiltered;
    }

    public void setDateTimeFormat(String dateTimeFormat) {
        this.dateTimeFormat = dateTimeFormat;
    }

    public void setForms(List<FormDTO> forms) {
        this.forms = forms;
    }
}
