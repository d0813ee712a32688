/*
 * Sends a file image to the device over a GattClient. startTransfer copies the image and reads a
 * header from bytes 4 to 11. It writes a 12-byte header packet and then starts this thread. After
 * a one-second pause the thread sends 18-byte packets, each a 2-byte index plus 16 data bytes,
 * with a 30 ms pause after each attempt. Progress, completion and failure go to the
 * TransferListener from this thread. The running flag is shared by the caller and the thread;
 * stopTransfer clears it, which ends the loop without any listener call.
 */
package com.pelretro.bpointservice.wrapper;

import com.pelretro.log.Logger;

public class FilePacketSender extends Thread {
    /**
     * Holds the whole image; input longer than 256 KiB makes the arraycopy in startTransfer throw.
     */
    private final byte[] fileBuffer = new byte[256 * 1024];
    /**
     * Two little-endian index bytes followed by 16 data bytes.
     */
    private final byte[] packetBuffer = new byte[16 + 2];

    private TransferHeader header = new TransferHeader();
    private TransferHeader responseHeader = new TransferHeader();

    /**
     * Consecutive failed sends allowed; with the 30 ms pause this is about 30 seconds of failures.
     */
    private int maxRetries = 1000;
    private TransferProgress progress = new TransferProgress();

    private boolean running = false;
    private GattClient gatt;
    private TransferListener listener;
    private int retryCount;

    public FilePacketSender(GattClient gatt, TransferListener listener) {
        this.gatt = gatt;
        this.listener = listener;
        retryCount = 0;
    }

    public void stopTransfer() {
        running = false;
    }

    /**
     * Returns false without changes while a transfer is running; the header write and the thread
     * start happen only on the true path.
     */
    public boolean startTransfer(byte[] fileData) {
        if (running) {
            return false;
        }
        running = true;
        System.arraycopy(fileData, 0, fileBuffer, 0, fileData.length);

        // Count is little-endian in bytes 4 and 5: byte 4 = 0xF4 and byte 5 = 0x01 give 0x01F4 =
        // 500.
        header.count = toShort(fileBuffer[5], fileBuffer[4]);

        header.size = toShort(fileBuffer[7], fileBuffer[6]);
        // An odd count selects 'B' and an even count selects 'A'; for example, count 500 gives
        // 'A'.
        header.type = ((header.count & 1) == 1) ? 'B' : 'A';
        System.arraycopy(fileBuffer, 8, header.token, 0, header.token.length);


        Character headerType = header.type;
        Character responseType = responseHeader.type;
        // reset must follow the size parse, because it derives the packet total from header.size.
        progress.reset();
        Logger.log("download", "loadFile");
        // Only the first 8 bytes are filled (count, size, token); the last four stay zero.
        byte[] headerBuffer = new byte[12];
        int offset = 0;
        headerBuffer[offset++] = lowByte(header.count);
        headerBuffer[offset++] = highByte(header.count);
        headerBuffer[offset++] = lowByte(header.size);
        headerBuffer[offset++] = highByte(header.size);
        for (int i = 0; i < header.token.length; i++) {
            headerBuffer[offset++] = header.token[i];
        }
        // The header goes out on the calling thread before the sender thread starts.
        gatt.writeData(headerBuffer);
        start();
        return true;
    }

    @Override
    public void run() {
        super.run();
    	Logger.log("download", "run");
        try {
            // Gives the device a second after the header write before the first packet is sent.
            Thread.sleep(1000);
        } catch (Exception ex) {
        }
        while(running) {
            if (progress.index < progress.total) {
                packetBuffer[0] = lowByte(progress.index);
                packetBuffer[1] = highByte(progress.index);
                // Always copies 16 bytes from the current offset, even for the last packet.
                System.arraycopy(fileBuffer, progress.offset, packetBuffer, 2, 16);
                if (gatt.sendData(packetBuffer)) {
                    progress.index++;
                    // The offset advances by 16 on each acknowledged send. With size 400, total is
                    // 100; after 25 sends the offset is 400 and the listener gets 0.25.
                    progress.offset = progress.offset + packetBuffer.length - 2;
                    float mPercent = (float) progress.index / (float) progress.total;

                    listener.onProgress(mPercent);
                    retryCount = 0;
                } else {
                    // A disconnected link ends the transfer at once instead of using up the retry
                    // budget.
                    if (gatt.getState() == GattClient.TYPE_DISCONNECTED) {
                        running = false;
                        listener.onFailed();
                    }
                    retryCount++;
                    if (retryCount >= maxRetries) {
                        running = false;
                        listener.onFailed();
                    }
                }
            } else {
            	Logger.log("download", "done");
                // Reached once index equals total; a size with its top bit set gives a negative
                // total, so the first pass reports finished.
                running = false;
                listener.onFinished();
            }
            // Counts milliseconds of loop pauses; it is not read elsewhere in this class.
            progress.elapsed += 30;
            try {
                Thread.sleep(30);
            } catch (Exception ex) {
            }
        }
    }

    private byte lowByte(short s) {
        return (byte)(s & 0xff);
    }

    /**
     * The low byte is masked so that its sign bit does not borrow from the high byte: hi 0x01 and
     * lo 0xF4 give 500, not 244.
     */
    private short toShort(byte hi, byte lo) {
        return (short)((hi << 8) + (lo & 255));
    }

    /**
     * For 500 this gives 0x01, and lowByte gives 0xF4.
     */
    private byte highByte(short s) {
        return (byte)(s >> 8);
    }

    private class TransferProgress {
        private int offset = 0;
        private short index = 0;
        private short total = 0;
        private int elapsed = 0;
        private int counter = 0;

        void reset() {
            offset = 0;
            index = 0;
            elapsed = 0;
            counter = 0;
            // Integer division: a size of 402 gives 100 packets, and each packet carries 16 bytes
            // of the buffer.
            total = (short)(header.size / 4);
        }
    }

    private class TransferHeader {
        short count;
        short size;
        Character type;
        private byte[] token = new byte[4];
    }
}
