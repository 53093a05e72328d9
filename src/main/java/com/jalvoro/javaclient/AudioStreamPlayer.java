/*
 * Plays a stream of 16-bit signed big-endian stereo PCM at 22050 Hz through a Java Sound
 * SourceDataLine, on its own thread. Producers call write, which drops packets whose first two
 * bytes are not zero, copies the rest into a pooled AudioBuffer and appends it to queue. run takes
 * buffers off queue, copies their bytes, returns them to freeBuffers and writes the bytes to the
 * line. open must succeed first, because the other control methods check opened. write and the
 * main dequeue in run both hold the queue monitor while they move buffers and adjust queuedBytes.
 */
package com.jalvoro.javaclient;

import com.jalvoro.javaclient.product.session.DebugUtil;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

public class AudioStreamPlayer extends Thread {
    private final boolean useLowLatency = true;
    /**
     * Format fields passed to createFormat by open; 16-bit samples on 2 channels make each frame 4
     * bytes, which threshold relies on.
     */
    float sampleRate = 22050f;
    int sampleSizeInBits = 16;
    int channelCount = 2;
    boolean signed = true;
    boolean bigEndian = true;
    /**
     * Requested buffer size of 1,048,576 bytes, passed in the DataLine.Info used to look up the
     * line.
     */
    int bufferSize = 1 << 20;
    SourceDataLine line;
    /**
     * Set only after the line opens; startPlayback, stopPlayback, pausePlayback and write do
     * nothing while it is false.
     */
    boolean opened = false;
    boolean playing;
    /**
     * Filled buffers waiting to be played, in arrival order; freeBuffers holds spare buffers that
     * write reuses before it allocates new ones.
     */
    Queue queue;
    Queue freeBuffers;
    int bufferCount = 100;
    /**
     * Payload bytes in queue: write adds to it, run subtracts per buffer played, and the backlog
     * drop sets it to 0.
     */
    int queuedBytes = 0;
    /**
     * 22050 * 4 * 0.25 = 22050 bytes, a quarter second at 4 bytes per frame; run does not start
     * writing until this many bytes are queued.
     */
    int threshold = (int) (sampleRate * 4 * 0.25);
    /**
     * When true, an empty queue puts run back into the startup wait, so playback buffers up to
     * threshold again.
     */
    boolean resetOnEmpty = true;
    boolean paused = false;
    /**
     * More than this many consecutive empty polls pause the line; run also uses it as the number
     * of buffers skipPending may drop.
     */
    final int underrunLimit = 20;
    int skipCount = 0;
    /**
     * Compared with line.available(), the bytes the line can take without blocking.
     */
    final int minAvailable = 8820;
    int callCounter = 0;

