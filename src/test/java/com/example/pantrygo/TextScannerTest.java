/*
 * Covers the two text scanners from the screens that use them, and the date parsing behind the
 * expiry scan. returnFromScanner fakes a scanner's answer: it checks which activity was started
 * for a result and hands back one string extra. The first two tests then read the field that
 * answer fills. Another test starts each scanner for real and waits until it finishes with
 * RESULT_CANCELED. The rest call ExpiryDateParser.findInLine directly with OCR-like lines, using
 * next year so each date falls inside the accepted span.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Calendar;

/** Jobs 17 and 18: the expiry and product name scanners, their results and the date rules. */
public class TextScannerTest extends AppTest {

    /**
     * Next year keeps every test date ahead of today and inside the parser's range; YY holds its
     * last two digits for two-digit-year cases.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR) + 1;
    private static final String YY = String.valueOf(YEAR).substring(2);

    /** Delivers what the scanner screen the activity just started would return. */
    private static void returnFromScanner(Activity activity, Class<?> scanner, String extra, String value) {
        // Takes the next activity started for a result, so it must follow the click that started
        // the scanner; any other activity fails the class-name check.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(scanner.getName(), started.getComponent().getClassName());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra(extra, value));
        // Idling the main looper runs the result handling before the caller reads the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expiryScanFillsTheEditorsExpiryField() {
        EditProductActivity editor = start(EditProductActivity.class);
        click(editor, R.id.ivScanExpiry);
        returnFromScanner(editor, ExpiryScannerActivity.class, ExpiryScannerActivity.EXTRA_EXPIRY_TEXT, "October 27, " + YEAR);
        assertEquals("October 27, " + YEAR, text(editor, R.id.etExpiryDate));
    }

    @Test
    public void nameScanFillsTheAddStockDialogsNameField() {
        InventoryActivity inventory = start(InventoryActivity.class);
        click(inventory, R.id.btnAddProduct);
        ShadowDialog.getLatestDialog().findViewById(R.id.cardNewItem).performClick();
        // "Enter manually" in the barcode scanner opens the add-stock dialog for a new item.
        Intent scan = shadowOf(inventory).getNextStartedActivityForResult().intent;
        shadowOf(inventory).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(BarcodeScannerActivity.EXTRA_MANUAL_ENTRY, true));
        shadowOf(Looper.getMainLooper()).idle();

        // The name scan icon sits in the add-stock dialog, but the result is delivered to
        // InventoryActivity, which fills the dialog's name field.
        ShadowDialog.getLatestDialog().findViewById(R.id.ivScanName).performClick();
        returnFromScanner(inventory, ProductNameScannerActivity.class, ProductNameScannerActivity.EXTRA_NAME_TEXT, "Pancit Canton Original");
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.etProductName);
        assertEquals("Pancit Canton Original", name.getText().toString());
    }

    @Test
    public void scannersWithoutACameraCloseWithoutAResult() {
        // The permission is granted up front so neither scanner stops to ask for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try {
            // getInstance throws IllegalStateException while ML Kit is not initialised; only then
            // is its provider set up here.
            MlKitContext.getInstance();
        } catch (IllegalStateException notYet) {
            // The system would create ML Kit's init provider when the app starts.
            Robolectric.setupContentProvider(MlKitInitProvider.class, "com.example.pantrygo.mlkitinitprovider");
        }
        for (Class<? extends Activity> type : java.util.List.of(ExpiryScannerActivity.class, ProductNameScannerActivity.class)) {
            Activity scanner = start(type);
            // CameraX retries its start for a few seconds of the clock before it gives up.
            for (int i = 0; i < 40 && !scanner.isFinishing(); i++) {
                // Each pass moves the looper clock 500 ms and sleeps 20 ms of real time for
                // background threads; 40 passes allow up to 20 seconds of looper clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                sleep();
            }
            // The scanner's class name is the failure message, so a failure names the scanner that
            // stayed open.
            assertEquals(type.getSimpleName(), true, scanner.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        }
    }

    @Test
    public void expiryDateNeedsAKeywordOnTheSameLine() {
        // LOT is not an expiry keyword, so a valid date after it still gives null.
        assertNull(ExpiryDateParser.findInLine("LOT 12/30/" + YEAR));
        // BB counts only as a word of its own.
        assertNull(ExpiryDateParser.findInLine("BBQ SAUCE 12/30/" + YEAR));
        // The keyword may come before or after the date, and a numeric date is returned as
        // written, not reformatted.
        assertEquals("12/30/" + YEAR, ExpiryDateParser.findInLine("EXP 12/30/" + YEAR));
        assertEquals("12/30/" + YEAR, ExpiryDateParser.findInLine("12/30/" + YEAR + " BB"));
    }

    @Test
    public void expiryDateReadsMonthNamesAsOcrPrintsThem() {
        // Month-name dates come back as "Month d, yyyy", with a two-digit year widened to the full
        // YEAR.
        assertEquals("September 3, " + YEAR, ExpiryDateParser.findInLine("BEST BEFORE B3SEP" + YY));
        // Day and two-digit year run together after the month are split into day 12 and the year.
        assertEquals("September 12, " + YEAR, ExpiryDateParser.findInLine("USE BY SEP " + 12 + YY));
        // A month with a year but no day gives month and year only.
        assertEquals("October " + YEAR, ExpiryDateParser.findInLine("EXP. OCT" + YEAR));
        // Dashes between month, day and year are accepted, as are the dot and comma below.
        assertEquals("September 27, " + YEAR, ExpiryDateParser.findInLine("EXP SEP-27-" + YY));
        assertEquals("September 12, " + YEAR, ExpiryDateParser.findInLine("EXP SEP. 12, " + YEAR));
        // A zero read in place of the O of OCT.
        assertEquals("October 12, " + YEAR, ExpiryDateParser.findInLine("EXP 12 0CT " + YEAR));
        // Years outside last year .. fifteen years ahead are not dates.
        assertNull(ExpiryDateParser.findInLine("EXP SEP " + (YEAR + 40)));
    }

    /**
     * An interrupt is rethrown as an AssertionError, so it fails the test instead of being
     * swallowed.
     */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
