/*
 * Robolectric tests of the actions on each reminder card in MainActivity's list: the popup opened
 * from txtOptionDigit with its edit and delete items, and the isActive checkbox. @Before writes
 * one active GPS reminder and one inactive network reminder and starts MainActivity, so every test
 * begins with two cards in that order.
 */
package com.telvafen.georeminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReminderCardTest {
    MainActivity main;
    RecyclerView list;

    @Before
    public void twoReminders() {
        MainActivityTest.insert("Дом", 55.75, 37.61, 1, 0, 144);
        MainActivityTest.insert("Работа", 55.80, 37.50, 0, 1, 400);
        main = MainActivityTest.start();
        list = main.findViewById(R.id.recyclerView);
    }

    void chooseCardOption(int card, String title) {
        // Clicking the card's option view opens a popup whose content is a ListView of MenuItems.
        list.getChildAt(card).findViewById(R.id.txtOptionDigit).performClick();
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getTitle().equals(title))
                items.performItemClick(null, i, i);
        // Runs the work the click posted, such as opening a dialog or starting the form.
        ShadowLooper.idleMainLooper();
    }

    String title(int card) {
        return ((TextView) list.getChildAt(card).findViewById(R.id.Title)).getText().toString();
    }

    @Test
    public void editChangesThatRowOnly() {
        chooseCardOption(1, "Редактировать");
        Intent open = shadowOf(main).getNextStartedActivity();
        // FORM_EDIT makes the form load the chosen row instead of starting empty.
        assertEquals(MainActivity.FORM_EDIT, open.getIntExtra("ACTION", -1));
        FormActivity form = Robolectric.buildActivity(FormActivity.class, open).setup().get();
        EditText name = form.findViewById(R.id.Name);
        assertEquals("Работа", name.getText().toString());
        assertEquals("55.8", ((TextView) form.findViewById(R.id.Lat)).getText().toString());
        assertEquals("400", ((TextView) form.findViewById(R.id.edDist)).getText().toString());
        // The form is filled from the second row: latitude 55.8, radius 400 and the network box
        // checked.
        assertTrue(((CheckBox) form.findViewById(R.id.isNetwork)).isChecked());

        name.setText("Офис");
        form.findViewById(R.id.Edit).performClick();
        // The form's result is delivered by hand, and idling lets the list refresh.
        shadowOf(main).receiveResult(open, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertEquals("Дом", title(0));
        assertEquals("Офис", title(1));
        // Both rows remain, and only the edited one has a new name.
        assertEquals("Дом,Офис", MainActivityTest.first("SELECT group_concat(Name) FROM reminders"));
    }

    @Test
    public void deleteAsksAndRemovesOnlyOnYes() {
        chooseCardOption(0, "Удалить");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Удалить?", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog shows the card's name as its message.
        assertEquals("Дом", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancelling deletes nothing.
        assertEquals("2", MainActivityTest.first("SELECT count(*) FROM reminders"));

        chooseCardOption(0, "Удалить");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Работа", MainActivityTest.first("SELECT group_concat(Name) FROM reminders"));
        assertEquals(1, list.getChildCount());
        assertEquals("Работа", title(0));
    }

    @Test
    public void checkboxSwitchesReminderAndService() {
        MainActivityTest.startedService(ForService.class, ""); // forgets the start from onResume
        // Unchecking the active card leaves no reminder active, and ForService is stopped.
        list.getChildAt(0).findViewById(R.id.isActive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0", MainActivityTest.first("SELECT isActive FROM reminders WHERE Name = ?", "Дом"));
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ForService.class.getName(), stopped.getComponent().getClassName());

        // Checking it again makes it active once more and starts the service again.
        list.getChildAt(0).findViewById(R.id.isActive).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1", MainActivityTest.first("SELECT isActive FROM reminders WHERE Name = ?", "Дом"));
        assertNotNull(MainActivityTest.startedService(ForService.class, "STARTFOREGROUND_ACTION"));
    }
}
