/*
 * Exercises four store screens against one seed: an owner with names, store and phone, a clerk, an
 * expired Fresh Milk and a Yogurt expiring in two days. The screens are notifications with
 * mark-all-read, profile editing and photo upload, staff management, and support tickets. Each
 * test uses waitFor until server answers reach the views. The form tests click save or submit with
 * bad input and read the field's error before entering valid input. Only the photo test needs
 * native graphics, so the PNG it writes and decodes holds real pixels.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

/** Jobs 27, 29-31: notifications, profile, user management, help and support. */
public class StoreScreensTest extends AppTest {

    @Before
    public void owner() {
        // The owner has no role field yet Profile shows Admin. Fresh Milk has no location yet its
        // notification reads On Display, and Yogurt has no unit.
        seed("{\"users\":[{\"email\":\"owner@shop.test\",\"username\":\"owner\",\"password\":\"secret1\",\"firstName\":\"Ana\","
                + "\"lastName\":\"Cruz\",\"storeName\":\"Corner Store\",\"phone\":\"09171234567\"},"
                + "{\"email\":\"clerk@shop.test\",\"username\":\"clerk\",\"password\":\"secret1\",\"role\":\"Clerk\"}],"
                + "\"products\":[{\"barcode\":\"1\",\"name\":\"Fresh Milk\",\"unit\":\"pcs\",\"quantity\":3,\"expiry_date\":\""
                + LocalDate.now().minusDays(2) + "\"},{\"barcode\":\"2\",\"name\":\"Yogurt\",\"quantity\":4,\"expiry_date\":\""
                + LocalDate.now().plusDays(2) + "\"}]}");
        signIn("owner", "secret1");
    }

    @Test
    public void notificationsShowEachKindAndMarkAllReadEmptiesThem() {
        NotificationsActivity screen = start(NotificationsActivity.class);
        RecyclerView list = screen.findViewById(R.id.rvNotifications);
        // One notification per product: the expired milk first, then the yogurt.
        waitFor(() -> list.getChildCount() == 2);
        View expired = list.getChildAt(0);
        assertEquals("Expired", text(expired, R.id.tvCategoryHeader));
        assertEquals("Fresh Milk has expired", text(expired, R.id.tvItemTitle));
        assertEquals("Qty: 3 pcs  |  On Display", text(expired, R.id.tvItemExtraInfo));
        assertEquals("Inventory", text(expired, R.id.tvSource));
        // getCreatedFromResId checks which drawable resource was inflated, so the card kind is
        // checked by resource rather than by colour.
        assertEquals(R.drawable.bg_notification_card_red, shadowOf(expired.getBackground()).getCreatedFromResId());
        View expiring = list.getChildAt(1);
        assertEquals("Yogurt expires in 2 days", text(expiring, R.id.tvItemTitle));
        assertEquals(R.drawable.ic_warning_yellow,
                shadowOf(((ImageView) expiring.findViewById(R.id.ivIcon)).getDrawable()).getCreatedFromResId());

        // After mark all read, the empty state shows and the button itself is hidden.
        click(screen, R.id.btnMarkAllRead);
        waitFor(() -> screen.findViewById(R.id.tvNotificationsEmptyState).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.btnMarkAllRead).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileEditsStoreInfoWithItsChecksAndUploadsARoundPhoto() throws Exception {
        ProfileActivity profile = start(ProfileActivity.class);
        // "Ana Cruz" joins firstName and lastName from the seed.
        waitFor(() -> text(profile, R.id.tvProfileName).equals("Ana Cruz"));
        assertEquals("Admin", text(profile, R.id.tvProfileRole));
        assertEquals("Corner Store", text(profile, R.id.etProfileStoreName));

        click(profile, R.id.rowEditStoreInfo);
        EditText name = profile.findViewById(R.id.etProfileStoreName);
        EditText phone = profile.findViewById(R.id.etProfilePhone);
        // A single space counts as empty, so the store name is refused.
        name.setText(" ");
        click(profile, R.id.btnSaveChanges);
        assertEquals("Store name is required", String.valueOf(name.getError()));
        name.setText("Ana's Store");
        // Ten digits, one fewer than the seeded number, is refused.
        phone.setText("0917123456");
        click(profile, R.id.btnSaveChanges);
        assertNotNull(phone.getError());
        // An empty phone is accepted, so this save goes through with the new store name.
        phone.setText("");
        click(profile, R.id.btnSaveChanges);
        waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        // A second Profile screen reads "Ana's Store" back, so the name was stored, not only left
        // in the field.
        ProfileActivity reopened = start(ProfileActivity.class);
        waitFor(() -> text(reopened, R.id.etProfileStoreName).equals("Ana's Store"));

        File picked = File.createTempFile("photo", ".png");
        // An 800 by 400 picture checks that the shown photo still ends up as a 256 by 256 circle.
        Bitmap wide = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            wide.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        click(profile, R.id.ivProfilePhoto);
        // Tapping the photo starts a picker for a result; the test answers with a file URI to the
        // PNG written above.
        Intent picker = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        RoundedBitmapDrawable shown = (RoundedBitmapDrawable) ((ImageView) profile.findViewById(R.id.ivProfilePhoto)).getDrawable();
        assertTrue(shown.isCircular());
        assertEquals(256, shown.getBitmap().getWidth());
        assertEquals(256, shown.getBitmap().getHeight());
        // The upload's toast is awaited only after the drawable checks, which pass as soon as the
        // result has been delivered.
        waitFor(() -> "Profile photo updated".equals(ShadowToast.getTextOfLatestToast()));

        // The Dashboard's avatar is expected to load the same round photo.
        DashboardActivity dashboard = start(DashboardActivity.class);
        waitFor(() -> ((ImageView) dashboard.findViewById(R.id.ivProfile)).getDrawable() instanceof RoundedBitmapDrawable);
    }

    @Test
    public void userManagementListsAddsAndRemovesStaff() {
        UserManagementActivity screen = start(UserManagementActivity.class);
        LinearLayout staff = screen.findViewById(R.id.containerStaff);
        // The two seeded accounts, owner and clerk.
        waitFor(() -> staff.getChildCount() == 2);
        assertEquals("owner (You)", text(staff.getChildAt(0), R.id.tvStaffUsername));
        // The signed-in owner's own row keeps its remove button INVISIBLE, so it cannot remove
        // itself.
        assertEquals(View.INVISIBLE, staff.getChildAt(0).findViewById(R.id.btnRemoveStaff).getVisibility());

        click(screen, R.id.btnAddStaff);
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) add.findViewById(R.id.etStaffUsername)).setText("stock");
        ((EditText) add.findViewById(R.id.etStaffEmail)).setText("stock@shop.test");
        EditText password = add.findViewById(R.id.etStaffPassword);
        password.setText("abcdef");
        add.findViewById(R.id.cardRoleStockroom).performClick();
        add.findViewById(R.id.btnCreateStaffAccount).performClick();
        // "abcdef" has six characters but no digit, so it is refused; "abc123" below meets both
        // rules.
        assertEquals("At least 6 characters, with a number", String.valueOf(password.getError()));
        password.setText("abc123");
        add.findViewById(R.id.btnCreateStaffAccount).performClick();
        waitFor(() -> staff.getChildCount() == 3);
        // The new stockroom account is appended as the last row.
        assertEquals("Stockroom", text(staff.getChildAt(2), R.id.tvStaffRole));

