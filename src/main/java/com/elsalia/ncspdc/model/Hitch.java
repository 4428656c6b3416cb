/*
 * Holds a hitch's on flag and converts between button ids and group ids, with the group above the
 * low four bits.
 */
package com.elsalia.ncspdc.model;

public class Hitch {
    private boolean on;

    /**
     * For example, group 2 with type 0 gives 32. Any type other than 0 or 1 yields -1.
     */
    public static int generateButtonId(int groupId, int buttonType){
        if (buttonType == 0)
            return (groupId<<4) | 0;
        else if(buttonType == 1)
            return ((groupId<<4)|1);
        else
            return -1;
    }

    /**
     * Eight bits of group are kept, so 32 maps back to 2.
     */
    public static int transferToGroupId(int buttonId){
        return (buttonId>>4) & ((1<<8) - 1);
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean on) {
        this.on = on;
    }
}
