/*
 * Answers a GET with the workbook from the session as an .xls attachment. The request needs the
 * session attributes "tempoExcelWorkbook" and "tempoExcelWorkbookFileName" to be set beforehand.
 * Both attributes are left in the session, so a repeated GET sends the same file again.
 */
package com.pridedor.view.excel;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Sends the workbook that TempoViewAction.doExcel leaves in the session, under the file name it
 * leaves beside it. Without a workbook the answer is 404.
 */
public class WorklogExcelServlet extends HttpServlet {

    private static final Logger log = Logger.getLogger(WorklogExcelServlet.class);

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // getSession(false) creates no session, so a request without one gets 404.
        HttpSession session = request.getSession(false);
        Object workbook = session == null ? null : session.getAttribute("tempoExcelWorkbook");
        // instanceof is also false for null, so a missing attribute and one of another type both
        // give 404.
        if (!(workbook instanceof HSSFWorkbook)) {
            log.debug("No Excel workbook in the session");
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String fileName = (String) session.getAttribute("tempoExcelWorkbookFileName");
        response.setContentType("application/vnd.ms-excel");
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        ((HSSFWorkbook) workbook).write(response.getOutputStream());
        // Flushing pushes any buffered bytes of the workbook out to the client.
        response.getOutputStream().flush();
    }
}
