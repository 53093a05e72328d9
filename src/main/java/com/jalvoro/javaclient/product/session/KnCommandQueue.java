/*
 * Turns user Messages into short command packets written through KNProductImp.writeBytes. enqueue
 * applies pause (106) and resume (107) at once and copies every other message into pending. poll,
 * at most once per 100 ms, runs process, which drains pending through handle and, once a refresh
 * is flagged, sends a view request for the current channel and screen size. Commands are assembled
 * as big-endian shorts in commandBuffer, then framed by send into sendBuffer. The shared position
 * field is reused by every builder and by send.
 */
package com.jalvoro.javaclient.product.session;

import com.jalvoro.javaclient.Message;
import com.jalvoro.javaclient.PortInfo;

import java.awt.Dimension;
import java.util.Vector;

public class KnCommandQueue {
    /**
     * Holds the 4-byte frame prefix plus the command. The largest command built here is 16 bytes,
     * giving 20.
     */
    byte[] sendBuffer = new byte[50];
    int packetLength = 0;
    int regionX;
    int regionY;
    int regionWidth;
    int regionHeight;
    int position = 0;
    byte[] commandBuffer = new byte[100];
    Dimension screenSize = new Dimension();
    int channel;
    boolean active = false;
    /**
     * process does nothing until the clock reaches this time; setScreenSize clears it.
     */
    long resumeTime = 0L;
    boolean running = false;
    KNProductImp product;
    boolean refreshPending;
    boolean paused;
    boolean sendEnabled;
    /**
     * Holds copies of queued messages in arrival order until flushPending handles them.
     */
    Vector pending = new Vector();
    long lastPoll;
    boolean viewRequested = false;
    boolean resizing = false;
    int lastPort = -1;

    KnCommandQueue(KNProductImp product) {
        this.product = product;
        this.regionX = this.regionY = this.regionWidth = this.regionHeight = this.channel = 0;
        this.paused = false;
    }

    /**
     * Flags a refresh and clears active and running, so process stays idle until both are set
     * again. It then sends the 2-byte command 1, framed as 6 bytes.
     */
    public synchronized void reset() {
        this.refreshPending = true;
        this.active = false;
        this.running = false;
        this.sendRefresh();
    }

    /**
     * lastPoll starts at 0, so the first call always processes.
     */
    public void poll() {
        if (System.currentTimeMillis() - this.lastPoll > 100L) {
            this.process();
            this.lastPoll = System.currentTimeMillis();
        }

    }

    /**
     * Runs only when active and running are both set. With sending disabled, pending is drained
     * before the pause and delay checks. A due refresh waits for the next poll if any queued
     * message was handled in this pass; otherwise it requests the view and sets the channel back
     * to 0.
     */
    private void process() {
        if (this.active && this.running) {
            if (!this.sendEnabled) {
                this.flushPending();
            }

            if (this.paused) {
                return;
            }

            if (System.currentTimeMillis() < this.resumeTime) {
                return;
            }

            if (this.refreshPending) {
                if (this.flushPending() > 0) {
                    return;
                }

                this.refreshPending = false;
                // After setScreenSize the channel is -1, which putShort writes as 0xFFFF.
                this.requestView(this.channel, this.screenSize.width, this.screenSize.height, -1);
                this.setChannel(0);
                this.requestUpdate(0, 0, 0, 0);
            }
        }

    }

    /**
     * A new size marks a refresh, so the next process pass sends a view request with these
     * dimensions and channel -1.
     */
    void setScreenSize(Dimension size) {
        this.screenSize.width = size.width;
        this.screenSize.height = size.height;
        this.setChannel(-1);
        this.resumeTime = 0L;
        this.refreshPending = true;
        this.viewRequested = false;
    }

    private synchronized void setChannel(int channel) {
        this.channel = channel;
    }

    void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Ignored while paused. The mode argument is passed along but never written into the command.
     */
    public synchronized void requestView(int channel, int width, int height, int mode) {
        if (this.paused) {
            return;
        }

        this.viewRequested = false;
        this.sendViewCommand(channel, width, height, mode);
    }

    /**
     * Pausing here makes process return early until enqueue receives a type 107 message.
     */
    public synchronized void selectPort(PortInfo port) {
        this.paused = true;
        this.refreshPending = true;
        this.sendPortCommand(port);
    }

    public synchronized void requestUpdate(int x, int y, int width, int height) {
    }

    /**
     * Keeps the low 19 bits of the channel. A negative amount adds its magnitude and sets bit
     * 0x8000, so channel 3 stepped by -4 becomes 0x8007, while a step of 1 from 3 gives 4.
     */
    public synchronized void step(int amount) {
        int value = this.channel & 0x7ffff;
        if (amount < 0) {
            value -= amount;
            value |= 0x8000;
        } else {
            value += amount;
        }

        this.setChannel(value);
        this.requestUpdate(0, 0, 0, 0);
    }

