/*
 * Checks PdfExporter.createPdf against a real WebView page. exportAfterLoad loads a small HTML
 * page and calls createPdf from onPageFinished, recording either the returned path or "failure" in
 * result once the main looper is idled. One test reads the written file with PdfReader to check
 * its header, text and landscape page; the other points the export at a plain file so the write
 * fails.
 */
package com.apps.ips.classplanner3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdfExporterTest {
    /**
     * The page has a style block, a "&nbsp" without its semicolon and an escaped ampersand, so the
     * text assertions show styles dropped and entities decoded.
     */
    private static final String PAGE = "<html><head><style type=\"text/css\">td { color:red }</style></head><body>"
            + "<h1>Weekly Summary</h1><table><tr><td><B>&nbspMath</B></td><td>Fractions &amp; decimals</td></tr></table></body></html>";

    private Activity activity;
    private String result;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    // Loads PAGE and exports it from onPageFinished, as the screens do.
    private void exportAfterLoad(File baseDir) {
        WebView webView = new WebView(activity);
        webView.loadDataWithBaseURL(null, PAGE, "text/HTML", "UTF-8", null);
        // The client is set after the load call but before the looper runs, so onPageFinished
        // still fires during the idle below.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The relative path starts with a slash and is joined to baseDir by string
                // concatenation, matching how the test builds the expected File.
                PdfExporter.createPdf(activity, webView, baseDir, "/PDF/Weekly_Summary.pdf", true, new PdfExporter.PdfCallback() {
                    @Override
                    public void onSuccess(String path) {
                        result = path;
                    }

                    @Override
                    public void onFailure() {
                        result = "failure";
                    }
                });
            }
        });
        // Nothing happens until this idle: the page load, onPageFinished and the export callback
        // all run inside it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadedPageIsWrittenAsLandscapePdfWithItsText() throws Exception {
        File baseDir = activity.getExternalFilesDir(null);
        exportAfterLoad(baseDir);

        File file = new File(baseDir + "/PDF/Weekly_Summary.pdf");
        assertEquals(file.getAbsolutePath(), result);
        byte[] bytes = Files.readAllBytes(file.toPath());
        // The first four bytes of a PDF file are the ASCII marker "%PDF".
        assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));

        PdfReader reader = new PdfReader(bytes);
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text, text.contains("Weekly Summary"));
        assertTrue(text, text.contains("Math Fractions & decimals"));
        assertFalse(text, text.contains("color"));
        Rectangle page = reader.getPageSizeWithRotation(1);
        // A width greater than the height means the page came out landscape.
        assertTrue(page.getWidth() > page.getHeight());
    }

    @Test
    public void targetThatCannotBeWrittenAnswersFailure() throws Exception {
        // A regular file is created where a folder is expected, so the PDF subfolder cannot be
        // made beneath it and the callback reports failure.
        File notAFolder = new File(activity.getExternalFilesDir(null), "file");
        assertTrue(notAFolder.createNewFile());
        exportAfterLoad(notAFolder);

        assertEquals("failure", result);
    }
}
