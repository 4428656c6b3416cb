/*
 * Shows the passcode settings screen with four actions: open the timer screen, open the
 * change-passcode screen, clear the passcode, and reset all settings. The two destructive actions
 * each open a confirmation dialog built by the host DecorActivity from the verification_message
 * layout. In that dialog button1 only dismisses and button2 does the work. The reset runs on a
 * worker thread and restores the floor plan file from its recovery copy. It then resends BCM
 * configuration, clears preferences, drops Wi-Fi and Bluetooth, and restarts the app, or shows a
 * failure message if any step throws.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.activity.settings.DcWifiManager;
import com.elsalia.ncspdc.agent.BluetoothAgent;
import com.elsalia.ncspdc.agent.FuelAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.agent.WorkflowAgent;
import com.elsalia.ncspdc.application.DCApplication;
import com.elsalia.ncspdc.dao.ScheduleDBHelper;
import com.elsalia.ncspdc.model.floorplan.Category;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.Equipment;
import com.elsalia.ncspdc.model.floorplan.FloorPlan;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.elsalia.ncspdc.utilities.ScreenKeeper;
import com.elsalia.ncspdc.view.SquareButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Every handler casts getActivity() to DecorActivity, so the fragment must be hosted by a
 * DecorActivity or a subclass, or a ClassCastException is thrown on click.
 */
public class SystemPasscodeFragment extends Fragment {
	public final static String TAG = "SystemPasscode";
	
