package com.pelretro.start;

import android.content.Intent;

import com.pelretro.bpoint.BPointDeviceMain;
import com.pelretro.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the program under Robolectric as Android would (the README's start command; not a test):
 * Bluetooth on, BPointService created and bound, the launcher screen BPointDeviceMain started, the
 * main looper run; prints what the main screen shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.startService();
        Host.run(1);
        BPointDeviceMain main = Host.launch(BPointDeviceMain.class, new Intent(Intent.ACTION_MAIN));
        Host.run(10);
        System.out.println("--- main screen ---");
        System.out.print(Host.screenText(main));
        File png = new File("target/main-screen.png");
        Host.savePng(main, png);
        System.out.println("--- saved " + png);
    }
}
