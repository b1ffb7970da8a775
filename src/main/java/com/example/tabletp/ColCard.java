/*
 * Edits a 33-slot colour palette together with symbol, number and checkbox settings. It stores
 * them in one semicolon-separated file in app storage and sends them to the controller as a binary
 * frame over TCP. onCreate reads the file through GetLastSettings, then either applies defaults
 * with SetPallette or parses the file with RestoreSettings. A slot button calls SelectB, which
 * writes the slot number into cc_id and sets three channel spinners from that slot's colour;
 * ColorUpdate then writes the spinners back into the slot. The colours live in the static CColor
 * fields, which the UI handlers, SaveSettings and the worker thread in SendUPD all share; that
 * thread frames and checksums them and hands the bytes to SendRec.
 */
package com.example.tabletp;

import android.content.Context;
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

/**
 * Registers itself as the listener of the three channel spinners. Both callbacks are empty, so
 * changing a spinner has no effect until ColorUpdate reads the current selections.
 */
public class ColCard extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Slot colours 1..9, held as ARGB ints of the form 0xFFRRGGBB as returned by InitButton. They
     * are static, so they keep their values across instances of the activity, and the SendUPD
     * worker thread reads them directly. Slot 9 belongs to button CCP1 and is stored and sent
     * ahead of slots 1..8.
     */
    static int CColor1;
    static int CColor2;
    static int CColor3;
    static int CColor4;
    static int CColor5;
    static int CColor6;
    static int CColor7;
    static int CColor8;
    static int CColor9;


    /**
     * Slots 10..15, shown on buttons CCOV1..CCOV6; the defaults are black.
     */
    static int CColor10;
    static int CColor11;
    static int CColor12;
    static int CColor13;
    static int CColor14;
    static int CColor15;

    /**
     * Slots 16..21, shown on buttons CCOVT1..CCOVT6. In both the frame and the file they are
     * followed by the six cc_symt symbol boxes.
     */
    static int CColor16;
    static int CColor17;
    static int CColor18;
    static int CColor19;
    static int CColor20;
    static int CColor21;

    /**
     * Slots 22..27, shown on buttons CCBAC1..CCBAC6; the defaults are black.
     */
    static int CColor22;
    static int CColor23;
    static int CColor24;
    static int CColor25;
    static int CColor26;
    static int CColor27;

    /**
     * Slots 28..33, shown on buttons CCBACT1..CCBACT6. In the frame and the file they are followed
     * by the CCBSYM and CCPRI boxes.
     */
    static int CColor28;
    static int CColor29;
    static int CColor30;
    static int CColor31;
    static int CColor32;
    static int CColor33;

    /**
     * Name of the settings file under getFilesDir(). It holds one line of 65 fields, each ended by
     * ';', written by SaveSettings; an empty file means the defaults apply.
     */
    private static final String FILE1_NAME = "cc.txt";

    @Override
    public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
    }
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because InitSpin, SetPallette and RestoreSettings below
        // all look up their views in it.
        setContentView(R.layout.activity_colcard);

        // An empty string means there is no file, or the file was emptied by DeleteSettings. A
        // non-empty string is expected to hold the full 65-field layout; a short or malformed file
        // throws from RestoreSettings during creation.
        String ls=GetLastSettings();
        setTitle("Color Card");
        // In both paths, the spinners start at index 0, 3, 3.
        if (ls.isEmpty())
        { InitSpin(R.id.cc_r1, R.id.cc_g1, R.id.cc_b1, 0, 3, 3);
            // The defaults cover only the 33 colours; every text box and checkbox keeps the value
            // set in the layout.
            SetPallette();}
        else { InitSpin(R.id.cc_r1, R.id.cc_g1, R.id.cc_b1, 0, 3, 3);
            // RestoreSettings only ever checks boxes, so a box checked in the layout stays checked
            // even when the saved mask has its bit clear.
            RestoreSettings(ls);}

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );

        // Saving reads every box on the UI thread. If either of the two parsed number boxes does
        // not parse, nothing is written and no message is shown.
        Button save = (Button) findViewById(R.id.CCSAVE);
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SaveSettings(); }
        });

        // Only empties the file, so the defaults appear at the next onCreate; the screen as shown
        // now is not reset.
        Button def = (Button) findViewById(R.id.CCDEF);
        def.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DeleteSettings(); }
        });

        // The send runs on its own thread inside SendUPD, so this click returns at once and shows
        // no result.
        Button send = (Button) findViewById(R.id.CCSEND);
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SendUPD(); }
        });

        // Applies the spinner colour to the slot named in cc_id; ClearPen below does the same
        // after forcing all three spinners to index 3.
        Button colorupdate = (Button) findViewById(R.id.CCUPD);
        colorupdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorUpdate(); }
        });

        Button clear = (Button) findViewById(R.id.CCCLR);
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClearPen();}
        });

        // Each slot button passes its slot number to SelectB. The numbering must stay in step with
        // SetPallette, ColorUpdate and RestoreSettings: CC1..CC8 are 1..8, CCP1 is 9, CCOV1..6 are
        // 10..15, CCOVT1..6 are 16..21, CCBAC1..6 are 22..27 and CCBACT1..6 are 28..33.
        Button sel1 = (Button) findViewById(R.id.CC1);
        sel1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(1);}
        });

        Button sel2 = (Button) findViewById(R.id.CC2);
        sel2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(2);}
        });

        Button sel3 = (Button) findViewById(R.id.CC3);
        sel3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(3);}
        });
        Button sel4 = (Button) findViewById(R.id.CC4);
        sel4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(4);}
        });
        Button sel5 = (Button) findViewById(R.id.CC5);
        sel5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(5);}
        });
        Button sel6 = (Button) findViewById(R.id.CC6);
        sel6.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(6);}
        });
        Button sel7 = (Button) findViewById(R.id.CC7);
        sel7.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(7);}
        });
        Button sel8 = (Button) findViewById(R.id.CC8);
        sel8.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(8);}
        });
        Button sel9 = (Button) findViewById(R.id.CCP1);
        sel9.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(9);}
        });
        Button sel10 = (Button) findViewById(R.id.CCOV1);
        sel10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(10);}
        });
        Button sel11 = (Button) findViewById(R.id.CCOV2);
        sel11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(11);}
        });
        Button sel12 = (Button) findViewById(R.id.CCOV3);
        sel12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(12);}
        });
        Button sel13 = (Button) findViewById(R.id.CCOV4);
        sel13.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(13);}
        });
        Button sel14 = (Button) findViewById(R.id.CCOV5);
        sel14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(14);}
        });
        Button sel15 = (Button) findViewById(R.id.CCOV6);
        sel15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(15);}
        });
        Button sel16 = (Button) findViewById(R.id.CCOVT1);
        sel16.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(16);}
        });
        Button sel17 = (Button) findViewById(R.id.CCOVT2);
        sel17.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(17);}
        });
        Button sel18 = (Button) findViewById(R.id.CCOVT3);
        sel18.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(18);}
        });
        Button sel19 = (Button) findViewById(R.id.CCOVT4);
        sel19.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(19);}
        });
        Button sel20 = (Button) findViewById(R.id.CCOVT5);
        sel20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(20);}
        });
        Button sel21 = (Button) findViewById(R.id.CCOVT6);
        sel21.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(21);}
        });

        Button sel22 = (Button) findViewById(R.id.CCBAC1);
        sel22.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(22);}
        });
        Button sel23 = (Button) findViewById(R.id.CCBAC2);
        sel23.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(23);}
        });
        Button sel24 = (Button) findViewById(R.id.CCBAC3);
        sel24.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(24);}
        });
        Button sel25 = (Button) findViewById(R.id.CCBAC4);
        sel25.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(25);}
        });
        Button sel26 = (Button) findViewById(R.id.CCBAC5);
        sel26.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(26);}
        });
        Button sel27 = (Button) findViewById(R.id.CCBAC6);
        sel27.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(27);}
        });

        Button sel28 = (Button) findViewById(R.id.CCBACT1);
        sel28.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(28);}
        });
        Button sel29 = (Button) findViewById(R.id.CCBACT2);
        sel29.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(29);}
        });
        Button sel30 = (Button) findViewById(R.id.CCBACT3);
        sel30.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(30);}
        });
        Button sel31 = (Button) findViewById(R.id.CCBACT4);
        sel31.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(31);}
        });
        Button sel32 = (Button) findViewById(R.id.CCBACT5);
        sel32.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(32);}
        });
        Button sel33 = (Button) findViewById(R.id.CCBACT6);
        sel33.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(33);}
        });}

    /**
     * Loads a slot into the editor by setting the spinners from the slot's stored channels. An id
     * outside 1..33 leaves color at 0, which puts every spinner at index 3.
     */
    void SelectB(int id1){
        // Filling cc_id is what makes the next ColorUpdate or ClearPen act on this slot.
        EditText et = (EditText) findViewById(R.id.cc_id);
        String bid=Integer.toString(id1);
        et.setText(bid);

        int color=0;
        if (id1==1) color=CColor1;
        if (id1==2) color=CColor2;
        if (id1==3) color=CColor3;
        if (id1==4) color=CColor4;
        if (id1==5) color=CColor5;
        if (id1==6) color=CColor6;
        if (id1==7) color=CColor7;
        if (id1==8) color=CColor8;
        if (id1==9) color=CColor9;
        if (id1==10) color=CColor10;
        if (id1==11) color=CColor11;
        if (id1==12) color=CColor12;
        if (id1==13) color=CColor13;
        if (id1==14) color=CColor14;
        if (id1==15) color=CColor15;
        if (id1==16) color=CColor16;
        if (id1==17) color=CColor17;
        if (id1==18) color=CColor18;
        if (id1==19) color=CColor19;
        if (id1==20) color=CColor20;
        if (id1==21) color=CColor21;
        if (id1==22) color=CColor22;
        if (id1==23) color=CColor23;
        if (id1==24) color=CColor24;
        if (id1==25) color=CColor25;
        if (id1==26) color=CColor26;
        if (id1==27) color=CColor27;
        if (id1==28) color=CColor28;
        if (id1==29) color=CColor29;
        if (id1==30) color=CColor30;
        if (id1==31) color=CColor31;
        if (id1==32) color=CColor32;
        if (id1==33) color=CColor33;

        // Each shift and mask takes one channel out of 0xFFRRGGBB; the alpha byte is dropped.
        int rv = (color >> 16) & 0xff;
        int gv = (color >> 8) & 0xff;
        int bv = (color >> 0) & 0xff;
        // Channel values map to spinner indexes as 85→1, 136→2 and 0→3; any other value, 255
        // included, falls to index 0. The spinner shows the slot's colour only if the entries of
        // R.array.rgb_list begin with the matching hex digits in that order, since ColorUpdate
        // parses them back. Example: slot 8 defaults to 136,136,136 and gives indexes 2,2,2; slot
        // 1, red, gives 0,3,3.
        int r=0;
        if (rv==85) r=1;
        if (rv==136) r=2;
        if (rv==0) r=3;
        int g=0;
        if (gv==85) g=1;
        if (gv==136) g=2;
        if (gv==0) g=3;
        int b=0;
        if (bv==85) b=1;
        if (bv==136) b=2;
        if (bv==0) b=3;
        // InitSpin builds new adapters, so the spinners' previous choices are replaced by these
        // indexes.
        InitSpin(R.id.cc_r1, R.id.cc_g1, R.id.cc_b1, r, g, b);
    }

    /**
     * Paints button r and returns the opaque colour 0xFFRRGGBB. Channels are expected in 0..255:
     * the shifted values are added, so a larger value carries into the next byte and can make the
     * hex string longer than six digits, which Color.parseColor rejects. Example: 136,136,136
     * gives x = 0x888888 and the string #FF888888.
     */
    int InitButton(int r, int rv, int gv, int bv) {
        Button b=(Button) findViewById(r);
        int x=(rv<<16)+(gv<<8)+(bv<<0);
        String str = "#FF" + String.format("%06x", x);
        int color = Color.parseColor(str);
        b.setBackgroundColor(color);
        return color;
    }

    /**
     * Default palette: each call paints a button and stores its colour in the matching slot field.
     * Slots 10..15 and 22..27 start black, and 28..33 start grey with 136 in each channel.
     */
    void SetPallette() {
        //colors
        CColor1 = InitButton(R.id.CC1, 255, 0, 0);
        CColor2 = InitButton(R.id.CC2, 0, 255, 0);
        CColor3 = InitButton(R.id.CC3, 0, 0, 255);
        CColor4 = InitButton(R.id.CC4, 255, 255, 0);
        CColor5 = InitButton(R.id.CC5, 255, 0, 255);
        CColor6 = InitButton(R.id.CC6, 0, 255, 255);
        CColor7 = InitButton(R.id.CC7, 255, 255, 255);
        CColor8 = InitButton(R.id.CC8, 136, 136, 136);
        CColor9 = InitButton(R.id.CCP1, 255, 0, 0);
        CColor10 = InitButton(R.id.CCOV1, 0, 0, 0);
        CColor11 = InitButton(R.id.CCOV2, 0, 0, 0);
        CColor12 = InitButton(R.id.CCOV3, 0, 0, 0);
        CColor13 = InitButton(R.id.CCOV4, 0, 0, 0);
        CColor14 = InitButton(R.id.CCOV5, 0, 0, 0);
        CColor15 = InitButton(R.id.CCOV6, 0, 0, 0);
        CColor16 = InitButton(R.id.CCOVT1, 0, 0, 255);
        CColor17 = InitButton(R.id.CCOVT2, 255, 0, 0);
        CColor18 = InitButton(R.id.CCOVT3, 255, 255, 0);
        CColor19 = InitButton(R.id.CCOVT4, 0, 0, 255);
        CColor20 = InitButton(R.id.CCOVT5, 0, 255, 0);
        CColor21 = InitButton(R.id.CCOVT6, 255, 0, 0);
        CColor22 = InitButton(R.id.CCBAC1, 0, 0, 0);
        CColor23 = InitButton(R.id.CCBAC2, 0, 0, 0);
        CColor24 = InitButton(R.id.CCBAC3, 0, 0, 0);
        CColor25 = InitButton(R.id.CCBAC4, 0, 0, 0);
        CColor26 = InitButton(R.id.CCBAC5, 0, 0, 0);
        CColor27 = InitButton(R.id.CCBAC6, 0, 0, 0);
        CColor28 = InitButton(R.id.CCBACT1, 136, 136, 136);
        CColor29 = InitButton(R.id.CCBACT2, 136, 136, 136);
        CColor30 = InitButton(R.id.CCBACT3, 136, 136, 136);
        CColor31 = InitButton(R.id.CCBACT4, 136, 136, 136);
        CColor32 = InitButton(R.id.CCBACT5, 136, 136, 136);
        CColor33 = InitButton(R.id.CCBACT6, 136, 136, 136);
    }

    /**
     * Fills the three spinners from R.array.rgb_list and selects rv, gv and bv. These are list
     * indexes, not channel values. Each spinner gets a new adapter, so any earlier choice is
     * discarded.
     */
    void InitSpin(int r, int g, int b, int rv, int gv, int bv)
    {Spinner whspin;
    ArrayAdapter<CharSequence> whadapter;

        whspin = (Spinner) findViewById(r);
        whadapter = ArrayAdapter.createFromResource( this,R.array.rgb_list,android.R.layout.simple_spinner_item);
        whadapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        whspin.setAdapter(whadapter);
        whspin.setOnItemSelectedListener(this);
        whspin.setSelection(rv);

        whspin = (Spinner) findViewById(g);
        whadapter = ArrayAdapter.createFromResource( this,R.array.rgb_list,android.R.layout.simple_spinner_item);
        whadapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        whspin.setAdapter(whadapter);
        whspin.setOnItemSelectedListener(this);
        whspin.setSelection(gv);

        whspin = (Spinner) findViewById(b);
        whadapter = ArrayAdapter.createFromResource( this,R.array.rgb_list,android.R.layout.simple_spinner_item);
        whadapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        whspin.setAdapter(whadapter);
        whspin.setOnItemSelectedListener(this);
        whspin.setSelection(bv);
    }

    /**
     * Builds the settings frame from the static colours and the on-screen fields and sends it over
     * TCP on a new thread, since Android does not allow network I/O on the main thread. The views
     * are read from that worker thread. Nothing is sent when Wi-Fi is off or a number field fails
     * to parse, and the caller gets no result either way.
     */
    public void SendUPD() {
        new Thread(new Runnable() {
            public void run() {
                try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // With Wi-Fi disabled the thread ends without sending anything and without
                // reporting.
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipInt = wifiInfo.getIpAddress();
                    String ip = Other.SERVER_IP;
                    try { ip = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipInt).array()).getHostAddress();
                    } catch (UnknownHostException e) { e.printStackTrace();}
                    // The address used for sending is the controller's. The value derived from the
                    // Wi-Fi connection just above is replaced before any use.
                    ip=Other.SERVER_IP;

                    // 200 bytes leaves room for the 154-byte body plus the six trailing bytes. len
                    // is the write position and, at the end, the body length.
                    byte[] sd = new byte[200];
                    int len = 7;
                    // Fixed seven-byte header. sd[4] starts at 7 and is overwritten with the final
                    // body length just before the checksum is computed.
                    sd[0] = 0x55; sd[1] = 0x01; sd[2] = 0x00; sd[3] = 0x00; sd[4] = (byte) len; sd[5] = 0x00; sd[6] = 0x24;

                    EditText et = (EditText) findViewById(R.id.cc_cardcount);
                    String txt = et.getText().toString();
                    // Non-digits are stripped, so 1a2 gives 12 and a minus sign is lost. Text with
                    // no digits throws NumberFormatException, which is caught below. The byte cast
                    // keeps the low 8 bits, so 300 is sent as 44.
                    int ccvar = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                    sd[len] = (byte) ccvar; len = len + 1;

                    int m = 1;
                    EditText et1 = (EditText) findViewById(R.id.cc_cnt);
                    String txt1 = et1.getText().toString();
                    // The sign comes only from a leading '-', because the digit filter removes it.
                    // The value is sent as 16 bits, low byte first: -5 becomes 0xFB then 0xFF, and
                    // 1000 becomes 0xE8 then 0x03.
                    if (txt1.startsWith("-")) m = -1;
                    ccvar = Integer.parseInt(txt1.replaceAll("[\\D]", ""))*m;
                    sd[len] = (byte) ((ccvar & 0xFF)); len = len + 1;
                    sd[len] = (byte) ((0xFF00 & ccvar) >> 8); len = len + 1;

                    // Colours go out as R, G, B with alpha dropped: slot 9 first, then slots 1..8
                    // and 10..21, the same order SaveSettings uses. After slot 21, len is 73.
                    sd[len] = (byte) ((CColor9 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor9 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor9 >> 0) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor1 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor1 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor1 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor2 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor2 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor2 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor3 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor3 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor3 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor4 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor4 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor4 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor5 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor5 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor5 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor6 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor6 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor6 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor7 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor7 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor7 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor8 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor8 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor8 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor10 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor10 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor10 >> 0) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor11 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor11 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor11 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor12 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor12 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor12 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor13 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor13 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor13 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor14 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor14 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor14 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor15 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor15 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor15 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor16 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor16 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor16 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor17 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor17 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor17 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor18 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor18 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor18 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor19 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor19 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor19 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor20 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor20 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor20 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor21 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor21 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor21 >> 0) & 0xFF); len = len + 1;
                    // Each of the six symbol boxes becomes one byte through FilterStringValue.
                    // Text such as #x, a '#' with no digits after it, throws NumberFormatException
                    // and also stops the send.
                    txt1 = ((EditText) findViewById(R.id.cc_symt1)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.cc_symt2)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.cc_symt3)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.cc_symt4)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.cc_symt5)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.cc_symt6)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;

                    // Slots 22..33 follow in the same R, G, B order, then the CCBSYM and CCPRI
                    // boxes as symbol bytes; len reaches 127 after CCPRI6.
                    sd[len] = (byte) ((CColor22 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor22 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor22 >> 0) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor23 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor23 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor23 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor24 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor24 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor24 >> 0) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor25 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor25 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor25 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor26 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor26 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor26 >> 0) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor27 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor27 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor27 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor28 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor28 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor28 >> 0) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor29 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor29 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor29 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor30 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor30 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor30 >> 0) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor31 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor31 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor31 >> 0) & 0xFF); len = len + 1;

                    sd[len] = (byte) ((CColor32 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor32 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor32 >> 0) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor33 >> 16) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor33 >> 8) & 0xFF); len = len + 1;
                    sd[len] = (byte) ((CColor33 >> 0) & 0xFF); len = len + 1;

                    txt1 = ((EditText) findViewById(R.id.CCBSYM1)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.CCBSYM2)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.CCBSYM3)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.CCBSYM4)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.CCBSYM5)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.CCBSYM6)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;

                    txt1 = ((EditText) findViewById(R.id.CCPRI1)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.CCPRI2)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.CCPRI3)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.CCPRI4)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.CCPRI5)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;
                    txt1 = ((EditText) findViewById(R.id.CCPRI6)).getText().toString();
                    sd[len] = (byte) FilterStringValue(txt1); len = len + 1;

                    // These three use the same digits-only parse and byte cast as the card count.
                    // The frame order (lives, load, speed, mode byte, base, error, pencnt, cmax,
                    // cmin) differs from the file order in SaveSettings, so the two layouts cannot
                    // share field positions.
                    sd[len] = (byte) Integer.parseInt(((EditText) findViewById(R.id.cc_lives)).getText().toString().replaceAll("[\\D]", "")); len = len + 1;
                    sd[len] = (byte) Integer.parseInt(((EditText) findViewById(R.id.cc_load)).getText().toString().replaceAll("[\\D]", "")); len = len + 1;
                    sd[len] = (byte) Integer.parseInt(((EditText) findViewById(R.id.cc_speed)).getText().toString().replaceAll("[\\D]", "")); len = len + 1;

                    // Mode bits: cc_random is 1, cc_fixed is 2 and cc_match is 4. With all three
                    // checked the byte is 7.
                    CheckBox cb1=(CheckBox)findViewById(R.id.cc_random);
                    ccvar=0;
                    if (cb1.isChecked())  ccvar=ccvar+1;
                    CheckBox cb11=(CheckBox)findViewById(R.id.cc_fixed);
                    if (cb11.isChecked()) ccvar+=2;
                    CheckBox cb12=(CheckBox)findViewById(R.id.cc_match);
                    if (cb12.isChecked()) ccvar+=4;

                    sd[len] = (byte) ccvar; len = len + 1;
                    sd[len] = (byte) Integer.parseInt(((EditText) findViewById(R.id.cc_base)).getText().toString().replaceAll("[\\D]", "")); len = len + 1;
                    sd[len] = (byte) Integer.parseInt(((EditText) findViewById(R.id.cc_error)).getText().toString().replaceAll("[\\D]", "")); len = len + 1;
                    sd[len] = (byte) Integer.parseInt(((EditText) findViewById(R.id.cc_pencnt)).getText().toString().replaceAll("[\\D]", "")); len = len + 1;
                    sd[len] = (byte) Integer.parseInt(((EditText) findViewById(R.id.cc_cmax)).getText().toString().replaceAll("[\\D]", "")); len = len + 1;
                    sd[len] = (byte) Integer.parseInt(((EditText) findViewById(R.id.cc_cmin)).getText().toString().replaceAll("[\\D]", "")); len = len + 1;

                    // Two four-bit masks from the cc_fr and cc_ar boxes, each box worth 1, 2, 4 or
                    // 8 as its id ends. For example, cc_fr1 and cc_fr4 checked give 5.
                    ccvar=0;
                    CheckBox cbfan1=(CheckBox)findViewById(R.id.cc_fr1);
                    if (cbfan1.isChecked())  ccvar=ccvar+1;
                    cbfan1=(CheckBox)findViewById(R.id.cc_fr2);if (cbfan1.isChecked()) ccvar+=2;
                    cbfan1=(CheckBox)findViewById(R.id.cc_fr4);if (cbfan1.isChecked()) ccvar+=4;
                    cbfan1=(CheckBox)findViewById(R.id.cc_fr8);if (cbfan1.isChecked()) ccvar+=8;
                    sd[len] = (byte) ccvar; len = len + 1;

                    ccvar=0;
                    cbfan1=(CheckBox)findViewById(R.id.cc_ar1);
                    if (cbfan1.isChecked())  ccvar=ccvar+1;
                    cbfan1=(CheckBox)findViewById(R.id.cc_ar2);if (cbfan1.isChecked()) ccvar+=2;
                    cbfan1=(CheckBox)findViewById(R.id.cc_ar4);if (cbfan1.isChecked()) ccvar+=4;
                    cbfan1=(CheckBox)findViewById(R.id.cc_ar8);if (cbfan1.isChecked()) ccvar+=8;
                    sd[len] = (byte) ccvar; len = len + 1;

                    // Constant bytes not taken from any field: six pairs from 01 00 to 06 00, then
                    // 00, 05 and 0A, at positions 138..152. Changing their count moves every later
                    // byte and changes the length written into sd[4].
                    sd[len] = (byte) 0x01; len = len + 1;sd[len] = (byte) 0x00; len = len + 1;
                    sd[len] = (byte) 0x02; len = len + 1;sd[len] = (byte) 0x00; len = len + 1;
                    sd[len] = (byte) 0x03; len = len + 1;sd[len] = (byte) 0x00; len = len + 1;
                    sd[len] = (byte) 0x04; len = len + 1;sd[len] = (byte) 0x00; len = len + 1;
                    sd[len] = (byte) 0x05; len = len + 1;sd[len] = (byte) 0x00; len = len + 1;
                    sd[len] = (byte) 0x06; len = len + 1;sd[len] = (byte) 0x00; len = len + 1;
                    sd[len] = (byte) 0x00; len = len + 1;
                    sd[len] = (byte) 0x05; len = len + 1; sd[len] = (byte) 0x0A; len = len + 1;

                    ccvar=0;
                    // Bit 0 is cc_12vg and bit 1 is cc_12vr. This is the last body byte, at index
                    // 153.
                    CheckBox lgreen=(CheckBox)findViewById(R.id.cc_12vg);
                    if (lgreen.isChecked())  ccvar=ccvar+1;
                    CheckBox lred=(CheckBox)findViewById(R.id.cc_12vr);
                    if (lred.isChecked()) ccvar=ccvar+2;

                    sd[len] = (byte) ccvar; len = len + 1;

                    // The length is patched before GetCRC so that the checksum covers the final
                    // value, 154 for this layout. As a signed Java byte it is stored as -102 but
                    // goes on the wire as 0x9A.
                    sd[4] = (byte) len;
                    // Only the low 32 bits of the returned long are sent, most significant byte
                    // first, followed by CR and LF. These six bytes are outside both the checksum
                    // and the length in sd[4].
                    long crc = CRC.GetCRC(sd, len);
                    sd[len] = (byte) ((crc >> 24) & 0xFF);
                    sd[len + 1] = (byte) ((crc >> 16) & 0xFF);
                    sd[len + 2] = (byte) ((crc >> 8) & 0xFF);
                    sd[len + 3] = (byte) ((crc >> 0) & 0xFF);
                    sd[len + 4] = (byte) 0x0D;
                    sd[len + 5] = (byte) 0x0A;

                    byte rec[] = new byte[100];

                    // Count sent = payload + 4 CRC bytes + CR LF. For the standard layout that is
                    // 154 + 6 = 160 bytes, sent to the controller's port at the address held in ip.
                    ColCard.SendRec(ip, Other.SERVER_PORT, sd,len + 4+2, rec);
                }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    // A number field that does not parse, or a bare "#" symbol, ends this thread,
                    // and nothing is sent.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Turns a symbol box into one byte. Empty text, or a first character that is neither a letter
     * nor a digit, gives 0x25. A digit gives its value 0..9 and a letter gives 10..35 in either
     * case, so a and A both give 10. Only the first character counts unless the text starts with
     * '#', so B7 gives 11.
     */
    int FilterStringValue(String txt){
        if (txt.isEmpty()) return 0x25;
        String a=txt.toUpperCase();
        char[] v = a.toCharArray();
        if (v[0] == '#') {// "#n" returns n for 1..49, otherwise 0x2A
            String regex = "#";
            // #12 splits into an empty string and "12", and only the second part is read, with
            // non-digits stripped, so #1x2 gives 12. With nothing after '#' the array has no
            // second element and the index throws; with no digits parseInt throws. Only SendUPD
            // catches these.
            String[] myArray = a.split(regex);
            int segid = Integer.parseInt(myArray[1].replaceAll("[\\D]", ""));
            if ((segid > 49) | (segid <= 0)                 ) segid=0x2A;
            return segid;
        } else {
            int vv=v[0];
            // Codes 0x30..0x39 are '0'..'9' and 0x41..0x5A are 'A'..'Z'. The earlier toUpperCase
            // moves lowercase letters into the second range.
            if ((vv>=0x30) & (vv<=0x39)) return vv-0x30;
            if ((vv<=0x5A) & (vv>=0x41)) {vv=vv-0x41+10;return vv;}
        }
        return 0x25;
    }

    /**
     * Opens a TCP connection, writes the first len bytes of sta, and closes. No reply is read, and
     * rec is left unchanged. The result is true only if the connect and write finished without an
     * exception.
     */
    static boolean SendRec(String ip, int port, byte sta[], int len, byte[] rec) {

        boolean isdata = false;
        // The constructor resolves the host and connects before the body runs, blocking the
        // calling thread. Try-with-resources closes the socket on every path, including after the
        // explicit close below.
        try (Socket client = new Socket(ip, port)) {

            client.setKeepAlive(true);
            InputStream inputStream = client.getInputStream();
            OutputStream outputStream = client.getOutputStream();
            // Writes exactly len bytes from the start of sta; the array must hold at least that
            // many.
            outputStream.write(sta, 0, len);
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            client.close();
            isdata = true;
        } catch (final UnknownHostException e) { e.printStackTrace();
        } catch (final IOException e) { e.printStackTrace(); }
        return (isdata);
    }

    /**
     * Index 3 is the one SelectB uses for a channel of 0, so this applies that entry to all three
     * channels of the slot in cc_id. With no valid slot number there, only the spinners change.
     */
    void ClearPen() {
        InitSpin(R.id.cc_r1, R.id.cc_g1, R.id.cc_b1, 3, 3, 3);
        ColorUpdate();
    }

    /**
     * Applies the spinner colour to the slot number typed in cc_id, on that slot's own button. An
     * empty or digit-free field, or a number outside 1..33, does nothing.
     */
    void ColorUpdate() {
        int rv,gv,bv;

        // The slot comes from the box SelectB fills, or from whatever the user typed there.
        EditText et = (EditText) findViewById(R.id.cc_id);
        String txt = et.getText().toString();
        // Non-digits are stripped, so "#5" is slot 5. Text with no digits at all does nothing.
        if (txt.replaceAll("[\\D]", "").isEmpty()) return;
        int segid = Integer.parseInt(txt.replaceAll("[\\D]", ""));
        if ((segid <= 0) | (segid > 33)) return;

        String res_r, res_g, res_b;

        Spinner spiA = (Spinner) findViewById(R.id.cc_r1);
        res_r = spiA.getSelectedItem().toString();
        res_g = ((Spinner) findViewById(R.id.cc_g1)).getSelectedItem().toString();
        res_b = ((Spinner) findViewById(R.id.cc_b1)).getSelectedItem().toString();
        // Each spinner entry must begin with two hex digits, which give the channel; an entry
        // starting with 88 yields 136. A shorter entry or non-hex text throws here, on the UI
        // thread.
        rv = Integer.parseInt(res_r.substring(0, 2),16);
        gv = Integer.parseInt(res_g.substring(0, 2),16);
        bv = Integer.parseInt(res_b.substring(0, 2),16);

        // Exactly one line matches. It paints that slot's button and stores the returned
        // 0xFFRRGGBB in the slot's field. The pairing of slot and button must match SetPallette.
        if (segid==1) CColor1 =InitButton(R.id.CC1,rv,gv,bv);
        if (segid==2) CColor2 =InitButton(R.id.CC2,rv,gv,bv);
        if (segid==3) CColor3 =InitButton(R.id.CC3,rv,gv,bv);
        if (segid==4) CColor4 =InitButton(R.id.CC4,rv,gv,bv);
        if (segid==5) CColor5 =InitButton(R.id.CC5,rv,gv,bv);
        if (segid==6) CColor6 =InitButton(R.id.CC6,rv,gv,bv);
        if (segid==7) CColor7 =InitButton(R.id.CC7,rv,gv,bv);
        if (segid==8) CColor8 =InitButton(R.id.CC8,rv,gv,bv);
        if (segid==9) CColor9 =InitButton(R.id.CCP1,rv,gv,bv);
        if (segid==10) CColor10 =InitButton(R.id.CCOV1,rv,gv,bv);
        if (segid==11) CColor11 =InitButton(R.id.CCOV2,rv,gv,bv);
        if (segid==12) CColor12 =InitButton(R.id.CCOV3,rv,gv,bv);
        if (segid==13) CColor13 =InitButton(R.id.CCOV4,rv,gv,bv);
        if (segid==14) CColor14 =InitButton(R.id.CCOV5,rv,gv,bv);
        if (segid==15) CColor15 =InitButton(R.id.CCOV6,rv,gv,bv);
        if (segid==16) CColor16 =InitButton(R.id.CCOVT1,rv,gv,bv);
        if (segid==17) CColor17 =InitButton(R.id.CCOVT2,rv,gv,bv);
        if (segid==18) CColor18 =InitButton(R.id.CCOVT3,rv,gv,bv);
        if (segid==19) CColor19 =InitButton(R.id.CCOVT4,rv,gv,bv);
        if (segid==20) CColor20 =InitButton(R.id.CCOVT5,rv,gv,bv);
        if (segid==21) CColor21 =InitButton(R.id.CCOVT6,rv,gv,bv);
        if (segid==22) CColor22 =InitButton(R.id.CCBAC1,rv,gv,bv);
        if (segid==23) CColor23 =InitButton(R.id.CCBAC2,rv,gv,bv);
        if (segid==24) CColor24 =InitButton(R.id.CCBAC3,rv,gv,bv);
        if (segid==25) CColor25 =InitButton(R.id.CCBAC4,rv,gv,bv);
        if (segid==26) CColor26 =InitButton(R.id.CCBAC5,rv,gv,bv);
        if (segid==27) CColor27 =InitButton(R.id.CCBAC6,rv,gv,bv);
        if (segid==28) CColor28 =InitButton(R.id.CCBACT1,rv,gv,bv);
        if (segid==29) CColor29 =InitButton(R.id.CCBACT2,rv,gv,bv);
        if (segid==30) CColor30 =InitButton(R.id.CCBACT3,rv,gv,bv);
        if (segid==31) CColor31 =InitButton(R.id.CCBACT4,rv,gv,bv);
        if (segid==32) CColor32 =InitButton(R.id.CCBACT5,rv,gv,bv);
        if (segid==33) CColor33 =InitButton(R.id.CCBACT6,rv,gv,bv);
    }

    /**
     * Serialises the screen into one string of 65 fields, each followed by ';', and overwrites
     * cc.txt with it. Positions: 0 card count, 1 cnt, 2..10 slots 9 and 1..8, 11..22 slots 10..21,
     * 23..28 cc_symt, 29..40 slots 22..33, 41..46 CCBSYM, 47..52 CCPRI, 53 mode bits, 54..61
     * number boxes, 62..64 the three masks. RestoreSettings reads by these indexes, so both must
     * change together.
     */
    void SaveSettings ()
    {   String s="";
        try {
        EditText et = (EditText) findViewById(R.id.cc_cardcount);
        String txt = et.getText().toString();
        // Only these two boxes are parsed, and strictly: -5 is accepted and stored as -5, while an
        // empty box or 5a throws and nothing is saved. The other number boxes are stored as typed.
        s+=Integer.parseInt(txt)+";";

        txt = ((EditText) findViewById(R.id.cc_cnt)).getText().toString();
        s+=Integer.parseInt(txt)+";";

        // Colours are written as signed decimal ints with alpha included. Red, 0xFFFF0000, is
        // stored as -65536, and RestoreSettings recovers the channels by shifting and masking.
        s+=CColor9+";";
        s+=CColor1+";";
        s+=CColor2+";";
        s+=CColor3+";";
        s+=CColor4+";";
        s+=CColor5+";";
        s+=CColor6+";";
        s+=CColor7+";";
        s+=CColor8+";";


        s+=CColor10+";";
        s+=CColor11+";";
        s+=CColor12+";";
        s+=CColor13+";";
        s+=CColor14+";";
        s+=CColor15+";";

        s+=CColor16+";";
        s+=CColor17+";";
        s+=CColor18+";";
        s+=CColor19+";";
        s+=CColor20+";";
        s+=CColor21+";";

        txt = ((EditText) findViewById(R.id.cc_symt1)).getText().toString();
        // Text goes in verbatim. A ';' typed in any text box adds a field and shifts every later
        // index on restore. An empty box still leaves an empty field in place, because the last
        // field is always a number and String.split drops only trailing empty strings.
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.cc_symt2)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.cc_symt3)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.cc_symt4)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.cc_symt5)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.cc_symt6)).getText().toString();
        s+=txt+";";

        s+=CColor22+";";
        s+=CColor23+";";
        s+=CColor24+";";
        s+=CColor25+";";
        s+=CColor26+";";
        s+=CColor27+";";

        s+=CColor28+";";
        s+=CColor29+";";
        s+=CColor30+";";
        s+=CColor31+";";
        s+=CColor32+";";
        s+=CColor33+";";

        txt = ((EditText) findViewById(R.id.CCBSYM1)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.CCBSYM2)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.CCBSYM3)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.CCBSYM4)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.CCBSYM5)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.CCBSYM6)).getText().toString();
        s+=txt+";";

        txt = ((EditText) findViewById(R.id.CCPRI1)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.CCPRI2)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.CCPRI3)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.CCPRI4)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.CCPRI5)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.CCPRI6)).getText().toString();
        s+=txt+";";

        // Same bit layout as the mode byte in SendUPD: cc_random 1, cc_fixed 2, cc_match 4.
        int fanmask=0;
        CheckBox cb1=(CheckBox)findViewById(R.id.cc_random);
        if (cb1.isChecked())  fanmask=fanmask+1;
        CheckBox cb11=(CheckBox)findViewById(R.id.cc_fixed);
        if (cb11.isChecked()) fanmask+=2;
        CheckBox cb12=(CheckBox)findViewById(R.id.cc_match);
        if (cb12.isChecked()) fanmask+=4;
        s+=fanmask+";";

        // Unlike the frame, this order puts pencnt right after lives and ends with base and error.
        txt = ((EditText) findViewById(R.id.cc_lives)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.cc_pencnt)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.cc_load)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.cc_speed)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.cc_cmax)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.cc_cmin)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.cc_base)).getText().toString();
        s+=txt+";";
        txt = ((EditText) findViewById(R.id.cc_error)).getText().toString();
        s+=txt+";";

        // The cc_fr mask, the cc_ar mask and the two cc_12v boxes, each stored as a small decimal
        // number (0..15, 0..15 and 0..3).
        fanmask=0;
        CheckBox cbfan1=(CheckBox)findViewById(R.id.cc_fr1);if (cbfan1.isChecked()) fanmask++;
        cbfan1=(CheckBox)findViewById(R.id.cc_fr2);if (cbfan1.isChecked()) fanmask+=2;
        cbfan1=(CheckBox)findViewById(R.id.cc_fr4);if (cbfan1.isChecked()) fanmask+=4;
        cbfan1=(CheckBox)findViewById(R.id.cc_fr8);if (cbfan1.isChecked()) fanmask+=8;
        s+=fanmask+";";
        fanmask=0;
        CheckBox cbfan2=(CheckBox)findViewById(R.id.cc_ar1);if (cbfan2.isChecked()) fanmask++;
        cbfan2=(CheckBox)findViewById(R.id.cc_ar2);if (cbfan2.isChecked()) fanmask+=2;
        cbfan2=(CheckBox)findViewById(R.id.cc_ar4);if (cbfan2.isChecked()) fanmask+=4;
        cbfan2=(CheckBox)findViewById(R.id.cc_ar8);if (cbfan2.isChecked()) fanmask+=8;
        s+=fanmask+";";
        fanmask=0;

        CheckBox lgreen=(CheckBox)findViewById(R.id.cc_12vg);if (lgreen.isChecked()) fanmask=fanmask+1;
        CheckBox lred=(CheckBox)findViewById(R.id.cc_12vr);if (lred.isChecked()) fanmask=fanmask+2;
        s+=fanmask+";";
        } catch (NumberFormatException e) {
            // A number box that does not parse saves nothing.
            return;
        }

        // getFilesDir is the app's private storage, and FileOutputStream truncates, so each save
        // replaces the whole file. getBytes uses the platform charset, UTF-8 on Android, but
        // GetLastSettings reads single bytes, so only ASCII text returns unchanged.
        File dir = getFilesDir();
        File file = new File(dir, FILE1_NAME);
        try (FileOutputStream fos = new FileOutputStream(file))
        { fos.write(s.getBytes()); }
        catch (IOException e)
        { Log.e("MainActivity", "Error writing to file", e); }

    }

    /**
     * Truncates cc.txt to zero bytes instead of deleting it. GetLastSettings then returns an empty
     * string and the next onCreate shows the defaults.
     */
    void DeleteSettings ()
    { File dir = getFilesDir();
        File file = new File(dir,FILE1_NAME);
        try
        { String s="";
            try (FileOutputStream fos = new FileOutputStream(file))
            { fos.write(s.getBytes()); }
        }
        catch (IOException e)
        { Log.e("MainActivity", "Error writing to file", e); }
    }

    /**
     * Reverses SaveSettings by field index. The string must hold at least 65 fields: a missing
     * field throws ArrayIndexOutOfBoundsException and a non-numeric number field throws
     * NumberFormatException. Neither is caught here, and onCreate is the caller.
     */
    void RestoreSettings (String ls)
    {  String[] fields=ls.split(";");

        int x= Integer.parseInt(fields[0]);
        EditText et = (EditText) findViewById(R.id.cc_cardcount);
        et.setText(String.valueOf(x));

        x= Integer.parseInt(fields[1]);
        et = (EditText) findViewById(R.id.cc_cnt);
        et.setText(String.valueOf(x));

        // Each colour field is split into channels and repainted through InitButton, which sets
        // alpha back to FF. A stored -65536 gives 255,0,0.
        x=Integer.parseInt(fields[2]);
        CColor9 =InitButton(R.id.CCP1,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[3]);
        CColor1 =InitButton(R.id.CC1,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[4]);
        CColor2 =InitButton(R.id.CC2,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[5]);
        CColor3 =InitButton(R.id.CC3,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[6]);
        CColor4 =InitButton(R.id.CC4,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[7]);
        CColor5 =InitButton(R.id.CC5,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[8]);
        CColor6 =InitButton(R.id.CC6,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[9]);
        CColor7 =InitButton(R.id.CC7,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[10]);
        CColor8 =InitButton(R.id.CC8,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);

        x=Integer.parseInt(fields[11]);
        CColor10 =InitButton(R.id.CCOV1,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[12]);
        CColor11 =InitButton(R.id.CCOV2,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[13]);
        CColor12 =InitButton(R.id.CCOV3,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[14]);
        CColor13 =InitButton(R.id.CCOV4,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[15]);
        CColor14 =InitButton(R.id.CCOV5,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[16]);
        CColor15 =InitButton(R.id.CCOV6,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);

        x=Integer.parseInt(fields[17]);
        CColor16 =InitButton(R.id.CCOVT1,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[18]);
        CColor17 =InitButton(R.id.CCOVT2,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[19]);
        CColor18 =InitButton(R.id.CCOVT3,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[20]);
        CColor19 =InitButton(R.id.CCOVT4,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[21]);
        CColor20 =InitButton(R.id.CCOVT5,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[22]);
        CColor21 =InitButton(R.id.CCOVT6,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);

        String xx;

        // Symbol text is restored as saved, not as the byte FilterStringValue makes of it.
        xx=fields[23];
        et= (EditText) findViewById(R.id.cc_symt1);
        et.setText(xx);
        xx=fields[24];
        et= (EditText) findViewById(R.id.cc_symt2);
        et.setText(xx);
        xx=fields[25];
        et= (EditText) findViewById(R.id.cc_symt3);
        et.setText(xx);
        xx=fields[26];
        et= (EditText) findViewById(R.id.cc_symt4);
        et.setText(xx);
        xx=fields[27];
        et= (EditText) findViewById(R.id.cc_symt5);
        et.setText(xx);
        xx=fields[28];
        et= (EditText) findViewById(R.id.cc_symt6);
        et.setText(xx);

        x=Integer.parseInt(fields[29]);
        CColor22 =InitButton(R.id.CCBAC1,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[30]);
        CColor23 =InitButton(R.id.CCBAC2,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[31]);
        CColor24 =InitButton(R.id.CCBAC3,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[32]);
        CColor25 =InitButton(R.id.CCBAC4,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[33]);
        CColor26 =InitButton(R.id.CCBAC5,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[34]);
        CColor27 =InitButton(R.id.CCBAC6,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);

        x=Integer.parseInt(fields[35]);
        CColor28 =InitButton(R.id.CCBACT1,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[36]);
        CColor29 =InitButton(R.id.CCBACT2,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[37]);
        CColor30 =InitButton(R.id.CCBACT3,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[38]);
        CColor31 =InitButton(R.id.CCBACT4,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[39]);
        CColor32 =InitButton(R.id.CCBACT5,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);
        x=Integer.parseInt(fields[40]);
        CColor33 =InitButton(R.id.CCBACT6,(x>>16)&0xff,(x>>8)&0xff, (x>>0)&0xff);

        xx=fields[41];
        et= (EditText) findViewById(R.id.CCBSYM1);
        et.setText(xx);
        xx=fields[42];
        et= (EditText) findViewById(R.id.CCBSYM2);
        et.setText(xx);
        xx=fields[43];
        et= (EditText) findViewById(R.id.CCBSYM3);
        et.setText(xx);
        xx=fields[44];
        et= (EditText) findViewById(R.id.CCBSYM4);
        et.setText(xx);
        xx=fields[45];
        et= (EditText) findViewById(R.id.CCBSYM5);
        et.setText(xx);
        xx=fields[46];
        et= (EditText) findViewById(R.id.CCBSYM6);
        et.setText(xx);

        xx=fields[47];
        et= (EditText) findViewById(R.id.CCPRI1);
        et.setText(xx);
        xx=fields[48];
        et= (EditText) findViewById(R.id.CCPRI2);
        et.setText(xx);
        xx=fields[49];
        et= (EditText) findViewById(R.id.CCPRI3);
        et.setText(xx);
        xx=fields[50];
        et= (EditText) findViewById(R.id.CCPRI4);
        et.setText(xx);
        xx=fields[51];
        et= (EditText) findViewById(R.id.CCPRI5);
        et.setText(xx);
        xx=fields[52];
        et= (EditText) findViewById(R.id.CCPRI6);
        et.setText(xx);

        x=Integer.parseInt(fields[53]);

        // Bits only check boxes; a clear bit leaves the layout's state. With mask 5, cc_random and
        // cc_match are checked and cc_fixed keeps its default.
        CheckBox cb1=(CheckBox)findViewById(R.id.cc_random);if ((x&1)>0) cb1.setChecked(true);
        cb1=(CheckBox)findViewById(R.id.cc_fixed);if ((x&2)>0) cb1.setChecked(true);
        cb1=(CheckBox)findViewById(R.id.cc_match);if ((x&4)>0) cb1.setChecked(true);

        // SaveSettings stores these boxes as typed, so they come back as text.
        xx=fields[54];
        et= (EditText) findViewById(R.id.cc_lives);
        et.setText(xx);
        xx=fields[55];
        et= (EditText) findViewById(R.id.cc_pencnt);
        et.setText(xx);
        xx=fields[56];
        et= (EditText) findViewById(R.id.cc_load);
        et.setText(xx);
        xx=fields[57];
        et= (EditText) findViewById(R.id.cc_speed);
        et.setText(xx);
        xx=fields[58];
        et= (EditText) findViewById(R.id.cc_cmax);
        et.setText(xx);
        xx=fields[59];
        et= (EditText) findViewById(R.id.cc_cmin);
        et.setText(xx);
        xx=fields[60];
        et= (EditText) findViewById(R.id.cc_base);
        et.setText(xx);
        xx=fields[61];
        et= (EditText) findViewById(R.id.cc_error);
        et.setText(xx);


        // Fields 62 and 63 are the four-bit cc_fr and cc_ar sets. Bit n checks the box whose id
        // ends in 2 to the power n.
        x=Integer.parseInt(fields[62]);
        CheckBox cbfan=(CheckBox)findViewById(R.id.cc_fr1);if ((x&1)>0) cbfan.setChecked(true);
        cbfan=(CheckBox)findViewById(R.id.cc_fr2);if ((x&2)>0) cbfan.setChecked(true);
        cbfan=(CheckBox)findViewById(R.id.cc_fr4);if ((x&4)>0) cbfan.setChecked(true);
        cbfan=(CheckBox)findViewById(R.id.cc_fr8);if ((x&8)>0) cbfan.setChecked(true);

        x=Integer.parseInt(fields[63]);
        CheckBox cbfan1=(CheckBox)findViewById(R.id.cc_ar1);if ((x&1)>0) cbfan1.setChecked(true);
        cbfan1=(CheckBox)findViewById(R.id.cc_ar2);if ((x&2)>0) cbfan1.setChecked(true);
        cbfan1=(CheckBox)findViewById(R.id.cc_ar4);if ((x&4)>0) cbfan1.setChecked(true);
        cbfan1=(CheckBox)findViewById(R.id.cc_ar8);if ((x&8)>0) cbfan1.setChecked(true);

        // Last field: bit 0 is cc_12vg and bit 1 is cc_12vr.
        x=Integer.parseInt(fields[64]);
        CheckBox cb22=(CheckBox)findViewById(R.id.cc_12vg);if ((x&1)>0) cb22.setChecked(true);
        cb22=(CheckBox)findViewById(R.id.cc_12vr);if ((x&2)>0) cb22.setChecked(true);
    }

    /**
     * Returns the whole of cc.txt, or "" after DeleteSettings or when the file does not exist.
     */
    String GetLastSettings ()
    {   FileInputStream fin;
        try
        {fin = openFileInput(FILE1_NAME);}
        catch (FileNotFoundException e)
        {return "";} // no saved settings yet

        // Reads one byte at a time and widens each byte to a char, so a multi-byte UTF-8 character
        // comes back as several wrong chars; ASCII content is returned exactly.
        int value;
        String ls="";
        while (true)
        {
            // A read error is rethrown unchecked, which makes onCreate fail.
            try
            {value = fin.read();}
            catch (IOException e)
            {throw new RuntimeException(e);}

            // -1 marks the end of the file; an empty file leaves ls as an empty string.
            if (value == -1)
                break;
            ls= ls+ (Character.toString((char) value));
        }
        try {fin   .close();}
        catch (IOException e) { throw new RuntimeException(e);}
        return (ls);
    }
}
