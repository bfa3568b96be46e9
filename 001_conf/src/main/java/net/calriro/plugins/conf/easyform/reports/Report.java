/*
 * Builds a JAXB-serializable report of a form's submissions. The report holds the form's metadata,
 * its paging counts, an ordered list of columns, and one row per submission. create copies the
 * form and paging values, then builds the columns with getOrderedColumns and the rows against that
 * same column list. After that, pruneDeletedEmptyColumns drops, by uid, each column flagged
 * isDeletedAndEmpty from both the column list and every row's fields. createForSingleSubmission
 * wraps one submission in a one-item paged result and reuses create.
 */
package net.calriro.plugins.conf.easyform.reports;

import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import net.calriro.plugins.conf.easyform.EasyFormsPluginService;
import net.calriro.plugins.conf.easyform.db.Form;
import net.calriro.plugins.conf.easyform.db.FormField;
import net.calriro.plugins.conf.easyform.db.PagedResultSet;
import net.calriro.plugins.conf.easyform.db.Submission;
import net.calriro.plugins.conf.easyform.db.SubmissionsService;
import net.calriro.plugins.conf.users.UsersService;
import net.calriro.plugins.conf.util.Dates;

@XmlRootElement
public class Report {

	private String formId;
	private String formName;
	private String formTitle;
	private String formCreated;
	private String formUpdated;
	private long pageId;

	private int rowsTotal;
	private int rowsFiltered;
	private int rowsOffset;
	private int rowsLimit;

	/**
	 * Both lists start empty and their setters swap null for a new empty list, so the getters
	 * never return null.
	 */
	private List<Column> columns = new ArrayList<Column>();
	private List<Row> rows = new ArrayList<Row>();

	/**
	 * JAXB needs this public no-argument constructor to rebuild a Report when unmarshalling.
	 */
	public Report() {}

