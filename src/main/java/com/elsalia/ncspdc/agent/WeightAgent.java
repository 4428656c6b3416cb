package com.elsalia.ncspdc.agent;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.model.PPObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * WeightAgent is mediation class for handling weight data and parsing Protect
 * Pak Scale data. If we need to acquire the current instances of
 * {@code PPObject}, we have to use {@code getPpObjects()} to acquire. The
 * functions parsing the protect pak scale SCA, ALL and GPS formats are
 * {@code PPScaParser(),PPAllParser(),PPGpsParser()}.
 */
public class WeightAgent {

    /**
     * SCA lines start with '*' and end with "#\r\n". ALL lines start with "W,". GPS lines start
     * with "$GPSWM" or "$GPSWS", carry LB or KG, and end with '*' plus one or two word characters.
     */
    public static final String PP_SCA_PATTERN = "\\*.+#\r\n";
    public static final String PP_ALL_PATTERN = "W,.+\r\n";
    public static final String PP_GPS_PATTERN = "\\$GPS(WM|WS),.+,(LB|KG).+\\*\\w{1,2}\r\n";

    public static final short TYPE_PP_GPS = 1;
    public static final short TYPE_PP_ALL = 2;
    public static final short TYPE_PP_SCA = 3;

    /**
     * These are indexes into a baud-rate list, not the rates themselves.
     */
    private static final int UART_BAUD_4800_INDEX = 2;
    private static final int UART_BAUD_9600_INDEX = 3;
    private static final int UART_BAUD_115200_INDEX = 7;

    private static volatile WeightAgent instance = null;

    private StringBuffer stringBuffer = new StringBuffer();

    /**
     * Keyed by channel number; the parsers store from channel 1 upward.
     */
    private ConcurrentHashMap<Integer, PPObject> ppObjects = new ConcurrentHashMap<Integer, PPObject>();

    /**
     * Get the singleton instance of this class.
     *
     * @return the single instance of {@code WeightAgent}
     */
    public static WeightAgent getInstance() {
        // The instance is created on the first call and shared after that.
        if (instance == null) {
            synchronized (WeightAgent.class) {
                if (instance == null) {
                    instance = new WeightAgent();
                }
            }
        }
        return instance;
    }

    private WeightAgent() {
    }

    /**
     * Get baud rate of Protect Pak Scale.
     *
     * @param type the type of the command
     * @return the index of the baud rate
     */
    public static int getBaudRate(int type) {
        // Types other than ALL, SCA and GPS fall back to the 115200 index.
        int baudIndex = UART_BAUD_115200_INDEX;
        switch (type) {
            case TYPE_PP_ALL:
                baudIndex = UART_BAUD_4800_INDEX;
                break;
            case TYPE_PP_SCA:
            case TYPE_PP_GPS:
                baudIndex = UART_BAUD_9600_INDEX;
                break;
        }
        return baudIndex;
    }

    /**
     * Parses the sentences of the protect pak scale in the SCA format.
     *
     * @param s the string that includes the raw data of the command
     * @return whether any weight was updated
     */
    public boolean PPScaParser(String s) {
        boolean update = false;
        if (s.length() > 0) {
            // Splitting on "\n" leaves the trailing '\r' on each line; trim() below removes it
            // from the field.
            String scaArray[] = s.split("\n");
            for (String sca : scaArray) {
                // Only lines that begin with '*' are parsed; all other lines are ignored.
                if (sca.indexOf("*") == 0) {
                    sca = sca.replace("*", "");
                    String[] data = sca.split(",");
                    for (int i = 0; i < data.length; i++) {
                        String sWeight = data[i];

                        sWeight = sWeight.trim();
                        byte tmpData[] = sWeight.getBytes();
                        // A field that begins with '#' marks the end of the weights on that line.
                        if (tmpData[0] == '#') {
                            break;
                        }
                        sWeight = sWeight.replace("#", "");
                        // remove the '0' for leading.
                        if (sWeight.startsWith("0")) {
                            // For example, "00045" becomes "45"; "000" becomes "" and is then set
                            // to "0".
                            sWeight = sWeight.replaceFirst("0+", "");
                            sWeight = sWeight.replaceAll("\\D", "");

                            if (sWeight.trim().length() == 0) {
                                sWeight = "0";
                            }
                        }

                        int weight = Integer.parseInt(sWeight);
                        // The channel is the field position plus one, so the first field is
                        // channel 1.
                        PPObject entity = ppObjects.get(i + 1);
                        if (entity != null) {
                            // An unchanged weight is skipped, so update is true only for a new
                            // channel or a changed weight.
                            if (ppObjects.get(i + 1).getGrossWeight() == weight) {
                                continue;
                            }
                        } else {
                            entity = new PPObject();
                            ppObjects.put(i + 1, entity);
                        }

                        entity.setChannel(i + 1);
                        entity.setGrossWeight(weight);
                        // SCA weights are always stored in pounds.
                        entity.setUnit(R.string.weight_unit_lb);
                        update = true;
                    }
                }
            }

        }
        return update;
    }

