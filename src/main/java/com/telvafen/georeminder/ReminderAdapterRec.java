/*
 * Shows each Reminder from a list as a card in a RecyclerView and lets the user act on it from the
 * card. Binding fills the checkbox, title and two subtitles, then attaches click listeners to the
 * checkbox and the options text. Each listener finds the reminder again from the position string
 * kept in the view's tag. Toggling the checkbox writes isActive to the reminders table and sends
 * an UPDATEREMINDERS broadcast. The popup menu either sends an EDITREMINDER broadcast with the
 * position, or asks for confirmation and deletes the row, and the adapter never changes listItems
 * itself.
 */
package com.telvafen.georeminder;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ReminderAdapterRec extends RecyclerView.Adapter<ReminderAdapterRec.ReminderViewHolder> {
    /**
     * Kept by reference, not copied, so changes the owner makes to this list appear on the next
     * bind once the adapter is notified.
     */
    private List<Reminder> listItems;
    private Context mContext;

    /**
     * Item ids for the popup menu built in onBindViewHolder; they are matched in its click switch
     * and only need to differ from each other.
     */
    private final static int CONTEXT_MENU_EDIT = 1002;
    private final static int CONTEXT_MENU_DELETE = 1003;
    public final static int FORM_EDIT = 2002;

    public ReminderAdapterRec(List<Reminder> listItems, Context mContext) {
        this.listItems = listItems;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public ReminderAdapterRec.ReminderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the card itself; the parent is still
        // passed so the layout root's layout params are applied.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_reminder_card3, parent, false);
        return new ReminderViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ReminderViewHolder holder, int position) {

        final Reminder reminder = listItems.get(position);
        // isActive is an int flag: only 1 shows the box checked, and any other value shows it
        // unchecked.
        holder.isActive.setChecked(reminder.isActive==1);
        holder.Title.setText(reminder.Name);

        String st="Дистанция срабатывания: "+reminder.dist;

        // isNetwork 0 gets the GPS-plus-cell label, and any nonzero value gets the cell-only
        // label.
        if (reminder.isNetwork==0)
            holder.Subitle2.setText("Координаты: GPS, сотовая сеть");
        else
            holder.Subitle2.setText("Координаты: только сотовая сеть");

        // The extra text is added only when calcDist is positive. For example, dist 100 and
        // calcDist 35 give the label text followed by "100calcDist: 35", while calcDist 0 leaves
        // just "...100".
        if(reminder.calcDist>0)
            st+="calcDist: "+reminder.calcDist;
        holder.Subitle.setText(st);

        // Captured as final so the click listener below can anchor its popup to this card's
        // options view.
        final TextView anchor=holder.txtOptions;

        // Holders are reused for other rows, so the tag is rewritten on every bind. The click
        // handler parses it back and reads listItems at that index when the click happens, not
        // when the card was bound.
        holder.isActive.setTag(""+position);
        holder.isActive.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               String s=(String) v.getTag();
               int pos=Integer.parseInt(s);
               int _id=listItems.get(pos)._id;

               CheckBox cb=(CheckBox)v;
               int active=0;
               if (cb.isChecked())
                   active=1;
               // The row is updated before the broadcast goes out, because the update call returns
               // only after the write.
               changeActive(_id, active);

               // The action string is fixed, and the TYPE extra tells the receiver which kind of
               // event this is.
               Intent broadcastIntent = new Intent("com.telvafen.georeminder.mainActivityRec");
               broadcastIntent.putExtra("TYPE", "UPDATEREMINDERS");
               mContext.sendBroadcast(broadcastIntent);
            }
        });

        holder.txtOptions.setTag(""+position);
        holder.txtOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s=(String) v.getTag();
                final int pos=Integer.parseInt(s);
                final int _id=listItems.get(pos)._id;

                Log.d("happy","PopupMenu "+_id);
                // A new popup is built on every click, with Edit and then Delete, both at order 0.
                PopupMenu popupMenu = new PopupMenu(mContext, anchor);
                popupMenu.getMenu().add(Menu.NONE, CONTEXT_MENU_EDIT, 0, "Редактировать");
                popupMenu.getMenu().add(Menu.NONE, CONTEXT_MENU_DELETE, 0, "Удалить");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case CONTEXT_MENU_EDIT: {
                                Intent broadcastIntent = new Intent("com.telvafen.georeminder.mainActivityRec");
                                broadcastIntent.putExtra("TYPE", "EDITREMINDER");
                                // Only the list position goes into the broadcast, not the row's
                                // _id.
                                broadcastIntent.putExtra("position", pos);
                                broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                mContext.sendBroadcast(broadcastIntent);
                                break;
                            }
                            case CONTEXT_MENU_DELETE: {
                                // Nothing is deleted here; deleteReminder only shows a dialog, and
                                // the row is removed if the user confirms.
                                deleteReminder(_id, pos);
                                break;
                            }
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    @Override
    public int getItemCount() {
        return listItems.size();
    }

    /**
     * Looks up the five child views once per inflated card, so that binding does not repeat
     * findViewById.
     */
    public static class ReminderViewHolder extends RecyclerView.ViewHolder  {

        CheckBox isActive;
        TextView Title;
        TextView Subitle;
        TextView Subitle2;
        TextView txtOptions;

        public ReminderViewHolder(View itemView) {
            super(itemView);
            isActive = itemView.findViewById(R.id.isActive);
            Title = itemView.findViewById(R.id.Title);
            Subitle = itemView.findViewById(R.id.Subitle);
            Subitle2 = itemView.findViewById(R.id.Subitle2);
            txtOptions = itemView.findViewById(R.id.txtOptionDigit);
        }
    }

    /**
     * Opens a helper and a writable database for each call, updates every row whose _id matches,
     * and closes the helper. If no row matches, nothing changes and no error is raised.
     */
    public void changeActive(int _id, int isActive) {

        DbHelper dbHelper = new DbHelper(mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("isActive", isActive);
        db.update("reminders", values, "_id = " + _id, null);
        dbHelper.close();
    }

    /**
     * The _id is captured when the menu opens, so the delete targets that row even if the list
     * shifts before the user answers. pos is used only to show the reminder's name in the dialog
     * message.
     */
    public void deleteReminder(final int _id,int pos) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("Удалить?");
        builder.setMessage(listItems.get(pos).Name);

        builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                DbHelper dbHelper = new DbHelper(mContext);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Removes the rows with this _id, then broadcasts UPDATEREMINDERS, just as a
                // checkbox toggle does.
                db.delete("reminders", "_id = " + _id, null);
                dbHelper.close();

                Intent broadcastIntent = new Intent("com.telvafen.georeminder.mainActivityRec");
                broadcastIntent.putExtra("TYPE", "UPDATEREMINDERS");
                mContext.sendBroadcast(broadcastIntent);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
}
