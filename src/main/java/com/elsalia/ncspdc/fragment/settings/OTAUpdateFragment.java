/*
 * Shows the over-the-air update screen for three update types keyed "DC APP", "DC OS" and "BCM
 * FW", and drives their download and install. Each type has an OTAInfo in the shared map from
 * OTAAgent, and its status byte is read and written by the fragment's methods: buildList and
 * downloadStatusOnChange draw it as rows, and downLoadListener moves a row from status 1 to 2 and
 * starts a download thread. The install dialog and the one-touch path mark ready entries 4, and
 * cancel turns them back to 3. Install runs BCM firmware first through BackUpdate, whose
 * startUpdate callback starts a Handler that polls its state. A separate updater package is
 * launched for the app and OS only when both are marked 4, or when one of them is absent.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsalia.background.BackUpdate;
import com.elsalia.dc.CloudDevice;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.BcmAgent;
import com.elsalia.ncspdc.agent.OTAAgent;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.model.ota.OTAInfo;
import com.elsalia.ncspdc.utilities.FileUtility;
import com.elsalia.ncspdc.utilities.PasscodeKeeper;
import com.elsalia.ncspdc.utilities.ScreenKeeper;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements BackUpdate.UpdateListener so BackUpdate can call startUpdate and fileNotExist during
 * a firmware install; the host activity must be a DecorActivity, since dialogs and messages are
 * built through casts to it.
 */
public class OTAUpdateFragment extends Fragment implements BackUpdate.UpdateListener {

    public static final String TAG = "OTAUpdate";

    /**
     * Gives access to the map of OTAInfo entries; each status change here is made on the map entry
     * and also passed to setOTAStatus. It is set in onCreate, before onActivityCreated and
     * onCreateView use it.
     */
    private OTAAgent otaAgent;
    private PasscodeKeeper passcodeKeeper;
    /**
     * Built once by startUpdate and kept after dismiss, so a later poll in state 4 shows the same
     * dialog again.
     */
    private ProgressDialog mProgressDlg;
    /**
     * Row ids for the three types: buildList gives each row one of these as its view id and its
     * button the same value as tag, and downloadStatusOnChange and downLoadListener find rows and
     * pick the type by them.
     */
    private final int relativelayout_id_dc_app=1;
    private final int relativelayout_id_dc_os=2;
    private final int relativelayout_id_bcm_fw=3;