    /**
     * Parses the sentences of the protect pak scale in the ALL format.
     *
     * @param s the string that includes the raw data of the command
     * @return whether any weight was updated
     */
    public boolean PPAllParser(String s) {
        boolean update = false;
        if (s.length() > 0) {
            String scaArray[] = s.split("\n");
            for (String sca : scaArray) {
                // The expected layout is W,unit,G,channel,weight; a line whose third field is not
                // "G" stores nothing.
                if (sca.indexOf("W") == 0) {
                    String[] data = sca.split(",");

                    int idx = 1;
                    int weightUnit = 0;
                    // "p" maps to pounds and "k" to kilograms; any other unit leaves 0.
                    if ("p".equalsIgnoreCase(data[idx])) {
                        weightUnit = R.string.weight_unit_lb;
                    } else if ("k".equalsIgnoreCase(data[idx])) {
                        weightUnit = R.string.weight_unit_kg;
                    }
                    idx++;
                    if ("G".equals(data[idx])) {
                        // skip the word: gross
                        idx++;
                        int weightChannel = 0;
                        // Channel "A" is 1 and "B" is 2; any other letter stores to key 0.
                        if ("A".equals(data[idx])) {
                            weightChannel = 1;
                        } else if ("B".equals(data[idx])) {
                            weightChannel = 2;
                        }

                        idx++;
                        String sWeight = data[idx].trim();

                        // remove the '0' for leading.
                        if (sWeight.startsWith("0")) {
                            sWeight = sWeight.replaceFirst("0+", "");
                            sWeight = sWeight.replaceAll("\\D", "");

                            if (sWeight.trim().length() == 0) {
                                sWeight = "0";
                            }
                        }

                        int weight = Integer.parseInt(sWeight);
                        PPObject entity = ppObjects.get(weightChannel);
                        if (entity != null) {
                            if (ppObjects.get(weightChannel).getGrossWeight() == weight) {
                                continue;
                            }
                        } else {
                            entity = new PPObject();
                            ppObjects.put(weightChannel, entity);
                        }

                        entity.setChannel(weightChannel);
                        entity.setGrossWeight(weight);
                        entity.setUnit(weightUnit);
                        update = true;
                    }
                }

            }

        }
        return update;
    }

    /**
     * Parses the sentences of the protect pak scale in the GPS format.
     *
     * @param s the string that includes the raw data of the command
     * @return whether any weight was updated
     */
    public boolean PPGpsParser(String s) {
        boolean update = false;
        if (s.length() > 0) {
            String scaArray[] = s.split("\n");
            for (String sca : scaArray) {
                if (sca.indexOf("$GPS") == 0) {
                    String[] data = sca.split(",");

                    int idx = 1;
                    // data[1] holds the channel count. Weights fill data[2] to data[count+1], and
                    // the unit starts data[count+2]. For example, "$GPSWM,2,00100,00200,LB..."
                    // gives weights 100 and 200 in "LB".
                    int channelNum = Integer.parseInt(data[idx]);

                    // the unit follows the channel weights
                    String weightUnitStr = data[idx + channelNum + 1].substring(0, 2);
                    boolean isNoChannelLoad = false;
                    // A count of 0 still stores two channels, both with weight 0.
                    if (channelNum == 0) {
                        channelNum = 2;
                        isNoChannelLoad = true;
                    }
                    for (int i = 1; i <= channelNum; i++) {

                        int weight = 0;

                        if (!isNoChannelLoad) {
                            idx += 1;
                            String sWeight = data[idx];

                            // remove the '0' for leading.
                            if (sWeight.startsWith("0")) {
                                sWeight = sWeight.replaceFirst("0+", "");
                                sWeight = sWeight.replaceAll("\\D", "");

                                if (sWeight.trim().length() == 0) {
                                    sWeight = "0";
                                }
                            }
                            weight = Integer.parseInt(sWeight);
                        }

                        PPObject entity = ppObjects.get(i);
                        if (entity != null) {
                            if (ppObjects.get(i).getGrossWeight() == weight) {
                                continue;
                            }
                        } else {
                            entity = new PPObject();
                            ppObjects.put(i, entity);
                        }

                        entity.setChannel(i);
                        entity.setGrossWeight(weight);
                        // Units are matched without regard to case; any other value leaves the
                        // channel's unit as it was.
                        if ("lb".equalsIgnoreCase(weightUnitStr)) {
                            entity.setUnit(R.string.weight_unit_lb);
                        } else if ("kg".equalsIgnoreCase(weightUnitStr)) {
                            entity.setUnit(R.string.weight_unit_kg);
                        }

                        update = true;
                    }
                }

            }

        }
        return update;
    }

    public StringBuffer getStringBuffer() {
        return stringBuffer;
    }

    public ConcurrentHashMap<Integer, PPObject> getPpObjects() {
        return ppObjects;
    }

}
