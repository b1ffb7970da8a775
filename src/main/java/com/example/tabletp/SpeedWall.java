/*
 * Lets a user set up a speed-wall session on a portrait screen and send it as one binary frame
 * over TCP to a fixed controller address and port. Spinners pick two RGB colours, two directions
 * and a timer mode, while text fields and check boxes supply counts, targets, timing values and
 * bit flags. Every spinner change runs RefreshAll, which paints two preview buttons with the
 * chosen colours. Pressing the send button starts SendUPD on a new thread, which reads every view,
 * packs the values after a fixed header into 46 bytes, appends a CRC and CR LF, and passes the 52
 * bytes to SendRec.
 */
package com.example.tabletp;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The activity itself is the listener for all nine spinners, so a selection change on any of them
 * lands in onItemSelected.
 */
public class SpeedWall extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedwall);

        // Each spinner gets its own adapter from a string array resource: the six colour spinners
        // use rgb_list, the two direction spinners dir_list and the mode spinner mode_list.
        // SendUPD and RefreshAll read getSelectedItem().toString(), so the array texts themselves
        // are what gets parsed or compared.
        Spinner spinr1 = findViewById(R.id.sw_cdir);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.dir_list, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinr1.setAdapter(adapter);
        spinr1.setOnItemSelectedListener(this);
        // setSelection picks the starting item by index, so each index used here must exist in its
        // array; the colour defaults decide the first preview colours.
        spinr1.setSelection(0);

        Spinner spinr2 = findViewById(R.id.sw_cr1);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
                R.array.rgb_list, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinr2.setAdapter(adapter2);
        spinr2.setOnItemSelectedListener(this);
        spinr2.setSelection(0x3);

        Spinner spinr3 = findViewById(R.id.sw_cg1);
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this,
                R.array.rgb_list, android.R.layout.simple_spinner_item);
        adapter3.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinr3.setAdapter(adapter3);
        spinr3.setOnItemSelectedListener(this);
        spinr3.setSelection(0x3);

        Spinner spinr4 = findViewById(R.id.sw_cb1);
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(this,
                R.array.rgb_list, android.R.layout.simple_spinner_item);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinr4.setAdapter(adapter4);
        spinr4.setOnItemSelectedListener(this);
        spinr4.setSelection(0x2);

        Spinner spinrt1 = findViewById(R.id.sw_sdir);
        ArrayAdapter<CharSequence> adaptert1 = ArrayAdapter.createFromResource(this,
                R.array.dir_list, android.R.layout.simple_spinner_item);
        adaptert1.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinrt1.setAdapter(adaptert1);
        spinrt1.setOnItemSelectedListener(this);
        spinrt1.setSelection(1);

        Spinner spinrt2 = findViewById(R.id.sw_sr1);
        ArrayAdapter<CharSequence> adaptert2 = ArrayAdapter.createFromResource(this,
                R.array.rgb_list, android.R.layout.simple_spinner_item);
        adaptert2.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinrt2.setAdapter(adaptert2);
        spinrt2.setOnItemSelectedListener(this);
        spinrt2.setSelection(3);

        Spinner spinrt3 = findViewById(R.id.sw_sg1);
        ArrayAdapter<CharSequence> adaptert3 = ArrayAdapter.createFromResource(this,
                R.array.rgb_list, android.R.layout.simple_spinner_item);
        adaptert3.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinrt3.setAdapter(adaptert3);
        spinrt3.setOnItemSelectedListener(this);
        spinrt3.setSelection(0x3);

        Spinner spinrt4 = findViewById(R.id.sw_sb1);
        ArrayAdapter<CharSequence> adaptert4 = ArrayAdapter.createFromResource(this,
                R.array.rgb_list, android.R.layout.simple_spinner_item);
        adaptert4.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinrt4.setAdapter(adaptert4);
        spinrt4.setOnItemSelectedListener(this);
        spinrt4.setSelection(1);

        Spinner spinTimerMode = findViewById(R.id.sw_mode);
        ArrayAdapter<CharSequence> adapterTimerMode = ArrayAdapter.createFromResource(this,
                R.array.mode_list, android.R.layout.simple_spinner_item);
        adapterTimerMode.setDropDownViewResource(android.R.layout.simple_spinner_item);
        spinTimerMode.setAdapter(adapterTimerMode);
        spinTimerMode.setOnItemSelectedListener(this);
        spinTimerMode.setSelection(0);

        // Portrait orientation is forced, so the activity is always shown upright.
        setTitle("Speed Wall");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Called directly so both preview buttons show the default colours at start-up without
        // relying on a selection callback; it must come after all six colour spinners have
        // adapters and selections, since it reads their selected items.
        RefreshAll();

        Button send1 = findViewById(R.id.swsend);
        // The click only starts a worker thread, because SendRec opens a blocking socket and
        // Android does not allow network I/O on the main thread.
        send1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SendUPD();
            }
        });
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Runs for every spinner, including the direction and mode ones, although only the six
        // colour spinners change what RefreshAll paints.
        RefreshAll();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Builds and sends the settings frame. Nothing is built or sent while Wi-Fi is off, and a
     * number field that is empty or holds no digits throws NumberFormatException, which the outer
     * catch turns into a stack trace with no frame sent.
     */
    void SendUPD() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                int len;

                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ip = wifiInfo.getIpAddress();
                    try {
                        InetAddress.getByAddress(
                                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ip).array()).getHostAddress();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                    // The frame always goes to the controller's address and port, whatever address the
                    // device itself has.
                    String ip1 = Other.SERVER_IP;
                    // The 100-byte buffer holds the 46-byte payload plus 4 CRC bytes and CR LF, 52
                    // bytes in all, so every offset written below stays in range.
                    byte[] sd = new byte[100];
                    sd[0]=(byte)0x55;      sd[1]=(byte)0x01;      sd[2]=(byte)0x00;      sd[3]=(byte)0x00;
                    // Byte 4 is a length placeholder that is overwritten with the final payload
                    // length once all fields are packed.
                    sd[4]=(byte)0x07;      sd[5]=(byte)0x00;
                    sd[6]=(byte)0x21;
                    // len is both the write index and the running length: each field writes at
                    // sd[len] and then advances it, so the receiver depends on the fields staying
                    // in exactly this order.
                    len=7;

                    EditText et = findViewById(R.id.sw_count);
                    String cnt = et.getText().toString();
                    // Stripping every non-digit means "1a2" parses as 12 and "-5" as 5, while an
                    // empty result throws. Only the low byte is kept, so 300 is sent as 44.
                    int _cyccount =Integer.parseInt(cnt.replaceAll("[\\D]",""));
                    sd[len]=(byte)(_cyccount>>0);len++;

                    Spinner spiA = findViewById(R.id.sw_cr1);
                    Spinner spiB = findViewById(R.id.sw_cg1);
                    Spinner spiC = findViewById(R.id.sw_cb1);
                    String _r1 = spiA.getSelectedItem().toString();
                    String _g1 = spiB.getSelectedItem().toString();
                    String _b1 = spiC.getSelectedItem().toString();
                    // parseColor accepts "#AARRGGBB", so the three spinner texts must join into
                    // six hex digits; the leading FF is an opaque alpha that the shifts below
                    // drop.
                    String _color2 = "#FF" + _r1 + _g1 + _b1;
                    int color1 = Color.parseColor(_color2);
                    // Red, green and blue go out in that order at offsets 8 to 10, one byte each;
                    // for example "#FFFF8000" yields 0xFF, 0x80, 0x00.
                    sd[len]=(byte)((color1>>16)&0xFF);len++;
                    sd[len]=(byte)((color1>>8)&0xFF);len++;
                    sd[len]=(byte)((color1>>0)&0xFF);len++;

                    EditText et1 = findViewById(R.id.sw_score);
                    String t1 = et1.getText().toString();
                    // The sw_score value uses the same digit filtering as the count and goes to
                    // offset 11, wrapping to its low byte above 255.
                    sd[len]=(byte)(Integer.parseInt(t1.replaceAll("[\\D]","")));len++;

                    spiA = findViewById(R.id.sw_sr1);
                    spiB = findViewById(R.id.sw_sg1);
                    spiC = findViewById(R.id.sw_sb1);
                    _r1 = spiA.getSelectedItem().toString();
                    _g1 = spiB.getSelectedItem().toString();
                    _b1 = spiC.getSelectedItem().toString();
                    _color2 = "#FF" + _r1 + _g1 + _b1;
                    color1 = Color.parseColor(_color2);
                    // The second colour takes offsets 12 to 14, in the same red, green, blue
                    // order.
                    sd[len]=(byte)((color1>>16)&0xFF);len++;
                    sd[len]=(byte)((color1>>8)&0xFF);len++;
                    sd[len]=(byte)((color1>>0)&0xFF);len++;

                    Spinner spiA1 = findViewById(R.id.sw_cdir);
                    String _dir = spiA1.getSelectedItem().toString();
                    int index=0;
                    // This is an exact, case-sensitive match, so only the item text "UP" yields 1
                    // and every other item yields 0; the result goes to offset 15.
                    if(_dir.equals("UP")){index+=1;}
                    _cyccount=(byte)index;
                    sd[len]=(byte)(_cyccount);len++;

                    Spinner spiA2 = findViewById(R.id.sw_sdir);
                    String _dir2 = spiA2.getSelectedItem().toString();
                    index=0;
                    // The second direction uses the same rule and goes to offset 16.
                    if(_dir2.equals("UP")){index+=1;}
                    _cyccount=(byte)index;
                    sd[len]=(byte)(_cyccount);len++;

                    EditText et5 = findViewById(R.id.sw_relays);
                    String cyct0 = et5.getText().toString();
                    // The sw_relays, sw_cyct1 and sw_cyct2 fields each contribute one low byte, at
                    // offsets 17, 18 and 19.
                    _cyccount =Integer.parseInt(cyct0.replaceAll("[\\D]",""));
                    sd[len]=(byte)(_cyccount>>0);len++;

                    EditText et3 = findViewById(R.id.sw_cyct1);
                    String cyct1 = et3.getText().toString();
                    _cyccount=Integer.parseInt(cyct1.replaceAll("[\\D]",""));
                    sd[len]=(byte)(_cyccount>>0);len++;

                    EditText et4 = findViewById(R.id.sw_cyct2);
                    String cyct2 = et4.getText().toString();
                    _cyccount=Integer.parseInt(cyct2.replaceAll("[\\D]",""));
                    sd[len]=(byte)(_cyccount>>0);len++;

                    Spinner spiA3 = findViewById(R.id.sw_mode);
                    String timermode = spiA3.getSelectedItem().toString();
                    index=0;
                    // The timer mode byte at offset 20 is 1 for the item "TIME" and 0 for anything
                    // else.
                    if(timermode.equals("TIME")){index+=1;}
                    _cyccount=(byte)index;
                    sd[len]=(byte)(_cyccount);len++;

                    EditText spst = findViewById(R.id.sw_starget);
                    String spset = spst.getText().toString();
                    _cyccount =Integer.parseInt(spset.replaceAll("[\\D]",""));
                    // sw_starget and sw_ctarget fill offsets 21 and 22, each truncated to a byte.
                    sd[len]=(byte)(_cyccount);len++;

                    EditText cptt = findViewById(R.id.sw_ctarget);
                    String cpt = cptt.getText().toString();
                    _cyccount =Integer.parseInt(cpt.replaceAll("[\\D]",""));
                    sd[len]=(byte)(_cyccount);len++;

                    // The four sw_fr check boxes form a 4-bit mask at offset 23, bit 0 to bit 3;
                    // with sw_fr1 and sw_fr4 checked it is 0x01 + 0x04 = 0x05, and the upper four
                    // bits stay zero.
                    _cyccount=0;
                    CheckBox cb1 = findViewById(R.id.sw_fr1);
                    if(cb1.isChecked()) _cyccount+=0x01;
                    CheckBox cb2 = findViewById(R.id.sw_fr2);
                    if(cb2.isChecked()) _cyccount+=0x02;
                    CheckBox cb3 = findViewById(R.id.sw_fr4);
                    if(cb3.isChecked()) _cyccount+=0x04;
                    CheckBox cb4 = findViewById(R.id.sw_fr8);
                    if(cb4.isChecked()) _cyccount+=0x08;
                    sd[len]=(byte)(_cyccount);len++;

                    // A second mask at offset 24, built the same way from the sw_ar boxes.
                    _cyccount=0;
                    cb1 = findViewById(R.id.sw_ar1);
                    if(cb1.isChecked()) _cyccount+=0x01;
                    cb2 = findViewById(R.id.sw_ar2);
                    if(cb2.isChecked()) _cyccount+=0x02;
                    cb3 = findViewById(R.id.sw_ar4);
                    if(cb3.isChecked()) _cyccount+=0x04;
                    cb4 = findViewById(R.id.sw_ar8);
                    if(cb4.isChecked()) _cyccount+=0x08;
                    sd[len]=(byte)(_cyccount);len++;

                    EditText fanit1 = findViewById(R.id.sw_s1);
                    String fss1 = fanit1.getText().toString();
                    int fsc =Integer.parseInt(fss1.replaceAll("[\\D]",""));
                    // Each sw_s field is a 16-bit value sent low byte first, so 1000 goes out as
                    // 0xE8, 0x03, the reverse of the CRC byte order; anything above 65535 loses
                    // its higher bits.
                    sd[len]=(byte)(fsc>>0);len++;
                    sd[len]=(byte)(fsc>>8);len++;

                    EditText fanrt1 = findViewById(R.id.sw_t1);
                    String frs1 = fanrt1.getText().toString();
                    fsc = Integer.parseInt(frs1.replaceAll("[\\D]",""));
                    // Each sw_t field is a single byte that follows its sw_s pair, giving six
                    // 3-byte groups at offsets 25 to 42.
                    sd[len]=(byte)(fsc>>0);len++;

                    EditText fanit2 = findViewById(R.id.sw_s2);
                    String fss2 = fanit2.getText().toString();
                    fsc =Integer.parseInt(fss2.replaceAll("[\\D]",""));
                    sd[len]=(byte)(fsc>>0);len++;
                    sd[len]=(byte)(fsc>>8);len++;

                    EditText fanrt2 = findViewById(R.id.sw_t2);
                    String frs2 = fanrt2.getText().toString();
                    fsc = Integer.parseInt(frs2.replaceAll("[\\D]",""));
                    sd[len]=(byte)(fsc>>0);len++;

                    EditText fanit3 = findViewById(R.id.sw_s3);
                    String fss3 = fanit3.getText().toString();
                    fsc =Integer.parseInt(fss3.replaceAll("[\\D]",""));
                    sd[len]=(byte)(fsc>>0);len++;
                    sd[len]=(byte)(fsc>>8);len++;

                    EditText fanrt3 = findViewById(R.id.sw_t3);
                    String frs3 = fanrt3.getText().toString();
                    fsc = Integer.parseInt(frs3.replaceAll("[\\D]",""));
                    sd[len]=(byte)(fsc>>0);len++;

                    EditText fanit4 = findViewById(R.id.sw_s4);
                    String fss4 = fanit4.getText().toString();
                    fsc =Integer.parseInt(fss4.replaceAll("[\\D]",""));
                    sd[len]=(byte)(fsc>>0);len++;
                    sd[len]=(byte)(fsc>>8);len++;

                    EditText fanrt4 = findViewById(R.id.sw_t4);
                    String frs4 = fanrt4.getText().toString();
                    fsc = Integer.parseInt(frs4.replaceAll("[\\D]",""));
                    sd[len]=(byte)(fsc>>0);len++;

                    EditText fanit5 = findViewById(R.id.sw_s5);
                    String fss5 = fanit5.getText().toString();
                    fsc =Integer.parseInt(fss5.replaceAll("[\\D]",""));
                    sd[len]=(byte)(fsc>>0);len++;
                    sd[len]=(byte)(fsc>>8);len++;

                    EditText fanrt5 = findViewById(R.id.sw_t5);
                    String frs5 = fanrt5.getText().toString();
                    fsc = Integer.parseInt(frs5.replaceAll("[\\D]",""));
                    sd[len]=(byte)(fsc>>0);len++;

                    EditText fanit6 = findViewById(R.id.sw_s6);
                    String fss6 = fanit6.getText().toString();
                    fsc =Integer.parseInt(fss6.replaceAll("[\\D]",""));
                    sd[len]=(byte)(fsc>>0);len++;
                    sd[len]=(byte)(fsc>>8);len++;

                    EditText fanrt6 = findViewById(R.id.sw_t6);
                    String frs6 = fanrt6.getText().toString();
                    fsc = Integer.parseInt(frs6.replaceAll("[\\D]",""));
                    sd[len]=(byte)(fsc>>0);len++;

                    _cyccount=0;
                    CheckBox cb5 = findViewById(R.id.sw_rnd);
                    if(cb5.isChecked()) _cyccount+=0x01;
                    // A single flag byte at offset 43: 1 when sw_rnd is checked, otherwise 0.
                    sd[len]=(byte)(_cyccount);len++;

                    EditText bases = findViewById(R.id.sw_base);
                    String tdls = bases.getText().toString();
                    int tdl20 =Integer.parseInt(tdls.replaceAll("[\\D]",""));
                    // The filter removes minus signs, so the only value this catches is a typed 0,
                    // which is sent as 1.
                    if( tdl20 <=0){
                        tdl20=1;
                    }
                    sd[len]=(byte)(tdl20>>0);len++;

                    EditText ranges = findViewById(R.id.sw_range);
                    String rsst = ranges.getText().toString();
                    int rssd =Integer.parseInt(rsst.replaceAll("[\\D]",""));
                    // sw_range gets the same zero-to-one rule before it is written.
                    if( rssd <=0){
                        rssd=1;
                    }
                    // This is the last payload byte, at offset 45, so len is now 46.
                    sd[len]=(byte)(rssd>>0);len++;
                    //總長度
                    sd[4]=(byte)len;
                    // CRC appended big-endian, then CR LF terminator
                    long crc = CRC.GetCRC(sd, len);
                    // sd[4] now holds 46, and the value from GetCRC(sd, 46) fills offsets 46 to
                    // 49, most significant byte first.
                    sd[len]=(byte)(crc>>24&0xFF);
                    sd[len+0x01]=(byte)(crc>>16&0xFF);
                    sd[len+0x02]=(byte)(crc>>8&0xFF);
                    sd[len+0x03]=(byte)(crc>>0&0xFF);
                    // The terminator sits at offsets 50 and 51, directly after the checksum.
                    sd[len+0x04]=(byte)('\r');
                    sd[len+0x05]=(byte)('\n');
                    byte[] rec = new byte[100];
                    // Sends len + 6 = 52 bytes: the payload, the four CRC bytes and the
                    // terminator.
                    SendRec(ip1,Other.SERVER_PORT,sd,len+0x06,rec);
                }
                } catch (NumberFormatException e) {
                    // A number field that does not parse ends this thread, and nothing is sent.
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Rebuilds both preview colours from the current spinner texts, using the same "#FF" + R + G +
     * B string as SendUPD, so each button shows the colour that would be packed into the frame.
     */
    void RefreshAll() {
        Spinner spinr1 = findViewById(R.id.sw_cr1);
        Spinner spinr2 = findViewById(R.id.sw_cg1);
        Spinner spinr3 = findViewById(R.id.sw_cb1);

        Spinner spinrt1r = findViewById(R.id.sw_sr1);
        Spinner spinrt1g = findViewById(R.id.sw_sg1);
        Spinner spinrt1b = findViewById(R.id.sw_sb1);

        String _r1 = spinr1.getSelectedItem().toString();
        String _g1 = spinr2.getSelectedItem().toString();
        String _b1 = spinr3.getSelectedItem().toString();
        String _color1 = "#FF" + _r1 + _g1 + _b1;
        int color1 = Color.parseColor(_color1);
        // sw_cpen shows the colour from the sw_cr1, sw_cg1 and sw_cb1 spinners; sw_spen below
        // shows the sw_sr1, sw_sg1 and sw_sb1 colour.
        Button but0 = findViewById(R.id.sw_cpen);
        but0.setBackgroundColor(color1);

        _r1 = spinrt1r.getSelectedItem().toString();
        _g1 = spinrt1g.getSelectedItem().toString();
        _b1 = spinrt1b.getSelectedItem().toString();
        int color2 = Color.parseColor("#FF" + _r1 + _g1 + _b1);
        Button but1 = findViewById(R.id.sw_spen);
        but1.setBackgroundColor(color2);
    }
    /**
     * Opens a TCP connection to ip and port and writes the first len bytes of sta. It returns true
     * only when connecting and writing finish without an exception; an unknown host or any I/O
     * error is printed and gives false.
     */
    static boolean SendRec(String ip, int port, byte[] sta, int len, byte[] dat) {
        boolean isdata=false;
        try (Socket client = new Socket( ip, port)) {
            client.setKeepAlive(true);
            InputStream is = client.getInputStream();
            OutputStream os = client.getOutputStream();
            os.write(sta,0,len);
            // The streams and socket are closed right after the write and no reply is read, so the
            // call ends as soon as the bytes are handed over.
            is.close();os.flush();os.close();client.close();
            isdata=true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isdata;
    }
}
