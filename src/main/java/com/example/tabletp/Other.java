/*
 * Holds the controller address and port that both screens use, and sends single-byte commands
 * there from four buttons. Each press starts a thread in Command that, when Wi-Fi is on, builds a
 * 13-byte frame with no payload, sends it through SendRec and waits for a reply. The reply bytes
 * and whether any arrived are kept in the static fields reply and isdata, which each command
 * overwrites, so they hold only the latest result.
 */
package com.example.tabletp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Other extends AppCompatActivity {
    /**
     * The LED controller that every screen sends to.
     */
    public static String SERVER_IP = "192.168.4.1";
    /**
     * Paired with SERVER_IP; OneStop reads both, so changing them here retargets both screens.
     */
    public static int SERVER_PORT = 1000;
    ////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isdata = false;
    /**
     * Replaced by a fresh 50-byte buffer before each send; holds the reply bytes in arrival order,
     * with zeros after them.
     */
    static byte[] reply;
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);
        /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        Button restart = (Button) findViewById(R.id.RESTART);
        restart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The four buttons differ only in the command number placed at sta[6].
                Command(22);
            }
        });
        /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        Button reset = (Button) findViewById(R.id.RESET);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Command(21);
            }
        });
        /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        Button counter = (Button) findViewById(R.id.COUNTER);
        counter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Command(23);
            }
        });
        /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
        Button rstgfx = (Button) findViewById(R.id.RSTGFX);
        rstgfx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Command(26);
            }
        });
        /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    }

    /**
     * Only the low 8 bits of cmd reach the frame, since it is cast to a single byte.
     */
    public void Command(int cmd) {
        new Thread (new Runnable() {
            public void run() {
                // 获取WiFi管理类的对象
                WifiManager wifiManager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                // 判断手机Wifi是否打开
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // 获取ipAddress
                    int ipAddress = wifiInfo.getIpAddress();

                    String ipAddr = null;
                    // getIpAddress keeps the first octet in the low byte, so packing it
                    // little-endian restores the usual dotted order.
                    try {
                        // 把整型地址转换成“*.*.*.*”地址
                        ipAddr = InetAddress.getByAddress(
                                ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                                        .putInt(ipAddress).array()).getHostAddress();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                    // 目标设备地址
                    String ip = SERVER_IP;

                    int j, len;
                    byte[] sta;
                    // 13 bytes in all: header 0..3, length 4..5, command 6, CRC 7..10, CR LF
                    // 11..12.
                    sta = new byte[13];
                    j = 0;
                    //---------------------------------------
                    // 包头
                    sta[j++] = 0x55;
                    sta[j++] = 0x01;
                    sta[j++] = 0x00;
                    sta[j++] = 0x00;
                    //---------------------------------------
                    len = 7; // 包头7字节，sta[4..5]为长度
                    //---------------------------------------
                    sta[6] = (byte) cmd;
                    //---------------------------------------
                    sta[4] = (byte) (len & 0xff);
                    //---------------------------------------
                    sta[5] = (byte) ((len >> 8) & 0xff);
                    //---------------------------------------
                    long r;
                    // The CRC covers sta[0..6], so length and command must be written first; its
                    // four bytes are stored high byte first.
                    r = CRC.GetCRC(sta, len);
                    sta[7] = (byte) ((r >> 24) & 0xff);
                    sta[8] = (byte) ((r >> 16) & 0xff);
                    sta[9] = (byte) ((r >> 8) & 0xff);
                    sta[10] = (byte) ((r >> 0) & 0xff);
                    sta[11] = (byte) 13;
                    sta[12] = (byte) 10;
                    //---------------------------------------
                    reply = new byte[50];

                    // sta.length sends all 13 bytes; whatever SendRec returns replaces isdata from
                    // this thread.
                    isdata = SendRec(ip, SERVER_PORT, sta, sta.length, reply);
                }
            }
        }).start();
    }

    /**
     * Returns true only if reply bytes arrived, not merely because the write succeeded; a failed
     * connect or write, or an interrupted sleep, returns whatever isdata had reached by then.
     */
    static boolean SendRec(String ip, int port, byte[] sta, int len, byte[] rec) {
        boolean isdata = false;
        try (Socket client = new Socket(ip, port)) {
            client.setKeepAlive(true);
            InputStream inputStream = client.getInputStream();
            OutputStream outputStream = client.getOutputStream();
            outputStream.write(sta, 0, len);
            int i,b=0;

            // Polls every 100 ms. i is reset after each read, so the wait restarts on every
            // arrival and ends after about 10 s with no new bytes, or once rec is full.
            for (i = 0; i <= 100 && b < rec.length; i++) {
                if (inputStream.available() > 0) {
                    // Capping x at the space left in rec keeps each read inside the buffer,
                    // however much is waiting.
                    int x = Math.min(inputStream.available(), rec.length - b);//  此时socket 收到了多少个数据
                    // Appends at offset b, so pieces of a split reply end up next to each other in
                    // rec.
                    inputStream.read(rec, b, x);
                    b+=x;
                    isdata=true;
                    i=0;
                    // A single read that yields exactly 5 bytes ends the wait at once; a reply
                    // that arrives as 3 then 2 bytes does not, and runs until the quiet timeout or
                    // a full buffer.
                    if (x==5){
                        break;
                    }
                }
                Thread.sleep(100); //  等待数据到达
            }
            inputStream.close();
            outputStream.flush();
            outputStream.close();
            if (client != null) {
                client.close();
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return isdata;
    }
}
