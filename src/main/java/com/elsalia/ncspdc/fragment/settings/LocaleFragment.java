/*
 * Lets the user choose English or French, preselecting whichever language the current
 * configuration uses. Under `HomePageActivity` a radio click applies the choice at once. Elsewhere
 * the choice waits for an `EditEntityConfirmFragment` shown on a back, home or settings key. That
 * dialog calls back into `onDismiss`, which navigates by the stored key code, or into `onSave`,
 * which applies the choice. Applying stops the `BcmAgent` receiver and Bluetooth manager, calls
 * `deleteDCCenter`, saves the locale through `DCPreferenceAgent` and then kills the app's own
 * process.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.activity.HomePageActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.DCPreferenceAgent;
import com.elsalia.ncspdc.agent.GeneratorAgent;
import com.elsalia.ncspdc.agent.HvacAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import java.util.Locale;

public class LocaleFragment extends Fragment implements EditEntityConfirmFragment.DialogButtonListener {
    public static final String TAG = "LocaleFragment";
    /**
     * Set by `onBackKeyEvent` and read by `onDismiss` to choose where to go after the confirm
     * dialog closes.
     */
    private int returnKeyCode;
    private GeneratorAgent generatorAgent;
    private HvacAgent hvacAgent;

    private RadioGroup radioGroup;

    public LocaleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_type, container, false);

        TextView title = (TextView) view.findViewById(R.id.title_area);

        // The breadcrumb prefix is added only outside `HomePageActivity`. There the title is just
        // the locale string.
        if (!(getActivity() instanceof HomePageActivity)) {
            String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
            title.setText((mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName) + " > " + getString(R.string.locale));
        } else
            title.setText(getString(R.string.locale));

        TextView option1 = (TextView) view.findViewById(R.id.option_name_1);
        option1.setText(getString(R.string.locale_english));

        TextView option2 = (TextView) view.findViewById(R.id.option_name_2);
        option2.setText(getString(R.string.locale_french));

        RadioButtonClickListener radioButtonClickListener = new RadioButtonClickListener();
        RadioButton englishButton = (RadioButton) view.findViewById(R.id.radio_button_1);
        englishButton.setOnClickListener(radioButtonClickListener);
        RadioButton frenchButton = (RadioButton) view.findViewById(R.id.radio_button_2);
        frenchButton.setOnClickListener(radioButtonClickListener);
        // Kept as a field because `onActivityCreated` sets its checked button and `onSave` reads
        // it later from a worker thread.
        radioGroup = (RadioGroup) view.findViewById(R.id.type_group);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Configuration configuration = getResources().getConfiguration();
        Locale defaultLocale = configuration.locale;
        // This compares language codes, so any French locale selects French. For example,
        // fr_CA selects French as well.
        if (defaultLocale.getLanguage().equals(Locale.FRENCH.getLanguage()))
            radioGroup.check(R.id.radio_button_2);
        else
            radioGroup.check(R.id.radio_button_1);
    }

    /**
     * Stores the key code first, then shows the confirm dialog with this fragment as its button
     * listener, so the dialog's callbacks know which key started it.
     */
    public void onBackKeyEvent(int keyCode) {
        returnKeyCode = keyCode;
        EditEntityConfirmFragment editEntityConfirmFragment = EditEntityConfirmFragment.getInstance(this);
        editEntityConfirmFragment.show(getFragmentManager(), "EditEntityConfirm");
    }

    @Override
    public void onDismiss() {
        // The dialog is looked up by the same tag used in `onBackKeyEvent`. If it is not found,
        // nothing happens.
        EditEntityConfirmFragment fragment = (EditEntityConfirmFragment) getFragmentManager().findFragmentByTag("EditEntityConfirm");
        if (fragment != null) {
            fragment.getDialog().dismiss();

            // Codes 189, 188 and 191 navigate. Any other code, and any value of 0 or below, only
            // closes the dialog.
            if (returnKeyCode > 0) {
                if (returnKeyCode == 189)     // back
                    getActivity().finish();
                else if (returnKeyCode == 188) // home
                    WorkflowAgent.redirectToActivity(getActivity(), "ID_DC_HOME");
                else if (returnKeyCode == 191) // setting
                    WorkflowAgent.redirectToActivity(getActivity(), "ID_DC_CATEGORY_SETTINGS");
            }
        }
    }

    @Override
    public boolean onSave() {
        final
        EditEntityConfirmFragment fragment = (EditEntityConfirmFragment) getFragmentManager().findFragmentByTag("EditEntityConfirm");
        if (fragment != null) {

            // The spinner is shown inside the confirm dialog's own view while the change is
            // applied.
            ProgressBar progress = (ProgressBar) fragment.getView().findViewById(R.id.scan_progress);
            int circleColor = ContextCompat.getColor(getActivity(), R.color.colorOrange1);
            progress.getIndeterminateDrawable().setColorFilter(circleColor, PorterDuff.Mode.MULTIPLY);
            progress.setVisibility(View.VISIBLE);
            // The activity is captured now because `getActivity()` can return null once
            // `finishAffinity` has run.
            final FragmentActivity activity = getActivity();

            new Thread(new Runnable() {
                // This creates a separate `BcmAgent` instance, not the activity's agent used in
                // `RadioButtonClickListener`.
                private BcmAgent bcmAgent = new BcmAgent();

                @Override
                public void run() {
                    fragment.getDialog().dismiss();
                    // Closes the activities in this task first. The inner thread then does the
                    // teardown and the save.
                    activity.finishAffinity();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                bcmAgent.unregiesterBroadCastReceiver();
                                bcmAgent.stopBTManager();

                                bcmAgent.deleteDCCenter();

                                Locale locale = Locale.ENGLISH;
                                // The choice is read from the group's checked button. Button 2
                                // selects French, and any other state selects English.
                                if (radioGroup.getCheckedRadioButtonId() == R.id.radio_button_2) {
                                    locale = Locale.FRENCH;
                                }

                                DCPreferenceAgent dcPreferenceAgent = ((DecorActivity) activity).getDcPreferenceAgent();
                                // The save must come before `killProcess`, because nothing after
                                // the kill runs and the choice would be lost.
                                dcPreferenceAgent.saveChange(locale);

                                int pid = android.os.Process.myPid();
                                android.os.Process.killProcess(pid);
                            } catch (Exception e) {
                                // If any earlier step throws, the process is not killed and the
                                // locale may remain unsaved.
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }).start();
            // Both paths return false, whether or not the confirm dialog was found.
            return false;
        }

        return false;
    }

    private class RadioButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View v) {
            // Outside `HomePageActivity` a click only moves the radio selection, and `onSave`
            // applies it later.
            if (getActivity() instanceof HomePageActivity) {
                final BcmAgent bcmAgent = ((DecorActivity) getActivity()).getBcmAgent();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bcmAgent.unregiesterBroadCastReceiver();
                            bcmAgent.stopBTManager();

                            bcmAgent.deleteDCCenter();

                            Locale locale = Locale.ENGLISH;
                            // The clicked view's id decides the locale here, not the group's
                            // checked id. Button 2 means French, and the other button means
                            // English.
                            if (v.getId() == R.id.radio_button_2) {
                                locale = Locale.FRENCH;
                            }

                            // The activity's preference agent saves the choice before the process
                            // is killed, as in `onSave`.
                            DCPreferenceAgent dcPreferenceAgent = ((DecorActivity) getActivity()).getDcPreferenceAgent();
                            dcPreferenceAgent.saveChange(locale);

                            int pid = android.os.Process.myPid();
                            android.os.Process.killProcess(pid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }
}
