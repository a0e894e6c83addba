// Stand-in for the app's backend server, written from the app's calls: the pages of WebReport/WebReportApi.php
// (an HTML table per result set, shown in the report screen's WebView) and WebReport/DownloadReportApi.php (.xlsx).
package com.valtavel.backend;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.WorkbookUtil;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

final class ReportPages {
    private ReportPages() {
    }

    static String html(List<Procedures.DataSet> sets) {
        StringBuilder page = new StringBuilder(head("Report"));
        for (Procedures.DataSet set : sets) {
            page.append("<h3>").append(escape(set.name)).append("</h3>\n");
            if (set.rows.isEmpty()) {
                page.append("<p class=\"empty\">No data</p>\n");
                continue;
            }
            page.append("<table>\n<tr>");
            for (String column : set.columns) page.append("<th>").append(escape(column)).append("</th>");
            page.append("</tr>\n");
            for (List<String> row : set.rows) {
                page.append("<tr>");
                for (String value : row) page.append("<td>").append(value == null ? "" : escape(value)).append("</td>");
                page.append("</tr>\n");
            }
            page.append("</table>\n");
        }
        return page.append("</body></html>\n").toString();
    }

    static String error(String message) {
        return head("Report") + "<h3>The report could not be made</h3>\n<p>" + escape(message) + "</p>\n</body></html>\n";
    }

    /** One sheet per result set: a bold header row, then the rows as text. */
    static byte[] xlsx(List<Procedures.DataSet> sets) throws IOException {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            CellStyle bold = book.createCellStyle();
            Font font = book.createFont();
            font.setBold(true);
            bold.setFont(font);
            for (Procedures.DataSet set : sets) {
                String name = WorkbookUtil.createSafeSheetName(set.name);
                Sheet sheet = book.createSheet(book.getSheet(name) == null ? name : name + " " + (book.getNumberOfSheets() + 1));
                Row header = sheet.createRow(0);
                for (int c = 0; c < set.columns.size(); c++) {
                    Cell cell = header.createCell(c);
                    cell.setCellValue(set.columns.get(c));
                    cell.setCellStyle(bold);
                }
                for (int r = 0; r < set.rows.size(); r++) {
                    Row row = sheet.createRow(r + 1);
                    List<String> values = set.rows.get(r);
                    for (int c = 0; c < values.size(); c++) {
                        if (values.get(c) != null) row.createCell(c).setCellValue(values.get(c));
                    }
                }
                for (int c = 0; c < set.columns.size(); c++) sheet.setColumnWidth(c, 20 * 256);
            }
            if (sets.isEmpty()) book.createSheet("Report");
            book.write(out);
            return out.toByteArray();
        }
    }

    private static String head(String title) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escape(title) + "</title><style>"
                + "body{font-family:sans-serif;font-size:13px;margin:8px}"
                + "table{border-collapse:collapse}th,td{border:1px solid #bbb;padding:4px 6px;white-space:nowrap}"
                + "th{background:#eee}.empty{color:#777}</style></head><body>\n";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