	private SquareButton resetAllSettings;
	private View setTimer, changePasscode, clearPasscode;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.system_passcode, container, false);
		
		TextView title = (TextView) rootView.findViewById(R.id.title_area);
		String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
		// Falls back to the plain settings string when FloorPlanManager returns an empty title, so
		// the header always reads "<settings> > <passcode>".
		String settings = mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName;

		title.setText(settings + " > " + getString(R.string.passcode));
		
		setTimer = rootView.findViewById(R.id.set_timer);
		// Both navigation handlers swap this fragment out through DecorActivity.replaceFragment,
		// each with its own tag string.
		setTimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((DecorActivity) getActivity()).replaceFragment(new SetPasscodeTimerFragment(), "SetPasscodeTimer", true);
			}
		});
		changePasscode = rootView.findViewById(R.id.change_passcode);
		changePasscode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((DecorActivity)getActivity()).replaceFragment(ChangePasscodeFragment.newInstance(false), "ChangePasscode", true);
			}
		});
		clearPasscode = rootView.findViewById(R.id.clear_passcode);
		clearPasscode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				createClearPassCodeDialog();
			}
		});
		resetAllSettings = (SquareButton) rootView.findViewById(R.id.reset_all_settings);
		resetAllSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetAllSettingsDialog();
			}
		});
		return rootView;
	}

	//Clear Passcode.
	private Dialog createClearPassCodeDialog() {
		final DecorActivity decorActivity = (DecorActivity) getActivity();
		// The host activity creates and decorates the dialog, and this method only fills in the
		// text and wires button1 and button2.
		final Dialog dialog = decorActivity.onCreateDialog(null);
		decorActivity.decorDialog(dialog, R.layout.verification_message, 4);
		ScreenKeeper screenKeeper = new ScreenKeeper();
		// The ScreenKeeper is installed as the touch listener on the dialog window's decor view,
		// so it receives touches made inside the dialog.
		dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);
		// Get the strings.
		Resources resources = getResources();

		TextView description = (TextView) dialog.findViewById(R.id.description);
		description.setText(getString(R.string.passcode_delete));

		Button button1 = (Button) dialog.findViewById(R.id.button1);
		button1.setText(resources.getString(R.string.passcode_delete_cancel));
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button button2 = (Button) dialog.findViewById(R.id.button2);
		button2.setText(resources.getString(R.string.confirm));
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The spinner from the dialog layout is tinted orange with a MULTIPLY filter and
				// shown while the clear runs.
				ProgressBar progressbar = (ProgressBar) dialog.findViewById(R.id.scan_progress);
				int color = ContextCompat.getColor(getActivity(), R.color.colorOrange1);
				progressbar.getIndeterminateDrawable().setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
				progressbar.setVisibility(View.VISIBLE);

				// commit() writes the empty "SystemPasscode" preferences synchronously, so the
				// cleared state is on disk before restartApp runs.
				decorActivity.getSharedPreferences("SystemPasscode", 0).edit().clear().commit();
				PasscodeKeeper passcodeKeeper = new PasscodeKeeper();
				// Both the user-mode and engineer-mode passed flags are reset, so neither mode
				// counts as passed after the restart.
				passcodeKeeper.setUserModePassed(false);
				PasscodeKeeper.setEngineerModePassed(false);
				WorkflowAgent.restartApp(decorActivity);
				dialog.dismiss();
			}
		});
		return dialog;
	}
    //Reset All Settings.
	private Dialog resetAllSettingsDialog() {
		final Dialog dialog = ((DecorActivity) getActivity()).onCreateDialog(null);
		((DecorActivity) getActivity()).decorDialog(dialog, R.layout.verification_message, 4);
		ScreenKeeper screenKeeper = new ScreenKeeper();
		dialog.getWindow().getDecorView().setOnTouchListener(screenKeeper);
        //Get the string
		final TextView description = (TextView) dialog.findViewById(R.id.description);
		description.setText(getString(R.string.confirm_reset_all_settings));

		Button button1 = (Button) dialog.findViewById(R.id.button1);
		button1.setText(getString(R.string.app_delete_cancel));
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		Button button2 = (Button) dialog.findViewById(R.id.button2);
		button2.setText(getString(R.string.confirm));
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ProgressBar progressbar = (ProgressBar) dialog.findViewById(R.id.scan_progress);
				int color = ContextCompat.getColor(getActivity(), R.color.colorOrange1);
				progressbar.getIndeterminateDrawable().setColorFilter(color,PorterDuff.Mode.MULTIPLY);
				progressbar.setVisibility(View.VISIBLE);

				// The reset runs off the UI thread because it does database work, file copying,
				// Thread.sleep and wait(), all of which would block the screen.
				new Thread(){
					@Override
					public void run() {
						try
						{
							ScheduleDBHelper scheduleDBHelper = new ScheduleDBHelper(getContext());
							scheduleDBHelper.clearScheduleRecord();
							String interiorPath = getActivity().getFilesDir().getAbsolutePath();
							//restore floor plan DC
							String strDestFilename = interiorPath + "/floorplan/NCSP3FP.json";
							String strRecoveryFilename = interiorPath + "/floorplan/recovery/NCSP3FP.json";
							File sourceLocation = new File(strRecoveryFilename);
							File targetLocation = new File(strDestFilename);
							// Creates the floorplan directory if needed, so opening the output
							// stream does not fail on a missing parent.
							if(!targetLocation.getParentFile().exists()){
								targetLocation.getParentFile().mkdirs();
							}
							FileInputStream inStream = new FileInputStream(sourceLocation);
							FileOutputStream outStream = new FileOutputStream(targetLocation);
							byte[] buffer = new byte[512];
							int length;
							//copy the file content in bytes
							while ((length = inStream.read(buffer))>0){
								outStream.write(buffer, 0, length);
							}
							inStream.close();
							outStream.close();
							// The manager is re-initialised from the restored file, so the loop
							// below reads the recovered configuration rather than the one in
							// memory.
							new FloorPlanManager();
							FloorPlanManager.initManager(getActivity());
							FloorPlan floorPlan = FloorPlanManager.getFloorPlan();
							ConcurrentHashMap<String, Equipment> equipments = floorPlan.getEquipments();
							// Only equipment whose key contains ID_EQUIPMENT_BCM is handled. For
							// each, the trigger configuration is sent first and then the tank
							// configuration, and either is skipped when its category or entity map
							// is null.
							for (String key : equipments.keySet()) {
								if (key.contains("ID_EQUIPMENT_BCM")) {
									Equipment mEquipment = equipments.get(key);
									floorPlan.getMetadata().getVersion();
									HashMap<String, Category> mCategories = mEquipment.getCategories();
									if (mCategories.get("ID_BCM_CATEGORY_TRIGGER") != null) {
										HashMap<Integer, Entity> mEntities = mCategories.get("ID_BCM_CATEGORY_TRIGGER").getEntities();
										if (mEntities != null) {
											TriggerAgent triggerAgent = new TriggerAgent();
											triggerAgent.sendTriggerConfigurationCommand(mEntities);
											// Waits three seconds after each trigger send before
											// moving on. For example, two BCM units with trigger
											// entities add at least six seconds to the reset.
											Thread.sleep(3000);
										}
									}
									if (mCategories.get("ID_BCM_CATEGORY_TANK_SENSOR") != null) {
										HashMap<Integer, Entity> mEntities = mCategories.get("ID_BCM_CATEGORY_TANK_SENSOR").getEntities();
										if (mEntities != null) {
											FuelAgent fuelAgent = new FuelAgent();
											fuelAgent.sendTankConfigurationCommand(mEntities);
										}
									}
								}
							}
							((DCApplication) (getActivity().getApplication())).clearAllSharedPreferenceRecord();
							// Gives this worker thread its own Looper. The thread is new on every
							// click, so prepare is called once per thread.
							Looper.prepare();
							DcWifiManager wifiManager = new DcWifiManager();
							WifiManager systemWifiManager = (WifiManager) (getActivity().getSystemService(Context.WIFI_SERVICE));
							// wait() must be called while holding the object's monitor, hence the
							// synchronized block. The thread stays blocked until notify or
							// notifyAll is called on this same wifiManager instance, and Bluetooth
							// unpairing and the restart only run after that.
							synchronized (wifiManager){
								wifiManager.disconnectWiFi(systemWifiManager);
								wifiManager.wait();
							}
							BluetoothAgent bluetoothAgent = new BluetoothAgent();
							bluetoothAgent.unpairAllDevice();
							WorkflowAgent.restartApp(getActivity());
							dialog.dismiss();
						} catch (Exception e){
							final Activity activity = getActivity();
							if (activity == null) {
								return;
							}
							// The failure text is posted to the UI thread because the dialog's
							// TextView may only be changed there.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									description.setText(activity.getString(R.string.reset_all_settings_fail));
									description.invalidate();
								}
							});
						}
					}
				}.start();
			}
		});
		return dialog;
	}
}
