package com.elsalia.ncspdc.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.model.PPObject;

import org.junit.Test;

/** The scale's ALL and SCA formats (weight sensor types 2 and 3; the weight job's test reads GPS). */
public class WeightAgentTest {

    @Test
    public void allAndScaReadingsGiveWeightsByChannel() {
        WeightAgent agent = WeightAgent.getInstance();

        // ALL: W,<p|k>,G,<A|B>,<weight>; a repeated reading is no update.
        assertTrue(agent.PPAllParser("W,k,G,B,00420\r\n"));
        PPObject channel2 = agent.getPpObjects().get(2);
        assertEquals(420, channel2.getGrossWeight());
        assertEquals(R.string.weight_unit_kg, channel2.getUnit());
        assertFalse(agent.PPAllParser("W,k,G,B,00420\r\n"));

        // SCA: *<channel 1>,<channel 2>,...# in pounds.
        assertTrue(agent.PPScaParser("*01200,00000,#\r\n"));
        assertEquals(1200, agent.getPpObjects().get(1).getGrossWeight());
        assertEquals(0, channel2.getGrossWeight());
        assertEquals(R.string.weight_unit_lb, channel2.getUnit());

        // Weights with no leading zero: the ALL line's last field before "\r\n", the SCA line's last weight before '#'.
        assertTrue(agent.PPAllParser("W,p,G,A,12000\r\n"));
        assertEquals(12000, agent.getPpObjects().get(1).getGrossWeight());
        assertTrue(agent.PPScaParser("*00850,13000#\r\n"));
        assertEquals(850, agent.getPpObjects().get(1).getGrossWeight());
        assertEquals(13000, channel2.getGrossWeight());
    }
}
