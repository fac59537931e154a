/*
 * Decodes the audio track of a media file to PCM on its own thread and hands each decoded buffer
 * to a listener. The constructor picks the first track whose MIME type starts with "audio" and
 * then configures and starts a MediaCodec for it, so this setup runs on the calling thread. run()
 * feeds extractor samples into the codec and drains its output, and it paces itself to a byte
 * budget per one-second window. stopDecoding() ends the loop, and run() then releases the
 * extractor and codec. setListener must be called before start(), because run() calls the listener
 * without a null check.
 */
package com.valdelix.baselibrary.utils;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoderThread extends Thread {
    private String path;
    private MediaExtractor extractor;
    private MediaCodec codec;
    private volatile boolean running = true;
    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo bufferInfo;

    public interface OnPcmDataListener{
        void onPcmData(int size, ByteBuffer bb);
    }
    private OnPcmDataListener listener;

    /**
     * 16*2/8*44100 evaluates to 176400. That is the byte count run() lets through in each window
     * before it stops feeding the codec and waits.
     */
    private long bytesPerSecond = 16*2/8*44100;
    private long bytesInWindow = 0;
    /**
     * Starts at 0, so the first time the budget fills, endTime - 0 exceeds 1000 and the counters
     * reset at once rather than after a full second.
     */
    private long lastTimeMs = 0;
    private int buffersInWindow = 0;

    public AudioDecoderThread(String path) {
        this.path = path;
        initDecoder();
    }

    private void initDecoder() {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            // The break means only the first audio track is selected. If no track is audio, or
            // setDataSource throws, codec stays null.
            for(int i=0; i<extractor.getTrackCount(); i++){
                MediaFormat mediaFormat = extractor.getTrackFormat(i);
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);

                LogUtils.i("format", mediaFormat.toString());

                if(mime.startsWith("audio")){
                    extractor.selectTrack(i);
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(mediaFormat, null, null, 0);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Leaving running false makes run() exit straight away, and it then releases only the
        // extractor.
        if(codec == null){
            LogUtils.i("create mediaDecode failed");
            running = false;
            return;
        }
        running = true;
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        bufferInfo = new MediaCodec.BufferInfo();
    }

    @Override
    public void run() {
        super.run();

        long endTime;

        int dataLen;
        int inputIndex;
        int outputIndex;
        ByteBuffer bb;
        while (running){

            if(bytesInWindow < bytesPerSecond){
                // Waits up to 10000 µs for a free input buffer. After the end of stream the codec
                // hands out none, and the loop goes on until stopDecoding().
                inputIndex = codec.dequeueInputBuffer(10000);
                if(inputIndex >= 0){
                    bb = inputBuffers[inputIndex];
                    bb.clear();
                    dataLen = extractor.readSampleData(bb, 0);
                    // When no samples remain, the buffer goes back empty with the end-of-stream flag.
                    if (dataLen > 0){
                        codec.queueInputBuffer(inputIndex, 0, dataLen, 0, 0);
                        extractor.advance();
                    }else {
                        LogUtils.i("数据取完啦");
                        codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    }
                }

                // Output is drained after each input attempt. The inner loop stops when no buffer
                // is ready within 10000 µs or when the codec returns an info code such as format
                // changed or buffers changed, which are all negative.
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);
                while (outputIndex >= 0){
                    bb = outputBuffers[outputIndex];

                    // A size of 0, such as the end-of-stream buffer, adds nothing to the count and
                    // is not passed to the listener.
                    bytesInWindow += bufferInfo.size;
                    if(bufferInfo.size != 0) {

                        buffersInWindow++;
                        // The listener gets the codec's own buffer, which is released right after
                        // the call returns, so the listener must copy any data it keeps.
                        listener.onPcmData(bufferInfo.size, bb);

                    }

                    codec.releaseOutputBuffer(outputIndex, false);

                    outputIndex = codec.dequeueOutputBuffer(bufferInfo, 10000);

                }
            }else {
                // 本秒数据量已满，等待一秒窗口结束后重新计数
                endTime = System.currentTimeMillis();
                // Spins without sleeping until more than 1000 ms have passed since the last reset.
                // For example, if 176400 bytes are done after 300 ms, this branch loops for about
                // 700 ms.
                if(endTime - lastTimeMs > 1000) {
                    LogUtils.i("一秒数据", bytesInWindow, buffersInWindow);

                    lastTimeMs = endTime;
                    bytesInWindow = 0;
                    buffersInWindow = 0;
                }
            }
        }

        // Release happens on the decoder thread after the loop exits. The codec is null when the
        // file had no audio track or setup threw.
        extractor.release();
        if (codec != null) {
            codec.stop();
            codec.release();
        }
    }

    public void stopDecoding(){
        // running is volatile, so the decoder thread sees the change. The loop notices it at its
        // next check, after any current dequeue waits finish.
        this.running = false;
    }

    public void setListener(OnPcmDataListener listener) {
        this.listener = listener;
    }
}
