/*
 * Lets the user type, check and save the cloud login account and password, and shows a connection
 * status line that refreshes every five seconds. onCreate seeds the fields with the credentials
 * held by the CloudDevice from BcmAgent. The login button checks the input, writes it back to that
 * device and starts it. The clear button asks for confirmation before it wipes the stored account
 * through DCApplication. The status Handler reschedules itself while the fragment is visible:
 * onCreateView first arms it, onStart restarts it and onStop removes its pending message.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.dc.CloudDevice;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.application.DCApplication;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.ScreenKeeper;

public class CloudAccountFragment extends Fragment {

    public final static String TAG = "CloudAccount";

    /**
     * Snapshot taken in onCreate. It only pre-fills the text fields; later edits and logins do not
     * update it.
     */
    private String account;
    private String password;
    private EditText editAccount;
    private EditText editPassword;
    /**
     * Shared device instance. Login overwrites its account and password with the validated input
     * before calling start().
     */
    private CloudDevice cloudDevice;
    /**
     * Polls the login state. Every message uses what=0, so removeMessages(0) in onStart and onStop
     * is enough to control the loop.
     */
    private Handler connectStatus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BcmAgent bcmAgent = new BcmAgent();
        // Read the stored credentials once per fragment creation, before any view exists, so
        // onCreateView can show them.
        cloudDevice = bcmAgent.getCloudDevice();
        account = cloudDevice.getAccount();
        password = cloudDevice.getPassword();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.cloud_account_fragment, container, false);

        final TextView title = view.findViewById(R.id.title_area);
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        // An empty main title from FloorPlanManager falls back to the generic settings string, so
        // the header always has two parts joined by " > ".
        title.setText(String.format("%s > %s", (mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName), getString(R.string.cloud_account)));

        editAccount = view.findViewById(R.id.cloud_account);
        editPassword = view.findViewById(R.id.passwd);
        final TextWatcher textWatcher = new TextWatcher() {

            // A single ScreenKeeper serves both fields, so typing in either one restarts the same
            // screen-off timer.
            ScreenKeeper screenKeeper = new ScreenKeeper();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                screenKeeper.setScreenOFFTimer((DecorActivity) getActivity());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        editAccount.addTextChangedListener(textWatcher);
        editPassword.addTextChangedListener(textWatcher);

        // The watcher is attached first, so pre-filling the fields here already fires
        // onTextChanged and restarts the screen-off timer once.
        editAccount.setText(account);
        editPassword.setText(password);

        final CheckBox checkBox = view.findViewById(R.id.checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecked masks the password. Checked uses HideReturnsTransformationMethod, so
                // the password shows as plain text.
                if (!isChecked) {
                    editPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    editPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        view.findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView textView = view.findViewById(R.id.connect_status);
                if (textView != null) {
                    // The status changes to "connecting" before validation, so a rejected input
                    // still leaves that text shown until the next poll replaces it.
                    textView.setText(getString(R.string.cloud_connect_status) + " " + getString(R.string.cloud_connecting));
                }
                final String account = editAccount.getText().toString();
                final String passwd = editPassword.getText().toString();
                // String.matches needs the whole account to fit the pattern, not just a part of
                // it.
                if (!account.matches(getString(R.string.email_pattern))) {
                    Toast.makeText(getActivity(), getString(R.string.cloud_account_format_error), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Trimming is used only for this check. A password of only spaces is rejected, but
                // a real password is stored with any leading or trailing spaces.
                if (passwd.trim().length() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.cloud_password_empty), Toast.LENGTH_SHORT).show();
                    return;
                }

                cloudDevice.setAccount(account);
                cloudDevice.setPassword(passwd);
                cloudDevice.start();
            }
        });

        view.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* Display confirmation dialog */
                DecorActivity decorActivity = (DecorActivity) getActivity();
                final Dialog dialog = decorActivity.onCreateDialog(null);

                decorActivity.decorDialog(dialog, R.layout.verification_message, 4);

                final ScreenKeeper screenKeeper = new ScreenKeeper();
                // Touches anywhere on the confirmation dialog also go to a ScreenKeeper.
                dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);

                Resources resources = CloudAccountFragment.this.getResources();

                TextView description = dialog.findViewById(R.id.description);
                description.setText(getString(R.string.passcode_delete));

                Button cancel = dialog.findViewById(R.id.button1);
                cancel.setText(resources.getString(R.string.passcode_delete_cancel));
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /* Dismiss dialog */
                        dialog.dismiss();
                    }
                });

                Button confirm = dialog.findViewById(R.id.button2);
                confirm.setText(resources.getString(R.string.confirm));
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        /* Clear account information and update view */
                        DCApplication app = (DCApplication) getActivity().getApplication();
                        // After the stored info is cleared, the fields are emptied too. Unchecking
                        // the box runs its listener, so the password field goes back to masked.
                        app.clearCloudAccountInfo();
                        editAccount.setText("");
                        editPassword.setText("");
                        checkBox.setChecked(false);

                        /* Dismiss dialog */
                        dialog.dismiss();
                    }
                });

            }
        });

        // Each run builds its own BcmAgent and reads the device's current login state, then posts
        // the next poll 5000 ms later.
        connectStatus = new Handler() {
            private BcmAgent bcmAgent = new BcmAgent();

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                CloudDevice cloudDevice = bcmAgent.getCloudDevice();
                TextView textView = view.findViewById(R.id.connect_status);
                // The next poll is scheduled only while the status view can be found, so a missing
                // view ends the loop.
                if (textView != null) {
                    textView.setText(getString(R.string.cloud_connect_status) + " " + cloudDevice.getloginState());
                    sendEmptyMessageDelayed(0, 5000);
                }
            }
        };

        // The first poll runs right away, so the status shows before the first five-second wait.
        connectStatus.sendEmptyMessage(0);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restart the poll; any pending what=0 message is dropped first so only one loop runs.
        if (connectStatus != null) {
            connectStatus.removeMessages(0);
            connectStatus.sendEmptyMessage(0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Removing the pending what=0 message ends the loop. onStart starts it again.
        connectStatus.removeMessages(0);
    }

    /**
     * Hides the soft keyboard when the user presses the back key.
     */
    public void onBackKeyEvent() {
        // The null checks cover a call that comes before onCreateView has assigned the fields.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (editAccount != null) {
            imm.hideSoftInputFromWindow(editAccount.getWindowToken(), 0);
        }

        if (editPassword != null) {
            imm.hideSoftInputFromWindow(editPassword.getWindowToken(), 0);
        }
    }
}
