/*
 * Declares one call that answers an admin data-table request with paging, sort and search.
 */
package net.calriro.plugins.conf.easyform.service;

import javax.ws.rs.core.Response;

public interface AdminService {

    Response getResponseForEasyFormsAdminDataTable(int draw, int start, int length, int orderColumn, String orderDir, String searchValue);

}
