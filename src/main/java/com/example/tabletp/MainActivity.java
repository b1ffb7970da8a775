/*
 * Shows the launcher layout and wires seven buttons, each starting one screen with an explicit
 * Intent built from this activity; no state is kept, and the pairing of button id to screen class
 * is what MainActivityTest checks.
 */
package com.example.tabletp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher: one button for each screen.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null and fail at setOnClickListener.
        setContentView(R.layout.activity_main);

        Button colcard = findViewById(R.id.COLCARD);
        colcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // MainActivity.this, not this, is the Context here, because this inside the
                // anonymous listener is the listener itself.
                startActivity(new Intent(MainActivity.this, ColCard.class));
            }
        });

        Button cyclone = findViewById(R.id.CYCLONE);
        cyclone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Cyclone.class));
            }
        });

        Button onestop = findViewById(R.id.ONESTOP);
        onestop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, OneStop.class));
            }
        });

        Button speedwall = findViewById(R.id.SPEEDWALL);
        speedwall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SpeedWall.class));
            }
        });

        Button wheel2 = findViewById(R.id.WHEEL2);
        wheel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Wheel2.class));
            }
        });

        Button test = findViewById(R.id.TEST);
        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Test is this package's screen class, not JUnit's annotation; the test sources
                // import org.junit.Test, so they name this one in full.
                startActivity(new Intent(MainActivity.this, Test.class));
            }
        });

        // This id is written in lower case, unlike the others; the tests look it up as R.id.other.
        Button other = findViewById(R.id.other);
        other.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, Other.class));
            }
        });
    }
}
