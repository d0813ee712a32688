/*
 * Callbacks through which CandleDevice reports state changes, image type, firmware version,
 * command acknowledgements, parsed settings, GATT failures, finished data sends and unrecognised
 * replies. EmptyListener implements every method as a no-op and is what CandleDevice substitutes
 * when setListener receives null.
 */
package com.pelretro.bpointservice.wrapper.gatt;

public interface CandleDeviceListener {
    public void onStateChanged(CandleDevice device);
    /**
     * Delivered on the main looper 2 s after a control notification while the image type is still
     * empty.
     */
    public void onImageTypeReady(CandleDevice device);
    public void onFirmwareVersion(CandleDevice device);
    /**
     * type is byte 2 of the reply frame: one of 'P', 'L', 'T', 'B', 'Q' or 'H'.
     */
    public void onCommandAck(CandleDevice device, char type);
    public void onSettingsChanged(CandleDevice device);
    public void onGattError(CandleDevice device);

    public void onDataSent(CandleDevice device);

    /**
     * Fired for any successful reply that matches no frame and carries no "Candle-" version text.
     */
    public void onDeviceIdle(CandleDevice device);

    public static class EmptyListener implements CandleDeviceListener {
        @Override
        public void onStateChanged(CandleDevice device) {

        }

        @Override
        public void onImageTypeReady(CandleDevice device) {

        }

        @Override
        public void onFirmwareVersion(CandleDevice device) {

        }

        @Override
        public void onCommandAck(CandleDevice device, char type) {

        }

        @Override
        public void onSettingsChanged(CandleDevice device) {

        }

        @Override
        public void onGattError(CandleDevice device) {

        }

        @Override
        public void onDataSent(CandleDevice device) {

        }

        @Override
        public void onDeviceIdle(CandleDevice device) {

        }
    }

}
