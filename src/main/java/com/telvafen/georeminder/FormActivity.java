/*
 * Lets the user enter or change a reminder's name, coordinates, radius and network flag, and
 * writes it to the reminders table through DbHelper. onCreate reads the ACTION extra to choose add
 * or edit mode, fills the fields and prepares mapIntent. gotoMap and onActivityResult pass
 * coordinates to and from MapActivity through that same field. Add and Edit both run VerifyForm
 * first, then parse the text fields, write one row and finish with RESULT_OK. Cancel and the back
 * button finish with RESULT_CANCELED.
 */
package com.telvafen.georeminder;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

/**
 * Form for adding or editing one reminder. ACTION extra FORM_ADD opens an empty add form, and
 * FORM_EDIT opens an edit form filled from the intent extras. Every exit returns a RESULT extra to
 * the caller.
 */
public class FormActivity extends AppCompatActivity {
    /**
     * Row id used in the update's where clause. It is set only for ACTION FORM_EDIT; with a
     * missing extra it is -1.
     */
    int _id;

    EditText edName;
    EditText edLat;
    EditText edLon;
    CheckBox cbIsNetwork;
    /**
     * Shows the radius as plain digits. Add and Edit read it back with Integer.parseInt, so it
     * must only be set from an int.
     */
    TextView edDist;

    /**
     * The bar position is the square root of the radius, so small radii get finer steps: position
     * 12 shows 144.
     */
    SeekBar skDist;

    MaterialButton btnAdd;
    MaterialButton btnEdit;
    /**
     * Built in onCreate for add or edit mode and rebuilt in onActivityResult after each map pick.
     * gotoMap adds the typed coordinates before launching it.
     */
    Intent mapIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        edName = findViewById(R.id.Name);
        edLat = findViewById(R.id.Lat);
        edLon = findViewById(R.id.Lon);
        cbIsNetwork = findViewById(R.id.isNetwork);
        edDist = findViewById(R.id.edDist);
        btnAdd = findViewById(R.id.Add);
        btnEdit = findViewById(R.id.Edit);
        skDist = findViewById(R.id.seekDist);

        // Both trackers start listening from their constructors. GPS updates come every 3 s for 20
        // s and network updates every 3 s for 10 s, each sent as a package-local broadcast. The
        // objects are not kept, and their own timers remove the listeners.
        new GPSTrackerGPS(this, 3000, 20000);
        new GPSTrackerNetwork(this, 3000, 10000);


