/*
 * Lets a user edit a grid of digits and a few numbers on screen, then packs them into framed
 * binary messages and sends each one over TCP to the address and port held in Other. The grid box
 * starts as a 13-by-20 or 9-by-16 grid of ones depending on the checkbox, and switching the
 * checkbox refills it, discarding edits. Each send button starts its own thread, which acts only
 * while Wi-Fi is enabled. The thread reads the fields and builds a frame of header, command,
 * payload, a four-byte checksum from CRC.GetCRC and a CR LF tail. SendRec then writes the frame
 * and closes the connection.
 */
package com.example.tabletp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Test extends AppCompatActivity {
    private static final String FILE_NAME1 = "wheel.txt";
    private static final String FILE_NAME2 = "cc.text";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Fills the grid box before any send, so the first frame has a full grid; the size follows
        // the checkbox state from the layout.
        SetMap();
        Button senda = findViewById(R.id.SENDBMP);
        senda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendBMP();
            }
        });
        Button send = findViewById(R.id.SENDDB);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendDB();
            }
        });
        CheckBox bmap = findViewById(R.id.BMPCB);
        // Each click refills the grid box at the size matching the new checked state, replacing
        // whatever the user typed.
        bmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetMap();
            }

        });

    }

    /**
     * Checked selects the 9-by-16 grid and unchecked the 13-by-20 one; these are the only two
     * pixel counts SendBMP accepts once line breaks are removed.
     */
    public void SetMap() {
        CheckBox cb1 = findViewById(R.id.BMPCB);
        if (cb1.isChecked())
            Set0916();
        else
            Set1320();
    }

    /**
     * Writes 16 lines of 9 ones, 144 digits in all.
     */
    public void Set0916() {
        EditText et = findViewById(R.id.T1320);
        String t = "111111111\n111111111\n111111111\n111111111\n111111111\n111111111\n111111111\n111111111\n111111111\n111111111\n111111111\n111111111\n111111111\n111111111\n111111111\n111111111\n";
        et.setText(t);
    }

    /**
     * Writes 20 lines of 13 ones, 260 digits in all.
     */
    public void Set1320() {
        EditText et = findViewById(R.id.T1320);
        String t = "1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n1111111111111\n";
        et.setText(t);
    }

    public void SendBMP() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipInt = wifiInfo.getIpAddress();
                    // Frames always go to the controller's address. The Wi-Fi address below is computed
                    // but does not choose the target.
                    String ip = Other.SERVER_IP;
                    try {
                        String ipAddress = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipInt).array()).getHostAddress();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                    EditText et = findViewById(R.id.T1320);
                    // Only line breaks are removed, so any other character, such as a space, still
                    // counts toward the length checked below.
                    String buff = String.valueOf(et.getText()).replaceAll("[\n\r]", "");
                    int bmplen = buff.length();
                    char[] bmp = buff.toCharArray();
                    int x;
                    int HMNBF = 50;
                    int len = 7;
                    // The 500-byte buffer holds the largest frame: 9 header, type and ID bytes,
                    // 260 pixels, 4 checksum bytes and 2 tail bytes, 275 in all.
                    byte[] sd = new byte[HMNBF * 10];
                    sd[0] = (byte) 0x55;// HEADER MARK
                    sd[1] = (byte) 0x01; // PLATEID
                    sd[2] = (byte) 0x00;// MSG 序号低
                    sd[3] = (byte) 0x00;// MSG 序号高
                    // This starting length is overwritten once the payload is in place.
                    sd[4] = (byte) len;// 数据长度不包括校验和
                    sd[5] = (byte) 0x00;// 数据长度不包括校验和
                    sd[6] = (byte) 0x18; /* BYTE 0 总控命令
                     0x18 led控制主命令

                     执行n次
                     BYTE 1 图片类型高8位 0x0001 13*20大图 0x0002 9*16小图
                     BYTE 2 图片类型低8位
                     BYTE 3 清屏位置ID
                     BYTE 4~16或BYTE 4~18*20 口模图片n*n个字节
                     BYTE 4~17或BYTE 4~17*20 背景和字体的颜色n*n个字节
                     BYTE MsgLen-2~3 crc16
                     长度5不包括检验码和包尾*/
                    int r = 0, h = 0, l = 0;
                    // Any other length ends the thread without sending; 260 means 13 columns by 20
                    // rows, and 144 means 9 columns by 16 rows.
                    if (bmplen != 13 * 20 && bmplen != 9 * 16)
                        return;
                    // r is the row width, h the number of rows and l the pixel count; the type
                    // byte takes index 7.
                    if (bmplen == 13 * 20) {
                        sd[len] = (byte) 0x0001;
                        len++;
                        r = 13;
                        h = 20;
                        l = 13 * 20;
                    }
                    if (bmplen == 9 * 16) {
                        sd[len] = (byte) 0x0002;
                        len++;
                        r = 9;
                        h = 16;
                        l = 9 * 16;
                    }
                    EditText et1 = findViewById(R.id.BMPID);
                    // Non-digits are stripped before parsing, so "id 7" gives 7 and "-3" gives 3;
                    // an empty result throws NumberFormatException, which the outer catch handles.
                    x = Integer.parseInt(et1.getText().toString().replaceAll("[\\D]", ""));
                    // IDs outside 0 to 49 end the thread without sending.
                    if (x > 49 | x < 0)
                        return;
                    sd[len] = (byte) x;
                    len++;
                    int colcnt = 0;
                    // st marks index 9, the first pixel slot after the type and ID bytes.
                    int st = len;

                    int oset = 0;
                    int rownum = 0;

                    // Pixels are entered row by row and sent column by column
                    x = 0;
                    // Each character goes to st + column*h + row: rownum steps by h along a row,
                    // and oset holds the row number, advanced every r characters. For 13 by 20,
                    // row 2 column 5 (input index 31) lands at st + 5*20 + 2 = st + 102.
                    while (x < l) {
                        // Each character is stored as its value minus '0', so '1' gives 1 and '0'
                        // gives 0.
                        sd[st + oset + rownum] = (byte) (bmp[x++] - '0');
                        rownum = rownum + h;
                        colcnt++;
                        len++;
                        if (colcnt == r) {
                            colcnt = 0;
                            rownum = 0;
                            oset++;
                        }
                    }
                    // The length is stored low byte first and counts every byte from the header
                    // through the last pixel: 269 for the big grid becomes 0x0D then 0x01, and 153
                    // for the small one becomes 0x99 then 0x00.
                    sd[4] = (byte) (len & 0xff);
                    sd[5] = (byte) ((len >> 8) & 0xff);
                    // The checksum covers bytes 0 to len-1, so the length field must be written
                    // before this call.
                    long crc = CRC.GetCRC(sd, len);
                    // The low 32 bits of the result follow the last pixel, high byte first.
                    sd[len] = (byte) ((crc >> 24) & 0xff);
                    sd[len + 1] = (byte) ((crc >> 16) & 0xff);
                    sd[len + 2] = (byte) ((crc >> 8) & 0xff);
                    sd[len + 3] = (byte) ((crc >> 0) & 0xff);
                    sd[len + 4] = (byte) 0x0d;
                    sd[len + 5] = (byte) 0x0a;
                    byte[] rec = new byte[100];
                    // len + 4 + 2 sends through the CR LF tail, e.g. 275 bytes for the big grid.
                    SendRec(ip, Other.SERVER_PORT, sd, len + 4 + 2, rec);
                }
                } catch (NumberFormatException e) {
                    // A number field that does not parse ends this thread, and nothing is sent.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sends command 0x14 with a 16-bit value from the SWDB field, on its own thread and only while
     * Wi-Fi is enabled.
     */
    public void SendDB() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    int ipInt = wifiInfo.getIpAddress();
                    String ip = Other.SERVER_IP;
                    try {
                        String ipAddress = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipInt).array()).getHostAddress();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                    int HMNBF = 50;
                    int len = 7;
                    // The frame built here is 15 bytes, well inside this buffer.
                    byte[] sd = new byte[HMNBF * 2];
                    sd[0] = (byte) 0x55;// HEADER MARK
                    sd[1] = (byte) 0x01; // PLATEID
                    sd[2] = (byte) 0x00;// MSG 序号低
                    sd[3] = (byte) 0x00;// MSG 序号高
                    sd[4] = (byte) len;// 数据长度不包括校验和
                    sd[5] = (byte) 0x00;// 数据长度不包括校验和
                    sd[6] = (byte) 0x14; /*
                    办卡
                    BYTE 1~2 卡片间隔时间低8位 高8位
                    BYTE MsgLen-2~3 crc16
                    长度 3 不包括检验码和包尾*/
                    EditText et = findViewById(R.id.SWDB);
                    // Non-digits are stripped as in SendBMP; an empty field throws
                    // NumberFormatException, caught below.
                    int _tb1cnt = Integer.parseInt(et.getText().toString().replaceAll("[\\D]", ""));
                    // The value goes out low byte first: 300 becomes 0x2C then 0x01. Bits above 16
                    // are dropped, so 65536 sends as 0.
                    sd[len] = (byte) ((_tb1cnt >> 0) & 0xff);
                    len++;
                    sd[len] = (byte) ((_tb1cnt >> 8) & 0xff);
                    len++;
                    // len is now 9; sd[5] stays 0 because this frame's length never exceeds 255.
                    sd[4] = (byte) len;// LEN不包括检验码和包尾

                    // Checksum and tail are appended as in SendBMP, giving 9 + 4 + 2 = 15 bytes
                    // sent.
                    long crc = CRC.GetCRC(sd, len);
                    sd[len] = (byte) ((crc >> 24) & 0xff);
                    sd[len + 1] = (byte) ((crc >> 16) & 0xff);
                    sd[len + 2] = (byte) ((crc >> 8) & 0xff);
                    sd[len + 3] = (byte) ((crc >> 0) & 0xff);
                    sd[len + 4] = (byte) 0x0d;
                    sd[len + 5] = (byte) 0x0a;
                    byte[] rec = new byte[100];
                    SendRec(ip, Other.SERVER_PORT, sd, len + 4 + 2, rec);
                }
                } catch (NumberFormatException e) {
                    // A number field that does not parse ends this thread, and nothing is sent.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Connects to ip and port, writes the first len bytes of sta and closes. Returns true only if
     * connecting and writing raised no exception; any failure is printed and gives false.
     */
    static boolean SendRec(String ip, int port, byte[] sta, int len, byte[] rec) {
        boolean isdata = false;
        // try-with-resources closes the socket even when the write throws.
        try (Socket client = new Socket(ip, port)) {// 拿到Socket  可以设置网络访问的一些邻接点包括　Timeout
            client.setKeepAlive(true);
            InputStream inputStream = client.getInputStream();
            OutputStream outputStream = client.getOutputStream();
            outputStream.write(sta, 0, len);
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            client.close();
            isdata = true;
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isdata;
    }

}
