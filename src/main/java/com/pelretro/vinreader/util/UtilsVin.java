/*
 * Builds a vehicle report from a VinSession in three formats and writes it to a file. generatePDF
 * sets up an A4 document, and drawReport lays it out with a running y position, using labelSizeWH,
 * drawText and drawCenteredText. generateHtml fills HTML templates from assets, generateCsv writes
 * rows with opencsv, and both pass their text to writeStringToFile. All three name their file
 * through generateName. In the PDF and HTML reports, results are grouped by comparing each ecuName
 * with its neighbour, so grouping depends on the order vinResults() returns. saveFileToDir then
 * copies a finished file into a document tree.
 */
package com.pelretro.vinreader.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.FragmentActivity;

import com.pelretro.common.util.UtilsKt;
import com.pelretro.common.util.VinReaderUtils;
import com.pelretro.vinreader.R;
import com.pelretro.vinreader.models.StolenInfo;
import com.pelretro.vinreader.models.VinResult;
import com.pelretro.vinreader.models.VinSession;
import com.opencsv.CSVWriter;

import java.io.File;
import java.math.BigInteger;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UtilsVin {

    /**
     * Request code passed to requestPermissions in generatePDF; the activity receives the
     * permission result in onRequestPermissionsResult under this code.
     */
    public static final int WRITE_EXT_STORAGE_PERM = 2;

    public static final int CREATE_FILE = 3;

    /**
     * Draws the whole report first and checks the storage permission afterwards. Only API levels
     * from M up to but not including Q check it here. On denial the request is started, the
     * document closed and null returned, so that call yields no file.
     */
    public static File generatePDF(Activity act, VinSession session) {

        int colorMode = PrintAttributes.COLOR_MODE_COLOR;
        PrintAttributes.MediaSize size = PrintAttributes.MediaSize.ISO_A4;
        int l = 50; // in points
        int t = 50; // in points
        int r = 50; // in points
        int b = 100; // in points
        PrintAttributes.Margins margins = new PrintAttributes.Margins(l, t, r, b);
        PrintAttributes attrs = new PrintAttributes.Builder()
                .setColorMode(colorMode)
                .setMediaSize(size)
                .setMinMargins(margins)
                .build();

        // PrintedPdfDocument takes each page's size from the A4 media size in attrs.
        PrintedPdfDocument pdf = new PrintedPdfDocument(act, attrs);

        int captionTopMargin = 50;
        int captionBottomMargin = 100;
        // Page numbering starts at 0; drawReport finishes every page it starts, so the document is
        // complete before it is written.
        drawReport(act, session, pdf, 0, captionTopMargin, captionBottomMargin);

        int checkPermission = ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (checkPermission == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(act, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, WRITE_EXT_STORAGE_PERM);

                pdf.close();
                return null;
            }
        }

        // The HTML and CSV exports use the same base name, so the three files of one session
        // differ only by extension.
        String fileName = generateName(String.format("%s_%s", session.carBrand, "VinReport"), "pdf", session.date);
        return UtilsKt.Companion.writePdf(act, fileName, pdf);
    }

    /**
     * Spaces are stripped from name before formatting, and any spaces left in the result become
     * hyphens; for "My Car_VinReport" and "pdf" the result is the session time as yyMMdd-HHmm
     * followed by "_MyCar_VinReport.pdf".
     */
    private static String generateName(String name, String extension, Date date) {
        String compactName = name.replace(" ", "");

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd-HHmm", Locale.getDefault());
        return String.format("%s_%s.%s", sdf.format(date), compactName, extension).replace(" ", "-");
    }

    /**
     * topMargin is the running y position in canvas units: each block draws at it, then advances
     * it by the drawn height plus a fixed gap. pagesCount holds the index for the next startPage
     * call. New pages start only inside the module list, so the header, vehicle fields and notes
     * must fit on the first page.
     */
    private static void drawReport(Context ctx, VinSession session, PrintedPdfDocument pdf, int pageNumber, int captionTopMargin, int captionBottomMargin) {
        int topMargin = captionTopMargin;
        int bottomMargin = captionBottomMargin;
        int pagesCount = pageNumber;

        PdfDocument.Page page = pdf.startPage(pagesCount++);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();

        //Add logo
        Bitmap bmp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.logo_black);

        // For a 600-wide canvas and a logo twice as wide as tall: width 90, height 45, x 255, so
        // the logo is centred and keeps the bitmap's proportions.
        float aspectRatio = (float) bmp.getWidth() / bmp.getHeight();
        float cw = 0.15f; // 15%
        int width = (int) (canvas.getWidth() * cw);
        int height = (int) (width / aspectRatio);
        int x = (int) ((canvas.getWidth() - width) / 2f);

        Rect rcLogo = new Rect();
        rcLogo.set(0, 0, width, height);
        rcLogo.offsetTo(x, topMargin);
        // A null source rect scales the whole bitmap into rcLogo.
        canvas.drawBitmap(bmp, null, rcLogo, null);
        drawDebugLine(topMargin, height, canvas);
        topMargin += height;

        // Title
        topMargin += 10;
        paint.setTextSize(24);
        paint.setFakeBoldText(true);
        height = drawCenteredText("Vehicle report", paint, topMargin, canvas);
        drawDebugLine(topMargin, height, canvas);
        topMargin += height;

        // Title underline
        topMargin += 10;
        cw = 0.35f; // 35% of page width
        width = (int) (canvas.getWidth() * cw);
        x = (int) ((canvas.getWidth() - width) / 2.f);

        // black line
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        Rect r = new Rect(0, 0, width, 4);
        r.offsetTo(x, topMargin);
        canvas.drawRect(r, p);
        drawDebugLine(topMargin, 4, canvas);
        height = 4;
        topMargin += height;

        // date/time
        topMargin += 5;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        paint.setTextSize(18);
        paint.setFakeBoldText(false);
        // The on-page date is day.month.year, unlike the yyMMdd prefix of the file name.
        height = drawCenteredText(sdf.format(session.date), paint, topMargin, canvas);
        drawDebugLine(topMargin, height, canvas);
        topMargin += height + 25;

        ArrayList<Pair<String, String>> values = new ArrayList<>();
        values.add(new Pair<>("Brand:", session.carBrand));
        values.add(new Pair<>("Model:", session.carModel));
        values.add(new Pair<>("Year:", session.carYear));
        values.add(new Pair<>("Engine:", session.carEngine));

        paint.setTextSize(18);
        paint.setFakeBoldText(true);

        // Labels start 10% of the width from the left edge.
        x = (int) (canvas.getWidth() * 0.1f);
        for (Pair<String, String> pair : values) {
            // SpaceLabel
            drawText(pair.first, paint, x, topMargin, canvas);

            // value
            Pair<Integer, Integer> size = labelSizeWH(pair.second, paint);
            // Right-aligns the value so it ends 10% from the right edge: with width 600, x 60 and
            // a text 100 wide, valueX is 440 and the text ends at 540.
            int valueX = canvas.getWidth() - (x + size.first);

            // Only the value's height advances the row; label and value share one paint, so their
            // heights match.
            height = drawText(pair.second, paint, valueX, topMargin, canvas);
            drawDebugLine(topMargin, height, canvas);
            topMargin += height;

            // small thin line
            cw = 0.8f; // 80% of page width
            width = (int) (canvas.getWidth() * cw);
            int lineX = (int) ((canvas.getWidth() - width) / 2.f);

            // gray line
            topMargin += 10;
            p.setColor(Color.parseColor("#A9A9A9"));
            Rect rr = new Rect(0, 0, width, 1);
            rr.offsetTo(lineX, topMargin);
            canvas.drawRect(rr, p);
            drawDebugLine(topMargin, 1, canvas);
            height = 1;

            topMargin += height;
        }

        // top spacer
        topMargin += 15;

        x = (int) (canvas.getWidth() * 0.1f);
        // Label "NOTES"
        Pair<Integer, Integer> size = labelSizeWH("Notes:", paint);
        height = drawText("Notes:", paint, x, topMargin, canvas);
        drawDebugLine(topMargin, height, canvas);
        // Advances by the measured label height, which equals what drawText returned because both
        // use the same paint.
        topMargin += size.second;

        // NOTES hr
        topMargin += 5;

        width = size.first;
        p.setColor(Color.BLACK);
        Rect hrNotes = new Rect(0, 0, width, 2);
        hrNotes.offsetTo(x, topMargin);
        canvas.drawRect(hrNotes, p);
        drawDebugLine(topMargin, 2, canvas);
        topMargin += 2;

        // NOTES value
        if (session.notes != null) {
            // array of lines
            String[] lines = session.notes.split("\n");

            // reserved height, measured with the label font
            height = size.second * lines.length;
            // The smaller note font is set after height was computed, so the reserved block is
            // taller than the drawn lines: 3 note lines reserve 3 line heights of the size-18
            // label font.
            paint.setTextSize(14);
            paint.setFakeBoldText(false);

            int lineY = topMargin;
            for (String line : lines) {
                // lineY tracks the drawn lines on its own, so topMargin moves by the reserved
                // height, not the drawn one.
                lineY += drawText(line, paint, x + 20, lineY, canvas);
            }

            drawDebugLine(topMargin, height, canvas);
            topMargin += height;
        }

        // top spacer
        topMargin += 20;

        // Label "MODULES"
        x = (int) (canvas.getWidth() * 0.1f);

        // Restores the label font that the notes block changed to 14.
        paint.setTextSize(18);
        paint.setFakeBoldText(true);

        size = labelSizeWH("Modules:", paint);
        height = drawText("Modules:", paint, x, topMargin, canvas);
        drawDebugLine(topMargin, height, canvas);
        topMargin += size.second;

        // MODULES hr
        topMargin += 5;

        width = size.first;
        p.setColor(Color.BLACK);
        Rect hrModules = new Rect(0, 0, width, 2);
        hrModules.offsetTo(x, topMargin);
        canvas.drawRect(hrModules, p);
        drawDebugLine(topMargin, 2, canvas);

        topMargin += 2;

        // top spacer
        topMargin += 10;

        // Tallest of the name and value on one result row; both sit on the same line, so the row
        // advances once.
        int subItemValueHeight;

        // Modules list
        int separatorHeight = 1;
        int spaceX = 30;
        String currentEcuName;
        String oldEcuName = null;
        // An entry is grouped under the previous module header only when vinResults() returns it
        // right after an entry with the same ecuName.
        List<VinResult> list = session.vinResults();
        for (int i = 0; i < list.size(); ++i) {
            // VinChecker result
            paint.setColor(Color.BLACK);

            // module (label)
            VinResult vinResult = list.get(i);
            currentEcuName = vinResult.ecuName;
            // skip repeating module names
            if ((oldEcuName == null || !oldEcuName.equals(currentEcuName))) {
                paint.setTextSize(18);
                paint.setFakeBoldText(true);
                int heightEcuName = drawText(currentEcuName, paint, x, topMargin, canvas);
                drawDebugLine(topMargin, heightEcuName, canvas);
                topMargin += heightEcuName;

                // small space spacer
                topMargin += 10;
            }
            oldEcuName = currentEcuName;

            // get vin name and vin value
            String valueName = null;
            String valueValue = null;

            // VIN
            if (vinResult.vin != null && !vinResult.vin.isEmpty()) {
                // A non-empty VIN takes precedence over the odometer. Otherwise a non-negative
                // reading is shown truncated to an int, so 12345.7 prints as 12345, and a negative
                // reading shows no value.
                valueName = "VIN";
                valueValue = vinResult.vin;
            } else if (vinResult.odoValue >= 0) {
                valueValue = String.valueOf((int) vinResult.odoValue);
            }

            // VIN description
            if (vinResult.vinType != null && !vinResult.vinType.isEmpty()) {
                // A VIN type replaces the default "VIN" label, otherwise an odometer name is used;
                // with neither, an odometer reading is drawn without a label.
                valueName = vinResult.vinType;
            } else if (vinResult.odoName != null && !vinResult.odoName.isEmpty()) {
                valueName = vinResult.odoName;
            }

            // module VIN name
            subItemValueHeight = 0;

            // Name and value are drawn independently, so a row can show either one alone; when
            // both are empty, subItemValueHeight stays 0 and the row takes no space.
            if (valueName != null && !valueName.isEmpty()) {
                paint.setTextSize(14);
                paint.setFakeBoldText(false);
                height = drawText(valueName, paint, x + spaceX, topMargin, canvas);
                drawDebugLine(topMargin, height, canvas);

                subItemValueHeight = Math.max(subItemValueHeight, height);
            }
            // module VIN value
            if (valueValue != null && !valueValue.isEmpty()) {

                paint.setTextSize(14);
                paint.setFakeBoldText(false);

                size = labelSizeWH(valueValue, paint);
                // The value is right-aligned inside the 10% margin plus spaceX, so module values
                // end 30 left of the vehicle field values.
                height = drawText(valueValue, paint, canvas.getWidth() - (x + spaceX + size.first), topMargin, canvas);
                drawDebugLine(topMargin, height, canvas);

                subItemValueHeight = Math.max(subItemValueHeight, height);
            }

            topMargin += subItemValueHeight;

            // stolen info
            if (vinResult.stolenInfo != null && vinResult.stolenInfo.carIsStolen()) {
                paint.setColor(Color.RED);

                paint.setTextSize(12);

                // Stolen details are indented 50 from the label column, and their values end 20
                // further left than the module values.
                int sX = x + 50;
                int sY = topMargin;
                int h;
                for (StolenInfo.Tuple t : vinResult.stolenInfo.getInfoTuples()) {
                    paint.setFakeBoldText(true);
                    h = drawText(t.name, paint, sX, sY, canvas);

                    paint.setFakeBoldText(false);

                    size = labelSizeWH(t.value, paint);
                    drawText(t.value, paint, canvas.getWidth() - (x + spaceX + size.first) - 20, sY, canvas);

                    // Rows advance by the name's height; the value shares the name's baseline.
                    sY += h;

                    // The stolen list can fill a page by itself, so it checks after each tuple and
                    // continues from captionTopMargin on a fresh page.
                    if (sY > canvas.getHeight() - bottomMargin) {
                        pdf.finishPage(page);

                        page = pdf.startPage(pagesCount++);
                        canvas = page.getCanvas();

                        sY = captionTopMargin;
                    }
                }

                drawDebugLine(topMargin, sY - topMargin, canvas);
                // topMargin is taken from sY, so a page break inside the list carries over, and a
                // 40 gap is left below the block.
                topMargin = sY + 40;
            }

            // small thin line
            if (i + 1 < list.size() && !list.get(i + 1).ecuName.equals(currentEcuName)) {

                // Reached only when a next entry exists with another module name, so no separator
                // follows the last entry or splits the rows of one module.
                cw = 0.8f; // 80% of page width
                width = (int) (canvas.getWidth() * cw);
                int lineX = (int) ((canvas.getWidth() - width) / 2.f);
                topMargin += 20;
                p.setColor(Color.parseColor("#A9A9A9"));
                Rect thinLine = new Rect(0, 0, width, separatorHeight);
                thinLine.offsetTo(lineX, topMargin);
                canvas.drawRect(thinLine, p);
                drawDebugLine(topMargin, separatorHeight, canvas);

                topMargin += separatorHeight + 20;
            }

            // page end check
            if (topMargin > canvas.getHeight() - bottomMargin) {
                // Checked only after the entry is fully drawn, so an entry that starts above the
                // limit can extend below it; the next entry then starts at captionTopMargin on a
                // new page.
                pdf.finishPage(page);

                page = pdf.startPage(pagesCount++);
                canvas = page.getCanvas();

                topMargin = captionTopMargin;
            }
        }

        // The footer goes on whichever page the list ended on; no page check runs before it.
        topMargin += 40;

        // footer
        paint.setColor(Color.BLACK);
        paint.setTextSize(14);
        paint.setFakeBoldText(false);

        height = drawCenteredText("Example Corp.", paint, topMargin, canvas);
        drawDebugLine(topMargin, height, canvas);
        topMargin += height;

        height = drawCenteredText("All rights reserved", paint, topMargin, canvas);
        drawDebugLine(topMargin, height, canvas);

        // Finishes the last started page; every earlier page was finished at its break.
        pdf.finishPage(page);
    }

    private static void drawDebugLine(int topMargin, int cellHeight, Canvas canvas) {
        // Debug outlines are disabled.
    }

    // Get sizes of the text
    private static Pair<Integer, Integer> labelSizeWH(String str, Paint paint) {
        // A null string measures 0 by 0, consistent with drawText, which draws nothing for null.
        if (str == null) return new Pair<>(0, 0);

        Paint.FontMetrics metrics = paint.getFontMetrics();
        int w = (int) paint.measureText(str);
        // Font ascent is negative, so this is the full line height; it depends only on the font
        // and not on the characters, so every line at one size gets the same height.
        int h = (int) (metrics.descent - metrics.ascent);

        return new Pair<>(w, h);
    }

    // Draw the text, centered
    private static int drawCenteredText(String text, Paint paint, int yPos, Canvas canvas) {
        Pair<Integer, Integer> size = labelSizeWH(text, paint);
        // Integer division centres the text; an odd leftover pixel falls on the right side.
        int x = (canvas.getWidth() - size.first) / 2;
        return drawText(text, paint, x, yPos, canvas);
    }

    // Draw the text from the left
    private static int drawText(String text, Paint paint, int x, int yPos, Canvas canvas) {
        if (text == null) return 0;

        Pair<Integer, Integer> size = labelSizeWH(text, paint);
        // The baseline is placed one full line height below yPos, so the text hangs under the y
        // cursor instead of rising above it.
        int y = yPos + size.second;

        canvas.drawText(text, x, y, paint);
        // Returns the line height so callers advance their y cursor by it.
        return size.second;
    }

    /**
     * Fills the templates by literal placeholder replacement: the header gets the session fields,
     * each module gets an item template whose ___SUBITEMS___ receives its value rows, and the
     * footer is appended unchanged. Returns null when loading a template throws IOException or
     * when writeStringToFile fails.
     */
    public static File generateHtml(FragmentActivity context, VinSession session){
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());

            String reportHeader = VinReaderUtils.loadStringFromAssets(context, "Report/ReportHeader.html", false);
            String reportFooter = VinReaderUtils.loadStringFromAssets(context, "Report/ReportFooter.html", false);
            String reportModuleItem = VinReaderUtils.loadStringFromAssets(context, "Report/ReportItem.html", false);
            String reportSubItem = VinReaderUtils.loadStringFromAssets(context, "Report/ReportSubItem.html", false);
            String reportStolenSubItem = VinReaderUtils.loadStringFromAssets(context, "Report/ReportStolenSubItem.html", false);

            String reportDate = sdf.format(session.date);
            String brand = session.carBrand;
            // A scanned session has no model, year, engine or notes (null) until its details are
            // saved; they become empty text.
            String model = session.carModel != null ? session.carModel : "";
            String year = session.carYear != null ? session.carYear : "";
            String engine = session.carEngine != null ? session.carEngine : "";
            String notes = session.notes != null ? session.notes : "";
            // numVins is a count and is inserted without escaping.
            String modules = session.numVins + "";

            String header = reportHeader.replace("___DATE___", TextUtils.htmlEncode(reportDate))
                .replace("___BRAND___", TextUtils.htmlEncode(brand))
                .replace("___MODEL___", TextUtils.htmlEncode(model))
                .replace("___YEAR___", TextUtils.htmlEncode(year))
                .replace("___ENGINE___", TextUtils.htmlEncode(engine))
                .replace("___NOTES___", TextUtils.htmlEncode(notes))
                .replace("___MODULES_FOUND___", modules);


            StringBuilder sb = new StringBuilder(header);
            sb.append('\n');

            // moduleItem holds the open module's filled template and moduleNames its accumulated
            // rows; both are replaced when a new module name starts.
            StringBuilder moduleNames = null;
            String moduleItem = null;
            String moduleName = null;
            VinResult result;
            List<VinResult> list = session.vinResults();
            VinResult previous = null;
            for (int i = 0; i < list.size(); ++i) {
                result = list.get(i);
                moduleName = result.ecuName;
                String valueName = null, valueValue = null;

                if (previous == null || !previous.ecuName.equals(moduleName)) { // skip repeating module names
                    // Skipped for the first entry, when no module is open yet.
                    if (moduleItem != null && !moduleItem.isEmpty()) { // flush the previous module
                        sb.append(moduleItem.replace("___SUBITEMS___", moduleNames.toString()));
                        sb.append('\n');
                    }
                    moduleItem = reportModuleItem.replace("___MODULE___", TextUtils.htmlEncode(moduleName));
                    moduleNames = new StringBuilder();
                }
                previous = result;

                if (result.vin != null && !result.vin.isEmpty()) {
                    valueName = "VIN";
                    valueValue = result.vin;
                } else if (result.odoValue >= 0) {
                    valueValue = String.valueOf((int) result.odoValue);
                }

                if (result.vinType != null && !result.vinType.isEmpty()) valueName = result.vinType;
                else if (result.odoName != null && !result.odoName.isEmpty()) valueName = result.odoName;

                // Unlike the PDF, a row is emitted only when both a label and a value exist.
                if (valueName != null && valueValue != null) {
                    // next line
                    moduleNames.append(reportSubItem.replace("___VALUE_NAME___", TextUtils.htmlEncode(valueName)).replace("___VALUE_VALUE___", TextUtils.htmlEncode(valueValue)));
                }

                // stolen info
                if (result.stolenInfo != null && result.stolenInfo.carIsStolen()) {
                    moduleNames.append(stolenHtml(reportStolenSubItem, result.stolenInfo));
                }

                // The last entry flushes the open module, since no later name change will do it;
                // with an empty list the loop never runs and only the header and footer are
                // written.
                if (i + 1 >= list.size()) {
                    moduleItem = moduleItem.replace("___SUBITEMS___", moduleNames.toString());
                    sb.append(moduleItem);
                    sb.append('\n');
                }
            }

            sb.append(reportFooter);

            String fileName = generateName(String.format("%s_%s", session.carBrand, "VinReport"), "html", session.date);
            return writeStringToFile(context, fileName, sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Puts one filled stolen-item template per tuple, each followed by a newline, inside a single
     * ul element; an empty tuple list gives "<ul></ul>".
     */
    private static String stolenHtml(String reportStolenSubItem, StolenInfo info) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (StolenInfo.Tuple tuple : info.getInfoTuples()) {
            // next line
            sb.append(reportStolenSubItem.replace("___STOLEN_NAME___", TextUtils.htmlEncode(tuple.name)).replace("___STOLEN_VALUE___", TextUtils.htmlEncode(tuple.value)));
            sb.append('\n');
        }
        sb.append("</ul>");

        return sb.toString();
    }

    /**
     * Builds the CSV in memory: a row of session fields in the order brand, model, engine, year,
     * notes, then a row with one empty field as a blank separator, then the header and result rows
     * from toStringArray. Returns null on IOException or a failed write.
     */
    public static File generateCsv(FragmentActivity activity, VinSession session) {
        try {
            StringWriter sw = new StringWriter();
            CSVWriter writer = new CSVWriter(sw);
            writer.writeNext(new String[]{
                    session.carBrand,
                    session.carModel,
                    session.carEngine,
                    session.carYear,
                    session.notes
            });
            writer.writeNext(new String[]{""});
            writer.writeAll(toStringArray(session.vinResults()));
            // Closing flushes the writer into sw before its text is read.
            writer.close();

            String fileName = generateName(String.format("%s_%s", session.carBrand, "VinReport"), "csv", session.date);
            return writeStringToFile(activity, fileName, sw.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Writes UTF-8 into the external cache directory and overwrites any file with the same name.
     * Returns null when content is null or the write failed.
     */
    public static File writeStringToFile(Context ctx, String fileName, String content) {
        if (content == null) return null;

        // The file goes straight into the external cache directory under the generated name, with
        // no subfolder.
        File f = new File(ctx.getExternalCacheDir(), fileName);

        try (FileOutputStream out = new FileOutputStream(f)) {

            out.write(content.getBytes(StandardCharsets.UTF_8));

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return f;
    }

    /**
     * A header row comes first, then one row per result in list order, all seven columns wide.
     */
    private static List<String[]> toStringArray(List<VinResult> list) {
        List<String[]> records = new ArrayList<>();
        records.add(new String[]{"CAN Id", "Name", "VIN", "VIN Type", "Stolen info", "Odometer", "Odometer Type"});
        for (VinResult item : list) {
            // canId goes through BigInteger and is printed as uppercase hexadecimal with no
            // prefix. The odometer keeps its fractional part here, unlike in the PDF and HTML, and
            // a negative reading becomes an empty cell. Other fields are passed on unchanged.
            records.add(new String[]{
                String.format("%X", new BigInteger(item.canId)),
                item.ecuName,
                item.vin,
                item.vinType,
                item.stolenInfo != null && item.stolenInfo.carIsStolen() ? "Stolen" : "",
                item.odoValue >= 0 ? String.valueOf(item.odoValue) : "",
                item.odoName
            });
        }

        return records;
    }

    /**
     * Copies fileToSave into the document tree targetDir under the same name, with the MIME type
     * looked up from its extension. Any exception inside the try, including failure to open either
     * stream, is printed and the method returns normally, so the caller cannot tell whether the
     * copy succeeded.
     */
    public static void saveFileToDir(Context context, File fileToSave, Uri targetDir) {
        // The extension is the text after the last dot, for example "pdf" for a generated report.
        String ext = MimeTypeMap.getFileExtensionFromUrl(fileToSave.getAbsolutePath());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        DocumentFile docDir = DocumentFile.fromTreeUri(context, targetDir);
        DocumentFile file = docDir.createFile(mime, fileToSave.getName());

        try (OutputStream outputStream = context.getContentResolver().openOutputStream(file.getUri());
             FileInputStream inputStream = new FileInputStream(fileToSave)) {

            // Copies in 1024-byte chunks; read returns -1 only at end of file.
            byte[] buffer = new byte[1024];
            int read = -1;

            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }

            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
