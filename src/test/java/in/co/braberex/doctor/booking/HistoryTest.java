package in.co.braberex.doctor.booking;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import in.co.braberex.doctor.booking.activity.PatientHistoryActivity;
import in.co.braberex.doctor.booking.classes.CurrentUser;
import in.co.braberex.doctor.booking.classes.MultiSelectionSpinner;
import in.co.braberex.doctor.booking.contentProvider.UsersProvider;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** A patient's case history: load, save, offline present complaint, desire items and print. */
public class HistoryTest extends AppTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own unused mobile and thus
     * its own patient.
     */
    private final String mobile = newMobile();
    private String id;
    private CurrentUser admin;

    /** A patient on the server, with the history fields given saved by a direct call. */
    private void patient(String... history) throws Exception {
        // A null role registers a patient, whose id the history calls and the activity extras use.
        id = register("Ravi Kumar", mobile, null).getString("user_id");
        admin = signInAsAdmin(false);
        // List.of gives a list that cannot grow, so it is copied before the history pairs are
        // added; pairs alternate name then value.
        List<String> pairs = new ArrayList<>(List.of("userId", admin.getUser_id(), "token", admin.getToken(), "patient_id", id));
        pairs.addAll(List.of(history));
        // With no pairs given, no saveHistory call is made and the patient starts with no history.
        if (history.length > 0) {
            call("saveHistory", pairs.toArray(new String[0]));
        }
    }

    /** Opens the history with the extras a tap on the patient's row gives; lets it load. */
    private PatientHistoryActivity open() throws Exception {
        Intent intent = new Intent(context, PatientHistoryActivity.class).putExtra("patient_id", id)
                .putExtra("patient_phone", mobile).putExtra("patient_name", "Ravi Kumar");
        PatientHistoryActivity a = Robolectric.buildActivity(PatientHistoryActivity.class, intent).setup().get();
        // Loading is over when no dialog is showing, or none was ever opened.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    private static String text(PatientHistoryActivity a, int id) {
        return value(a.findViewById(id));
    }

    private static String value(View v) {
        // A spinner's answer is its selected item, while a text box's answer is its text.
        return v instanceof MultiSelectionSpinner ? ((MultiSelectionSpinner) v).getSelectedItem() : ((TextView) v).getText().toString();
    }

    /** Taps the desire button and returns the dialog's list, laid out so its rows exist. */
    private static ListView desireList(PatientHistoryActivity a) {
        a.findViewById(R.id.desire_btn).performClick();
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.custom_list);
        // The ListView makes its row views only when laid out, and getChildAt needs them.
        laidOut(lv);
        return lv;
    }

    private static CheckBox box(ListView lv, int row) {
        // Counts from the first row shown, which is row 0 right after the list is laid out.
        return lv.getChildAt(row).findViewById(R.id.checkBox);
    }

    private static EditText point(ListView lv, int row) {
        return lv.getChildAt(row).findViewById(R.id.point);
    }

    private static void saveAndWait(PatientHistoryActivity a) throws Exception {
        a.findViewById(R.id.historySave).performClick();
        // Waits for any alert dialog, then requires its message to be the save confirmation.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("History saved successfully.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Every spinner's and text box's answer, by view id. */
    private static Map<Integer, String> answers(View v, Map<Integer, String> into) {
        // A spinner or text box is one answer and is not walked into; any other ViewGroup is
        // walked child by child. The TreeMap sorts by id, so two maps compare by content alone.
        if (v instanceof MultiSelectionSpinner || v instanceof EditText) {
            into.put(v.getId(), value(v));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                answers(((ViewGroup) v).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void aSavedHistoryFillsTheSpinnersTextsAndDesireDialog() throws Exception {
        // As the asserts below show, the saved desire "3_2||" ticks the dialog's third row, Sour,
        // with point 2.
        patient("presentComp", "Headache", "pastHis", "Asthma,Piles", "desire", "3_2||");
        PatientHistoryActivity history = open();

        assertEquals("Headache", text(history, R.id.presentComp));
        assertEquals("Asthma,Piles", text(history, R.id.pastHis));
        assertEquals("Asthma,Piles", ((TextView) ((MultiSelectionSpinner) history.findViewById(R.id.pastHis)).getSelectedView()).getText());
        // Fields the saved history leaves out show "None".
        assertEquals("None", text(history, R.id.fear));
        assertEquals("None", text(history, R.id.leucorrhoeaitchingDuringDischarge));
        // The desire button lists each ticked item's name followed by a comma.
        assertEquals("Sour,", text(history, R.id.desire_btn));
        ListView lv = desireList(history);
        assertTrue(box(lv, 2).isChecked());
        assertEquals("2", point(lv, 2).getText().toString());
        assertFalse(box(lv, 0).isChecked());
        // Unticking the only ticked row leaves the button text empty after Done.
        box(lv, 2).performClick();   // nothing is ticked now
        ShadowDialog.getLatestDialog().findViewById(R.id.desire_check_done_btn).performClick();
        assertEquals("", text(history, R.id.desire_btn));
    }

    @Test
    public void changedAnswersAreSavedAndShownWhenOpenedAgain() throws Exception {
        patient();
        PatientHistoryActivity history = open();
        View form = history.findViewById(R.id.presentComp).getRootView();
        for (int viewId : answers(form, new TreeMap<>()).keySet()) {
            View v = history.findViewById(viewId);
            if (v instanceof EditText) {
                ((EditText) v).setText("Answer " + viewId + "\nsecond line");
                continue;
            }
            v.performClick();   // turns the first option off and the last on
            // The spinner's choices are the list of the AlertDialog it opens.
            ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            laidOut(choices);
            // Row 0 and the last row are toggled; the last row is at choices.getCount() minus 1.
            for (int row : new int[]{0, choices.getCount() - 1}) {
                choices.performItemClick(choices.getChildAt(row), row, row);
            }
        }
        // After the toggles, Past His holds only its last option.
        assertEquals("Malaria", text(history, R.id.pastHis));
        Map<Integer, String> typed = answers(form, new TreeMap<>());
        // Counts every spinner and text box in the form, so a field added or removed fails here.
        assertEquals(47, typed.size());
        saveAndWait(history);

        // A fresh activity loads the history back from the server, and every answer must match,
        // two-line texts included.
        assertEquals(typed, answers(open().findViewById(R.id.presentComp).getRootView(), new TreeMap<>()));
    }

    @Test
    public void offlineThePresentComplaintIsReadFromAndSavedToTheLocalRow() throws Exception {
        // The session is marked offline, so the screen reads the local row found by mobile.
        signInAsAdmin(true);
        ContentValues row = new ContentValues();
        row.put("name", "Ravi Kumar");
        row.put("mobile", mobile);
        row.put("role", "patient");
        row.put("present_complaint", "Back pain");
        context.getContentResolver().insert(UsersProvider.CONTENT_URI, row);
        PatientHistoryActivity history = open();
        assertEquals("Back pain", text(history, R.id.presentComp));

        ((EditText) history.findViewById(R.id.presentComp)).setText("Knee pain");
        // Nothing is awaited before the query, so the offline save must update the local row
        // during the click itself.
        history.findViewById(R.id.historySave).performClick();
        Cursor c = context.getContentResolver().query(UsersProvider.CONTENT_URI, null, "mobile = ?", new String[]{mobile}, null);
        assertTrue(c.moveToFirst());
        assertEquals("Knee pain", c.getString(c.getColumnIndex("present_complaint")));
    }

    @Test
    public void withoutHistoryTheDialogListsTheCatalogueAndChosenItemsAreSentWithPoints() throws Exception {
        patient();
        PatientHistoryActivity history = open();
        TextView row = history.findViewById(R.id.desire_btn);
        // An empty text shows the hint, and the test reads whichever is shown.
        assertEquals("Tap to choose", String.valueOf(row.length() == 0 ? row.getHint() : row.getText()));
        ListView lv = desireList(history);
        // Eight catalogue rows are shown, and none of them is ticked.
        assertEquals(8, lv.getChildCount());
        assertEquals("Salt", box(lv, 1).getText().toString());
        for (int i = 0; i < 8; i++) {
            assertFalse(box(lv, i).isChecked());
        }
        box(lv, 1).performClick();
        // Points are typed after ticking, and they must reach the server with their rows.
        point(lv, 1).setText("3");
        box(lv, 6).performClick();
        point(lv, 6).setText("1");
        ShadowDialog.getLatestDialog().findViewById(R.id.desire_check_done_btn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Names follow row order, row 1 then row 6, each ending in a comma.
        assertEquals("Salt,Fried food,", text(history, R.id.desire_btn));
        saveAndWait(history);

        // getHistory returns the desire items in the dialog's row order, so index i matches row i.
        JSONArray desire = new JSONArray(call("getHistory", "userId", admin.getUser_id(), "token", admin.getToken(),
                "patient_id", id)).getJSONObject(0).getJSONArray("desire");
        assertEquals("3", desire.getJSONObject(1).getString("item_point"));
        assertEquals("1", desire.getJSONObject(6).getString("item_point"));
        // An unticked row is sent with no selection value.
        assertTrue(desire.getJSONObject(0).isNull("item_selected"));
    }

    @Test
    @Config(shadows = ShadowPdf.class)
    public void printingGivesPagesOfTheAnswersTwentyFiveLinesAPage() throws Exception {
        // Thirty lines are more than one page holds, so the complaint carries over onto a second
        // page.
        String[] complaint = new String[30];
        Arrays.setAll(complaint, i -> "Line " + (i + 1));
        patient("presentComp", String.join("\n", complaint), "pastHis", "Asthma,Piles", "desire", "3_2||");
        PatientHistoryActivity history = open();
        shadowOf(history).clickMenuItem(R.id.menu_print);

        // The print framework's part: lay out and write every page.
        Constructor<?> make = PatientHistoryActivity.WqPrintDocumentAdapter.class.getDeclaredConstructor(
                PatientHistoryActivity.class, PatientHistoryActivity.class);
        // The adapter is an inner class, so its constructor takes the enclosing activity first and
        // then an activity argument; setAccessible allows the call from outside.
        make.setAccessible(true);
        PrintDocumentAdapter adapter = (PrintDocumentAdapter) make.newInstance(history, history);
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // A4 with no margins; the callback keeps the layout's page count for the check after the
        // write.
        adapter.onLayout(null, new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo i, boolean changed) {
                        info[0] = i;
                    }
                }, new Bundle());
        PageRange[][] written = new PageRange[1][];
        // The output goes to a temporary file, while the shadow keeps what each page drew.
        adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, ParcelFileDescriptor.open(File.createTempFile("history", ".pdf"),
                ParcelFileDescriptor.MODE_READ_WRITE), new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] p) {
                        written[0] = p;
                    }
                });
        assertEquals(PageRange.ALL_PAGES, written[0][0]);
        // The page count given at layout must equal the pages actually started.
        assertEquals(ShadowPdf.pages.size(), info[0].getPageCount());
        List<String> all = new ArrayList<>();   // the rows drawn, page after page
        for (Canvas page : ShadowPdf.pages) {
            for (int i = 0; i < shadowOf(page).getTextHistoryCount(); i++) {
                all.add(shadowOf(page).getDrawnTextEvent(i).text);
            }
        }
        assertEquals(List.of("History of Ravi Kumar", "Present Complaint: ", "Line 1"), all.subList(0, 3));
        assertEquals(List.of("Line 24", "History of Ravi Kumar", "Line 25"), all.subList(25, 28));   // 25 lines a page
        int past = all.indexOf("Past His: ");
        // A comma list is drawn as one row per item.
        assertEquals(List.of("Asthma", "Piles"), all.subList(past + 1, past + 3));
        assertTrue(all.contains("Sour ( 2 ) "));
        assertTrue(all.contains(" Fastidiousness: "));
        assertEquals("None", all.get(all.indexOf(" Memory: ") + 1));
        // A4 is 210 by 297 mm, and at 72 points an inch that is 595 by 841 after rounding down.
        assertEquals("595x841", ShadowPdf.size);   // A4 in points
    }

    /** Robolectric has no PDF library: here each page gets a canvas that records its text. */
    @Implements(PdfDocument.class)
    public static class ShadowPdf {
        /**
         * Static, so the list outlives one document; nativeCreateDocument clears it for each new
         * one.
         */
        static final List<Canvas> pages = new ArrayList<>();
        static String size;
        @RealObject
        PdfDocument real;

        @Implementation
        protected long nativeCreateDocument() {
            // Any nonzero handle will do, and clearing keeps pages from an earlier print out of
            // the count.
            pages.clear();
            return 1;
        }

        @Implementation
        protected static long nativeStartPage(long doc, int w, int h, int l, int t, int r, int b) {
            // Each page gets a fresh Robolectric canvas handle, so the drawn text can be read back
            // per page.
            return new Canvas().getNativeCanvasWrapper();
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            // Calls the real startPage through the reflector, so this shadow does not call itself,
            // and keeps the canvas and size that page uses.
            PdfDocument.Page page = reflector(Pdf.class, real).startPage(info);
            pages.add(page.getCanvas());
            size = info.getPageWidth() + "x" + info.getPageHeight();
            return page;
        }
    }

    @ForType(PdfDocument.class)
    interface Pdf {
        @Direct
        PdfDocument.Page startPage(PdfDocument.PageInfo info);
    }
}
