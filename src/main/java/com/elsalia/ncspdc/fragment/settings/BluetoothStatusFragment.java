/*
 * Shows the Bluetooth connected-device status screen: a breadcrumb title and a ListView backed by
 * a StatusAdapter. The fragment registers itself as the BTListener of its own BluetoothAgent from
 * onStart to onStop, so callbacks arrive only while it is started. Connect and disconnect
 * callbacks each post adapter.updateConnectDevice() to the UI thread, and onResume hands the
 * client list to the adapter and refreshes it once more. Incoming and outgoing data callbacks are
 * ignored.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elsalia.dc.BTListener;
import com.elsalia.dc.ClientInfo;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.adapter.StatusAdapter;
import com.elsalia.ncspdc.agent.BluetoothAgent;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import java.util.ArrayList;

public class BluetoothStatusFragment extends Fragment implements BTListener {

    private BluetoothAgent bluetoothAgent;
    private ArrayList<ClientInfo> clientInfos;
    private ListView mListView;
    private StatusAdapter mAdapter;

    public static final String TAG = "BluetoothStatusFragment";

    public BluetoothStatusFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        clientInfos = new ArrayList<>();
        // Each fragment instance owns its agent, so the listener set in onStart and removed in
        // onStop always refer to the same agent.
        bluetoothAgent = new BluetoothAgent();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.remote_status, container, false);
        TextView title = view.findViewById(R.id.title_area);

        String mainTitleName = FloorPlanManager.getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        // An empty floor-plan title falls back to the settings string, giving "<settings> >
        // <bluetooth> > <connect device>"; otherwise the floor-plan title replaces the first
        // segment.
        title.setText((mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName) + " > " + getString(R.string.bluetooth) + " > " + getString(R.string.bluetooth_connect_device));

        mListView = view.findViewById(R.id.listitem);
        mAdapter = new StatusAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public synchronized void onResume() {
        super.onResume();

        // The list is handed over again on every resume, so the adapter is refreshed each time the
        // screen returns to the foreground.
        mAdapter.setInfo(clientInfos);
        mAdapter.updateConnectDevice();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration is paired with removal in onStop, so connection callbacks reach this
        // fragment only while it is started.
        bluetoothAgent.setBTListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        bluetoothAgent.removeBTListener();
    }

    /**
     * Data traffic is not shown on this screen; only connection changes matter here.
     */
    @Override
    public void read(byte[] byData) {}

    @Override
    public void write(byte[] byData) {}

    @Override
    public void deviceConnect(String strMac) {
        // The adapter backs a ListView, so it is updated on the main thread; runOnUiThread runs
        // immediately if already there, otherwise posts.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.updateConnectDevice();
            }
        });
    }

    @Override
    public void Disconnected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.updateConnectDevice();
            }
        });
    }
}
