/*
 * Answers the admin forms data table. Each request is rejected unless the current user is an
 * admin. Otherwise it counts all forms, then counts and loads the page matching an optional
 * title-or-name search, sorted by a column taken from the fixed definition. It converts each form
 * to a row object and returns the result serialized by Gson. The column list built in the
 * constructor is shared read-only state that maps the client's column indexes to sort fields.
 */
package net.calriro.plugins.conf.easyform.service.impl;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.FormsService;
import net.calriro.plugins.conf.easyform.service.AdminService;
import net.calriro.plugins.conf.easyform.service.DataTableDefinition;
import net.calriro.plugins.conf.easyform.service.converter.FormToDTOConverter;
import net.calriro.plugins.conf.easyform.service.dto.EasyFormAdminDataTableDTO;
import net.calriro.plugins.conf.users.UsersService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AdminServiceImpl implements AdminService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdminServiceImpl.class);

    private final UsersService usersService;
    private final FormsService formsService;
    private final DataTableDefinition dataTableDefinition;
    private final FormatSettingsManager formatSettingsManager;
    private final FormToDTOConverter formToDTOConverter;

    public AdminServiceImpl(UsersService usersService, FormsService formsService, FormatSettingsManager formatSettingsManager, FormToDTOConverter formToDTOConverter) {
        this.usersService = usersService;
        this.formsService = formsService;
        this.formatSettingsManager = formatSettingsManager;
        this.formToDTOConverter = formToDTOConverter;

        // Positions must match the client's column indexes. For example, orderColumn 3 sorts by
        // CREATED, while 8 to 11 are not sortable and fall back to ID ASC.
        dataTableDefinition = DataTableDefinition.of(
                DataTableDefinition.Column.ID,                          // 0
                DataTableDefinition.Column.of("NAME", true, true),    // 1
                DataTableDefinition.Column.of("TITLE", true, true),   // 2
                DataTableDefinition.Column.of("CREATED", true, true),     // 3
                DataTableDefinition.Column.of("UPDATED", true, true),     // 4
                DataTableDefinition.Column.of("CREATED_BY", true, true),  // 5
                DataTableDefinition.Column.of("UPDATED_BY", true, true),  // 6
                DataTableDefinition.Column.of("PAGE_ID", true, false),    // 7 - for sorting
                DataTableDefinition.Column.of("PAGE_TITLE", false, false),// 8 - for show
                DataTableDefinition.Column.of("SUBMISSIONS", false, false),// 9
                DataTableDefinition.Column.of("MACRO_ACTIONS", false, false),// 10
                DataTableDefinition.Column.of("EXPORT", false, false)     // 11
        );
    }

    @Override
    public Response getResponseForEasyFormsAdminDataTable(int draw, int start, int length, int orderColumn, String orderDir, String search) {

        // Non-admins get a 406 response with an empty list as the body instead of data.
        if (!this.usersService.isCurrentUserAdmin()) return Response.notAcceptable(new ArrayList<>()).build();

        // These defaults give an empty page with zero counts if loading fails below, so the client
        // still receives a well-formed response.
        List<Form> filteredForms = new ArrayList<>();
        int allFormsCount = 0;
        int filteredFormsCount = 0;

        try {
            allFormsCount = this.formsService.countAll();
            String where = "";
            Object[] params = new Object[0];

            // An empty search leaves the where clause empty, with no parameters. Otherwise the
            // term is wrapped for a substring match: "pay" becomes "%pay%", bound to both
            // placeholders.
            if (!"".equals(search)) {
                // some search has been applied
                search = "%" + search + "%";
                where = "TITLE LIKE ? OR NAME LIKE ?";
                params = new Object[]{search, search};
            }
            // The filtered count and the page use the same where clause and parameters, so
            // recordsFiltered describes the set the page is drawn from. start and length are
            // passed through unchanged.
            filteredFormsCount = this.formsService.countFiltered(where, params);
            filteredForms = this.formsService.findFiltered(start, length, where, dataTableDefinition.getOrderBy(orderColumn, orderDir), params);
        } catch (Exception e) {
            LOGGER.error("Failed to load EasyForms for admin datatable", e);
        }
        // compose response data and convert to JSON
        EasyFormAdminDataTableDTO dto = new EasyFormAdminDataTableDTO();
        // The site's date-time format is sent alongside the rows.
        dto.setDateTimeFormat(this.formatSettingsManager.getDateTimeFormat());
        dto.setDraw(draw);
        dto.setRecordsTotal(allFormsCount);
        dto.setRecordsFiltered(filteredFormsCount);
        dto.setForms(filteredForms.stream().map(formToDTOConverter).collect(Collectors.toList()));

        Gson gson = new GsonBuilder().create();
        String serializedJsonResponse = gson.toJson(dto);
        return Response.ok(serializedJsonResponse).build();
    }

}