        // Removing the clerk in row 1 and confirming leaves owner and stock, with stock moved up
        // to row 1.
        staff.getChildAt(1).findViewById(R.id.btnRemoveStaff).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> staff.getChildCount() == 2 && text(staff.getChildAt(1), R.id.tvStaffUsername).equals("stock"));
    }

    @Test
    public void helpRequestNeedsSubjectAndMessageThenListsTheTicket() {
        HelpSupportActivity screen = start(HelpSupportActivity.class);
        waitFor(() -> screen.findViewById(R.id.tvNoTickets).getVisibility() == View.VISIBLE);
        EditText subject = screen.findViewById(R.id.etSupportSubject);
        EditText message = screen.findViewById(R.id.etSupportMessage);
        // Submitting with both fields empty flags the subject.
        click(screen, R.id.btnSubmitTicket);
        assertNotNull(subject.getError());
        subject.setText("Scanner");
        // "  too short  " is refused even with a subject set, while the 31-character message below
        // passes.
        message.setText("  too short  ");
        click(screen, R.id.btnSubmitTicket);
        assertNotNull(message.getError());
        message.setText("The scanner does not read codes");
        // The chosen type, Feedback, leads the meta line; the Inventory part after it comes
        // without any choice in this test.
        screen.findViewById(R.id.rbFeedback).performClick();
        click(screen, R.id.btnSubmitTicket);

        LinearLayout tickets = screen.findViewById(R.id.ticketsContainer);
        waitFor(() -> tickets.getChildCount() == 1);
        View ticket = tickets.getChildAt(0);
        assertEquals("Scanner", text(ticket, R.id.tvTicketSubject));
        assertTrue(text(ticket, R.id.tvTicketMeta).startsWith("Feedback · Inventory · "));
        // A new ticket starts as Open.
        assertEquals("Open", text(ticket, R.id.tvTicketStatus));
        assertEquals(View.GONE, screen.findViewById(R.id.tvNoTickets).getVisibility());
    }
}
