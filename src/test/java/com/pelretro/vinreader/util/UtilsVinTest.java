/*
 * Writes a VinSession out as HTML, CSV and PDF with UtilsVin, then reads each file back as UTF-8
 * text to check its fields. The session from HistoryDetailsTest.scanned() carries a stolen VIN.
 * The one built by plain() carries no stolen info or car details, to show that empty fields print
 * as empty.
 */
package com.pelretro.vinreader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.pelretro.vinreader.models.VinSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class UtilsVinTest {

    private FragmentActivity activity;

    @Before
    public void setUp() {
        // A fresh activity for each test serves as the context the report writers take.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A session as a scan leaves it: the brand, no model, year, engine or notes. */
    private static VinSession plain() {
        VinSession session = new VinSession("Fiat");
        session.date = new Date();
        session.createVinResult(BigInteger.valueOf(0x7E0), "Engine", "ZFA19900000912345", "VIN");
        // 12345.6 keeps a fraction so the two formats can be told apart: the HTML shows 12345, the
        // CSV 12345.6.
        session.createVinResult(BigInteger.valueOf(0x7E8), "Cluster", "odometer", 12345.6);
        session.setCompleted();
        return session;
    }

    @Test
    public void theHtmlReportHoldsTheCarModulesAndStolenRows() throws Exception {
        String html = read(UtilsVin.generateHtml(activity, com.pelretro.vinreader.HistoryDetailsTest.scanned()));

        assertTrue(html, html.contains("<tr><th>Brand</th><td>Toyota</td></tr>"));
        assertTrue(html, html.contains("<tr><th>Modules found</th><td>2</td></tr>"));
        assertTrue(html, html.contains("<h2>Engine</h2>"));
        assertTrue(html, html.contains("<li><b>VIN:</b> AHTBB3QD001234567</li>"));
        // Stolen rows carry class="stolen"; the ABS module's VIN, not listed as stolen, gets a
        // plain list item.
        assertTrue(html, html.contains("<ul><li class=\"stolen\"><b>License plate:</b> GP 77 BX ZN</li>"));
        assertTrue(html, html.contains("<li class=\"stolen\"><b>Police Station:</b> Hillbrow</li>"));
        assertTrue(html, html.contains("<h2>ABS</h2>\n<ul>\n<li><b>VIN:</b> AHTBB3QD001234568</li>\n</ul>"));
        assertTrue(html, html.trim().endsWith("</html>"));
    }

    @Test
    public void withoutStolenInfoOrDetailsTheReportsStayPlain() throws Exception {
        VinSession session = plain();

        String html = read(UtilsVin.generateHtml(activity, session));
        assertTrue(html, html.contains("<tr><th>Model</th><td></td></tr>"));
        // Unset model, year, engine and notes must print as empty, never as the word null.
        assertFalse(html, html.contains("null"));
        assertFalse(html, html.contains("class=\"stolen\""));
        assertTrue(html, html.contains("<li><b>odometer:</b> 12345</li>"));

        String[] csv = read(UtilsVin.generateCsv(activity, session)).split("\n");
        assertEquals("\"Fiat\",,,,", csv[0]);
        assertEquals("\"CAN Id\",\"Name\",\"VIN\",\"VIN Type\",\"Stolen info\",\"Odometer\",\"Odometer Type\"", csv[2]);
        // The CAN id is printed in hex, so 0x7E0 becomes "7E0". A VIN row leaves the odometer
        // fields empty, and the odometer row leaves VIN and VIN type unquoted and empty.
        assertEquals("\"7E0\",\"Engine\",\"ZFA19900000912345\",\"VIN\",\"\",\"\",", csv[3]);
        assertEquals("\"7E8\",\"Cluster\",,,\"\",\"12345.6\",\"odometer\"", csv[4]);
    }

    @Test
    public void theCsvMarksStolenVinsAndThePdfIsWritten() throws Exception {
        VinSession session = com.pelretro.vinreader.HistoryDetailsTest.scanned();

        String csv = read(UtilsVin.generateCsv(activity, session));
        assertTrue(csv, csv.contains("\"7E0\",\"Engine\",\"AHTBB3QD001234567\",\"VIN\",\"Stolen\""));

        File pdf = UtilsVin.generatePDF(activity, session);
        assertTrue(pdf.getName().endsWith("_Toyota_VinReport.pdf"));
        assertTrue(read(pdf).startsWith("%PDF-"));
        // The page tree's /Count entry holds the page count; the space after 1 keeps a count of 10
        // or more from matching.
        assertTrue("a short session fits on one A4 page", read(pdf).contains("/Count 1 "));
    }
}
