/*
 * Fills the same reminder card layout as the RecyclerView adapter, but as an ArrayAdapter over a
 * list of Reminder. getView reuses convertView when one is given and fills the checkbox and texts
 * from getItem(position). A click on the checkbox writes isActive to the reminders table and sends
 * the UPDATEREMINDERS broadcast. A long press opens the activity's context menu, and a click on
 * the options text only logs.
 */
package com.telvafen.georeminder;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class ReminderAdpter extends ArrayAdapter<Reminder> {
    private final static int CONTEXT_MENU_EDIT = 1002;
    private final static int CONTEXT_MENU_DELETE = 1003;


    /**
     * This is the same context passed to super; it is kept for the database helper, the broadcasts
     * and the Activity cast on long press.
     */
    Context mContext;

    public ReminderAdpter(Context context, ArrayList<Reminder> reminders) {
        // The resource id is 0 because getView inflates item_reminder_card3 itself and never uses
        // the base class's view creation.
        super(context, 0, reminders);
        this.mContext=context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Reminder reminder = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A new view is inflated only when none is recycled. On a recycled view, the listeners
            // set below replace the ones from its earlier row.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_reminder_card3, parent, false);
        }

        // There is no holder, so the child views are looked up on every getView call.
        CheckBox isActive = convertView.findViewById(R.id.isActive);
        TextView Title = convertView.findViewById(R.id.Title);
        TextView Subitle = convertView.findViewById(R.id.Subitle);
        TextView Subitle2 = convertView.findViewById(R.id.Subitle2);
        final TextView txtOptions = convertView.findViewById(R.id.txtOptionDigit);

        // Populate the data into the template view using the  object

        isActive.setChecked(reminder.isActive==1);
        Title.setText(reminder.Name);

        String st="Дистанция срабатывания: "+reminder.dist;
        if(reminder.calcDist>0)
            st+="calcDist: "+reminder.calcDist;
        Subitle.setText(st);

        if (reminder.isNetwork==0)
            Subitle2.setText("Координаты: GPS, сотовая сеть");
        else
            Subitle2.setText("Координаты: только сотовая сеть");

        // The tag is rewritten each time, because a recycled view may carry the position of the
        // row it last showed.
        isActive.setTag(""+position);
        isActive.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String s=(String) v.getTag();
                int pos=Integer.parseInt(s);
                // getItem is called at click time, so it reads whatever item currently sits at the
                // parsed position.
                Reminder reminder = getItem(pos);
                int _id=reminder._id;

                CheckBox cb=(CheckBox)v;
                int active=0;
                if (cb.isChecked())
                    active=1;
                changeActive(_id, active);

                Intent broadcastIntent = new Intent("com.telvafen.georeminder.mainActivityRec");
                broadcastIntent.putExtra("TYPE", "UPDATEREMINDERS");
                mContext.sendBroadcast(broadcastIntent);
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                ((Activity) mContext).openContextMenu(v);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        txtOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("happy","PopupMenu");
            }
        });

        return convertView;
    }

    /**
     * Works the same way as the RecyclerView adapter's changeActive: one helper per call, an
     * update matched by _id, then close.
     */
    public void changeActive(int _id, int isActive) {

        DbHelper dbHelper = new DbHelper(this.mContext);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("isActive", isActive);
        db.update("reminders", values, "_id = " + _id, null);
        dbHelper.close();
    }
}