    /**
     * Opens the line for the configured format and preloads freeBuffers with bufferCount buffers;
     * any exception makes it return false.
     */
    public boolean open() {
        try {
            AudioFormat af = createFormat(sampleRate, sampleSizeInBits, channelCount, signed, bigEndian);
            line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, af, bufferSize));
            line.open(af);
            opened = true;
            playing = false;
            queue = new Queue();
            freeBuffers = new Queue();
            for (int i = 0; i < bufferCount; i++) {
                AudioBuffer buffer = new AudioBuffer(this);
                freeBuffers.enqueue(buffer);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void run() {
        int emptyCount = 0;
        boolean startup = false;
        long startTime = 0;

        while (playing) {
            if (queue.count() <= 0) {
                DialogUtil.sleep(20);
                emptyCount++;
                // The counter restarts after each pause, so the check fires again every 21 empty
                // polls; pausePlayback returns early while already paused.
                if (emptyCount > underrunLimit) {
                    pausePlayback();
                    emptyCount = 0;
                }
                if (resetOnEmpty) {
                    startTime = 0;
                    startup = false;
                }
            } else {
                emptyCount = 0;
                // Wait until enough audio is buffered; drop the backlog if that takes over a second
                if (!startup && queuedBytes < threshold) {
                    DialogUtil.sleep(1);
                    queue.count();
                    // The wait clock starts on the first pass that finds some data but too little.
                    // After 1000 ms every queued buffer goes back to freeBuffers and flush
                    // discards what the line holds.
                    if (startTime == 0) startTime = System.currentTimeMillis();
                    if (System.currentTimeMillis() - startTime > 1000) {
                        while (queue.count() > 0) {
                            AudioBuffer buffer = (AudioBuffer) queue.dequeue();
                            freeBuffers.enqueue(buffer);
                        }
                        line.flush();
                        queuedBytes = 0;
                        startTime = 0;
                    }
                    continue;
                }
                try {
                    // After startup, the loop writes even when queuedBytes falls below threshold,
                    // until an empty queue resets startup.
                    startup = true;
                    startTime = 0;
                    byte[] data = null;
                    synchronized (queue) {
                        if (skipCount > 0) skipPending();
                        if (queue.count() == 0) continue;
                        AudioBuffer buffer = (AudioBuffer) queue.dequeue();
                        // The bytes are copied out before the buffer returns to freeBuffers,
                        // because write may refill that buffer once the monitor is released.
                        data = new byte[buffer.length];
                        System.arraycopy(buffer.data, 0, data, 0, buffer.length);
                        freeBuffers.enqueue(buffer);
                        queuedBytes -= buffer.length;
                    }
                    // On every 100th write pass, if at least minAvailable bytes are free in the
                    // line, the next pass drops up to underrunLimit queued buffers so playback
                    // catches up.
                    if (checkInterval(100) && hasEnoughData()) {
                        skipCount = underrunLimit;
                    }
                    // Done outside the monitor, so write can keep queueing while this call blocks
                    // on the line.
                    writeFully(data, 0, data.length);
                } catch (Exception ex) {
                    DebugUtil.logException("", ex);
                }
            }
        }
    }

    /**
     * Drops buffers from the head of queue while skipCount is positive but always leaves one, then
     * clears skipCount; for example, skipCount 20 with 5 queued removes 4.
     */
    public void skipPending() {
        try {
            while (skipCount > 0 && queue.count() > 1) {
                queue.dequeue();
                skipCount--;
            }
            skipCount = 0;
        } catch (Exception ex) {
            DebugUtil.logException("", ex);
        }
    }

    /**
     * Starts the line and sets playing before the thread runs, so the loop condition holds; start
     * is called only when the thread is not alive.
     */
    public void startPlayback() {
        if (opened) {
            line.start();
            playing = true;
            if (!isAlive()) start();
        }
    }

    public void setResetOnEmpty(boolean r) { resetOnEmpty = r; }

    /**
     * drain lets data already written play out before the line stops and this thread is stopped.
     */
    public void stopPlayback() {
        if (opened) {
            line.drain();
            line.stop();
            playing = false;
            stop();
        }
    }

    /**
     * Lets written data play out, then stops the line; repeat calls do nothing until write
     * restarts it.
     */
    public void pausePlayback() {
        if (!opened) return;
        if (paused) return;
        line.drain();
        line.stop();
        paused = true;
    }

    /**
     * The payload is length - 2 bytes after a two-byte header; a 1026-byte packet with header 0,0
     * queues 1024 bytes and adds 1024 to queuedBytes.
     */
    public void write(byte[] data, int offset, int length) {
        if (!opened) return;
        // Any packet restarts a paused line, even one that the header check then drops.
        if (paused) {
            line.start();
            paused = false;
        }
        // Only packets whose two-byte header is zero carry audio
        if (data[offset] != 0 || data[offset + 1] != 0) return;

        synchronized (queue) {
            AudioBuffer buffer;
            // An empty pool makes write allocate a new buffer, so the number of buffers can grow
            // past bufferCount.
            if (freeBuffers.isEmpty()) {
                buffer = new AudioBuffer(this);
            } else {
                buffer = (AudioBuffer) freeBuffers.dequeue();
            }
            buffer.fill(data, offset + 2, length - 2);
            queue.enqueue(buffer);
            queuedBytes += (length - 2);
        }
    }

    /**
     * Returns true on every interval-th call and resets the counter; with 100 it is true on calls
     * 100, 200 and so on.
     */
    public boolean checkInterval(int interval) {
        callCounter++;
        if (callCounter >= interval) {
            callCounter = 0;
            return true;
        }
        return false;
    }

    boolean hasEnoughData() {
        return line.available() >= minAvailable;
    }

    /**
     * SourceDataLine.write may write fewer bytes than asked, so total advances by each returned
     * count; length acts as the end index, and run passes offset 0.
     */
    void writeFully(byte[] data, int offset, int length) {
        for (int total = offset, bytes; total < length; total += bytes) {
            bytes = line.write(data, total, length - total);
        }
    }

    /**
     * Builds a linear PCM AudioFormat whose frame rate equals sampleRate and whose frame size
     * follows from bits and channels.
     */
    static AudioFormat createFormat(float sampleRate, int bitsPerSample, int channels, boolean signed, boolean bigEndian) {
        return new AudioFormat(sampleRate, bitsPerSample, channels, signed, bigEndian);
    }

}