    /**
     * Eight shorts (16 bytes): code 2, the four region values, channel, width and height. Nothing
     * is sent while sendEnabled is false.
     */
    private synchronized void sendViewCommand(int channel, int width, int height, int mode) {
        if (!this.sendEnabled) {
            return;
        }

        this.position = 0;
        this.putShort(this.commandBuffer, this.position, 2);
        this.position += 2;
        this.putShort(this.commandBuffer, this.position, this.regionX);
        this.position += 2;
        this.putShort(this.commandBuffer, this.position, this.regionY);
        this.position += 2;
        this.putShort(this.commandBuffer, this.position, this.regionWidth);
        this.position += 2;
        this.putShort(this.commandBuffer, this.position, this.regionHeight);
        this.position += 2;
        this.putShort(this.commandBuffer, this.position, channel);
        this.position += 2;
        this.putShort(this.commandBuffer, this.position, width);
        this.position += 2;
        this.putShort(this.commandBuffer, this.position, height);
        this.position += 2;
        this.send(this.commandBuffer, this.position);
    }

    /**
     * Six shorts (12 bytes): code 5, three sub-port values, a zero and the port number. Unlike the
     * view command, it is sent regardless of sendEnabled.
     */
    private synchronized void sendPortCommand(PortInfo port) {
        this.position = 0;
        this.putShort(this.commandBuffer, this.position, 5);
        this.position += 2;
        this.putShort(this.commandBuffer, this.position, port.subPortOne);
        this.position += 2;
        this.putShort(this.commandBuffer, this.position, port.subPortTwo);
        this.position += 2;
        this.putShort(this.commandBuffer, this.position, port.subPortThree);
        this.position += 2;
        this.putShort(this.commandBuffer, this.position, 0);
        this.position += 2;
        this.putShort(this.commandBuffer, this.position, port.portNumber);
        this.position += 2;
        this.send(this.commandBuffer, this.position);
    }

    private synchronized void sendRefresh() {
        this.position = 0;
        this.putShort(this.commandBuffer, this.position, 1);
        this.send(this.commandBuffer, 2);
    }

    // big-endian 16-bit value
    private void putShort(byte[] data, int offset, int value) {
        // Only the low 16 bits survive: -1 gives FF FF and 0x12345 gives 23 45.
        data[offset] = (byte)((value & 0xff00) >> 8);
        ++offset;
        data[offset] = (byte)(value & 255);
    }

    /**
     * The frame is a length byte (command length + 2), a zero byte, the short 2, then the command.
     * A 16-byte view command is therefore written as 20 bytes starting 18, 0, 0, 2. Lengths of
     * zero or less send nothing.
     */
    public void send(byte[] command, int length) {
        if (length > 0) {
            this.position = 0;
            this.packetLength = length + 2;
            // The length occupies a single low-order byte followed by zero, unlike the big-endian
            // shorts, so command lengths above 253 wrap.
            this.sendBuffer[this.position] = (byte)this.packetLength;
            this.sendBuffer[this.position + 1] = 0;
            this.position += 2;
            this.putShort(this.sendBuffer, this.position, 2);
            this.position += 2;
            System.arraycopy(command, 0, this.sendBuffer, this.position, length);
            this.position += length;
            this.product.writeBytes(this.sendBuffer, 0, this.position);
        }

    }

    /**
     * Handles messages in arrival order, then clears the list and returns how many were handled.
     * Because enqueue is synchronized on the same object, no message can be added mid-drain, and
     * handle's synchronized calls re-enter the lock.
     */
    synchronized int flushPending() {
        int count = this.pending.size();
        if (count == 0) {
            return 0;
        } else {
            for(int index = 0; index < count; ++index) {
                Message message = (Message)this.pending.get(index);
                this.handle(message);
            }

            this.pending.clear();
            return count;
        }
    }

    /**
     * Types 100 to 104 step the channel (by message.step, +1, +4, -1, -4), 105 resets and 108
     * selects a port. Pause types and unknown types do nothing here because enqueue already
     * applied the pause ones. It always returns 0.
     */
    public int handle(Message message) {
        switch(message.type) {
            case 100:
                this.step(message.step);
                break;
            case 101:
                this.step(1);
                break;
            case 102:
                this.step(4);
                break;
            case 103:
                this.step(-1);
                break;
            case 104:
                this.step(-4);
                break;
            case 105:
                this.reset();
                break;
            case 106:
            case 107:
            default:
                break;
            case 108:
                this.selectPort(message.portInfo);
        }

        return 0;
    }

    /**
     * Non-pause messages are stored as copies, with portInfo rebuilt as a new PortInfo and the
     * other fields assigned directly, so later changes to the caller's Message or PortInfo object
     * do not reach the queue.
     */
    public synchronized int enqueue(Message message) {
        switch(message.type) {
            case 106:
                this.setPaused(true);
                break;
            case 107:
                this.setPaused(false);
                break;
            default:
                Message copy = new Message();
                copy.type = message.type;
                copy.flags = message.flags;
                copy.param = message.param;
                copy.data = message.data;
                if (message.portInfo != null) {
                    copy.portInfo = new PortInfo();
                    copy.portInfo.portNumber = message.portInfo.portNumber;
                    copy.portInfo.subPortOne = message.portInfo.subPortOne;
                    copy.portInfo.subPortTwo = message.portInfo.subPortTwo;
                    copy.portInfo.displayMode = message.portInfo.displayMode;
                    copy.portInfo.subPortThree = message.portInfo.subPortThree;
                }

                copy.step = message.step;
                this.pending.add(copy);
        }

        return 0;
    }
}