	public String getFormId() {
		return this.formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getFormName() {
		return this.formName;
	}

	public void setFormName(String formName) {
		this.formName = formName;
	}

	public String getFormTitle() {
		return this.formTitle;
	}

	public void setFormTitle(String formTitle) {
		this.formTitle = formTitle;
	}

	public String getFormCreated() {
		return formCreated;
	}

	public void setFormCreated(String created) {
		this.formCreated = created;
	}

	public String getFormUpdated() {
		return formUpdated;
	}

	public void setFormUpdated(String updated) {
		this.formUpdated = updated;
	}

	public long getPageId() {
		return this.pageId;
	}

	public void setPageId(long pageId) {
		this.pageId = pageId;
	}

	public int getRowsTotal() {
		return this.rowsTotal;
	}

	public void setRowsTotal(int rowsTotal) {
		this.rowsTotal = rowsTotal;
	}

	public int getRowsFiltered() {
		return this.rowsFiltered;
	}

	public void setRowsFiltered(int rowsFiltered) {
		this.rowsFiltered = rowsFiltered;
	}

	public int getRowsOffset() {
		return this.rowsOffset;
	}

	public void setRowsOffset(int rowsOffset) {
		this.rowsOffset = rowsOffset;
	}

	public int getRowsLimit() {
		return this.rowsLimit;
	}

	public void setRowsLimit(int rowsLimit) {
		this.rowsLimit = rowsLimit;
	}

	/**
	 * Returns the stored list itself, not a copy; pruneDeletedEmptyColumns relies on this to
	 * remove columns in place.
	 */
	@XmlElement(name="column", type = Column.class)
	@XmlElementWrapper(name="columns")
	public List<Column> getColumns() {
		return this.columns;
	}

	/**
	 * A null argument becomes a fresh empty list instead of being stored.
	 */
	public void setColumns(List<Column> columns) {
		if (columns != null) {
			this.columns = columns;
		} else {
			this.columns = new ArrayList<Column>();
		}
	}

	@XmlElement(name="row", type = Row.class)
	@XmlElementWrapper(name="rows")
	public List<Row> getRows() {
		return this.rows;
	}

	public void setRows(List<Row> rows) {
		if (rows != null) {
			this.rows = rows;
		} else {
			this.rows = new ArrayList<Row>();
		}
	}

	// ===== Factory methods =====

	public static Report create(Form form, PagedResultSet<Submission> results,
			UsersService usersService, EasyFormsPluginService easyFormsPluginService, SubmissionsService submissionsService, final I18nResolver i18nResolver) {
		Report report = new Report();

		// Form
		report.setFormId(String.valueOf(form.getID()));
		report.setFormName(form.getName());
		report.setFormTitle(form.getTitle());
		// Creation and update times are stored as ISO 8601 strings rather than date objects.
		report.setFormCreated(Dates.toIso8601DateTime(form.getCreated()));
		report.setFormUpdated(Dates.toIso8601DateTime(form.getUpdated()));
		report.setPageId(form.getPageId());

		// Rows and cols
		report.setRowsTotal(results.getRecordsTotal());
		report.setRowsFiltered(results.getRecordsFiltered());
		report.setRowsOffset(results.getOffset());
		report.setRowsLimit(results.getLimit());

		// The same column list is stored in the report and passed to getRows, so every row is
		// built against the final column order, deleted columns included.
		List<Column> columns = getOrderedColumns(form, easyFormsPluginService, submissionsService);
		report.setColumns(columns);
		List<Row> rows = getRows(columns, results, usersService, i18nResolver, form.isAnonymous());
		report.setRows(rows);

		// prune any deleted columns with no data
		pruneDeletedEmptyColumns(report);

		return report;
	}

	public static Report createForSingleSubmission(Form form, Submission submission, SubmissionsService submissionsService,
			UsersService usersService, EasyFormsPluginService easyFormsPluginService, final I18nResolver i18nResolver) {
		List<Submission> singleItemList = Lists.newArrayList(submission);
		// Packs the lone submission into a one-item result so the paging counts and row building
		// in create work without a special case.
		PagedResultSet<Submission> results = new PagedResultSet<Submission>(singleItemList, 1, 1, 0, 1);
		return create(form, results, usersService, easyFormsPluginService, submissionsService, i18nResolver);
	}

	// ===== Utility methods =====

	private static void pruneDeletedEmptyColumns(Report report) {
		// List all the columns to prune
		List<Column> columns = report.getColumns();
		// Uids are gathered first so one set drives removal from the columns and from every row,
		// keeping the two aligned.
		List<String> pruneColumnUids = new ArrayList<String>();
		for (Column column : columns) {
			if (column.isDeletedAndEmpty())
				pruneColumnUids.add(column.getUid());
		}
		// Remove them from the Columns list
		columns.removeIf(col -> pruneColumnUids.contains(col.getUid()));
		// Remove all of these columns from the Row's fields as well
		for (Row row: report.getRows()) {
			// Edits the list that getFields returns, so the row loses the field only if that list
			// is the row's own.
			List<Field> fields = row.getFields();
			fields.removeIf(field -> pruneColumnUids.contains(field.getUid()));
		}
	}

	// Existing fields are ordered by the form's FieldOrder; deleted fields are
	// appended AFTER them, so their info is kept even though they aren't any
	// longer in the form

	private static List<Column> getOrderedColumns(Form form, EasyFormsPluginService easyFormsPluginService,
			SubmissionsService submissionsService) {
		// Read once and handed to every Column.create call.
		String pluginVersion = easyFormsPluginService.getPluginVersion();

		List<Column> existingColumns = new ArrayList<Column>();
		List<Column> deletedColumns = new ArrayList<Column>();

		for (FormField formField : form.getFormFields()) {
			// skip the "section" fields (not even saving them as columns)
			if ("section".equals(formField.getType())) {
				continue;
			}

			Column column = Column.create(formField, pluginVersion, submissionsService);
			if (formField.isDeleted()) {
				deletedColumns.add(column);
			} else {
				existingColumns.add(column);
			}
		}

		// order existing columns by current form's fieldOrder
		ArrayList<Column> orderedColumns = Lists.newArrayList();
		// Guava's uniqueIndex throws IllegalArgumentException if two existing columns share a uid.
		Map<String, Column> existingIndex = Maps.uniqueIndex(existingColumns, new Function<Column, String>() {
			@Override
			public String apply(Column col) {
				return col.getUid();
			}
		});
		// For example, a fieldOrder of "a,,b,x" splits to "a", "", "b", "x". The empty entry is
		// skipped, and "x" is skipped if no existing column has that uid. An existing column whose
		// uid is absent from fieldOrder is left out of the report entirely.
		String[] orderedUids = form.getFieldOrder().split(",");
		for (String uid : orderedUids) {
			if (uid.length() > 0) {
				Column col = existingIndex.get(uid);
				if (col != null)
					orderedColumns.add(col);
			}
		}

		// only now add deleted fields, sorted by uid
		Collections.sort(deletedColumns, new Comparator<Column>() {
			@Override
			public int compare(Column col1, Column col2) {
				// Plain String order, so uid "10" sorts before "9".
				return col1.getUid().compareTo(col2.getUid());
			}
		});
		// Deleted columns always come after every ordered existing column.
		orderedColumns.addAll(deletedColumns);

		return orderedColumns;
	}

	private static List<Row> getRows(List<Column> columns,
			PagedResultSet<Submission> results, UsersService usersService, final I18nResolver i18nResolver, boolean isFormAnonymous) {
		// A null result set yields an empty row list rather than an exception.
		List<Row> rows = new ArrayList<>();
		if (results != null) {
			for (Submission submission : results.getItems()) {
				// Each row gets the full column list, including deleted columns that may be pruned
				// later, plus the form's anonymity flag.
				rows.add(Row.create(columns, submission, usersService, i18nResolver, isFormAnonymous));
			}
		}
		return rows;
	}

}
