// Stand-in for the WebView renderer under Robolectric (the host's part; the app's code stays as on a device).
// A shadow of WebView, listed in src/test/resources/robolectric.properties (shadows=), on top of Robolectric's
// own ShadowWebView, which never finishes a page load and has no print adapter. After loadDataWithBaseURL,
// loadData or loadUrl it posts to the main looper what a real WebView reports: the client's onPageStarted and
// onPageFinished (progress 100), then the picture listener's onNewPicture, again after setInitialScale (the
// page is redrawn). The content height is 20 px a line of the page's text. Its print adapter writes a PDF
// (A4 in the attributes' orientation) holding the page's text: the HTML stripped to its text in reading
// order, one paragraph a line, and a new page where an element asks for a page break before it.
// OpenPDF writes the PDF.
package webviewhost;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.text.Html;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(WebView.class)
public class WebViewShadow extends ShadowWebView {
    @RealObject
    private WebView webView;
    private String html = "";
    private int progress;
    private WebView.PictureListener pictureListener;

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        finishLoad(baseUrl != null ? baseUrl : "about:blank", data);
    }

    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        finishLoad("data:" + mimeType + "," + data, data);
    }

    @Implementation
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        super.loadUrl(url, additionalHttpHeaders);
        // Fetches nothing, so the page stays empty, with no text and no height, unlike a WebView,
        // which loads the URL.
        finishLoad(url, "");
    }

    @Implementation
    protected void setPictureListener(WebView.PictureListener listener) {
        pictureListener = listener;
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    @Implementation
    protected int getContentHeight() {
        // Fonts, widths and images count for nothing here, unlike a WebView's laid-out height.
        return progress == 100 ? 20 * pageText(html).size() : 0;
    }

    @Implementation
    protected void setInitialScale(int scaleInPercent) {
        // The scale is not kept; only the redraw is reported.
        postPicture();
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            private PrintAttributes attributes;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal,
                                 LayoutResultCallback callback, Bundle extras) {
                attributes = newAttributes;
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal,
                                WriteResultCallback callback) {
                try {
                    // Only the orientation comes from the attributes; a WebView prints in the
                    // chosen media size and margins.
                    Document document = new Document(attributes.getMediaSize().isPortrait() ? PageSize.A4 : PageSize.A4.rotate());
                    PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(destination.getFileDescriptor()));
                    writer.setCloseStream(false);
                    document.open();
                    writer.setPageEmpty(false);
                    // Text only: images, tables, fonts and styles are not drawn as a WebView would
                    // draw them.
                    for (String line : pageText(html)) {
                        if (line.equals(PAGE_BREAK)) {
                            document.newPage();
                        } else {
                            document.add(new Paragraph(line));
                        }
                    }
                    document.close();
                } catch (RuntimeException e) {
                    callback.onWriteFailed(e.toString());
                    return;
                }
                // Always reports all pages, whatever range was asked for, and cancellation is
                // never checked; a WebView writes the requested pages.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        };
    }

    private void finishLoad(String url, String page) {
        html = page;
        progress = 0;
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(webView, url, null);
            }
            progress = 100;
            if (client != null) {
                client.onPageFinished(webView, url);
            }
        });
        postPicture();
    }

    private void postPicture() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (pictureListener != null) {
                pictureListener.onNewPicture(webView, null);
            }
        });
    }

    private static final String PAGE_BREAK = "\f";

    // The lines of text the page shows, in reading order: head, styles and scripts dropped, block ends and
    // breaks end a line, cells are set apart by a space, entities decoded; a page break is a line of its own.
    private static List<String> pageText(String html) {
        String text = html.replaceAll("(?is)<(head|style|script)\\b.*?</\\1\\s*>", " ")
                .replaceAll("(?i)<[a-z][^>]*page-break-before:\\s*always[^>]*>", "\n" + PAGE_BREAK + "\n")
                .replaceAll("(?i)<br\\b[^>]*>|</(p|div|tr|li|h[1-6]|table|ul|ol|title)\\s*>", "\n")
                .replaceAll("(?i)</?(b|i|u|em|strong|font|span|a|sup|sub)\\b[^>]*>", "")
                .replaceAll("<[^>]*>", " ");
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (line.equals(PAGE_BREAK)) {
                lines.add(line);
                continue;
            }
            String shown = Html.fromHtml(line, Html.FROM_HTML_MODE_LEGACY).toString().replace('\u00A0', ' ').trim();
            if (!shown.isEmpty()) {
                lines.add(shown);
            }
        }
        return lines;
    }
}
