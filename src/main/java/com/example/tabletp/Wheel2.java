/*
 * Shows an editor for a 16-slot color wheel, keeps its settings in a private text file, and sends
 * them to a controller as one binary packet. On start, onCreate either applies the saved settings
 * through RestoreSettings or loads the red palette. Pressing a slot button calls SelectB, which
 * loads that slot's color into the three spinners and the id box; ColorUpdate then writes the
 * spinner choices back into the slot. The sixteen static ColorN ints hold the colors, and the
 * save, restore, selection and send code all read them from there. SendUPD builds the packet on a
 * worker thread, appends a CRC and CR LF, and hands it to SendRec for a TCP send.
 */
package com.example.tabletp;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Wheel2 extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    /**
     * Each slot holds an opaque ARGB int made by InitButton, such as 0xFF885500, and stays 0 until
     * a palette or restore sets it. The fields are static, so every Wheel2 instance in the process
     * shares them.
     */
    static int Color1=0;
    static int Color2=0;
    static int Color3=0;
    static int Color4=0;
    static int Color5=0;
    static int Color6=0;
    static int Color7=0;
    static int Color8=0;
    static int Color9=0;
    static int Color10=0;
    static int Color11=0;
    static int Color12=0;
    static int Color13=0;
    static int Color14=0;
    static int Color15=0;
    static int Color16=0;

    /**
     * openFileInput and new File(getFilesDir(), FILE_NAME) name the same private file, so the
     * reader and both writers meet on it.
     */
    private static final String FILE_NAME = "wheel.txt";
    private static final String DIRECTORY = "files/text/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to run before anything below, because InitSpin, the palette setters
        // and RestoreSettings all look up views from this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wheel2);

        // Returns "" when no file exists yet and also after DeleteSettings has emptied the file,
        // so both cases lead to the red palette.
        String ls =GetLastSettings();
        setTitle("Wheel");

        if( ls.isEmpty()) {
            // Starts the red spinner at index 0 and the green and blue spinners at index 3,
            // whichever branch runs.
            InitSpin(R.id.wh2_r1, R.id.wh2_g1, R.id.wh2_b1, 0, 3, 3);
            SetRedPallete();
        }else{
            InitSpin(R.id.wh2_r1, R.id.wh2_g1, R.id.wh2_b1, 0, 3, 3);
            // Any text that is not empty is taken as a full save; RestoreSettings reads fields 0
            // to 41 from it.
            RestoreSettings(ls);
        }

        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);   // Portrait mode only

        // The click only starts SendUPD, which moves the socket work onto a new thread.
        Button send = (Button) findViewById(R.id.WH2_Send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendUPD();
            }
        });

        // Copies the current spinner choices into the slot whose number is in the id box.
        Button colorupdate = (Button) findViewById(R.id.WH2_UPD);
        colorupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorUpdate();
            }
        });

        // Each of the sixteen slot buttons passes its own number, and SelectB and ColorUpdate map
        // that number back to R.id.Cn and ColorN.
        Button sel1 = (Button) findViewById(R.id.C1);
        sel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(1);
            }
        });
        Button sel2 = (Button) findViewById(R.id.C2);
        sel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(2);
            }
        });
        Button sel3 = (Button) findViewById(R.id.C3);
        sel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(3);
            }
        });
        Button sel4 = (Button) findViewById(R.id.C4);
        sel4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(4);
            }
        });
        Button sel5 = (Button) findViewById(R.id.C5);
        sel5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(5);
            }
        });
        Button sel6 = (Button) findViewById(R.id.C6);
        sel6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(6);
            }
        });
        Button sel7 = (Button) findViewById(R.id.C7);
        sel7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(7);
            }
        });

        Button sel8 = (Button) findViewById(R.id.C8);
        sel8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(8);
            }
        });

        Button sel9 = (Button) findViewById(R.id.C9);
        sel9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(9);
            }
        });

        Button sel10 = (Button) findViewById(R.id.C10);
        sel10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(10);
            }
        });

        Button sel11 = (Button) findViewById(R.id.C11);
        sel11.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(11);
            }
        });

        Button sel12 = (Button) findViewById(R.id.C12);
        sel12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(12);
            }
        });

        Button sel13 = (Button) findViewById(R.id.C13);
        sel13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(13);
            }
        });

        Button sel14 = (Button) findViewById(R.id.C14);
        sel14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(14);
            }
        });

        Button sel15 = (Button) findViewById(R.id.C15);
        sel15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(15);
            }
        });

        Button sel16 = (Button) findViewById(R.id.C16);
        sel16.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectB(16);
            }
        });

        // Each palette button overwrites all sixteen slots at once, so colors set one by one with
        // ColorUpdate are lost.
        Button selred = (Button) findViewById(R.id.WH2_RED);
        selred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetRedPallete();
            }
        });

        Button selblue = (Button) findViewById(R.id.WH2_BLUE);
        selblue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetBluePallete();
            }
        });

        Button selgreen = (Button) findViewById(R.id.WH2_GREEN);
        selgreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetGreenPallete();
            }
        });

        // Sets all three spinners to index 3 and applies them to the slot in the id box.
        Button clear = (Button) findViewById(R.id.WH2_CLR);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClearPen();
            }
        });

        // Writes what is on screen now; it takes effect at the next onCreate.
        Button save = (Button) findViewById(R.id.WHSAVE);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveSettings();
            }
        });

        // Leaves the screen as it is; only the next start falls back to the red palette.
        Button def = (Button) findViewById(R.id.WHDEFAULT);
        def.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeleteSettings();
            }
        });

    }

    /**
     * InitSpin registers this activity on every spinner, but the callbacks do nothing, so a
     * spinner choice has no effect until ColorUpdate reads it.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
    }
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    }

    /**
     * Reads the whole settings file into a String, one byte at a time, and returns "" when the
     * file cannot be opened.
     */
    String GetLastSettings(){
        String ls= "";
        FileInputStream fin;
        try {
            fin = openFileInput(FILE_NAME);
        } catch (FileNotFoundException e) {
            // no saved settings yet
            return ls;
        }
        // Casting each byte to a char is enough for the digits, '-' and ';' that SaveSettings
        // writes.
        while(true) {
            int c;
            try {
                c = fin.read();
            } catch (IOException e) {
                // A read error becomes an unchecked exception, which leaves onCreate with that
                // error.
                throw new RuntimeException(e);
            }
            if (c == -1) break;
            ls=ls+ Character.toString((char) c);
        }
        try {
            fin.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        return ls;
    }

    /**
     * Red stays at 255. For slot n, green is taken from the row (0, 0x88, 0x55, 0xff) at index
     * (n-1)/4, and blue from the same row at index (n-1)%4. For example, C7 gives 6/4=1, so green
     * is 0x88, and 6%4=2, so blue is 0x55.
     */
    void SetRedPallete(){
        Color1=InitButton(R.id.C1,255,0,0);
        Color2=InitButton(R.id.C2,255,0,0x88);
        Color3=InitButton(R.id.C3,255,0,0x55);
        Color4=InitButton(R.id.C4,255,0,0xff);
        Color5=InitButton(R.id.C5,255,0x88,0);
        Color6=InitButton(R.id.C6,255,0x88,0x88);
        Color7=InitButton(R.id.C7,255,0x88,0x55);
        Color8=InitButton(R.id.C8,255,0x88,0xff);
        Color9=InitButton(R.id.C9,255,0x55,0);
        Color10=InitButton(R.id.C10,255,0x55,0x88);
        Color11=InitButton(R.id.C11,255,0x55,0x55);
        Color12=InitButton(R.id.C12,255,0x55,0xff);
        Color13=InitButton(R.id.C13,255,0xff,0);
        Color14=InitButton(R.id.C14,255,0xff,0x88);
        Color15=InitButton(R.id.C15,255,0xff,0x55);
        Color16=InitButton(R.id.C16,255,0xff,0xff);
    }

    /**
     * Green stays at 255. Red comes from the row (0, 0x88, 0x55, 0xff) at index (n-1)/4, and blue
     * from it at index (n-1)%4.
     */
    void SetGreenPallete(){
        Color1=InitButton(R.id.C1,0,255,0);
        Color2=InitButton(R.id.C2,0,255,0x88);
        Color3=InitButton(R.id.C3,0,255,0x55);
        Color4=InitButton(R.id.C4,0,255,0xff);
        Color5=InitButton(R.id.C5,0x88,255,0);
        Color6=InitButton(R.id.C6,0x88,255,0x88);
        Color7=InitButton(R.id.C7,0x88,255,0x55);
        Color8=InitButton(R.id.C8,0x88,255,0xff);
        Color9=InitButton(R.id.C9,0x55,255,0);
        Color10=InitButton(R.id.C10,0x55,255,0x88);
        Color11=InitButton(R.id.C11,0x55,255,0x55);
        Color12=InitButton(R.id.C12,0x55,255,0xff);
        Color13=InitButton(R.id.C13,0xff,255,0);
        Color14=InitButton(R.id.C14,0xff,255,0x88);
        Color15=InitButton(R.id.C15,0xff,255,0x55);
        Color16=InitButton(R.id.C16,0xff,255,0xff);
    }
    /**
     * Blue stays at 255. Red comes from the row (0, 0x88, 0x55, 0xff) at index (n-1)/4, and green
     * from it at index (n-1)%4.
     */
    void SetBluePallete(){
        Color1=InitButton(R.id.C1,0,0,255);
        Color2=InitButton(R.id.C2,0,0x88,255);
        Color3=InitButton(R.id.C3,0,0x55,255);
        Color4=InitButton(R.id.C4,0,0xff,255);
        Color5=InitButton(R.id.C5,0x88,0,255);
        Color6=InitButton(R.id.C6,0x88,0x88,255);
        Color7=InitButton(R.id.C7,0x88,0x55,255);
        Color8=InitButton(R.id.C8,0x88,0xff,255);
        Color9=InitButton(R.id.C9,0x55,0,255);
        Color10=InitButton(R.id.C10,0x55,0x88,255);
        Color11=InitButton(R.id.C11,0x55,0x55,255);
        Color12=InitButton(R.id.C12,0x55,0xff,255);
        Color13=InitButton(R.id.C13,0xff,0,255);
        Color14=InitButton(R.id.C14,0xff,0x88,255);
        Color15=InitButton(R.id.C15,0xff,0x55,255);
        Color16=InitButton(R.id.C16,0xff,0xff,255);
    }
    /**
     * Packs the segment count, the 16 slot colors and every field and check box into sd, in a
     * fixed order that differs from the file order. It then appends the CRC and CR LF and sends 98
     * bytes in all. The whole job runs on a new thread each time it is called.
     */
    void SendUPD() {
        new Thread(new Runnable() {
            public void run() {
                try {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // When Wi-Fi is off the thread ends at once and nothing is sent.
                if (!wm.isWifiEnabled()) return;

                WifiInfo wi = wm.getConnectionInfo();
                int ip = wi.getIpAddress();
                try {
                    InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ip).array()).getHostAddress(); } catch (UnknownHostException e) { e.printStackTrace(); }
                // The packet always goes to the controller's address and port, whatever address the
                // phone itself has.
                String ip_val=Other.SERVER_IP;
                // Only 98 of these 100 bytes are used: 92 bytes of block, 4 of CRC and 2 of line
                // end.
                byte[] sd = new byte[100];
                int len=0;
                // The seven header bytes sit at indices 0 to 6; the byte at index 4 is overwritten
                // with the block length once the data is packed.
                sd[len++] = 'U';
                sd[len++] = 1;
                sd[len++] = 0;
                sd[len++] = 0;
                sd[len++] = 7;
                sd[len++] = 0;
                sd[len++] = '#';

                EditText et = (EditText) findViewById(R.id.wh2_seg);
                String txt = et.getText().toString();
                // Deleting every non-digit means "12 px" parses as 12 and "-3" as 3. An empty box
                // or a number that overflows int throws NumberFormatException, and the outer catch
                // then drops the whole packet.
                int _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                // The segment count is kept within 2..16, so an entry of 40 sends 16 and an entry
                // of 0 sends 2.
                if( _tb1cnt>16) _tb1cnt=16;
                if(_tb1cnt< 2) _tb1cnt= 2;
                sd[len++] = (byte) (_tb1cnt&0xff);

                // The slots fill indices 8 to 55 with three bytes each, red, green and blue in
                // that order; the alpha byte of each ARGB int is left out.
                sd[len++] = (byte)((Color1>>16)&0xff);
                sd[len++] = (byte)((Color1>>8)&0xff);
                sd[len++] = (byte)((Color1>>0)&0xff);

                sd[len++] = (byte)((Color2>>16)&0xff);
                sd[len++] = (byte)((Color2>>8)&0xff);
                sd[len++] = (byte)((Color2>>0)&0xff);

                sd[len++] = (byte)((Color3>>16)&0xff);
                sd[len++] = (byte)((Color3>>8)&0xff);
                sd[len++] = (byte)((Color3>>0)&0xff);

                sd[len++] = (byte)((Color4>>16)&0xff);
                sd[len++] = (byte)((Color4>>8)&0xff);
                sd[len++] = (byte)((Color4>>0)&0xff);

                sd[len++] = (byte)((Color5>>16)&0xff);
                sd[len++] = (byte)((Color5>>8)&0xff);
                sd[len++] = (byte)((Color5>>0)&0xff);

                sd[len++] = (byte)((Color6>>16)&0xff);
                sd[len++] = (byte)((Color6>>8)&0xff);
                sd[len++] = (byte)((Color6>>0)&0xff);

                sd[len++] = (byte)((Color7>>16)&0xff);
                sd[len++] = (byte)((Color7>>8)&0xff);
                sd[len++] = (byte)((Color7>>0)&0xff);

                sd[len++] = (byte)((Color8>>16)&0xff);
                sd[len++] = (byte)((Color8>>8)&0xff);
                sd[len++] = (byte)((Color8>>0)&0xff);

                sd[len++] = (byte)((Color9>>16)&0xff);
                sd[len++] = (byte)((Color9>>8)&0xff);
                sd[len++] = (byte)((Color9>>0)&0xff);

                sd[len++] = (byte)((Color10>>16)&0xff);
                sd[len++] = (byte)((Color10>>8)&0xff);
                sd[len++] = (byte)((Color10>>0)&0xff);

                sd[len++] = (byte)((Color11>>16)&0xff);
                sd[len++] = (byte)((Color11>>8)&0xff);
                sd[len++] = (byte)((Color11>>0)&0xff);

                sd[len++] = (byte)((Color12>>16)&0xff);
                sd[len++] = (byte)((Color12>>8)&0xff);
                sd[len++] = (byte)((Color12>>0)&0xff);

                sd[len++] = (byte)((Color13>>16)&0xff);
                sd[len++] = (byte)((Color13>>8)&0xff);
                sd[len++] = (byte)((Color13>>0)&0xff);

                sd[len++] = (byte)((Color14>>16)&0xff);
                sd[len++] = (byte)((Color14>>8)&0xff);
                sd[len++] = (byte)((Color14>>0)&0xff);

                sd[len++] = (byte)((Color15>>16)&0xff);
                sd[len++] = (byte)((Color15>>8)&0xff);
                sd[len++] = (byte)((Color15>>0)&0xff);

                sd[len++] = (byte)((Color16>>16)&0xff);
                sd[len++] = (byte)((Color16>>8)&0xff);
                sd[len++] = (byte)((Color16>>0)&0xff);


                // Indices 56 and 57 always carry 32.
                int _x = 32;
                sd[len++] = (byte)(_x&0xff);
                int _y = 32;
                sd[len++] = (byte)(_y&0xff);

                et = (EditText) findViewById(R.id.wh2_radius);
                  txt = et.getText().toString();
                  _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                // Only the low byte is sent, so a radius of 300 goes out as 300 & 0xff = 44.
                sd[len++] = (byte) (_tb1cnt&0xff);

                et = (EditText) findViewById(R.id.wh2_width);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) (_tb1cnt&0xff);

                // Index 60 always carries 0.
                int _wh_dir = 0;
                sd[len++] = (byte) (_wh_dir&0xff);

                et = (EditText) findViewById(R.id.wh2_rotate);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                // The rotation takes two bytes, low byte first, so 360 goes out as 0x68, 0x01, and
                // anything above 65535 loses its upper bits.
                sd[len++] = (byte) (_tb1cnt & 0xff);
                sd[len++] = (byte)((_tb1cnt & 0xff00) >> 8);

                et = (EditText) findViewById(R.id.wh2_spinup);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) (_tb1cnt & 0xff);

                et = (EditText) findViewById(R.id.wh2_spindown);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) (_tb1cnt & 0xff);

                et = (EditText) findViewById(R.id.wh2_spinmax);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) (_tb1cnt & 0xff);
                sd[len++] = (byte)((_tb1cnt & 0xff00) >> 8);

                // Bit 0 is the up check box and bit 1 the down check box. SaveSettings and
                // RestoreSettings use the same bits in field 41.
                int _spin_enable = 0;
                CheckBox cb1 = (CheckBox) findViewById(R.id.wh2upflg);
                if( cb1.isChecked()) _spin_enable |= 1;
                cb1 = (CheckBox) findViewById(R.id.wh2downflg);
                if( cb1.isChecked()) _spin_enable |= 2;
                sd[len++] = (byte) (_spin_enable & 0xff);

                // The four check boxes set bits 1, 2, 4 and 8 of one byte, at index 68. Field 16
                // of the file uses the same mask.
                int _fanmask = 0;
                cb1 = (CheckBox) findViewById(R.id.wh2_fr1);
                if( cb1.isChecked()) _fanmask |= 1;
                cb1 = (CheckBox) findViewById(R.id.wh2_fr2);
                if( cb1.isChecked()) _fanmask |= 2;
                cb1 = (CheckBox) findViewById(R.id.wh2_fr4);
                if( cb1.isChecked()) _fanmask |= 4;
                cb1 = (CheckBox) findViewById(R.id.wh2_fr8);
                if( cb1.isChecked()) _fanmask |= 8;
                sd[len++] = (byte) (_fanmask & 0xff);

                // The second group of four check boxes reuses the variable, its mask going to
                // index 69 and to field 17 of the file.
                _fanmask = 0;
                cb1 = (CheckBox) findViewById(R.id.wh2_ar1);
                if( cb1.isChecked()) _fanmask |= 1;
                cb1 = (CheckBox) findViewById(R.id.wh2_ar2);
                if( cb1.isChecked()) _fanmask |= 2;
                cb1 = (CheckBox) findViewById(R.id.wh2_ar4);
                if( cb1.isChecked()) _fanmask |= 4;
                cb1 = (CheckBox) findViewById(R.id.wh2_ar8);
                if( cb1.isChecked()) _fanmask |= 8;
                sd[len++] = (byte) (_fanmask & 0xff);

                // Each s value takes two bytes, low byte first, and each t value one byte after
                // it, so the six pairs fill indices 70 to 87.
                et = (EditText) findViewById(R.id.wh2_s1);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);
                sd[len++] = (byte) ((_tb1cnt >> 8) & 0xff);

                et = (EditText) findViewById(R.id.wh2_t1);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);

                et = (EditText) findViewById(R.id.wh2_s2);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);
                sd[len++] =  (byte) ((_tb1cnt >> 8) & 0xff);


                et = (EditText) findViewById(R.id.wh2_t2);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);

                et = (EditText) findViewById(R.id.wh2_s3);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);
                sd[len++] =  (byte) ((_tb1cnt >> 8) & 0xff);

                et = (EditText) findViewById(R.id.wh2_t3);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);


                et = (EditText) findViewById(R.id.wh2_s4);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);
                sd[len++] =  (byte) ((_tb1cnt >> 8) & 0xff);


                et = (EditText) findViewById(R.id.wh2_t4);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);

                et = (EditText) findViewById(R.id.wh2_s5);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);
                sd[len++] =  (byte) ((_tb1cnt >> 8) & 0xff);


                et = (EditText) findViewById(R.id.wh2_t5);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);

                et = (EditText) findViewById(R.id.wh2_s6);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);
                sd[len++] =  (byte) ((_tb1cnt >> 8) & 0xff);

                et = (EditText) findViewById(R.id.wh2_t6);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);

                // Bit 0 carries the random-color box, at index 88.
                int _s_flags = 0;
                cb1 = (CheckBox) findViewById(R.id.wh2_rnd);     //Random Color
                if( cb1.isChecked()) _s_flags |= 1;
                sd[len++] = (byte) (_s_flags & 0xff);

                et = (EditText) findViewById(R.id.wh2_base);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                // Because the digits were stripped, 0 is the only value at or below zero that can
                // reach here, and it is raised to 1.
                if( _tb1cnt<=0 ) _tb1cnt= 1;
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);

                et = (EditText) findViewById(R.id.wh2_range);
                txt = et.getText().toString();
                _tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                if( _tb1cnt<=0 ) _tb1cnt= 1;
                sd[len++] = (byte) ((_tb1cnt >> 0) & 0xff);

                // Bit 0 is wh2_12vg and bit 1 is wh2_12vr, at index 91; after this byte len is 92.
                int _fan_modes = 0;
                cb1 = (CheckBox) findViewById(R.id.wh2_12vg);
                if( cb1.isChecked()) _fan_modes |= 1;
                cb1 = (CheckBox) findViewById(R.id.wh2_12vr);
                if( cb1.isChecked()) _fan_modes |= 2;
                sd[len++] = (byte) (_fan_modes & 0xff);


              //-------------------------------------- end of data field
                sd[4]=(byte) len;	     //Block Length
                // sd[4] already holds len when GetCRC is called, so the value passed to it
                // includes the final length. The CRC is written most significant byte first at
                // indices 92 to 95, followed by CR and LF.
                long crc = CRC.GetCRC(sd,len);
                sd[len] = (byte)((crc>>24) & 0xff);
                sd[len+1] = (byte)((crc>>16) & 0xff);
                sd[len+2] = (byte)((crc>>8) & 0xff);
                sd[len+3] = (byte)((crc>>0) & 0xff);
                sd[len+4] = 0xd;
                sd[len+5] = 0xa;

                // The receive buffer is passed to SendRec, but nothing is read into it.
                byte[] rec = new byte[100];

                // len+6 covers the 92 data bytes, the 4 CRC bytes and CR LF, 98 bytes in all.
                SendRec(ip_val,Other.SERVER_PORT,sd,len+6,rec);
                } catch (NumberFormatException e) {
                    // A number field that does not parse ends this thread, and nothing is sent.
                    e.printStackTrace();
                }
             }
        }).start();
    }

    /**
     * Opens a TCP connection with java.net.Socket, writes len bytes of sta and closes the
     * connection. It returns true only when all of that completes without an exception, and
     * nothing is read back.
     */
    static boolean SendRec(String ip, int port, byte[] sta, int len, byte[] rec) {
        boolean isdata=false;
        // try-with-resources closes the socket even when the connection or the write throws.
        try (Socket client = new Socket(ip, port)) {
            client.setKeepAlive(true);
            InputStream is = client.getInputStream();
            OutputStream os = client.getOutputStream();
            os.write(sta, 0, len);
            is.close();
           os.flush();
            os.close();
            client.close();
            // Reached only after the write, flush and closes have all succeeded; any exception
            // leaves false.
            isdata = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isdata; }

    /**
     * Gives each of the three spinners a new adapter built from rgb_list, registers this activity
     * as its listener and selects the given index. SelectB and ClearPen move the spinners by
     * calling this again.
     */
    void InitSpin(int r,int g,int b,int rv,int gv,int bv){
        Spinner whspin = (Spinner)findViewById(r);
        ArrayAdapter<CharSequence> whadapter = ArrayAdapter.createFromResource(this, R.array.rgb_list, android.R.layout.simple_spinner_item);
        whadapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        whspin.setAdapter(whadapter);
        whspin.setOnItemSelectedListener(this);
        whspin.setSelection(rv);
        whspin = (Spinner) findViewById(g);
        whadapter = ArrayAdapter.createFromResource(this, R.array.rgb_list, android.R.layout.simple_spinner_item);
        whadapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        whspin.setAdapter(whadapter);
        whspin.setOnItemSelectedListener(this);
        whspin.setSelection(gv);
        whspin = (Spinner) findViewById(b);
        whadapter = ArrayAdapter.createFromResource(this, R.array.rgb_list, android.R.layout.simple_spinner_item);
        whadapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        whspin.setAdapter(whadapter);
        whspin.setOnItemSelectedListener(this);
        whspin.setSelection(bv);
    }

    /**
     * If the id box has no valid slot number, the spinners still move, but ColorUpdate returns
     * without changing any slot.
     */
    void ClearPen(){
        InitSpin(R.id.wh2_r1,R.id.wh2_g1,R.id.wh2_b1,3,3,3);
        ColorUpdate();
    }

    /**
     * Applies the three spinner choices to the slot whose number is in the id box. An empty or
     * digit-free box, or a number outside 1..16, changes nothing. The first two characters of each
     * spinner entry are read as a hex channel value, so every rgb_list entry must begin with two
     * hex digits.
     */
    void ColorUpdate(){
        EditText et = (EditText)findViewById(R.id.WH2_id);
        String tval = et.getText().toString();
        if( tval.replaceAll("[\\D]", "").isEmpty()) return;
        // Non-digits are removed first, so "Slot 7" selects slot 7; the check on the line above
        // has already ruled out text with no digits.
        int segid = Integer.parseInt(tval.replaceAll("[\\D]", ""));
        if ( segid <= 0 | segid >16  ) return ;
        // getSelectedItem is used on each spinner, so every spinner must have a selection, which
        // InitSpin sets.
        Spinner spiA = (Spinner)findViewById(R.id.wh2_r1);
        String res_r = spiA.getSelectedItem().toString();
        String res_g= ((Spinner)findViewById(R.id.wh2_g1)).getSelectedItem().toString();
        String res_b= ((Spinner)findViewById(R.id.wh2_b1)).getSelectedItem().toString();
        // Only the first two characters count, so an entry beginning "55" gives 0x55 = 85.
        int rv = Integer.parseInt(res_r.substring(0,2),16);
        int gv = Integer.parseInt(res_g.substring(0,2),16);
        int bv = Integer.parseInt(res_b.substring(0,2),16);
        // Only the slot that matches segid is rebuilt, and InitButton also repaints that slot's
        // button.
        if ( segid ==1) Color1=InitButton(R.id.C1,rv,gv,bv);
        if ( segid ==2) Color2=InitButton(R.id.C2,rv,gv,bv);
        if ( segid ==3) Color3=InitButton(R.id.C3,rv,gv,bv);
        if ( segid ==4) Color4=InitButton(R.id.C4,rv,gv,bv);
        if ( segid ==5) Color5=InitButton(R.id.C5,rv,gv,bv);
        if ( segid ==6) Color6=InitButton(R.id.C6,rv,gv,bv);
        if ( segid ==7) Color7=InitButton(R.id.C7,rv,gv,bv);
        if ( segid ==8) Color8=InitButton(R.id.C8,rv,gv,bv);
        if ( segid ==9) Color9=InitButton(R.id.C9,rv,gv,bv);
        if ( segid ==10) Color10=InitButton(R.id.C10,rv,gv,bv);
        if ( segid ==11) Color11=InitButton(R.id.C11,rv,gv,bv);
        if ( segid ==12) Color12=InitButton(R.id.C12,rv,gv,bv);
        if ( segid ==13) Color13=InitButton(R.id.C13,rv,gv,bv);
        if ( segid ==14) Color14=InitButton(R.id.C14,rv,gv,bv);
        if ( segid ==15) Color15=InitButton(R.id.C15,rv,gv,bv);
        if ( segid ==16) Color16=InitButton(R.id.C16,rv,gv,bv);
    }

    /**
     * Puts the slot number into the id box, so the next ColorUpdate targets this slot, and turns
     * the slot's channels back into spinner indices.
     */
    void SelectB(int id) {
        EditText et = (EditText)findViewById(R.id.WH2_id);
        String bid=Integer.toString(id);
        et.setText(bid);
        // A number outside 1..16 leaves color at 0, so each channel reads 0 and each spinner goes
        // to index 3.
        int color=0;
        if ( id ==1) color=Color1;
        if ( id ==2) color=Color2;
        if ( id ==3) color=Color3;
        if ( id ==4) color=Color4;
        if ( id ==5) color=Color5;
        if ( id ==6) color=Color6;
        if ( id ==7) color=Color7;
        if ( id ==8) color=Color8;
        if ( id ==9) color=Color9;
        if ( id ==10) color=Color10;
        if ( id ==11) color=Color11;
        if ( id ==12) color=Color12;
        if ( id ==13) color=Color13;
        if ( id ==14) color=Color14;
        if ( id ==15) color=Color15;
        if ( id ==16) color=Color16;
        int rv=(color>>16)&0xff;
        int gv=(color>>8)&0xff;
        int bv=(color>>0)&0xff;
        int r=0;
        // 0x55 maps to 1, 0x88 to 2, 0x00 to 3, and any other value, such as 0xff, to 0. The
        // spinners show the slot's real color only when rgb_list holds entries starting with 55,
        // 88 and 00 at positions 1 to 3. For example, red-palette C7, 0xFFFF8855, gives indices 0,
        // 2 and 1.
        if(rv==0x55 )r=1;  if( rv==0x88) r=2;  if(rv==0x00 )r=3;
        int g=0;
        if(gv==0x55 )g=1;  if( gv==0x88) g=2;  if(gv==0x00 )g=3;
        int b=0;
        if(bv==0x55 )b=1;  if( bv==0x88) b=2;  if(bv==0x00 )b=3;
        InitSpin(R.id.wh2_r1,R.id.wh2_g1,R.id.wh2_b1,r,g,b);
    }

    /**
     * Expects at least 42 ';'-separated decimal ints, in the order SaveSettings writes them. A
     * missing field or bad number throws, and the exception leaves onCreate.
     */
    void RestoreSettings(String ls){
        int x=0;
        CheckBox cb1;
        EditText et;
        // split drops the trailing empty string after the last ';', so a full save yields exactly
        // 42 fields.
        String[] fields = ls.split(";");
        // Colors were saved as signed decimal ARGB values. For example, -7842560 is 0xFF885500,
        // which gives 0x88, 0x55 and 0x00 after masking; the alpha byte is ignored.
        x=Integer.parseInt(fields[0]);
        Color1=InitButton(R.id.C1,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[1]);
        Color2=InitButton(R.id.C2,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[2]);
        Color3=InitButton(R.id.C3,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[3]);
        Color4=InitButton(R.id.C4,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[4]);
        Color5=InitButton(R.id.C5,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[5]);
        Color6=InitButton(R.id.C6,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[6]);
        Color7=InitButton(R.id.C7,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[7]);
        Color8=InitButton(R.id.C8,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[8]);
        Color9=InitButton(R.id.C9,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[9]);
        Color10=InitButton(R.id.C10,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[10]);
        Color11=InitButton(R.id.C11,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[11]);
        Color12=InitButton(R.id.C12,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[12]);
        Color13=InitButton(R.id.C13,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[13]);
        Color14=InitButton(R.id.C14,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[14]);
        Color15=InitButton(R.id.C15,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);
        x=Integer.parseInt(fields[15]);
        Color16=InitButton(R.id.C16,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);

        // A set bit checks its box and a clear bit leaves the box as the layout made it; the same
        // holds for every check box below.
        x=Integer.parseInt(fields[16]);
        cb1 = (CheckBox) findViewById(R.id.wh2_fr1);
        if( (x &1)>0) cb1.setChecked(true);
        cb1 = (CheckBox) findViewById(R.id.wh2_fr2);
        if( (x &2)>0) cb1.setChecked(true);
        cb1 = (CheckBox) findViewById(R.id.wh2_fr4);
        if( (x &4)>0) cb1.setChecked(true);
        cb1 = (CheckBox) findViewById(R.id.wh2_fr8);
        if( (x &8)>0) cb1.setChecked(true);

        x=Integer.parseInt(fields[17]);
        cb1 = (CheckBox) findViewById(R.id.wh2_ar1);
        if( (x &1)>0) cb1.setChecked(true);
        cb1 = (CheckBox) findViewById(R.id.wh2_ar2);
        if( (x &2)>0) cb1.setChecked(true);
        cb1 = (CheckBox) findViewById(R.id.wh2_ar4);
        if( (x &4)>0) cb1.setChecked(true);
        cb1 = (CheckBox) findViewById(R.id.wh2_ar8);
        if( (x &8)>0) cb1.setChecked(true);

        // Fields 18 to 29 alternate between s and t, from s1, t1 to s6, t6.
        x=Integer.parseInt(fields[18]);
        et = (EditText) findViewById(R.id.wh2_s1);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[19]);
        et = (EditText) findViewById(R.id.wh2_t1);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[20]);
        et = (EditText) findViewById(R.id.wh2_s2);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[21]);
        et = (EditText) findViewById(R.id.wh2_t2);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[22]);
        et = (EditText) findViewById(R.id.wh2_s3);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[23]);
        et = (EditText) findViewById(R.id.wh2_t3);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[24]);
        et = (EditText) findViewById(R.id.wh2_s4);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[25]);
        et = (EditText) findViewById(R.id.wh2_t4);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[26]);
        et = (EditText) findViewById(R.id.wh2_s5);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[27]);
        et = (EditText) findViewById(R.id.wh2_t5);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[28]);
        et = (EditText) findViewById(R.id.wh2_s6);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[29]);
        et = (EditText) findViewById(R.id.wh2_t6);
        et.setText(String.valueOf(x));

        x=Integer.parseInt(fields[30]);
        cb1 = (CheckBox) findViewById(R.id.wh2_rnd);
        if( (x &1)>0) cb1.setChecked(true);
        x=Integer.parseInt(fields[31]);
        et = (EditText) findViewById(R.id.wh2_base);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[32]);
        et = (EditText) findViewById(R.id.wh2_range);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[33]);
        cb1 = (CheckBox) findViewById(R.id.wh2_12vg);
        if( (x &1)>0) cb1.setChecked(true);
        cb1 = (CheckBox) findViewById(R.id.wh2_12vr);
        if( (x &2)>0) cb1.setChecked(true);

        // Fields 34 to 40 are, in order, seg, radius, width, rotate, spinup, spindown and spinmax;
        // field 41 holds the spin flag bits.
        x=Integer.parseInt(fields[34]);
        et = (EditText) findViewById(R.id.wh2_seg);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[35]);
        et = (EditText) findViewById(R.id.wh2_radius);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[36]);
        et = (EditText) findViewById(R.id.wh2_width);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[37]);
        et = (EditText) findViewById(R.id.wh2_rotate);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[38]);
        et = (EditText) findViewById(R.id.wh2_spinup);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[39]);
        et = (EditText) findViewById(R.id.wh2_spindown);
        et.setText(String.valueOf(x));
        x=Integer.parseInt(fields[40]);
        et = (EditText) findViewById(R.id.wh2_spinmax);
        et.setText(String.valueOf(x));

        x=Integer.parseInt(fields[41]);
        cb1 = (CheckBox) findViewById(R.id.wh2upflg);
        if( (x &1)>0) cb1.setChecked(true);
        cb1 = (CheckBox) findViewById(R.id.wh2downflg);
        if( (x &2)>0) cb1.setChecked(true);
    }

    /**
     * Builds an opaque color from three 0..255 channels, paints button r with it and returns the
     * ARGB int that the caller stores in a ColorN field.
     */
    int InitButton(int r,int rv,int gv,int bv){
        Button b = (Button) findViewById(r);
        // Example: rv=0x88, gv=0x55 and bv=0 give x=0x885500, the string "#FF885500" and the int
        // -7842560.
        int x = (rv<<16)+(gv<<8)+(bv<<0);
        // "%06x" pads to six hex digits, so "#FF" plus those digits always makes eight when each
        // channel is 0..255.
        String str = "#FF"+String.format("%06x", x) ;
        int color = Color.parseColor(str);
        b.setBackgroundColor(color);
        return(color);
    }

    /**
     * Writes every setting as a decimal int followed by ';', in the field order RestoreSettings
     * expects. An empty or non-numeric text box stops the save, and nothing is written.
     */
    void SaveSettings(){
        // The whole string is built before the file is opened, so a parse failure returns with the
        // old file untouched.
        String s ="";
        try {
        // Each color is written as the signed decimal of its ARGB int, for example -7842560.
        s=s+Color1+";";
        s=s+Color2+";";
        s=s+Color3+";";
        s=s+Color4+";";
        s=s+Color5+";";
        s=s+Color6+";";
        s=s+Color7+";";
        s=s+Color8+";";
        s=s+Color9+";";
        s=s+Color10+";";
        s=s+Color11+";";
        s=s+Color12+";";
        s=s+Color13+";";
        s=s+Color14+";";
        s=s+Color15+";";
        s=s+Color16+";";

        int _fanmask = 0;
        CheckBox cb1 = (CheckBox) findViewById(R.id.wh2_fr1);
        if( cb1.isChecked()) _fanmask |= 1;
        cb1 = (CheckBox) findViewById(R.id.wh2_fr2);
        if( cb1.isChecked()) _fanmask |= 2;
        cb1 = (CheckBox) findViewById(R.id.wh2_fr4);
        if( cb1.isChecked()) _fanmask |= 4;
        cb1 = (CheckBox) findViewById(R.id.wh2_fr8);
        if( cb1.isChecked()) _fanmask |= 8;
        s=s+_fanmask+";";

        _fanmask = 0;
        cb1 = (CheckBox) findViewById(R.id.wh2_ar1);
        if( cb1.isChecked()) _fanmask |= 1;
        cb1 = (CheckBox) findViewById(R.id.wh2_ar2);
        if( cb1.isChecked()) _fanmask |= 2;
        cb1 = (CheckBox) findViewById(R.id.wh2_ar4);
        if( cb1.isChecked()) _fanmask |= 4;
        cb1 = (CheckBox) findViewById(R.id.wh2_ar8);
        if( cb1.isChecked()) _fanmask |= 8;
        s=s+_fanmask+";";

        EditText et = (EditText) findViewById(R.id.wh2_s1);
        String txt = et.getText().toString();
        // Unlike SendUPD, which deletes non-digits, this uses parseInt on the raw text, so "-5"
        // saves as -5, while "12 px" throws and stops the save.
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_t1)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_s2)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_t2)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_s3)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_t3)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_s4)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_t4)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_s5)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_t5)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_s6)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_t6)).getText().toString();
        s=s+Integer.parseInt(txt)+";";

        int _s_flags = 0;
        cb1 = (CheckBox) findViewById(R.id.wh2_rnd);     //Random Color
        if( cb1.isChecked()) _s_flags |= 1;     //Random Color
        s=s+_s_flags+";";
        txt = ((EditText)findViewById(R.id.wh2_base)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_range)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        int _fan_modes = 0;
        cb1 = (CheckBox) findViewById(R.id.wh2_12vg);
        if( cb1.isChecked()) _fan_modes |= 1;
        cb1 = (CheckBox) findViewById(R.id.wh2_12vr);
        if( cb1.isChecked()) _fan_modes |= 2;
        s=s+_fan_modes+";";


        // These seven values come after the fan-mode bits in the file, while in the packet seg
        // comes before the colors.
        txt = ((EditText)findViewById(R.id.wh2_seg)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_radius)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_width)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_rotate)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_spinup)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_spindown)).getText().toString();
        s=s+Integer.parseInt(txt)+";";
        txt = ((EditText)findViewById(R.id.wh2_spinmax)).getText().toString();
        s=s+Integer.parseInt(txt)+";";

        int _spin_enable =0;
        cb1 = (CheckBox) findViewById(R.id.wh2upflg);
        if( cb1.isChecked()) _spin_enable |= 1;
        cb1 = (CheckBox) findViewById(R.id.wh2downflg);
        if( cb1.isChecked()) _spin_enable |= 2;
        s=s+_spin_enable+";";
        } catch (NumberFormatException e) {
            // A number box that does not parse saves nothing.
            return;
        }

        // This is the directory openFileInput reads from, so GetLastSettings finds this file.
        File path = getFilesDir();
        File file = new File(path, FILE_NAME);

        // FileOutputStream truncates the file before writing, so the new string replaces any
        // earlier one in full.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(s.getBytes());
        }catch (IOException e) {
            // A write failure is only logged; the settings on screen stay as they are.
            Log.e("MainActivity", "Error writing to file", e);
        }
    }

    /**
     * Truncates the file to zero bytes rather than removing it. GetLastSettings then returns "",
     * and the next onCreate falls back to the red palette.
     */
    void DeleteSettings(){
        File path = getFilesDir();
        File file = new File(path, FILE_NAME);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            String s ="";
            fos.write(s.getBytes());
        }catch (IOException e) {
            Log.e("MainActivity", "Error writing to file", e);
        }

    }
}