        // Each callback recomputes the radius as progress squared, so progress 7 shows 49.
        skDist.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                edDist.setText(String.valueOf(progress*progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                int progress=seekBar.getProgress();
                edDist.setText(String.valueOf(progress*progress));
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress=seekBar.getProgress();
                edDist.setText(String.valueOf(progress*progress));
            }
        });



        Intent intent = getIntent();
        // -1 matches neither mode, which leaves the fields as the layout defines them and
        // mapIntent unset.
        int action= intent.getIntExtra("ACTION", -1);
        if (action==MainActivity.FORM_ADD) {
            edName.setText("");
            edLat.setText("");
            edLon.setText("");
            // The default radius 144 maps back to bar position 12, because the bar stores the
            // square root.
            int progr= (int) Math.sqrt(144);
            skDist.setProgress(progr);

            edDist.setText(String.valueOf(144));
            btnAdd.setVisibility(View.VISIBLE);
            btnEdit.setVisibility(View.GONE);
            mapIntent = new Intent(this, MapActivity.class);
            mapIntent.putExtra("ACTION", MainActivity.MAP_ADD);
            LocationManager locman =(LocationManager)getSystemService(LOCATION_SERVICE);
            Location locGPS=locman.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location locNetwork=locman.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

            double acc1 = (locGPS!=null) ? locGPS.getAccuracy() : 99999;
            double acc2 = (locNetwork!=null) ? locNetwork.getAccuracy() : 99999;
            int res = Double.compare(acc1, acc2);
        }

        if (action==MainActivity.FORM_EDIT) {
            btnAdd.setVisibility(View.GONE);
            btnEdit.setVisibility(View.VISIBLE);
            _id = intent.getIntExtra("_id", -1);
            String name = intent.getStringExtra("Name");
            double lat = intent.getDoubleExtra("Lat", -1);
            double lon = intent.getDoubleExtra("Lon", -1);
            edName.setText(name);
            // Concatenation uses Double.toString, which writes a dot as decimal separator, so
            // VerifyForm accepts the text unchanged.
            edLat.setText(lat+"");
            edLon.setText(lon+"");

            // With the default 14 the bar goes to (int) sqrt(14) = 3 while the text keeps 14.
            // Touching the bar then shows 9, so the exact stored value survives only while the bar
            // is left alone.
            int dist= intent.getIntExtra("dist",14);
            int progr= (int) Math.sqrt(dist);
            skDist.setProgress(progr);
            edDist.setText(String.valueOf(dist));


            // Only 1 checks the box. Both 0 and -1 for a missing extra leave the layout default.
            int isNetwork= intent.getIntExtra("isNetwork", -1);
            if (isNetwork==1) cbIsNetwork.setChecked(true);


            mapIntent = new Intent(this, MapActivity.class);
            mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mapIntent.putExtra("ACTION", MainActivity.MAP_EDIT);
            mapIntent.putExtra("Lat", lat );
            mapIntent.putExtra("Lon", lon );
        }
    }

    /**
     * Checks latitude, then longitude, then name, and stops at the first field shorter than 2
     * characters, or at a coordinate that is not a number, with a toast.
     */
    private boolean VerifyForm() {
        if (edLat.getText().toString().length()<2 || !isNumber(edLat)) {
            Toast toast = Toast.makeText(this, "Введите широту", Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
        if (edLon.getText().toString().length()<2 || !isNumber(edLon)) {
            Toast toast = Toast.makeText(this, "Введите долготу", Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
        if (edName.getText().toString().length()<2) {
            Toast toast = Toast.makeText(this, "Введите название", Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
        return true;
    }

    /**
     * Commas become dots before parsing, so "55,75" passes as 55.75.
     */
    private boolean isNumber(EditText ed) {
        try {
            Double.parseDouble(ed.getText().toString().replace(",","."));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public void Add(View view) {
        if (!VerifyForm()) return;
        String Name = edName.getText().toString();
        // The same comma-to-dot replacement as isNumber, so any text VerifyForm accepted parses
        // here without an exception.
        Double Lat = Double.parseDouble(edLat.getText().toString().replace(",","."));
        Double Lon = Double.parseDouble(edLon.getText().toString().replace(",","."));
        // edDist holds only digits written from an int, either by the seek bar or by onCreate.
        int Dist = Integer.parseInt(edDist.getText().toString());
        int isNetwork=0;
        if (cbIsNetwork.isChecked()) isNetwork=1;

        // A fresh helper is opened for each save and closed right after the insert, before the
        // activity finishes.
        DbHelper helper = new DbHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Name", Name);
        values.put("Lat",Lat);
        values.put("Lon", Lon);
        values.put("isNetwork",isNetwork);
        values.put("dist", Dist);
        // New reminders start active. Edit never writes this column, so an edit keeps the stored
        // state.
        values.put("isActive", 1);
        db.insert("reminders", null, values);
        helper.close();


        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Callers can tell a save from a cancel by this string as well as by the result code.
        intent.putExtra("RESULT", "UpdatedReminders");
        setResult(RESULT_OK, intent);
        finish();
    }

    public void Edit(View view) {
        if (!VerifyForm()) return;
        String Name = edName.getText().toString();
        Double Lat = Double.parseDouble(edLat.getText().toString().replace(",","."));
        Double Lon = Double.parseDouble(edLon.getText().toString().replace(",","."));
        int Dist = Integer.parseInt(edDist.getText().toString());
        int isNetwork=0;
        if (cbIsNetwork.isChecked()) isNetwork=1;

        DbHelper helper = new DbHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("Name", Name);
        values.put("Lat",Lat);
        values.put("Lon", Lon);
        values.put("isNetwork",isNetwork);
        values.put("dist", Dist);
        // With _id -1 from a missing extra, no row matches and the update changes nothing.
        db.update("reminders", values, "_id = "+_id, null);
        helper.close();

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("RESULT", "UpdatedReminders");
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Writes nothing to the database and only reports the cancel.
     */
    public void Cancel(View view) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("RESULT", "Cancel");
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like Cancel, so the caller always gets the RESULT extra.
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("RESULT", "Cancel");
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void gotoMap(View view) {
        // Coordinates are forwarded only when both are numbers longer than 2 characters. Otherwise
        // mapIntent keeps what onCreate or the last map result put there; in add mode before any
        // pick, that is no Lat/Lon at all.
        if (edLat.getText().toString().length()>2 && edLon.getText().toString().length()>2
                && isNumber(edLat) && isNumber(edLon)) {
            // не забываем замену запятых на точки!!!!
            double Lat = Double.parseDouble(edLat.getText().toString().replace(",","."));
            double Lon = Double.parseDouble(edLon.getText().toString().replace(",","."));
            mapIntent.putExtra("Lat", Lat );
            mapIntent.putExtra("Lon", Lon );
        }
        // onActivityResult matches request code 1 to read the picked point back.
        startActivityForResult(mapIntent, 1);
    }

    //обработка ответа от MapActivity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            double Lat = data.getDoubleExtra("Lat", -1);
            double Lon = data.getDoubleExtra("Lon", -1);
            // String.format uses the default locale, which may write a comma as decimal separator;
            // that is why every parse here swaps commas for dots. Five decimals keep the text
            // longer than 2 characters, so VerifyForm and gotoMap accept it.
            edLat.setText(String.format("%.5f", Lat));
            edLon.setText(String.format("%.5f", Lon));
            // After a pick, later map opens use ACTION MAP_EDIT with that point, even in add mode.
            mapIntent = new Intent(this, MapActivity.class);
            mapIntent.putExtra("ACTION", MainActivity.MAP_EDIT);
            mapIntent.putExtra("Lat", Lat);
            mapIntent.putExtra("Lon", Lon);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
