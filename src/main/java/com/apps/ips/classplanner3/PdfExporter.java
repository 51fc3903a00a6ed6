/*
 * Prints a loaded WebView to an A4 PDF file through PdfPrint. It builds the target file and print
 * attributes, then maps PdfPrint's boolean result onto PdfCallback.
 */
package com.apps.ips.classplanner3;

import android.app.Activity;
import android.print.PdfPrint;
import android.print.PrintAttributes;
import android.webkit.WebView;

import java.io.File;

/**
 * Writes the page loaded in a WebView as a PDF (A4, landscape when asked, no margins) to baseDir +
 * relativePath through the WebView's print adapter. Callers start it once the page has loaded.
 */
public class PdfExporter {

    public interface PdfCallback {
        void onSuccess(String path);

        void onFailure();
    }

    /**
     * Precondition: baseDir + relativePath is plain string joining, so relativePath must begin
     * with a separator, as in "/pdf/week.pdf". Its last part names the print job.
     */
    public static void createPdf(Activity activity, WebView webView, File baseDir, String relativePath, boolean landscape, PdfCallback callback) {
        File file = new File(baseDir + relativePath);
        // The mkdirs result is not checked. If the folder cannot be made, opening the file fails
        // inside PdfPrint and the caller gets onFailure.
        file.getParentFile().mkdirs();

        PrintAttributes attributes = new PrintAttributes.Builder()
                .setMediaSize(landscape ? PrintAttributes.MediaSize.ISO_A4.asLandscape() : PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .build();

        // The lambda turns PdfPrint's single boolean into one of the two callbacks. On success it
        // passes the absolute path, which differs from relativePath.
        PdfPrint.write(webView.createPrintDocumentAdapter(file.getName()), attributes, file, written -> {
            if (written) {
                callback.onSuccess(file.getAbsolutePath());
            } else {
                callback.onFailure();
            }
        });
    }
}
