/*
 * Builds a new in-memory .xls workbook on each call of toHSSFWorkbook, with one sheet named after
 * the period's current view. Column headers come from localized keys. Each row of the sorted
 * result becomes one sheet row in the same order, with worked and external seconds turned into
 * hours. The hours are summed into a totals row after the last worklog.
 */
package com.pridedor.view.excel;

import com.pridedor.TempoServiceFactory;
import com.pridedor.core.Period;
import com.pridedor.core.tql.Row;
import com.pridedor.core.tql.SortedResult;
import com.pridedor.core.tql.UserResult;
import com.pridedor.i18n.LocalizationService;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * The period's worklogs, in the order of the sorted result, as an Excel sheet: a header row, one
 * row per worklog (date, user, issue key, summary, hours worked, external hours, comment) and a
 * totals row.
 */
public class ExcelView {

    /**
     * The position of each key fixes the column index used below: date 0, user 1, key 2, summary
     * 3, worked 4, external 5, comment 6. Reordering these keys means changing the createCell
     * indexes too.
     */
    private static final String[] HEADERS = {"tempo.fields.date", "tempo.user", "tempo.fields.key",
            "tempo.timesheet.header.summary", "tempo.sum.worked", "tempo.sum.external", "tempo.fields.description"};

    private final TempoServiceFactory factory;
    private final Period period;
    private final SortedResult sortedResult;

    public ExcelView(TempoServiceFactory factory, Period period, SortedResult sortedResult) {
        this.factory = factory;
        this.period = period;
        this.sortedResult = sortedResult;
    }

    public HSSFWorkbook toHSSFWorkbook() {
        LocalizationService localization = factory.getLocalizationService();
        HSSFWorkbook workbook = new HSSFWorkbook();
        // A null or empty view name gives "Worklogs". createSafeSheetName then replaces characters
        // Excel forbids and shortens the name to 31 characters, which createSheet requires.
        String sheetName = StringUtils.defaultIfEmpty(period.getCurrentView(), "Worklogs");
        HSSFSheet sheet = workbook.createSheet(WorkbookUtil.createSafeSheetName(sheetName));
        HSSFCellStyle dateStyle = workbook.createCellStyle();
        // Without this style the date cell would show Excel's day serial number instead of
        // yyyy-mm-dd.
        dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));

        HSSFRow header = sheet.createRow(0);
        for (int i = 0; i < HEADERS.length; i++) {
            header.createCell(i).setCellValue(localization.getMessage(HEADERS[i]));
        }

        // Row 0 is the header, so data starts at 1. After the loop rowIndex is the first free row.
        // With 3 worklogs, data fills rows 1 to 3 and totals go in row 4. With none, totals go in
        // row 1 with zeros.
        int rowIndex = 1;
        double totalHours = 0;
        double totalExternal = 0;
        for (Row row : sortedResult.getRows()) {
            HSSFRow excelRow = sheet.createRow(rowIndex++);
            Date date = (Date) row.getValue("date");
            // A row without a date leaves column 0 without a cell, so it shows blank.
            if (date != null) {
                excelRow.createCell(0).setCellValue(date);
                excelRow.getCell(0).setCellStyle(dateStyle);
            }
            excelRow.createCell(1).setCellValue(getUserName(row));
            excelRow.createCell(2).setCellValue(StringUtils.defaultString(row.getString("issueKey")));
            excelRow.createCell(3).setCellValue(StringUtils.defaultString(row.getString("issueSummary")));
            Long worked = (Long) row.getValue("worked");
            // Seconds become decimal hours, for example 5400 / 3600 = 1.5. A missing value writes
            // 0 and adds nothing to the total.
            double hours = worked == null ? 0 : worked / 3600d;
            totalHours += hours;
            excelRow.createCell(4).setCellValue(hours);
            // doExcel always has external hours computed.
            Long external = (Long) row.getValue("external");
            // Same conversion as worked hours: null gives 0, and 1800 seconds gives 0.5.
            double externalHours = external == null ? 0 : external / 3600d;
            totalExternal += externalHours;
            excelRow.createCell(5).setCellValue(externalHours);
            excelRow.createCell(6).setCellValue(StringUtils.defaultString(row.getString("comment")));
        }

        // The label goes in column 0 and the sums under the worked and external columns (4 and 5);
        // the other columns stay empty.
        HSSFRow totals = sheet.createRow(rowIndex);
        totals.createCell(0).setCellValue(localization.getMessage("tempo.total"));
        totals.createCell(4).setCellValue(totalHours);
        totals.createCell(5).setCellValue(totalExternal);
        return workbook;
    }

    /**
     * The author's display name, or the author's user key when the user is unknown.
     */
    private String getUserName(Row row) {
        // The "user" value must be a UserResult or null; any other type throws ClassCastException
        // here.
        UserResult userResult = (UserResult) row.getValue("user");
        if (userResult != null && userResult.getUser() != null) {
            return userResult.getUser().getDisplayName();
        }
        return StringUtils.defaultString(row.getString("author"));
    }
}
