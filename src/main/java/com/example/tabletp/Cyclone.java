/*
 * Lets the user set five segment colours and a background colour, counts, checkbox flags and
 * timing values for a pattern, keep them in a private file, and send them to a controller as one
 * binary frame over TCP. The six colours live in static fields. The select buttons put an id in
 * the id box and preset the three spinners, and UPDATE copies the spinner choices into the colour
 * with that id. SaveSettings and RestoreSettings write and read the same 19 semicolon-separated
 * fields, and DeleteSettings empties the file so that the next start uses the SetPallete defaults.
 * SendUPD reads the screen on a worker thread, packs the frame with a checksum and CR LF, and
 * hands it to SendRec.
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

/**
 * The colour fields below are static, so the last colours outlive this activity instance and are
 * seen by any later instance in the same process until onCreate restores or resets them.
 */
public class Cyclone extends AppCompatActivity  implements AdapterView.OnItemSelectedListener{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cyclone);

        // GetLastSettings returns an empty string both when no file exists and after
        // DeleteSettings has emptied it, and either case takes the default path below.
        String ls = GetLastSettings();
        setTitle("Cyclone");

        if (ls.isEmpty()) {
            SetPallete();
        } else {
            // RestoreSettings sets no spinners, so they are first given index 3 each here; on the
            // default path SetPallete does the same itself.
            InitSpin(R.id.cyc_r1,R.id.cyc_g1,R.id.cyc_b1,3,3,3);
            RestoreSettings(ls);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Button def = (Button) findViewById(R.id.CYCDEF);         // Default
        def.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DeleteSettings();
            }
        });

        // The select buttons map to ids as follows: cyc1 is 1, cyct1 to cyct4 are 2 to 5, and cyc2
        // is 6, the background.
        Button sel1 = (Button) findViewById(R.id.cyc1);         // select id 1
        sel1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(1);
            }
        });

        Button selb = (Button) findViewById(R.id.cyc2);         // select bg
        selb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(6);
            }
        });
        
        
        Button sel2 = (Button) findViewById(R.id.cyct1);         // select id 2
        sel2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(2);
            }
        });

        Button sel3 = (Button) findViewById(R.id.cyct2);         // select id 3
        sel3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(3);
            }
        });

        Button sel4 = (Button) findViewById(R.id.cyct3);         // select id 4
        sel4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(4);
            }
        });

        Button sel5 = (Button) findViewById(R.id.cyct4);         // select id 5
        sel5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SelectB(5);
            }
        });


        Button clear = (Button) findViewById(R.id.CYCCLR);         // Clear
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClearPen();
            }
        });

        // UPDATE is the only step that writes spinner choices into a colour; changing a spinner
        // alone changes nothing.
        Button colorupdate = (Button) findViewById(R.id.CYCUPD);         // UPDATE
        colorupdate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorUpdate();
            }
        });

        // SendUPD returns at once, and building and sending the frame happen on its own thread.
        Button send = (Button) findViewById(R.id.cyc_send);         // Send
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SendUPD();
            }
        });

        Button save = (Button) findViewById(R.id.CYCSAVE);         // Save
        save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SaveSettings();
            }
        });
    }

    /**
     * This activity is the listener for all three colour spinners, but both callbacks are empty,
     * so a selection is only read when ColorUpdate runs.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Colours are ARGB ints from Color.parseColor, always with alpha 0xFF; SendUPD sends only
     * their low three bytes, while SaveSettings stores the whole signed int.
     */
    static int Color0;
    static int Color1;
    static int Color2;
    static int Color3;
    static int Color4;
    /**
     * BColor is the background colour, selected as id 6 and sent after the timing values.
     */
    static int BColor;

    /**
     * Packs the three channels into 0xRRGGBB and prefixes an opaque alpha, then paints button r
     * and returns the colour. For example, 255, 255, 0 gives x = 0xFFFF00 and "#FFffff00", which
     * parses to 0xFFFFFF00, or -256 as an int. Each input must be 0 to 255, because a larger value
     * spills into the next channel.
     */
    int InitButton(int r, int rv, int gv, int bv) {
        Button b = (Button) findViewById(r);
        int x = (rv<<16)+(gv<<8)+(bv<<0);
        String str = "#FF"+String.format("%06x",x);
        int color1 = Color.parseColor(str);
        b.setBackgroundColor(color1);
        return color1;
    }

    /**
     * Resets every colour, spinner, box and checkbox to defaults: black background, then red,
     * green, blue, yellow and magenta for ids 1 to 5.
     */
    void SetPallete() {
        BColor = InitButton(R.id.cyc2,0,0,0);
        
        Color0 = InitButton(R.id.cyc1,255,0,0);
        Color1 = InitButton(R.id.cyct1,0,255,0);
        Color2 = InitButton(R.id.cyct2,0,0,255);
        Color3 = InitButton(R.id.cyct3,255,255,0);
        Color4 = InitButton(R.id.cyct4,255,0,255);
        InitSpin(R.id.cyc_r1,R.id.cyc_g1,R.id.cyc_b1,3,3,3);

        // Default counts and timings; cyc_s1 to cyc_s6 and cyc_t1 to cyc_t6 are later sent as six
        // pairs.
        EditText et = (EditText) findViewById(R.id.cyccount);
        et.setText(String.valueOf(30));
        et = (EditText) findViewById(R.id.t1count);
        et.setText(String.valueOf(10));
        et = (EditText) findViewById(R.id.t2count);
        et.setText(String.valueOf(20));
        et = (EditText) findViewById(R.id.t3count);
        et.setText(String.valueOf(30));
        et = (EditText) findViewById(R.id.t4count);
        et.setText(String.valueOf(40));
        et = (EditText) findViewById(R.id.cyc_s1);
        et.setText(String.valueOf(1));
        et = (EditText) findViewById(R.id.cyc_s2);
        et.setText(String.valueOf(2));
        et = (EditText) findViewById(R.id.cyc_s3);
        et.setText(String.valueOf(3));
        et = (EditText) findViewById(R.id.cyc_s4);
        et.setText(String.valueOf(4));
        et = (EditText) findViewById(R.id.cyc_s5);
        et.setText(String.valueOf(5));
        et = (EditText) findViewById(R.id.cyc_s6);
        et.setText(String.valueOf(6));
        et = (EditText) findViewById(R.id.cyc_t1);
        et.setText(String.valueOf(1));
        et = (EditText) findViewById(R.id.cyc_t2);
        et.setText(String.valueOf(1));
        et = (EditText) findViewById(R.id.cyc_t3);
        et.setText(String.valueOf(1));
        et = (EditText) findViewById(R.id.cyc_t4);
        et.setText(String.valueOf(1));
        et = (EditText) findViewById(R.id.cyc_t5);
        et.setText(String.valueOf(1));
        et = (EditText) findViewById(R.id.cyc_t6);
        et.setText(String.valueOf(1));

        et = (EditText) findViewById(R.id.cyc_base);
        et.setText(String.valueOf(5));
        et = (EditText) findViewById(R.id.cyc_range);
        et.setText(String.valueOf(10));

        
        
        
        CheckBox cb1= (CheckBox) findViewById(R.id.cycdir);
        cb1.setChecked(false);
        cb1= (CheckBox) findViewById(R.id.CB_T1);
        cb1.setChecked(false);
        cb1= (CheckBox) findViewById(R.id.CB_T2);
        cb1.setChecked(false);
        cb1= (CheckBox) findViewById(R.id.CB_T3);
        cb1.setChecked(false);
        cb1= (CheckBox) findViewById(R.id.CB_T4);
        cb1.setChecked(false);
        cb1= (CheckBox) findViewById(R.id.cyc_12vg);
        cb1.setChecked(false);
        cb1= (CheckBox) findViewById(R.id.cyc_12vr);
        cb1.setChecked(false);

        cb1= (CheckBox) findViewById(R.id.cyc_fr1);
        cb1.setChecked(false);
        cb1= (CheckBox) findViewById(R.id.cyc_fr2);
        cb1.setChecked(false);
        // Only cyc_fr4 starts checked, so the first fan mask sent or saved is 4.
        cb1= (CheckBox) findViewById(R.id.cyc_fr4);
        cb1.setChecked(true);
        cb1= (CheckBox) findViewById(R.id.cyc_fr8);
        cb1.setChecked(false);

        cb1= (CheckBox) findViewById(R.id.cyc_ar1);
        cb1.setChecked(false);
        cb1= (CheckBox) findViewById(R.id.cyc_ar2);
        cb1.setChecked(false);
        cb1= (CheckBox) findViewById(R.id.cyc_ar4);
        cb1.setChecked(false);
        cb1= (CheckBox) findViewById(R.id.cyc_ar8);
        cb1.setChecked(false);
        
        cb1= (CheckBox) findViewById(R.id.cyc_rnd);
        cb1.setChecked(false);
        

    }

    /**
     * Builds the frame from the current screen and static colours, then sends it once. No saved
     * state is involved, so what is on screen at send time is what goes out.
     */
    public void SendUPD()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                // When Wi-Fi is off the thread just ends and no frame is sent, even though the
                // destination is fixed below.
                if (wifiManager.isWifiEnabled()) {
                    // Wifi is enabled
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipAddress = wifiInfo.getIpAddress();
                    String ip = "";
                    try {
                        ip = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipAddress).array()).getHostAddress();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }

                    // The address derived from the Wi-Fi connection above is replaced here, so
                    // frames always go to the controller's address and port.
                    ip = Other.SERVER_IP;

                    int len = 0;
                    // The layout below fills exactly 60 bytes, then adds 4 checksum bytes and CR
                    // LF, so 66 of the 200 are used.
                    byte[] sd = new byte[200];

                    sd[len] = (byte)0x55; len++;
                    sd[len] = (byte)1; len++;  // cmt
                    sd[len] = (byte)0; len++;  // id
                    sd[len] = (byte)0; len++;  // сlen

                    // The byte at index 4, written as 7 here, is overwritten with the total length
                    // before the checksum, while index 3 stays 0.
                    sd[len] = (byte)7; len++;
                    sd[len] = (byte)0; len++;
                    sd[len] = (byte)0x20; len++;


                    
                    EditText ET_Initial = (EditText) findViewById(R.id.cyccount);
                    // Non-digits are stripped before parsing, so "-5" reads as 5 and " 30 " as 30.
                    // A box with no digits, or a number beyond int range, throws
                    // NumberFormatException and ends the send. Only the low byte is kept, so 300
                    // goes out as 44.
                    int i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte)(i0 & 0xff);                   len++;

                    // Each colour goes out as R, G and B taken from its ARGB int, and alpha is
                    // dropped.
                    sd[len] = (byte)((Color0>>16) & 0xff);                   len++;
                    sd[len] = (byte)((Color0>>8) & 0xff);                   len++;
                    sd[len] = (byte)((Color0>>0) & 0xff);                   len++;

                    CheckBox cb1 = (CheckBox) findViewById(R.id.cycdir);
                    // The direction checkbox becomes one byte, 1 if checked and 0 otherwise.
                    sd[len] = 0;                    if (cb1.isChecked()) {sd[len] = 1;}
                    len++;



                    // Type 1
                    i0 = 99;
                    // A fixed byte of 99 fills this slot regardless of any box.
                    sd[len] = (byte)(i0 & 0xff);                   len++;

                    // From here come four groups, one each for Color1 to Color4, and each is laid
                    // out as flag byte, count low byte, R, G, B.
                    CheckBox cb = (CheckBox) findViewById(R.id.CB_T1);
                    sd[len] = 0;                    if (cb.isChecked()) {sd[len] = 1;}
                    len++;


                    ET_Initial = (EditText) findViewById(R.id.t1count);
                    String txt = ET_Initial.getText().toString();
                    i0 = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                    sd[len] = (byte)(i0 & 0xff);                   len++;

                    sd[len] = (byte)((Color1>>16) & 0xff);                   len++;
                    sd[len] = (byte)((Color1>>8) & 0xff);                   len++;
                    sd[len] = (byte)((Color1>>0) & 0xff);                   len++;

                    cb = (CheckBox) findViewById(R.id.CB_T2);
                    sd[len] = 0;                    if (cb.isChecked()) {sd[len] = 1;}
                    len++;

                    ET_Initial = (EditText) findViewById(R.id.t2count);
                    txt = ET_Initial.getText().toString();
                    i0 = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                    sd[len] = (byte)(i0 & 0xff);                   len++;

                    sd[len] = (byte)((Color2>>16) & 0xff);                   len++;
                    sd[len] = (byte)((Color2>>8) & 0xff);                   len++;
                    sd[len] = (byte)((Color2>>0) & 0xff);                   len++;


                    cb = (CheckBox) findViewById(R.id.CB_T3);
                    sd[len] = 0;                    if (cb.isChecked()) {sd[len] = 1;}
                    len++;

                    ET_Initial = (EditText) findViewById(R.id.t3count);
                    txt = ET_Initial.getText().toString();
                    i0 = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                    sd[len] = (byte)(i0 & 0xff);                   len++;

                    sd[len] = (byte)((Color3>>16) & 0xff);                   len++;
                    sd[len] = (byte)((Color3>>8) & 0xff);                   len++;
                    sd[len] = (byte)((Color3>>0) & 0xff);                   len++;

                    cb = (CheckBox) findViewById(R.id.CB_T4);
                    sd[len] = 0;                    if (cb.isChecked()) {sd[len] = 1;}
                    len++;

                    ET_Initial = (EditText) findViewById(R.id.t4count);
                    txt = ET_Initial.getText().toString();
                    i0 = Integer.parseInt(txt.replaceAll("[\\D]", ""));
                    sd[len] = (byte)(i0 & 0xff);                   len++;

                    sd[len] = (byte)((Color4>>16) & 0xff);                   len++;
                    sd[len] = (byte)((Color4>>8) & 0xff);                   len++;
                    sd[len] = (byte)((Color4>>0) & 0xff);                   len++;
                    
                    
                    // Four checkboxes weighted 1, 2, 4 and 8 form a mask in one byte. With only
                    // cyc_fr4 checked it is 4, and with fr1 and fr8 it is 9.
                    int fanmask = 0;
                    CheckBox fr1 = (CheckBox) findViewById(R.id.cyc_fr1);
                    if (fr1.isChecked()) {fanmask++;}
                    fr1 = (CheckBox) findViewById(R.id.cyc_fr2);
                    if (fr1.isChecked()) {fanmask+=2;}
                    fr1 = (CheckBox) findViewById(R.id.cyc_fr4);
                    if (fr1.isChecked()) {fanmask+=4;}
                    fr1 = (CheckBox) findViewById(R.id.cyc_fr8);
                    if (fr1.isChecked()) {fanmask+=8;}

                    sd[len] = (byte)(fanmask & 0xff);
                    len++;

                    // This mask is built the same way from the four cyc_ar boxes.
                    int artmask = 0;
                    fr1 = (CheckBox) findViewById(R.id.cyc_ar1);
                    if (fr1.isChecked()) {artmask++;}
                    fr1 = (CheckBox) findViewById(R.id.cyc_ar2);
                    if (fr1.isChecked()) {artmask+=2;}
                    fr1 = (CheckBox) findViewById(R.id.cyc_ar4);
                    if (fr1.isChecked()) {artmask+=4;}
                    fr1 = (CheckBox) findViewById(R.id.cyc_ar8);
                    if (fr1.isChecked()) {artmask+=8;}

                    sd[len] = (byte)(artmask & 0xff);
                    len++;


                    // Six s/t pairs follow. Each s value is written as two bytes, low byte first,
                    // then its t value as one byte. For example, s = 300 gives 0x2C then 0x01, and
                    // values above 65535 lose their upper bits.
                    ET_Initial = (EditText) findViewById(R.id.cyc_s1);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;
                    sd[len] = (byte) ((i0>>8) & 0x00ff); len++;

                    ET_Initial = (EditText) findViewById(R.id.cyc_t1);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;

                    ET_Initial = (EditText) findViewById(R.id.cyc_s2);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;
                    sd[len] = (byte) ((i0>>8) & 0x00ff); len++;

                    ET_Initial = (EditText) findViewById(R.id.cyc_t2);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;

                    ET_Initial = (EditText) findViewById(R.id.cyc_s3);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;
                    sd[len] = (byte) ((i0>>8) & 0x00ff); len++;

                    ET_Initial = (EditText) findViewById(R.id.cyc_t3);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;

                    ET_Initial = (EditText) findViewById(R.id.cyc_s4);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;
                    sd[len] = (byte) ((i0>>8) & 0x00ff); len++;

                    ET_Initial = (EditText) findViewById(R.id.cyc_t4);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;

                    ET_Initial = (EditText) findViewById(R.id.cyc_s5);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;
                    sd[len] = (byte) ((i0>>8) & 0x00ff); len++;

                    ET_Initial = (EditText) findViewById(R.id.cyc_t5);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;

                    ET_Initial = (EditText) findViewById(R.id.cyc_s6);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;
                    sd[len] = (byte) ((i0>>8) & 0x00ff); len++;

                    ET_Initial = (EditText) findViewById(R.id.cyc_t6);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;

                    fanmask = 0;
                    // The fanmask variable is reused here for the random flag, which is 0 or 1.
                    cb = (CheckBox) findViewById(R.id.cyc_rnd);
                    if (cb.isChecked()) {fanmask++;}
                    sd[len] = (byte)(fanmask & 0xff); len++;


                    ET_Initial = (EditText) findViewById(R.id.cyc_base);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    // Stripping non-digits leaves no negative value, so this only turns 0 into 1.
                    // Values above 255 still wrap in the single byte.
                    if (i0<=0) {
                        i0=1;
                    }
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;

                    ET_Initial = (EditText) findViewById(R.id.cyc_range);
                    i0 = Integer.parseInt(ET_Initial.getText().toString().replaceAll("[\\D]", ""));
                    if (i0<=0) {
                        i0=1;
                    }
                    sd[len] = (byte) ((i0>>0) & 0x00ff); len++;

                    // The background colour comes after base and range, again as R, G, B.
                    sd[len] = (byte)((BColor>>16) & 0xff);                   len++;
                    sd[len] = (byte)((BColor>>8) & 0xff);                   len++;
                    sd[len] = (byte)((BColor>>0) & 0xff);                   len++;
                    
                    
                    
                    // The payload ends with a constant byte of 3.
                    int ccvar = 3;
                    sd[len] = (byte)ccvar; len++;

                    // final length, then checksum (big-endian) and CR LF
                    sd[4] = (byte) len;
                    // The length must be stored at index 4 before this call, because CRC.GetCRC
                    // covers bytes 0 to len-1 and so includes it. With the layout above, len is
                    // 60, the checksum fills 60 to 63, CR LF fills 64 and 65, and 66 bytes are
                    // sent.
                    long x = CRC.GetCRC(sd, len);
                    sd[len+0] = (byte) ((x >> 24) & 0x000000ff);
                    sd[len+1] = (byte) ((x >> 16) & 0x000000ff);
                    sd[len+2] = (byte) ((x >> 8) & 0x000000ff);
                    sd[len+3] = (byte) ((x >> 0) & 0x000000ff);
                    sd[len+4] = (byte)13;
                    sd[len+5] = (byte)10;
                    byte[] rec = new byte[100];

                    SendRec(ip, Other.SERVER_PORT, sd, len + 4 + 2, rec );
                }
                } catch (NumberFormatException e) {
                    // A number field that does not parse ends this thread, and nothing is sent.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Opens a TCP connection, writes the first len bytes of sta, and closes. It returns true only
     * when connect and write finish without an exception, and false on an unknown host or any I/O
     * error. It blocks, so SendUPD calls it from its worker thread, since Android rejects network
     * access on the UI thread.
     */
    static boolean SendRec(String ip, int port, byte[] sta, int len, byte[] rec)
    {
        boolean isdata=false;

        // try-with-resources closes the socket even when connect succeeds but write throws.
        try (Socket client = new Socket(ip, port)) {
            client.setKeepAlive(true);
            InputStream inputStream = client.getInputStream();
            OutputStream outputStream = client.getOutputStream();
            outputStream.write(sta, 0, len);

            inputStream.close();
            outputStream.flush();
            outputStream.close();
            client.close();
            isdata=true;

        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isdata;
    }

    /**
     * Puts id1 in the id box, where ColorUpdate and ClearPen later read it, then presets the
     * spinners from that colour's channels.
     */
    void SelectB(int id1)
    {
        EditText et = (EditText) findViewById(R.id.cyc_id);
        String bid = Integer.toString(id1);
        et.setText(bid);

        int color=0;
        if (id1==1){color=Color0;}
        if (id1==2){color=Color1;}
        if (id1==3){color=Color2;}
        if (id1==4){color=Color3;}
        if (id1==5){color=Color4;}
        if (id1==6){color=BColor;}

        int rv = (color>>16)&0xff;
        int gv = (color>>8)&0xff;
        int bv = (color>>0)&0xff;

        // Each channel is mapped to a spinner index: 0x55 to 1, 0x88 to 2, 0x00 to 3, and any
        // other value to 0. Default red 0xFFFF0000 gives r 0xFF to 0, g 0 to 3 and b 0 to 3. An id
        // outside 1 to 6 leaves color at 0, so all three become index 3.
        int r=0;
        if (rv==0x55) {r=1;}
        if (rv==0x88) {r=2;}
        if (rv==0x00) {r=3;}
        int g=0;
        if (gv==0x55) {g=1;}
        if (gv==0x88) {g=2;}
        if (gv==0x00) {g=3;}
        int b=0;
        if (bv==0x55) {b=1;}
        if (bv==0x88) {b=2;}
        if (bv==0x00) {b=3;}

        InitSpin(R.id.cyc_r1, R.id.cyc_g1, R.id.cyc_b1, r,g,b);


    }

    /**
     * Gives each of the three spinners a fresh adapter over R.array.rgb_list and selects rv, gv
     * and bv, so each index must lie within that list. Replacing the adapter discards the earlier
     * selection.
     */
    void InitSpin(int r, int g, int b, int rv, int gv, int bv) {
        Spinner whspin = (Spinner) findViewById(r);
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
     * Sets all three spinners to index 3, the entry SelectB uses for 0x00, and applies them at
     * once to the colour in the id box. When that box is empty or out of range, only the spinners
     * change.
     */
    void ClearPen()
    {
        InitSpin(R.id.cyc_r1, R.id.cyc_g1, R.id.cyc_b1, 3,3,3);
        ColorUpdate();
    }

    /**
     * Applies the three spinner selections to the one colour whose id is in the id box, repainting
     * its button.
     */
    void ColorUpdate()
    {
        EditText et = (EditText) findViewById(R.id.cyc_id);
        String txt = et.getText().toString();
        // An empty id box, or one with no digits at all, is ignored.
        if (txt.replaceAll("[\\D]","").isEmpty()) {return;}

        int segid = Integer.parseInt(txt.replaceAll("[\\D]",""));
        // Ids 1 to 16 pass this check, but only 1 to 6 match a colour below, so 7 to 16 return
        // with nothing changed.
        if (segid<=0 | segid>16) {
            return;
        }

        Spinner spiA = (Spinner) findViewById(R.id.cyc_r1);
        String res_r = spiA.getSelectedItem().toString();

        spiA = (Spinner) findViewById(R.id.cyc_g1);
        String     res_g = spiA.getSelectedItem().toString();

        spiA = (Spinner) findViewById(R.id.cyc_b1);
        String     res_b = spiA.getSelectedItem().toString();

        // Each spinner item is read by its first two characters as hex, so every item in rgb_list
        // must start with two hex digits. An item starting "88" gives 136.
        int rv = Integer.parseInt(res_r.substring(0, 2), 16);
        int gv = Integer.parseInt(res_g.substring(0, 2), 16);
        int bv = Integer.parseInt(res_b.substring(0, 2), 16);

        // InitButton both repaints the matching button and returns the value stored, which keeps
        // the button and its field in step.
        if (segid==1) {Color0 = InitButton(R.id.cyc1, rv, gv, bv);}
        if (segid==2) {Color1 = InitButton(R.id.cyct1, rv, gv, bv);}
        if (segid==3) {Color2 = InitButton(R.id.cyct2, rv, gv, bv);}
        if (segid==4) {Color3 = InitButton(R.id.cyct3, rv, gv, bv);}
        if (segid==5) {Color4 = InitButton(R.id.cyct4, rv, gv, bv);}
        if (segid==6) {BColor = InitButton(R.id.cyc2, rv, gv, bv);}
    }

    /**
     * This is a file in the app's private files directory, shared by SaveSettings, GetLastSettings
     * and DeleteSettings.
     */
    static String FILE2_NAME = "cyc.txt";

    /**
     * Builds one string of 19 fields, each ending with ';', in the order RestoreSettings reads
     * them: 0 cyccount, 1 Color0, 2 direction, 3 to 7 Color1 to Color4 and BColor, 8 the T1 to T4
     * mask, 9 to 12 the four counts, 13 the fr mask, 14 the ar mask, 15 random, 16 base, 17 range,
     * 18 the 12v mask.
     */
    void SaveSettings()
    {
        String s = "";
        try {

        EditText et = (EditText) findViewById(R.id.cyccount);
        String txt = et.getText().toString();
        // This is the only box parsed here, and it is parsed without stripping non-digits, so "
        // 30" or an empty box throws. The other text boxes are stored exactly as typed.
        s = s+Integer.parseInt(txt)+";";

        // Colours are stored as signed decimal ARGB, so the default yellow is written as -256.
        s = s+Color0+";";

        int fanmask = 0;
        CheckBox cb1 = (CheckBox) findViewById(R.id.cycdir);
        if (cb1.isChecked()) {fanmask++;}
        s = s+fanmask+";";

        s = s+Color1+";";
        s = s+Color2+";";
        s = s+Color3+";";
        s = s+Color4+";";
        s = s+BColor+";";



        fanmask = 0;
        CheckBox cb = (CheckBox) findViewById(R.id.CB_T1);
        if (cb.isChecked()) {fanmask++;}
        cb = (CheckBox) findViewById(R.id.CB_T2);
        if (cb.isChecked()) {fanmask+=2;}
        cb = (CheckBox) findViewById(R.id.CB_T3);
        if (cb.isChecked()) {fanmask+=4;}
        cb = (CheckBox) findViewById(R.id.CB_T4);
        if (cb.isChecked()) {fanmask+=8;}
        s = s+fanmask+";";

        et = (EditText) findViewById(R.id.t1count);
        txt = et.getText().toString();
        s = s+txt+";";
        et = (EditText) findViewById(R.id.t2count);
        txt = et.getText().toString();
        s = s+txt+";";
        et = (EditText) findViewById(R.id.t3count);
        txt = et.getText().toString();
        s = s+txt+";";
        et = (EditText) findViewById(R.id.t4count);
        txt = et.getText().toString();
        s = s+txt+";";


        fanmask = 0;
        cb = (CheckBox) findViewById(R.id.cyc_fr1);
        if (cb.isChecked()) {fanmask++;}
        cb = (CheckBox) findViewById(R.id.cyc_fr2);
        if (cb.isChecked()) {fanmask+=2;}
        cb = (CheckBox) findViewById(R.id.cyc_fr4);
        if (cb.isChecked()) {fanmask+=4;}
        cb = (CheckBox) findViewById(R.id.cyc_fr8);
        if (cb.isChecked()) {fanmask+=8;}

        s = s+fanmask+";";

        fanmask = 0;
        cb = (CheckBox) findViewById(R.id.cyc_ar1);
        if (cb.isChecked()) {fanmask++;}
        cb = (CheckBox) findViewById(R.id.cyc_ar2);
        if (cb.isChecked()) {fanmask+=2;}
        cb = (CheckBox) findViewById(R.id.cyc_ar4);
        if (cb.isChecked()) {fanmask+=4;}
        cb = (CheckBox) findViewById(R.id.cyc_ar8);
        if (cb.isChecked()) {fanmask+=8;}

        s = s+fanmask+";";

        fanmask = 0;
        cb = (CheckBox) findViewById(R.id.cyc_rnd);
        if (cb.isChecked()) {fanmask++;}
        s = s+fanmask+";";


        et = (EditText) findViewById(R.id.cyc_base);
        txt = et.getText().toString();
        s = s+txt+";";
        et = (EditText) findViewById(R.id.cyc_range);
        txt = et.getText().toString();
        s = s+txt+";";


        // Bits 1 and 2 hold cyc_12vg and cyc_12vr. This field is saved and restored but is not
        // part of the frame SendUPD builds.
        fanmask = 0;
        cb1 = (CheckBox) findViewById(R.id.cyc_12vg);
        if (cb1.isChecked()) {fanmask++;}
        cb1 = (CheckBox) findViewById(R.id.cyc_12vr);
        if (cb1.isChecked()) {fanmask += 2;}

        s = s+fanmask+";";
        } catch (NumberFormatException e) {
            // A number box that does not parse saves nothing.
            return;
        }






        File dir = getFilesDir();
        File file = new File(dir, FILE2_NAME);
        // Opening the stream replaces the whole file, so the file always holds only the latest
        // save.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(s.getBytes());
        } catch (IOException e) {
            Log.e("MainActivity", "Error writing to file", e);
        }
    }

    /**
     * Reads the file one byte at a time and appends each byte as one char. The saved digits, '-'
     * and ';' are single bytes, so they come back unchanged. A missing or empty file gives an
     * empty string, and a read or close error is rethrown unchecked.
     */
    String GetLastSettings()
    {
        String ls="";

        FileInputStream fin = null;
        try {
            fin = openFileInput(FILE2_NAME);
        } catch (FileNotFoundException e) {
            // no saved settings yet
            return ls;
        }
        int value;
        while (true)
        {
            try {
                if ((value = fin.read()) == -1) break;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            ls = ls + (Character.toString((char) value));
        }
        try {
            fin.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return ls;
    }

    /**
     * Expects the 19-field layout SaveSettings writes. A shorter string, or a non-numeric value at
     * a parsed index, throws here, and onCreate does not catch it. String.split drops trailing
     * empty strings, but the last field is a mask that is always digits, so the count holds.
     */
    void RestoreSettings(String ls)
    {
        String[] fields = ls.split(";");

        int x = 0;

        x = Integer.parseInt(fields[0]);
        EditText et = (EditText) findViewById(R.id.cyccount);
        et.setText(String.valueOf(x));


        x = Integer.parseInt(fields[1]);
        // Colours come back as signed decimals: -256 parses to 0xFFFFFF00, whose low bytes 255,
        // 255 and 0 rebuild yellow with alpha 0xFF.
        Color0 = InitButton(R.id.cyc1,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);


        x = Integer.parseInt(fields[2]);
        CheckBox cb1= (CheckBox) findViewById(R.id.cycdir);
        // Each checkbox is first cleared and set only if its bit is present, so a stored 0
        // unchecks it.
        cb1.setChecked(false);
        if ((x&1)>0) {cb1.setChecked(true);}

        x = Integer.parseInt(fields[3]);
        Color1 = InitButton(R.id.cyct1,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);

        x = Integer.parseInt(fields[4]);
        Color2 = InitButton(R.id.cyct2,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);

        x = Integer.parseInt(fields[5]);
        Color3 = InitButton(R.id.cyct3,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);

        x = Integer.parseInt(fields[6]);
        Color4 = InitButton(R.id.cyct4,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);

        x = Integer.parseInt(fields[7]);
        BColor = InitButton(R.id.cyc2,(x>>16)&0xff,(x>>8)&0xff,(x>>0)&0xff);


        // One mask carries all four segment flags, with T1 to T4 as bits 1, 2, 4 and 8, the same
        // weights SaveSettings used.
        x = Integer.parseInt(fields[8]); 
        cb1= (CheckBox) findViewById(R.id.CB_T1);
        cb1.setChecked(false);
        if ((x&1)>0) {cb1.setChecked(true);}

        cb1= (CheckBox) findViewById(R.id.CB_T2);
        cb1.setChecked(false);
        if ((x&2)>0) {cb1.setChecked(true);}

        cb1= (CheckBox) findViewById(R.id.CB_T3);
        cb1.setChecked(false);
        if ((x&4)>0) {cb1.setChecked(true);}

        cb1= (CheckBox) findViewById(R.id.CB_T4);
        cb1.setChecked(false);
        if ((x&8)>0) {cb1.setChecked(true);}


        // Count boxes get their stored text as it is, including an empty string, since they were
        // saved unparsed.
        String xx = fields[9];
        et = (EditText) findViewById(R.id.t1count);
        et.setText(xx);

        xx = fields[10];
        et = (EditText) findViewById(R.id.t2count);
        et.setText(xx);

        xx = fields[11];
        et = (EditText) findViewById(R.id.t3count);
        et.setText(xx);

        xx = fields[12];
        et = (EditText) findViewById(R.id.t4count);
        et.setText(xx);


        x = Integer.parseInt(fields[13]);
        cb1= (CheckBox) findViewById(R.id.cyc_fr1);
        cb1.setChecked(false);
        if ((x&1)>0) {cb1.setChecked(true);}
        cb1= (CheckBox) findViewById(R.id.cyc_fr2);
        cb1.setChecked(false);
        if ((x&2)>0) {cb1.setChecked(true);}
        cb1= (CheckBox) findViewById(R.id.cyc_fr4);
        cb1.setChecked(false);
        if ((x&4)>0) {cb1.setChecked(true);}
        cb1= (CheckBox) findViewById(R.id.cyc_fr8);
        cb1.setChecked(false);
        if ((x&8)>0) {cb1.setChecked(true);}

        x = Integer.parseInt(fields[14]);
        cb1= (CheckBox) findViewById(R.id.cyc_ar1);
        cb1.setChecked(false);
        if ((x&1)>0) {cb1.setChecked(true);}
        cb1= (CheckBox) findViewById(R.id.cyc_ar2);
        cb1.setChecked(false);
        if ((x&2)>0) {cb1.setChecked(true);}
        cb1= (CheckBox) findViewById(R.id.cyc_ar4);
        cb1.setChecked(false);
        if ((x&4)>0) {cb1.setChecked(true);}
        cb1= (CheckBox) findViewById(R.id.cyc_ar8);
        cb1.setChecked(false);
        if ((x&8)>0) {cb1.setChecked(true);}

        x = Integer.parseInt(fields[15]);
        cb1= (CheckBox) findViewById(R.id.cyc_rnd);
        cb1.setChecked(false);
        if ((x&1)>0) {cb1.setChecked(true);}

        xx = fields[16];
        et = (EditText) findViewById(R.id.cyc_base);
        et.setText(xx);
        xx = fields[17];
        et = (EditText) findViewById(R.id.cyc_range);
        et.setText(xx);


        x = Integer.parseInt(fields[18]);
        cb1= (CheckBox) findViewById(R.id.cyc_12vg);
        cb1.setChecked(false);
        if ((x&1)>0) {cb1.setChecked(true);}
        cb1= (CheckBox) findViewById(R.id.cyc_12vr);
        cb1.setChecked(false);
        if ((x&2)>0) {cb1.setChecked(true);}
    }

    /**
     * Truncates the file to zero bytes rather than removing it, so GetLastSettings returns empty
     * and the next onCreate takes the default path. SetPallete then resets the screen and colours
     * right away.
     */
    void DeleteSettings()
    {
        String s = "";
        File dir = getFilesDir();
        File file = new File(dir, FILE2_NAME);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(s.getBytes());
        } catch (IOException e) {
            Log.e("MainActivity", "Error writing to file", e);
        }

        SetPallete();
    }


}
