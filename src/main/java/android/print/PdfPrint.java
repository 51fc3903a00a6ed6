/*
 * Drives a PrintDocumentAdapter through the calls the print framework makes: onStart, then
 * onLayout, then onWrite from the layout callback, and onFinish on every outcome. Every path,
 * whether success, failure, cancellation or a file that cannot be opened, ends in finish. finish
 * closes the file descriptor if one was opened and reports to Callback whether the file was
 * written. Callback.onDone runs on whatever thread the adapter reports its result on.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Lays out and writes a PrintDocumentAdapter's document into a file, as the print framework does. It sits
 * in package android.print because the constructors of LayoutResultCallback and WriteResultCallback are
 * package-private.
 */
public class PdfPrint {

    public interface Callback {
        void onDone(boolean written);
    }

    public static void write(PrintDocumentAdapter adapter, PrintAttributes attributes, File file, Callback callback) {
        adapter.onStart();
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                ParcelFileDescriptor destination;
                try {
                    // The file is created if absent and truncated, so a shorter document leaves no
                    // tail of an older file behind.
                    destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                            | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
                } catch (FileNotFoundException e) {
                    // No descriptor was opened, so finish gets null and reports failure.
                    finish(adapter, null, callback, false);
                    return;
                }
                // All pages are written. The CancellationSignal is never cancelled here, so a
                // cancellation can only come from the adapter itself.
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                finish(adapter, destination, callback, true);
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                finish(adapter, destination, callback, false);
                            }

                            @Override
                            public void onWriteCancelled() {
                                finish(adapter, destination, callback, false);
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                finish(adapter, null, callback, false);
            }

            @Override
            public void onLayoutCancelled() {
                finish(adapter, null, callback, false);
            }
        }, null);
    }

    /**
     * onFinish runs first on every path. A close that throws turns a reported success into false.
     */
    private static void finish(PrintDocumentAdapter adapter, ParcelFileDescriptor destination, Callback callback, boolean written) {
        adapter.onFinish();
        if (destination != null) {
            try {
                destination.close();
            } catch (IOException e) {
                written = false;
            }
        }
        callback.onDone(written);
    }
}
