/*
 * Lets the user pick how long before the passcode pop-up appears: off, 1, 5, 10 or 30 minutes,
 * stored in milliseconds through PasscodeKeeper. onResume maps the stored value back to a checked
 * radio button. A click saves the new value and, when DCPreferenceAgent.loadPrimary reports true,
 * either sends the stored passcode to the BcmAgent or disables it there. Each choice then pops the
 * back stack, so the screen closes after one selection.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.DCPreferenceAgent;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;

public class SetPasscodeTimerFragment extends Fragment {
    public static final String TAG = "SetPasscodeTimer";
    /**
     * Created in onCreate and shared by onResume and the click listener, so both rely on onCreate
     * having run first.
     */
    private PasscodeKeeper passcodeKeeper;
    private RadioGroup timerGroup;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        passcodeKeeper = new PasscodeKeeper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.set_passcode_timer, container, false);
        TextView titleArea = (TextView) view.findViewById(R.id.title_area);
        String mainTitleName = FloorPlanManager.getTitleName(
                "ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        // An empty floor-plan title falls back to the settings string; the breadcrumb is three
        // segments joined by " > ".
        titleArea.setText(((mainTitleName.isEmpty()) ? getString(R.string.settings) : mainTitleName)
                + " > " + getString(R.string.passcode) + " > " + getString(R.string.set_timer));

        timerGroup = (RadioGroup) view.findViewById(R.id.time_group);
        // One listener serves all five buttons and tells them apart by view id; the RadioGroup
        // itself handles the checked state on a click.
        TimerButtonClickListener timerButtonClickListener = new TimerButtonClickListener();
        view.findViewById(R.id.off).setOnClickListener(timerButtonClickListener);
        view.findViewById(R.id.one_minute).setOnClickListener(timerButtonClickListener);
        view.findViewById(R.id.five_minutes).setOnClickListener(timerButtonClickListener);
        view.findViewById(R.id.ten_minutes).setOnClickListener(timerButtonClickListener);
        view.findViewById(R.id.thirty_minutes).setOnClickListener(timerButtonClickListener);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Times are in milliseconds, for example 300000 = 5 × 60 × 1000 selects five minutes. Any
        // value not listed, including 0, is shown as off.
        int passcodePopupTime = passcodeKeeper.getPasscodeTime(getActivity());
        if (passcodePopupTime == 60000) {
            timerGroup.check(R.id.one_minute);
        } else if (passcodePopupTime == 300000) {
            timerGroup.check(R.id.five_minutes);
        } else if (passcodePopupTime == 600000) {
            timerGroup.check(R.id.ten_minutes);
        } else if (passcodePopupTime == 1800000) {
            timerGroup.check(R.id.thirty_minutes);
        } else {
            timerGroup.check(R.id.off);
        }
    }

    private class TimerButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A click from an id not listed below keeps 0 and is saved as off.
            int passcodePopupTime = 0;
            int checkedId = v.getId();
            if (checkedId == R.id.off) {
                passcodePopupTime = 0;
            } else if (checkedId == R.id.one_minute) {
                passcodePopupTime = 60000;
            } else if (checkedId == R.id.five_minutes) {
                passcodePopupTime = 300000;
            } else if (checkedId == R.id.ten_minutes) {
                passcodePopupTime = 600000;
            } else if (checkedId == R.id.thirty_minutes) {
                passcodePopupTime = 1800000;
            }
            // Saved before the BCM step, so the new time is kept even when loadPrimary returns
            // false.
            passcodeKeeper.savePasscodeTime(getActivity(), passcodePopupTime);

            // The cast requires the host activity to be a DecorActivity.
            BcmAgent bcmAgent = ((DecorActivity) getActivity()).getBcmAgent();
            DCPreferenceAgent dcPreferenceAgent = new DCPreferenceAgent();
            Activity activity = getActivity();
            if (dcPreferenceAgent.loadPrimary(activity)) {
                // A passcode is sent only for a non-zero time with a stored passcode. Choosing
                // off, or any time without a passcode, disables it instead.
                if ((passcodePopupTime > 0) && passcodeKeeper.hasPasscode(activity)) {
                    String passcode = passcodeKeeper.getPasscode(activity);
                    bcmAgent.sendSwitchPlatePasscode(passcode);
                } else {
                    bcmAgent.disableSwitchPlatePasscode();
                }
            }
            getFragmentManager().popBackStack();
        }
    }
}
