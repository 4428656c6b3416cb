/*
 * Stand-in: the tablet's "flexcan" system service (android.os.IFlexcanService) with the BCM on the
 * CAN bus behind it. It is a plain bus end, not a BCM: it keeps every frame the app sends and hands
 * the app the frames a run or a test queues for it. It answers nothing by itself.
 */
package com.elsalia.host;

import android.os.IFlexcanService;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class BcmStandIn extends IFlexcanService.Stub {

    /** One CAN frame: 29-bit id (priority << 26 | DGN << 8 | source address) and dlc bytes 0..255. */
    public static class Frame {
        public final int id;
        public final int[] data;

        public Frame(int id, int[] data) {
            this.id = id;
            this.data = data;
        }

        /** The DGN, id bits 8-24; for PF 0xEA/0xEE/0xE8 its low byte is the destination. */
        public int dgn() {
            return (id >> 8) & 0x1FFFF;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(Integer.toHexString(id));
            for (int b : data) {
                s.append(String.format(" %02x", b));
            }
            return s.toString();
        }
    }

    private final BlockingQueue<Frame> toApp = new LinkedBlockingQueue<>();
    private final List<Frame> sent = new ArrayList<>();
    private final int[] outgoing = new int[8];
    private Frame latched = new Frame(0, new int[0]);

    /** Queues a frame for the app, as if the BCM had put it on the bus. */
    public void queue(int id, int... data) {
        toApp.add(new Frame(id, data));
    }

    /** The frames the app has sent so far, oldest first. */
    public synchronized List<Frame> sent() {
        return new ArrayList<>(sent);
    }

    /** Waits up to timeoutMillis for a sent frame with this DGN whose data starts with prefix. */
    public synchronized Frame awaitSent(int dgn, long timeoutMillis, int... prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        int seen = 0;
        while (true) {
            for (; seen < sent.size(); seen++) {
                Frame f = sent.get(seen);
                if (f.dgn() == dgn && f.data.length >= prefix.length
                        && Arrays.equals(Arrays.copyOf(f.data, prefix.length), prefix)) {
                    return f;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    /** Forgets what was sent and drops what is still queued; a new start begins here. */
    public synchronized void clear() {
        sent.clear();
        toApp.clear();
    }

    @Override
    public int Flexcan_dump(int a, int b) throws RemoteException {
        try {
            latched = toApp.take();
        } catch (InterruptedException e) {
            throw new RemoteException("interrupted");
        }
        return latched.data.length;
    }

    @Override
    public int get_dlc() {
        return latched.data.length;
    }

    @Override
    public int get_id() {
        return latched.id;
    }

    @Override
    public int get_data(int index) {
        return latched.data[index];
    }

    @Override
    public int set_data(int index, int value) {
        outgoing[index] = value & 0xff;
        return 0;
    }

    @Override
    public synchronized int Flexcan_send(int id, int dlc, int a, int b, int c, int d) {
        sent.add(new Frame(id, Arrays.copyOf(outgoing, dlc)));
        notifyAll();
        return 0;
    }
}
