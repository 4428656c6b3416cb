/*
 * Displays voltage, current and frequency readings as text for four groups: transfer, AC load, AC
 * input and battery charge. onCreateView binds the labels and fills each with a "-.-" placeholder,
 * and onActivityCreated creates the InverterAgent. statusOnChange, called with a device type code,
 * reads one InverterInformation from that agent and rewrites only that group's labels. The view
 * must be created and onActivityCreated must have run before statusOnChange is called, because it
 * uses both the label fields and inverterAgent.
 */
package com.elsalia.ncspdc.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.InverterAgent;
import com.elsalia.ncspdc.model.InverterInformation;

public class InverterFragment extends Fragment {

    public static final String TAG = InverterFragment.class.getSimpleName();
    /**
     * Labels for the transfer group, written by the case that reads getAtsAC.
     */
    private TextView transferVoltage;
    private TextView transferCurrent;
    private TextView transferFrequency;
    /**
     * Labels for the AC load group, written by the case that reads getInverterAC.
     */
    private TextView acLoadVoltage;
    private TextView acLoadCurrent;
    private TextView acLoadFrequency;
    /**
     * Labels for the AC input group, written by the case that reads getChargerAC.
     */
    private TextView acInputVoltage;
    private TextView acInputCurrent;
    private TextView acInputFrequency;
    /**
     * Battery charge has only voltage and current labels; its case writes no frequency.
     */
    private TextView batteryChargeVoltage;
    private TextView batteryChargeCurrent;
    /**
     * Created in onActivityCreated; it supplies every reading that statusOnChange shows.
     */
    private InverterAgent inverterAgent;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflaterMain, @Nullable ViewGroup containerMain, @Nullable Bundle savedInstanceState) {

        View view = inflaterMain.inflate(R.layout.inverter_fragment, containerMain, false);

        transferVoltage = (TextView) view.findViewById(R.id.transfer_voltage);
        transferCurrent = (TextView) view.findViewById(R.id.transfer_current);
        transferFrequency = (TextView) view.findViewById(R.id.transfer_frequency);

        acLoadVoltage = (TextView) view.findViewById(R.id.ac_load_voltage);
        acLoadCurrent = (TextView) view.findViewById(R.id.ac_load_current);
        acLoadFrequency = (TextView) view.findViewById(R.id.ac_load_frequency);

        acInputVoltage = (TextView) view.findViewById(R.id.ac_input_voltage);
        acInputCurrent = (TextView) view.findViewById(R.id.ac_input_current);
        acInputFrequency = (TextView) view.findViewById(R.id.ac_input_frequency);

        batteryChargeVoltage = (TextView) view.findViewById(R.id.battery_charge_voltage);
        batteryChargeCurrent = (TextView) view.findViewById(R.id.battery_charge_current);


        // The placeholders match the text that statusOnChange writes back when a reading is NaN,
        // so a never-updated label looks the same as one whose value is missing.
        transferVoltage.setText("Voltage: -.-  V");
        transferCurrent.setText("Current: -.-  A");
        transferFrequency.setText("Frequency: -.- Hz");
        acLoadVoltage.setText("Voltage: -.-  V");
        acLoadCurrent.setText("Current: -.-  A");
        acLoadFrequency.setText("Frequency: -.- Hz");
        acInputVoltage.setText("Voltage: -.-  V");
        acInputCurrent.setText("Current: -.-  A");
        acInputFrequency.setText("Frequency: -.- Hz");
        batteryChargeVoltage.setText("Voltage: -.-  V");
        batteryChargeCurrent.setText("Current: -.-  A");

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        inverterAgent = new InverterAgent();

    }

    /**
     * Maps a device type code to one getter on the agent and one group of labels; any code other
     * than 35 to 38 is ignored. Each reading is shown as its placeholder when NaN, otherwise
     * truncated to two decimals.
     */
    public void statusOnChange(int deviceType) {

        // Each case writes only its own group, so the other groups keep their last text until
        // their own code arrives.
        switch (deviceType) {
            case 37: {
                Log.i("ho", "DEVICE_TYPE_CHARGER_AC");
                // Values come from getChargerAC and go to the AC input labels.
                InverterInformation inverterInformation = inverterAgent.getChargerAC();
                String tmpString = "Voltage: -.-  V";
                if (!Float.isNaN(inverterInformation.getVoltage())) {
                    // Multiplying by 100, casting to int and dividing by 100.0f truncates toward
                    // zero rather than rounding: 229.876 becomes 22987.6, then 22987, then 229.87,
                    // while -1.239 becomes -1.23. A whole value such as 230 prints as "230.0".
                    tmpString = "Voltage: " +
                            ((int) (inverterInformation.getVoltage() * 100)) / 100.0f + " V";
                }
                acInputVoltage.setText(tmpString);

                tmpString = "Current: -.-  A";
                if (!Float.isNaN(inverterInformation.getCurrent())) {
                    tmpString = "Current: " +
                            ((int) (inverterInformation.getCurrent() * 100)) / 100.0f + "  A";
                }
                acInputCurrent.setText(tmpString);

                tmpString = "Frequency: -.- Hz";
                if (!Float.isNaN(inverterInformation.getFrequency())) {
                    tmpString = "Frequency: " +
                            ((int) (inverterInformation.getFrequency() * 100)) / 100.0f + " Hz";
                }
                acInputFrequency.setText(tmpString);

            }
            break;
            case 38: {
                Log.i("ho", "DEVICE_TYPE_CHARGER_BATTERY");
                // Values come from getChargerBattery. Only voltage and current are written here,
                // because this group has no frequency label.
                InverterInformation inverterInformation = inverterAgent.getChargerBattery();
                String tmpString = "Voltage: -.-  V";
                if (!Float.isNaN(inverterInformation.getVoltage())) {
                    tmpString = "Voltage: " +
                            ((int) (inverterInformation.getVoltage() * 100)) / 100.0f + " V";
                }
                batteryChargeVoltage.setText(tmpString);

                tmpString = "Current: -.-  A";
                if (!Float.isNaN(inverterInformation.getCurrent())) {
                    tmpString = "Current: " +
                            ((int) (inverterInformation.getCurrent() * 100)) / 100.0f + "  A";
                }
                batteryChargeCurrent.setText(tmpString);

            }
            break;

            case 36: {
                String tmpString = "Voltage: -.-  V";
                // Values come from getInverterAC and go to the AC load labels.
                InverterInformation inverterInformation = inverterAgent.getInverterAC();
                if (!Float.isNaN(inverterInformation.getVoltage())) {
                    tmpString = "Voltage: " +
                            ((int) (inverterInformation.getVoltage() * 100)) / 100.0f + " V";
                }

                acLoadVoltage.setText(tmpString);

                tmpString = "Current: -.-  A";
                if (!Float.isNaN(inverterInformation.getCurrent())) {
                    tmpString = "Current: " +
                            ((int) (inverterInformation.getCurrent() * 100)) / 100.0f + "  A";
                }
                acLoadCurrent.setText(tmpString);

                tmpString = "Frequency: -.- Hz";
                if (!Float.isNaN(inverterInformation.getFrequency())) {
                    tmpString = "Frequency: " +
                            ((int) (inverterInformation.getFrequency() * 100)) / 100.0f + " Hz";
                }
                acLoadFrequency.setText(tmpString);
            }
            break;

            case 35: {
                String tmpString = "Voltage: -.-  V";
                // Values come from getAtsAC and go to the transfer labels.
                InverterInformation inverterInformation = inverterAgent.getAtsAC();
                if (!Float.isNaN(inverterInformation.getVoltage())) {
                    tmpString = "Voltage: " +
                            ((int) (inverterInformation.getVoltage() * 100)) / 100.0f + " V";
                }

                transferVoltage.setText(tmpString);

                tmpString = "Current: -.-  A";

                if (!Float.isNaN(inverterInformation.getCurrent())) {
                    tmpString = "Current: " +
                            ((int) (inverterInformation.getCurrent() * 100)) / 100.0f + "  A";
                }
                transferCurrent.setText(tmpString);

                tmpString = "Frequency: -.- Hz";
                if (!Float.isNaN(inverterInformation.getFrequency())) {
                    tmpString = "Frequency: " +
                            ((int) (inverterInformation.getFrequency() * 100)) / 100.0f + " Hz";
                }
                transferFrequency.setText(tmpString);
            }
            break;


            // Unknown device types fall through with no change to any label.
            default:
                break;

        }

    }



}