    /**
     * Empty public constructor, which Android needs to recreate the fragment from saved state.
     */
    public OTAUpdateFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        otaAgent = OTAAgent.getInstance(getContext());
        backUpdate = BackUpdate.getInstance();
        passcodeKeeper=new PasscodeKeeper();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Intent intent=getActivity().getIntent();
        // Runs only when the host activity was started with the one-touch extra set to true; ready
        // entries are then marked and installed without the confirmation dialog.
        if(intent.getBooleanExtra(getString(R.string.ota_one_touch_update),false)){
            final ConcurrentHashMap<String, OTAInfo> otaHashMap = otaAgent.getOtaHashMap();
            boolean bcmNotice=false;
            boolean appNotice=false;
            boolean osNotice=false;
            OTAInfo otaData = otaHashMap.get("DC APP");
            if (null != otaData) {
                    // Each notice flag is read from the status before this one-touch pass, and
                    // only a downloaded entry (3 or 4) is marked 4 for install.
                    appNotice=otaData.getStatus() == 3 || otaData.getStatus() == 4;
                if (appNotice) {
                    otaData.setStatus((byte) 4);
                    otaAgent.setOTAStatus("DC APP",4);
                }
                // A missing OS entry counts as ready, so the app alone can go to the updater; the
                // OS block below does the same for a missing app entry.
                if (otaHashMap.get("DC OS")==null)
                    osNotice=true;
            }

            otaData = otaHashMap.get("DC OS");
            if (null != otaData) {
                osNotice=otaData.getStatus() == 3 || otaData.getStatus() == 4;
                if (osNotice) {
                    otaData.setStatus((byte) 4);
                    otaAgent.setOTAStatus("DC OS",4);
                }
                if (otaHashMap.get("DC APP")==null)
                    appNotice=true;
            }

            otaData = otaHashMap.get("BCM FW");
            if (null != otaData) {
                bcmNotice=otaData.getStatus() == 3 || otaData.getStatus() == 4;
                if (bcmNotice) {
                    otaData.setStatus((byte) 4);
                    otaAgent.setOTAStatus("BCM FW",4);
                }
            }

            // BCM firmware goes first, and the Handler's state 6 branch later launches the updater
            // if the app and OS are still at 4. Example: APP 3, OS absent, BCM 4 gives bcmNotice
            // true, so BackUpdate starts and the updater waits for state 6.
            if(bcmNotice){
                backUpdate.setUpdateListener(this);
                backUpdate.init(true);
                backUpdate.start();
            }
            else if(appNotice && osNotice){
                // getLaunchIntentForPackage returns null when the updater package is not
                // installed, and then the pass ends with the entries left at 4.
                Intent newIntent = getContext().getPackageManager().getLaunchIntentForPackage("com.elsalia.otaupdate");
                if(newIntent != null){
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(newIntent);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @org.jetbrains.annotations.Nullable ViewGroup container, @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ota_update, container, false);

        TextView title = (TextView) view.findViewById(R.id.title_area);
        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        // Falls back to the generic settings label when the floor plan gives an empty title.
        mainTitleName = (mainTitleName.isEmpty()) ? getString(R.string.settings) : mainTitleName;
        title.setText(mainTitleName + " > " + getString(R.string.software) + " > " + getString(R.string.ota));

        Button update=(Button) view.findViewById(R.id.button_1);
        // Only in one-touch mode can the update button start disabled; downloadStatusOnChange
        // enables it later once every present type is ready.
        if (otaAgent.isOneTouch()) {
            ConcurrentHashMap<String, OTAInfo> otaHashMap= OTAAgent.getOtaHashMap();
            // Index 0 is BCM FW, 1 is DC APP, 2 is DC OS; the install dialog below uses a
            // different order.
            boolean all[]=new boolean[3];
            all[0]=all[1]=all[2]=false;
            for (String key : otaHashMap.keySet()) {
                if (otaHashMap.get(key).getStatus() == 3 || otaHashMap.get(key).getStatus()==4) {
                    if ("BCM FW".equals(key))
                        all[0]= true;
                    else if ("DC APP".equals(key))
                        all[1]=true;
                    else if ("DC OS".equals(key))
                        all[2]=true;
                }
            }
            // The app and OS are paired: when both entries exist, each counts only if both are at
            // 3 or 4.
            if(all[1] && otaHashMap.get("DC OS")!=null)
                all[1]=all[1]&&all[2];
            if(all[2] && otaHashMap.get("DC APP")!=null)
                all[2]=all[1]&&all[2];

            // An absent type counts as ready, so only present entries can hold the button back.
            if(!all[0] && !otaHashMap.containsKey("BCM FW"))
                all[0]=true;
            if(!all[1] && !otaHashMap.containsKey("DC APP"))
                all[1]=true;
            if(!all[2] && !otaHashMap.containsKey("DC OS"))
                all[2]=true;

            // An empty map leaves the button enabled. Example: APP 3, OS 1, no BCM gives all[1]
            // true, then false by pairing, all[2] false and all[0] true by absence, so the button
            // is disabled at alpha 0.65.
            if(otaHashMap.size()>0)
                if(!all[0] || !all[1] || !all[2]){
                    update.setEnabled(false);
                    update.setAlpha(0.65f);
                }
        }
        update.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Builds a confirmation dialog that lists each version that can be installed now,
                // marks those entries 4, and wires confirm and cancel.
                final Dialog dialog = ((DecorActivity) getActivity()).onCreateDialog(null);
                ((DecorActivity) getActivity()).decorDialog(dialog, R.layout.verification_message, 4);
                ScreenKeeper screenKeeper = new ScreenKeeper();
                View rootView = dialog.getWindow().getDecorView();
                rootView.setOnTouchListener(screenKeeper);
                String str = getString(R.string.ota_available_install);

                // In this handler index 0 is DC APP, 1 is DC OS, 2 is BCM FW.
                final boolean all[] = new boolean[3];
                BcmAgent bcmAgent = new BcmAgent();
                ConcurrentHashMap<String, OTAInfo> otaHashMap = otaAgent.getOtaHashMap();
                OTAInfo info = otaHashMap.get("DC APP");
                all[0]=all[1]=all[2]=false;
                if (null != info) {
                    String ver = otaAgent.getDownloadVersion("DC APP");
                    // Dots are stripped before parsing, so "2.1.5" becomes 215; any other
                    // non-digit character makes parseInt throw NumberFormatException inside this
                    // click.
                    int appVer = Integer.parseInt(ver.replaceAll("\\.", ""));
                    all[0]=otaAgent.waitForInstall(appVer, "DC APP");
                    info=otaHashMap.get("DC OS");
                    // The app is accepted only when the OS entry, if present, is at 3 or 4,
                    // keeping the pair together; the OS check below then sees the app's status,
                    // which this block may already have set to 4.
                    if (null != info && info.getStatus() != 3 && info.getStatus()!=4)
                        all[0]=false;
                    if (all[0]) {
                        str += "\n" + getString(R.string.app_version) + ": " + otaHashMap.get("DC APP").getVersion();
                        otaHashMap.get("DC APP").setStatus((byte) 4);
                        otaAgent.setOTAStatus("DC APP",4);
                    }
                }
                info = otaHashMap.get("DC OS");
                if (null != info) {
                    String ver = otaAgent.getDownloadVersion("DC OS");
                    int osVer = Integer.parseInt(ver.replaceAll("\\.", ""));
                    all[1]=otaAgent.waitForInstall(osVer, "DC OS");
                    info=otaHashMap.get("DC APP");
                    if (null != info && info.getStatus() != 3 && info.getStatus()!=4)
                        all[1]=false;
                    if (all[1]) {
                        str += "\n" + getString(R.string.dc_version) + ": " + otaHashMap.get("DC OS").getVersion();
                        otaHashMap.get("DC OS").setStatus((byte) 4);
                        otaAgent.setOTAStatus("DC OS",4);
                    }
                }
                // BCM firmware is checked alone, with no pairing.
                info = otaHashMap.get("BCM FW");
                if (null != info) {
                    String ver = otaAgent.getDownloadVersion("BCM FW");
                    int bcmVer = Integer.parseInt(ver.replaceAll("\\.", ""));
                    all[2]=otaAgent.waitForInstall(bcmVer, "BCM FW");
                    if (all[2]) {
                        str += "\n" + getString(R.string.bcm_version) + ": " + otaHashMap.get("BCM FW").getVersion();
                        otaHashMap.get("BCM FW").setStatus((byte) 4);
                        otaAgent.setOTAStatus("BCM FW",4);
                    }
                }
                // The power-off warning is added before the emptiness check, and the whole text is
                // replaced when no type was accepted, which also makes confirm only close the
                // dialog.
                str += "\n" + getString(R.string.do_not_power_off);
                boolean flag = true;
                if (!all[0] && !all[1] && !all[2]) {
                    str = getString(R.string.ota_unavailable_install);
                    flag = false;
                }

                final boolean canInstall = flag;
                TextView description = (TextView) dialog.findViewById(R.id.description);
                description.setText(str);

                Button button = (Button) dialog.findViewById(R.id.button2);
                button.setText(getString(R.string.confirm));
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Statuses are read again here rather than taken from the outer array, so
                        // confirm acts on whatever is at 4 when pressed. As in onActivityCreated,
                        // BCM runs first through BackUpdate; otherwise the updater launches when
                        // APP and OS are both at 4, a missing partner counting as 4.
                        if(canInstall){
                            ConcurrentHashMap<String, OTAInfo> otaHashMap = otaAgent.getOtaHashMap();
                            boolean all[]=new boolean[3];
                            all[0]=all[1]=all[2]=false;
                            OTAInfo info = otaHashMap.get("DC APP");
                            if (null != info) {
                                all[0]=info.getStatus()==4;
                                if (otaHashMap.get("DC OS")==null)
                                    all[1]=true;
                            }
                            info = otaHashMap.get("DC OS");
                            if (null != info) {
                                all[1]=info.getStatus()==4;
                                if (otaHashMap.get("DC APP")==null)
                                    all[0]=true;
                            }
                            info = otaHashMap.get("BCM FW");
                            if (null != info) {
                                all[2]=info.getStatus()==4;
                            }

                            if(all[2]){
                                backUpdate.setUpdateListener(OTAUpdateFragment.this);
                                backUpdate.init(true);
                                backUpdate.start();
                            }
                            else if(all[0] && all[1]){
                                Intent intent = getContext().getPackageManager().getLaunchIntentForPackage("com.elsalia.otaupdate");
                                if(intent != null){
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                        }
                        dialog.dismiss();
                    }
                });

                button = (Button) dialog.findViewById(R.id.button1);
                button.setText(getString(R.string.wifi_cancel));
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancel turns every entry at 4 back to 3, including ones marked
                        // elsewhere, so the rows read as ready to update again; the change is made
                        // on the map entries only, without a setOTAStatus call.
                        ConcurrentHashMap<String, OTAInfo> otaHashMap = otaAgent.getOtaHashMap();
                        OTAInfo info = otaHashMap.get("DC APP");
                        if (null != info && info.getStatus()==4)
                            info.setStatus((byte)3);
                        info = otaHashMap.get("DC OS");
                        if (null != info && info.getStatus()==4)
                            info.setStatus((byte)3);
                        info = otaHashMap.get("BCM FW");
                        if (null != info && info.getStatus()==4)
                            info.setStatus((byte)3);
                        dialog.dismiss();
                    }
                });
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The rows are rebuilt each time the fragment resumes, so they follow the map as it is
        // then.
        buildList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Polling ends with the screen, and so does the flag that the polling sets.
        UpdateStateHandler.removeMessages(0);
        PasscodeKeeper.setUpdateBCMFirmWare(false);
    }

    private int getRelativelayout_id_dc_app(){
        return relativelayout_id_dc_app;
    }

    private int getRelativelayout_id_dc_os(){
        return relativelayout_id_dc_os;
    }

    private int getRelativelayout_id_bcm_fw(){
        return relativelayout_id_bcm_fw;
    }

    /**
     * Redraws one row for type from its current status, then checks again whether the update
     * button can be enabled. It touches views, so it must run on the UI thread while the view
     * exists; for a type other than the three keys no row is looked up and the views stay null.
     */
    public void downloadStatusOnChange(String type){
        ProgressBar progress=null;
        Button button=null;
        TextView title=null;
        String str="";
        if(type.equals("DC APP")){
            // The row is found through the id buildList set on it.
            View view = getView().findViewById(R.id.linear_layout).findViewById(getRelativelayout_id_dc_app());
            progress = (ProgressBar) view.findViewById(R.id.download_progress);
            button = (Button) view.findViewById(R.id.button);
            title = (TextView) view.findViewById(R.id.title);
            str = getString(R.string.app_version);
        }
        else if(type.equals("DC OS")){
            View view = getView().findViewById(R.id.linear_layout).findViewById(getRelativelayout_id_dc_os());
            progress = (ProgressBar) view.findViewById(R.id.download_progress);
            button = (Button) view.findViewById(R.id.button);
            title = (TextView) view.findViewById(R.id.title);
            str = getString(R.string.dc_version);
        }
        else if(type.equals("BCM FW")){
            View view = getView().findViewById(R.id.linear_layout).findViewById(getRelativelayout_id_bcm_fw());
            progress = (ProgressBar) view.findViewById(R.id.download_progress);
            button = (Button) view.findViewById(R.id.button);
            title = (TextView) view.findViewById(R.id.title);
            str = getString(R.string.bcm_version);
        }
        OTAInfo info = otaAgent.getOtaHashMap().get(type);
        if (null != info) {
            // Status 3: marked ready to update, progress hidden, button left as it was.
            if(info.getStatus()==(byte)3){
                if (null != title)
                    title.setText(str + ": " + info.getVersion() + getString(R.string.ota_ready_update));
                if (null != progress)
                    progress.setVisibility(View.GONE);
            }
            else if (info.getStatus() == (byte) 1){
                if (null != title)
                    title.setText(str + ": " + info.getVersion() + getString(R.string.ota_ready_download));
                if (null != progress)
                    progress.setVisibility(View.GONE);
                if (null != button)
                    button.setVisibility(View.VISIBLE);
            }
            else{
                if (null != title)
                    title.setText(str + ": " + info.getVersion());
                if (null != progress) {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress((int) info.getDownloadProgress());
                }
                if (null != button)
                    button.setVisibility(View.GONE);
            }
            getView().invalidate();
        }


        final ConcurrentHashMap<String, OTAInfo> otaHashMap = otaAgent.getOtaHashMap();
        boolean all[]=new boolean[3];
            all[0]=all[1]=all[2]=false;
            for (String key : otaHashMap.keySet()) {
                if (otaHashMap.get(key).getStatus() == 3 || otaHashMap.get(key).getStatus() == 4) {
                    if ("BCM FW".equals(key))
                        all[0]= true;
                    else if ("DC APP".equals(key))
                        all[1]=true;
                    else if ("DC OS".equals(key))
                        all[2]=true;
                }
            }
        // As in onCreateView, status 3 or 4 counts here. This block can only enable the update
        // button and never disables it.
        if(all[1] && otaHashMap.get("DC OS")!=null)
            all[1]=all[1]&&all[2];
        if(all[2] && otaHashMap.get("DC APP")!=null)
            all[2]=all[1]&&all[2];

        if(!all[0] && !otaHashMap.containsKey("BCM FW"))
            all[0]=true;
        if(!all[1] && !otaHashMap.containsKey("DC APP"))
            all[1]=true;
        if(!all[2] && !otaHashMap.containsKey("DC OS"))
            all[2]=true;

            // Example: BCM absent, APP 3 and OS 3 give all[0] true by absence and all[1] and
            // all[2] true, so the button is enabled at full alpha.
            if(otaHashMap.size()>0)
                if(all[0] && all[1] && all[2]){
                    Button update=(Button) getView().findViewById(R.id.button_1);
                    update.setEnabled(true);
                    update.setAlpha(1f);
                }
        }


    /**
     * Clears linear_layout and fills it again with one row per map entry after reorganizeRecord
     * has run; the row ids and button tags set here are what downloadStatusOnChange and
     * downLoadListener look up.
     */
    public void buildList() {
        otaAgent.reorganizeRecord();

        ConcurrentHashMap<String, OTAInfo> otaHashMap = otaAgent.getOtaHashMap();
        LinearLayout linearLayout = (LinearLayout) getView().findViewById(R.id.linear_layout);
        linearLayout.removeAllViews();
        // i counts rows added, so no divider follows the last one; size is the map size taken
        // before the loop.
        int i=0,size=otaHashMap.size();
        for (String key : otaHashMap.keySet()) {
            OTAInfo otaInfo = otaHashMap.get(key);
            if (otaInfo != null) {
                View view = getLayoutInflater(null).inflate(R.layout.ota_item, linearLayout, false);
                TextView title = (TextView) view.findViewById(R.id.title);
                ProgressBar progress = (ProgressBar) view.findViewById(R.id.download_progress);
                Button button = (Button) view.findViewById(R.id.button);
                // Each known key gets its id, tag and the shared download listener; a row for any
                // other key is still added, but with no id, tag or listener.
                if (key.equals("DC APP")) {
                    button.setTag(getRelativelayout_id_dc_app());
                    button.setOnClickListener(downLoadListener);
                    view.setId(getRelativelayout_id_dc_app());
                    Log.i("OTA", "otaInfo.getStatus : " + otaInfo.getStatus());
                    String str = getString(R.string.app_version) + ": " + otaInfo.getVersion();
                    if(otaInfo.getStatus()==3)
                        str+=getString(R.string.ota_ready_update);
                    else if(otaInfo.getStatus()==1)
                        str+=getString(R.string.ota_ready_download);
                    title.setText(str);
                    // The download button stays visible only at status 1.
                    if (otaInfo.getStatus()!=1)
                        button.setVisibility(View.GONE);
                } else if (key.equals("DC OS")) {
                    button.setTag(getRelativelayout_id_dc_os());
                    button.setOnClickListener(downLoadListener);
                    view.setId(getRelativelayout_id_dc_os());
                    Log.i("OTA", "otaInfo.getStatus : " + otaInfo.getStatus());
                    String str = getString(R.string.dc_version) + ": " + otaInfo.getVersion();
                    if(otaInfo.getStatus()==3)
                        str+=getString(R.string.ota_ready_update);
                    else if(otaInfo.getStatus()==1)
                        str+=getString(R.string.ota_ready_download);
                    title.setText(str);
                    if (otaInfo.getStatus()!=1)
                   button.setVisibility(View.GONE);
                } else if (key.equals("BCM FW")) {
                    button.setTag(getRelativelayout_id_bcm_fw());
                    button.setOnClickListener(downLoadListener);
                    view.setId(getRelativelayout_id_bcm_fw());
                    Log.i("OTA", "otaInfo.getStatus : " + otaInfo.getStatus());
                    String str = getString(R.string.bcm_version) + ": " + otaInfo.getVersion();
                    if(otaInfo.getStatus()==3)
                        str+=getString(R.string.ota_ready_update);
                    else if(otaInfo.getStatus()==1)
                        str+=getString(R.string.ota_ready_download);
                    title.setText(str);
                    if (otaInfo.getStatus()!=1)
                        button.setVisibility(View.GONE);
                }
                // Status 2 shows progress at the stored value; status 1 shows the button again,
                // which also covers rows for keys not matched above.
                if(otaInfo.getStatus()!=3)
                    if (otaInfo.getStatus() == 2) {
                        if (null != progress) {
                            progress.setVisibility(View.VISIBLE);
                            progress.setProgress((int) otaInfo.getDownloadProgress());
                        }
                    } else if (otaInfo.getStatus() == 1)
                        if (null != button)
                            button.setVisibility(View.VISIBLE);
                linearLayout.addView(view);

                // Example: with three entries, dividers follow the first and second rows only;
                // with one entry none is added.
                if (size > 1 && i != size - 1) {
                    View lineView = new View(getContext());
                    int spaceLine = (int) getResources().getDimension(R.dimen.space_line);
                    LinearLayout.LayoutParams layoutParams;
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spaceLine);
                     int space_margin_vertical = (int)getResources().getDimension(R.dimen.square_button_margin_vertical);
                    layoutParams.setMargins(0, space_margin_vertical, 0, space_margin_vertical);

                    lineView.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
                    lineView.setLayoutParams(layoutParams);

                    linearLayout.addView(lineView);
                }

                linearLayout.invalidate();
                i++;
            }
        }
    }

    private View.OnClickListener downLoadListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Starts one download: the clicked button's tag picks the type, the old file of that
            // type is deleted, its status goes to 2, and the file is fetched on a new thread.
            File destDir = FileUtility.getOTAPublicDirectory();
            String tempType = "";
            if ((int) v.getTag() == getRelativelayout_id_dc_os()) {
                tempType = "DC OS";
                getView().findViewById(R.id.linear_layout).findViewById(getRelativelayout_id_dc_os()).findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                File destFile = new File(destDir, "ncspdcos_update.zip");
                // File.delete returns false when there is no file, and that result is ignored, so
                // a first download takes the same path.
                destFile.delete();
                // Status 2 is set before the partner click below, so the app's listener finds the
                // OS at 2, not 1, and does not click back. Example: OS 1 and APP 1; clicking OS
                // sets OS to 2 and clicks APP, which sets APP to 2 and stops there.
                otaAgent.getOtaHashMap().get(tempType).setStatus((byte) 2);
                otaAgent.setOTAStatus("DC OS",2);
                OTAInfo info=otaAgent.getOtaHashMap().get("DC APP");
                if(info!=null && info.getStatus()==1)
                    getView().findViewById(R.id.linear_layout).findViewById(getRelativelayout_id_dc_app()).findViewById(R.id.button).performClick();
            } else if ((int) v.getTag() == getRelativelayout_id_dc_app()) {
                tempType = "DC APP";
                getView().findViewById(R.id.linear_layout).findViewById(getRelativelayout_id_dc_app()).findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                File destFile = new File(destDir, "ncspdcap_update.apk");
                destFile.delete();
                otaAgent.getOtaHashMap().get(tempType).setStatus((byte) 2);
                otaAgent.setOTAStatus("DC APP",2);
                OTAInfo info=otaAgent.getOtaHashMap().get("DC OS");
                if(info!=null && info.getStatus()==1)
                    getView().findViewById(R.id.linear_layout).findViewById(getRelativelayout_id_dc_os()).findViewById(R.id.button).performClick();
            } else if ((int) v.getTag() == getRelativelayout_id_bcm_fw()) {
                tempType = "BCM FW";
                getView().findViewById(R.id.linear_layout).findViewById(getRelativelayout_id_bcm_fw()).findViewById(R.id.download_progress).setVisibility(View.VISIBLE);
                File destFile = new File(destDir, "ncspbcm_update.bin");
                destFile.delete();
                otaAgent.getOtaHashMap().get(tempType).setStatus((byte) 2);
                otaAgent.setOTAStatus("BCM FW",2);
            }
            final String type = tempType;
            // The download runs off the UI thread on a new thread; this listener keeps no handle
            // to it and does not wait for it.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    BcmAgent bcmAgent = new BcmAgent();
                    CloudDevice cloudDevice = bcmAgent.getCloudDevice();
                        cloudDevice.downloadOTAFile(type);
                }
            });
            thread.start();

            // The clicked button is hidden at once; buildList or downloadStatusOnChange shows it
            // again when the status is 1.
            v.setVisibility(View.GONE);
        }
    };

    /**
     * Set in onCreate from BackUpdate.getInstance; the polling handler and the install paths read
     * and reset its state.
     */
    private BackUpdate backUpdate;
    // Polls the BCM firmware update state: 4 = in progress, 6 = finished, 5 = failed
    private Handler UpdateStateHandler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The no-argument constructor ties this handler to the looper of the thread that
            // creates the fragment; each message with what 0 is one poll, and startUpdate sends
            // the first.
            super.handleMessage(msg);
            if(backUpdate.getState()==4){
                int progress = backUpdate.getnProgress();
                if (null != mProgressDlg) {
                    if(!mProgressDlg.isShowing())
                        mProgressDlg.show();
                    mProgressDlg.setProgress(progress);
                }
                // Schedules the next poll in 2500 ms; polling stops only in the other branches or
                // in onDestroy.
                this.sendEmptyMessageDelayed(0,2500);
                PasscodeKeeper.setUpdateBCMFirmWare(true);
            }
            else if(backUpdate.getState()==6){
                this.removeMessages(0);
                // Resetting to -1 keeps a stale finished state from being read again by a later
                // run.
                backUpdate.setState(-1);
                File destDir = FileUtility.getOTAPublicDirectory();
                File destFile = new File(destDir, "ncspbcm_update.bin");
                destFile.delete();
                // With the BCM entry removed, the check below looks only at the app and OS.
                otaAgent.getOtaHashMap().remove("BCM FW");

                boolean all[]=new boolean[3];
                all[0]=all[1]=all[2]=false;
                final ConcurrentHashMap<String, OTAInfo> otaHashMap = otaAgent.getOtaHashMap();
                OTAInfo info = otaHashMap.get("DC APP");
                if (null != info) {
                    all[0]=info.getStatus() == 4;
                    if (otaHashMap.get("DC OS")==null)
                        all[1]=true;
                }
                info = otaHashMap.get("DC OS");
                if (null != info) {
                    all[1]=info.getStatus() == 4;
                    if (otaHashMap.get("DC APP")==null)
                        all[0]=true;
                }

                // Example: APP 4 and OS absent give both flags true and the updater launches; with
                // neither present both stay false, so the list is rebuilt instead.
                if(all[0] && all[1]){
                    Intent intent = getContext().getPackageManager().getLaunchIntentForPackage("com.elsalia.otaupdate");
                    if(intent != null){
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
                else{
                    // The rebuilt list shows the remaining app or OS rows, while the progress
                    // dialog stays up until the delayed task runs.
                    buildList();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The BCM version is requested only after a 5000 ms pause, which
                            // leaves the UI thread free.
                            BcmAgent bcmAgent = new BcmAgent();
                            bcmAgent.requestBCMVersion();
                            if (null != mProgressDlg)
                                mProgressDlg.dismiss();
                        }
                    }, 5000);
                    // The firmware flag is cleared right away, before the 5000 ms task runs.
                    PasscodeKeeper.setUpdateBCMFirmWare(false);
                }

            }
            else if(backUpdate.getState()==5){
                this.removeMessages(0);
                backUpdate.setState(-1);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((DecorActivity) getActivity()).showMessage(getString(R.string.bcm_update_dialog), getString(R.string.update_fail), 1);
                        if (null != mProgressDlg)
                            mProgressDlg.dismiss();
                    }
                });
                PasscodeKeeper.setUpdateBCMFirmWare(false);
            }
            else{
                this.removeMessages(0);
                backUpdate.setState(-1);

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((DecorActivity) getActivity()).showMessage(getString(R.string.bcm_update_dialog), getString(R.string.update_fail), 1);
                        if (null != mProgressDlg)
                            mProgressDlg.dismiss();
                    }
                });
                PasscodeKeeper.setUpdateBCMFirmWare(false);
            }
        }
    };

    @Override
    public void startUpdate() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null == mProgressDlg) {
                    mProgressDlg = new ProgressDialog(getActivity());
                    // 設置ProgressDialog 不可以點 Dialog 以外之畫面去取消
                    mProgressDlg.setCanceledOnTouchOutside(false);
                    // 設置ProgressDialog 標題
                    mProgressDlg.setTitle(getString(R.string.bcm_update_title));
                    // 設置ProgressDialog 提示訊息
                    mProgressDlg.setMessage(getString(R.string.bcm_wait_update));
                    // 設置ProgressDialog 樣式 (HORIZONTAL="水平", SPINNER="圓圈")
                    mProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    // 設置ProgressDialog 目前進度設置為0
                    mProgressDlg.setProgress(0);
                    // 顯示ProgressDialog
                    mProgressDlg.show();
                }
            }
        });
        UpdateStateHandler.sendEmptyMessage(0);
    }

    @Override
    public void fileNotExist() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((DecorActivity) getActivity()).showMessage(getString(R.string.bcm_update_dialog), getString(R.string.bcm_file_not_found), 1);
                if (null != mProgressDlg)
                    mProgressDlg.dismiss();
                backUpdate.setState(-1);
            }
        });

    }
}
