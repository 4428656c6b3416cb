package com.elsalia.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elsalia.common.ReceiveData;
import com.elsalia.common.SendData;
import com.elsalia.ncspdc.command.CommandManager;
import com.elsalia.ncspdc.command.RVCCommand;
import com.elsalia.ncspdc.command.RVCDataFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The CAN protocol between DCCenter and RVCCommand: commands out, the status verdict back. */
@RunWith(RobolectricTestRunner.class)
public class CanRVProtocolTest {

    private final List<RVCDataFormat> sent = new ArrayList<>();
    private Field command;
    private Object saved;

    @Before
    public void recordCommands() throws Exception {
        command = CommandManager.class.getDeclaredField("mRVCCommand");
        command.setAccessible(true);
        saved = command.get(null);
        command.set(null, new RVCCommand() {
            @Override
            public void sendCommand(RVCDataFormat rvcdata) {
                sent.add(rvcdata);
            }
        });
    }

    @After
    public void restore() throws Exception {
        command.set(null, saved);
        UIControl.getInstance().setListener(null);
    }

    @Test
    public void writeHandsRvcCommandTheCommandsLowBytes() {
        SendData send = new SendData();
        send.type = 25;
        send.hostAddress = 0x80;
        send.ioAddress = 0x112;
        send.operate = 2;
        send.data = new byte[] {(byte) 200};
        new CanRVProtocol().write(send);

        RVCDataFormat d = sent.get(0);
        assertEquals(25, d.deviceType);
        assertEquals((byte) 0x80, d.deviceAddress);
        assertEquals(0x12, d.deviceIOAddress);
        assertEquals(2, d.operate);
        assertArrayEquals(new byte[] {(byte) 200}, d.data);
    }

    @Test
    public void readReturnsDcCentersVeto() {
        UIControl.getInstance().setListener(new UIListener() {
            @Override
            public Boolean recive(ReceiveData receive) {
                return false;
            }
        });
        assertFalse(new CanRVProtocol().read(new ReceiveData()));
    }
}
