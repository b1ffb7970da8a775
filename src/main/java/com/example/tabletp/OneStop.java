/*
 * Collects every one-stop setting on the screen and sends it to the controller as one binary
 * frame. Every spinner reports back to this activity, and each selection reruns RefreshAll so the
 * three colour buttons show the colours that would be sent. Pressing send makes SendUPD read the
 * fields in a fixed order on a new thread, pack them low byte first after a header, add a CRC and
 * CR LF, and hand the frame to SendRec, which writes it over TCP to the address and port held in
 * Other. The mill button only fills in preset values; nothing goes out until send is pressed.
 */
package com.example.tabletp;

import android.content.Context;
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
 * Serves as the item-selected listener for every spinner SetSpinner prepares, so a change in any
 * of them reaches onItemSelected.
 */
public class OneStop extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onestop);
        setTitle("One Stop");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ////////////////////////////////////////////////////////////////////////////////////////////////
        SetSpinner(R.id.stc_dir,0,R.array.dir_list); // 预设一些数据
        SetSpinner(R.id.stc_digit,0,R.array.digit_list);
        // The middle argument is a position in the array resource, not a value; each colour takes
        // three such positions, one per channel spinner.
        SetSpinner(R.id.stc_1r,3,R.array.rgb_list);
        SetSpinner(R.id.stc_1g,3,R.array.rgb_list);
        SetSpinner(R.id.stc_1b,0,R.array.rgb_list);

        SetSpinner(R.id.stc_2r,0,R.array.rgb_list);
        SetSpinner(R.id.stc_2g,3,R.array.rgb_list);
        SetSpinner(R.id.stc_2b,3,R.array.rgb_list);

        SetSpinner(R.id.stc_3r,3,R.array.rgb_list);
        SetSpinner(R.id.stc_3g,0,R.array.rgb_list);
        SetSpinner(R.id.stc_3b,3,R.array.rgb_list);
        ////////////////////////////////////////////////////////////////////////////////////////////////
        RefreshAll(); // 初始化界面的底色（同选中项的颜色一样的）
        //////////////////////////////////////////////////////////////////////////////////////////
        Button send1 = (Button)findViewById(R.id.stc_send);
        // The frame is built from whatever the fields and boxes hold at the moment of the click,
        // not from values saved earlier.
        send1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendUPD();
            }
        });
        Button mill = (Button)findViewById(R.id.stc_mill);
        mill.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Presets only change the fields; SendUPD later packs count 1005, end 995 and
                // target 1000 as ED 03, E3 03 and E8 03.
                EditText et = (EditText)findViewById(R.id.stc_count);
                et.setText("1005");
                et = (EditText)findViewById(R.id.stc_end);
                et.setText("995");
                et = (EditText)findViewById(R.id.stc_target);
                et.setText("1000");
                Spinner spa1 = (Spinner)findViewById(R.id.stc_dir);
                // Positions 0 and 1 of the direction and digit lists; whether the selected items
                // read "UP" or "4" decides the two mode bytes SendUPD writes.
                spa1.setSelection(0);
                spa1 = (Spinner)findViewById(R.id.stc_digit);
                spa1.setSelection(1);
            }
        });
    }
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {  //  任一下拉框选择后刷新所有颜色按钮的底色。
        RefreshAll();
    }
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
    void SetSpinner (int id,int item ,int list) { // 初始化下拉框的列表和选中项
        Spinner sp = findViewById(id);
        // The same simple_spinner_item layout serves both the closed spinner and the rows of its
        // drop-down list.
        ArrayAdapter<CharSequence> spa = ArrayAdapter.createFromResource(this,list, android.R.layout.simple_spinner_item);
        spa.setDropDownViewResource(android.R.layout.simple_spinner_item);
        sp.setAdapter(spa);
        // Because every spinner reports to onItemSelected, changing any one of them repaints all
        // three colour buttons, not only the one it belongs to.
        sp.setOnItemSelectedListener(this);
        sp.setSelection(item);
    }
    /**
     * Each call starts its own thread, so two quick presses build and send two frames; when Wi-Fi
     * is off the thread ends without sending anything.
     */
    void SendUPD() {
        new Thread (new Runnable() {
            public void run() {
            try {
        // 获取WiFi管理类的对象
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // 判断手机Wifi是否打开
        if (wifiManager.isWifiEnabled()) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // 获取ipAddress
            int ipAddress = wifiInfo.getIpAddress();

            // ipAddr is worked out from the Wi-Fi address but the packet always goes to the
            // controller address below.
            String ipAddr = null;
            try {
                // 把整型地址转换成“*.*.*.*”地址
                ipAddr = InetAddress.getByAddress(
                        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                                .putInt(ipAddress).array()).getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
            // 目标设备地址
            String ip = Other.SERVER_IP;

            int j, len;
            byte[] sd,rec;
           	// 100 bytes hold the whole frame: the settings end at offset 47, then 4 CRC bytes and
           	// CR LF bring it to 54. sd[5] is never written and stays 0 from the array's creation.
           	sd = new byte[100];j=0;
            {
                // 包头
                sd[j++] = 0x55;
                sd[j++] = 0x01;
                sd[j++] = 0x00;
                sd[j++] = 0x00;
            }
            len = 7; // 包头7字节，sd[4]为长度（稍后写入），数据从sd[7]开始
            sd[6] = (byte) 34; // 命令号 0x22
            int m = 1;
            //---------------------------------------------------------
            EditText et = (EditText)findViewById(R.id.stc_count);
            String txt = et.getText().toString();
            if (txt.startsWith("-")) {
                m = -1;
            }
            // All non-digits are stripped before parsing, so "1,005" reads as 1005 and the sign
            // survives only through m; a field with no digits, or too many for an int, makes
            // parseInt throw, which ends the thread before anything is sent.
            int tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            tb1cnt *= m;
            // Count goes to sd[7..8] as 16-bit two's complement, low byte first: -5 gives FB FF,
            // and anything outside 16 bits loses its upper bits.
            sd[len++] = (byte)(tb1cnt&0x00ff); //目标脉冲数
            sd[len++] = (byte) ((tb1cnt & 0xff00)>>8);
            //---------------------------------------------------------
            m=1;
            et = (EditText)findViewById(R.id.stc_end);
            txt = et.getText().toString();
            if (txt.startsWith("-")) {
                m = -1;
            }
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            tb1cnt *= m;
            // End value at sd[9..10], parsed and signed exactly like the count.
            sd[len++] = (byte)(tb1cnt&0x00ff); //末位脉冲数
            sd[len++] = (byte) ((tb1cnt & 0xff00)>>8);
            //---------------------------------------------------------
            m=1;
            et = (EditText)findViewById(R.id.stc_target);
            txt = et.getText().toString();
            if (txt.startsWith("-")) {
                m = -1;
            }
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            tb1cnt *= m;
            // Target at sd[11..12], same rules; this finishes the three signed 16-bit values.
            sd[len++] = (byte)(tb1cnt&0x00ff); //stc_target
            sd[len++] = (byte) ((tb1cnt & 0xff00)>>8);
            //---------------------------------------------------------
            int colorInt;
            String colorStr;

            Spinner spiA = (Spinner) findViewById(R.id.stc_1r);
            Spinner spiB = (Spinner) findViewById(R.id.stc_1g);
            Spinner spiC = (Spinner) findViewById(R.id.stc_1b);

            String text0 = spiA.getSelectedItem().toString();
            String text1 = spiB.getSelectedItem().toString();
            String text2 = spiC.getSelectedItem().toString();
            colorStr = "#FF" + text0 + text1 + text2;
            // Color.parseColor throws IllegalArgumentException unless the joined string is a
            // colour it accepts; with the three items forming six hex digits, "#FF" is an opaque
            // alpha byte and the shifts by 16, 8 and 0 pick out R, G and B.
            colorInt = Color.parseColor(colorStr);
            // First colour fills sd[13..15], the second sd[16..18] and the third sd[19..21], each
            // in R, G, B order.
            sd[len++] = (byte) (colorInt>>16 & 0xFF);     // R
            sd[len++] = (byte) (colorInt>>8 & 0xFF);      // G
            sd[len++] = (byte) (colorInt>>0 & 0xFF);      // B

            spiA = (Spinner) findViewById(R.id.stc_2r);
            spiB = (Spinner) findViewById(R.id.stc_2g);
            spiC = (Spinner) findViewById(R.id.stc_2b);

            text0 = spiA.getSelectedItem().toString();
            text1 = spiB.getSelectedItem().toString();
            text2 = spiC.getSelectedItem().toString();
            colorStr = "#FF" + text0 + text1 + text2;
            colorInt = Color.parseColor(colorStr);
            sd[len++] = (byte) (colorInt>>16 & 0xFF);     // R
            sd[len++] = (byte) (colorInt>>8 & 0xFF);      // G
            sd[len++] = (byte) (colorInt>>0 & 0xFF);      // B

            spiA = (Spinner) findViewById(R.id.stc_3r);
            spiB = (Spinner) findViewById(R.id.stc_3g);
            spiC = (Spinner) findViewById(R.id.stc_3b);

            text0 = spiA.getSelectedItem().toString();
            text1 = spiB.getSelectedItem().toString();
            text2 = spiC.getSelectedItem().toString();
            colorStr = "#FF" + text0 + text1 + text2;
            colorInt = Color.parseColor(colorStr);
            sd[len++] = (byte) (colorInt>>16 & 0xFF);     // R
            sd[len++] = (byte) (colorInt>>8 & 0xFF);      // G
            sd[len++] = (byte) (colorInt>>0 & 0xFF);      // B
            //---------------------------------------------------------
            spiA = (Spinner) findViewById(R.id.stc_dir);
            text0 = spiA.getSelectedItem().toString();
            int _b = 0x00;
            // Only the exact item "UP" gives 1 at sd[22]; any other item gives 0.
            if ( text0.equals("UP") ) {
                _b ++;
            }
            sd[len++] = (byte)_b;
            //---------------------------------------------------------
            spiA = (Spinner) findViewById(R.id.stc_digit);
            text0 = spiA.getSelectedItem().toString();
            _b = 0x00;
            // Only the exact item "4" gives 1 at sd[23]; any other item gives 0.
            if ( text0.equals("4") ) {
                _b ++;
            }
            sd[len++] = (byte)_b; // 模式
            //---------------------------------------------------------
            int b = 0;
            // Each checked box sets its own bit worth 1, 2, 4 or 8, so fr1 with fr4 checked gives
            // 5 at sd[24].
            CheckBox cb1 = (CheckBox)findViewById(R.id.stc_fr1);
            if (cb1.isChecked()) {
                b++;
            }
            CheckBox cb2 = (CheckBox)findViewById(R.id.stc_fr2);
            if (cb2.isChecked()) {
                b+=2;
            }
            CheckBox cb4 = (CheckBox)findViewById(R.id.stc_fr4);
            if (cb4.isChecked()) {
                b+=4;
            }
            CheckBox cb8 = (CheckBox)findViewById(R.id.stc_fr8);
            if (cb8.isChecked()) {
                b+=8;
            }
            sd[len++] = (byte)b; //1号位方向复选框的位掩码
            //---------------------------------------------------------
            b = 0;
            // Same four-bit mask for the ar boxes, written to sd[25].
            cb1 = (CheckBox)findViewById(R.id.stc_ar1);
            if (cb1.isChecked()) {
                b++;
            }
            cb2 = (CheckBox)findViewById(R.id.stc_ar2);
            if (cb2.isChecked()) {
                b+=2;
            }
            cb4 = (CheckBox)findViewById(R.id.stc_ar4);
            if (cb4.isChecked()) {
                b+=4;
            }
            cb8 = (CheckBox)findViewById(R.id.stc_ar8);
            if (cb8.isChecked()) {
                b+=8;
            }
            sd[len++] = (byte)b; //2号位方向复选框的位掩码
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_s1);
            txt = et.getText().toString();
            // Unlike the first three fields there is no minus check, so "-20" is sent as 20; each
            // s value takes two bytes, low first, starting with s1 at sd[26..27].
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //s1
            sd[len++] = (byte) (tb1cnt>>8&0x00ff);
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_t1);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            // Each t value keeps only its low byte, so 300 is sent as 44 (0x2C); t1 lands at
            // sd[28], and each following s/t pair sits three bytes later.
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //t1
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_s2);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //s2
            sd[len++] = (byte) (tb1cnt>>8&0x00ff);
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_t2);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //t2
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_s3);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //s3
            sd[len++] = (byte) (tb1cnt>>8&0x00ff);
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_t3);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //t3
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_s4);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //s4
            sd[len++] = (byte) (tb1cnt>>8&0x00ff);
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_t4);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //t4
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_s5);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //s5
            sd[len++] = (byte) (tb1cnt>>8&0x00ff);
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_t5);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //t5
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_s6);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //s6
            sd[len++] = (byte) (tb1cnt>>8&0x00ff);
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_t6);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            // t6 at sd[43] closes the six s/t pairs that span sd[26..43].
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //t6
            //---------------------------------------------------------
            _b = 0;
            CheckBox cbrnd = (CheckBox)findViewById(R.id.stc_rnd);
            if (cbrnd.isChecked()) {
                _b++;
            }
            // sd[44] is 1 when stc_rnd is checked, otherwise 0.
            sd[len++] = (byte)_b;
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_base);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            // Clamped to at least 1 before the low byte is taken, so 0 is sent as 1 at sd[45],
            // while 256 still becomes 0 after masking.
            if (tb1cnt <= 0) {
                tb1cnt = 1;
            }
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //base
            //---------------------------------------------------------
            et = (EditText)findViewById(R.id.stc_range);
            txt = et.getText().toString();
            tb1cnt = Integer.parseInt(txt.replaceAll("[\\D]", ""));
            // Same clamp and single-byte rule for range, written to sd[46].
            if (tb1cnt <= 0) {
                tb1cnt = 1;
            }
            sd[len++] = (byte) ((tb1cnt>>0)&0x00ff); //range
            //---------------------------------------------------------
            b = 0;
            // stc_12vg sets bit 0 and stc_12vr bit 1; this byte at sd[47] is the last setting in
            // the frame.
            CheckBox cbg = (CheckBox)findViewById(R.id.stc_12vg);
            if (cbg.isChecked()) {
                b++;
            }
            CheckBox cbr = (CheckBox)findViewById(R.id.stc_12vr);
            if (cbr.isChecked()) {
                b+=2;
            }
            sd[len++] = (byte)b; // stc_12vg,stc_12vr
            //---------------------------------------------------------
            sd[4] = (byte)len;
            long r;
            // The CRC covers sd[0..47], length byte included, so the length must be stored before
            // this call; its four bytes go out high byte first, unlike the settings.
            r = CRC.GetCRC(sd,len);
            sd[len++] = (byte)((r>>24)&0xff);
            sd[len++] = (byte)((r>>16)&0xff);
            sd[len++] = (byte)((r>>8)&0xff);
            sd[len++] = (byte)((r>>0)&0xff);
            // CR LF closes the frame and brings len to 54, the byte count SendRec writes.
            sd[len++] = (byte) 13;
            sd[len++] = (byte) 10;
            rec = new byte[100];

            // Uses the same controller address and port that the commands in Other send to.
            SendRec(ip,Other.SERVER_PORT,sd,len,rec);
            }
            } catch (NumberFormatException e) {
                // A number field that does not parse ends this thread, and nothing is sent.
                e.printStackTrace();
            }
        }
        }).start();
    }
    /**
     * Opens a TCP connection, writes the first len bytes of sta and closes; returns true once
     * writing and closing finish without an IOException, false if the connect or write fails. It
     * waits for no reply.
     */
    static boolean SendRec(String ip,int port, byte[] sta ,int len ,byte[] rec) {
        boolean isdata = false;
        // try-with-resources closes the socket even when connect or write throws, so no connection
        // is left open on failure.
        try (Socket client = new Socket(ip, port)) {
            client.setKeepAlive(true);
            InputStream inputStream = client.getInputStream();
            OutputStream outputStream = client.getOutputStream();
            outputStream.write(sta, 0,  len); //从sta数组的第一个字节开始，取len个字节发送。
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            if (client != null) {
                client.close();
            }
            isdata = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isdata;
    }
    /**
     * Joins each group's items exactly as SendUPD does, so the buttons show the very colours the
     * frame will carry; it reads all nine colour spinners, so each must already have an adapter
     * and a selection.
     */
    void RefreshAll() {
        // 按三组颜色下拉框的选中项刷新三个颜色按钮的底色
        //////////////////////////////////////////////////////////////////////////////////////////////////////
        Spinner spinr1 = (Spinner) findViewById(R.id.stc_1r);
        Spinner spinr2 = (Spinner) findViewById(R.id.stc_1g);
        Spinner spinr3 = (Spinner) findViewById(R.id.stc_1b);

        Spinner spinrt1r = (Spinner) findViewById(R.id.stc_2r);
        Spinner spinrt1g = (Spinner) findViewById(R.id.stc_2g);
        Spinner spinrt1b = (Spinner) findViewById(R.id.stc_2b);

        Spinner spinrt3r = (Spinner) findViewById(R.id.stc_3r);
        Spinner spinrt3g = (Spinner) findViewById(R.id.stc_3g);
        Spinner spinrt3b = (Spinner) findViewById(R.id.stc_3b);

        String text0 = spinr1.getSelectedItem().toString();
        String text1 = spinr2.getSelectedItem().toString();
        String text2 = spinr3.getSelectedItem().toString();

        int colorInt;
        String colorStr;
        colorStr = "#FF" + text0 + text1 + text2;
        // Same parse as in SendUPD: an item set that does not form an accepted colour string
        // throws here as well.
        colorInt = Color.parseColor(colorStr);

        Button button1 = (Button) findViewById(R.id.stc_c1);
        button1.setBackgroundColor(colorInt);
        //---------------------------------------------------------
        text0 = spinrt1r.getSelectedItem().toString();
        text1 = spinrt1g.getSelectedItem().toString();
        text2 = spinrt1b.getSelectedItem().toString();

        colorStr = "#FF" + text0 + text1 + text2;
        colorInt = Color.parseColor(colorStr);

        Button button2 = (Button) findViewById(R.id.stc_c2);
        button2.setBackgroundColor(colorInt);
        //---------------------------------------------------------
        text0 = spinrt3r.getSelectedItem().toString();
        text1 = spinrt3g.getSelectedItem().toString();
        text2 = spinrt3b.getSelectedItem().toString();

        colorStr = "#FF" + text0 + text1 + text2;
        colorInt = Color.parseColor(colorStr);

        Button button3 = (Button) findViewById(R.id.stc_c3);
        button3.setBackgroundColor(colorInt);
        //---------------------------------------------------------

    }
}
