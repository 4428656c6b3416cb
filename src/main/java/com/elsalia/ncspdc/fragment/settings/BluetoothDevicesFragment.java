/*
 * Shows a settings screen that lists bonded Bluetooth devices and the unbonded devices found by
 * discovery, lets the user pair or unpair one through a dialog, and makes the adapter discoverable
 * while the screen exists. onStart creates one PairHandler and two receivers that share it:
 * DeviceFoundReceiver turns discovery broadcasts into handler messages, and PairReceiver reacts to
 * bond state changes by posting messages or updating the lists directly. The busy flag on
 * bluetoothAgent is shared by the dialogs, the receivers and the handler, so that only one pair or
 * unpair runs at a time and scanning is held back meanwhile. Both device lists are looked up with
 * binarySearch, which expects them in ascending address order.
 */
package com.elsalia.ncspdc.fragment.settings;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.activity.DecorActivity;
import com.elsalia.ncspdc.agent.BluetoothAgent;
import com.elsalia.ncspdc.listener.RecyclerViewItemClickListener;
import com.elsalia.ncspdc.model.BluetoothDeviceExtraInfo;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;
import com.elsalia.ncspdc.utilities.ScreenKeeper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BluetoothDevicesFragment extends Fragment {
    public static final String TAG = "BluetoothDevices";

    /**
     * Created in onStart with no Looper argument, so it is bound to the thread that calls onStart
     * and runs every view update for discovery and bonding there.
     */
    private class PairHandler extends Handler {
        /**
         * Values of Message.what. DeviceFoundReceiver sends the first three, and PairReceiver also
         * sends the third after a bond operation ends.
         */
        public static final int DISCOVERY_STARTED = 0x01;
        public static final int DEVCE_FOUND = 0x02;
        public static final int PAIR_FINISH_OR_DISCOVERY_FINISH = 0x03;
        /**
         * Bonded devices as last read from the agent. It stays null until the first non-busy
         * DISCOVERY_STARTED, and binarySearch then reports no match.
         */
        private List<BluetoothDeviceExtraInfo> paired;
        /**
         * Discovered devices not already bonded, kept in ascending address order. The paired list
         * adapter is never given this object, but the unpaired list adapter holds this same object
         * after the first device is found.
         */
        private ArrayList<BluetoothDeviceExtraInfo> unpaired = new ArrayList<>();

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DISCOVERY_STARTED:
                    // A busy agent means a pair or unpair is in progress, so a new scan is stopped
                    // at once and the scan button stays disabled until
                    // PAIR_FINISH_OR_DISCOVERY_FINISH re-enables it.
                    if (!bluetoothAgent.isBusy()) {
                        buttonScan.setText(getString(R.string.bluetooth_scanning));
                        buttonScan.invalidate();
                        // Clearing also empties what the unpaired list shows, because after the
                        // first found device that adapter holds this same list object.
                        unpaired.clear();
                        unpairedList.getAdapter().notifyDataSetChanged();
                        // Each scan start re-reads the bonded devices. This is how a newly paired
                        // device moves into the paired list after PairReceiver restarts the scan.
                        paired = bluetoothAgent.getSortedBondedDevices();
                        ((DeviceListAdapter) pairedList.getAdapter()).setDeviceList(paired);
                        pairedList.getAdapter().notifyDataSetChanged();
                    } else {
                        bluetoothAgent.cancelDiscovery();
                        buttonScan.setEnabled(false);
                    }
                    break;
                case DEVCE_FOUND:
                    BluetoothDevice device = (BluetoothDevice) msg.obj;
                    String deviceAddress = device.getAddress();

                    // Discovery may report the same device more than once, and bonded devices can
                    // show up too, so a device is added only when its address is in neither list.
                    if (binarySearch(paired, deviceAddress) == -1 && binarySearch(unpaired,
                            deviceAddress) == -1) {
                        unpaired.add(new BluetoothDeviceExtraInfo(device));
                        // Re-sorting after each insert keeps the ascending address order that
                        // binarySearch needs. The comparator gives the same order as
                        // String.compareTo on the addresses.
                        Collections.sort(unpaired, new Comparator<BluetoothDeviceExtraInfo>() {
                            @Override
                            public int compare(BluetoothDeviceExtraInfo o1,
                                    BluetoothDeviceExtraInfo o2) {
                                if (o1.getBluetoothDevice().getAddress().compareTo(
                                        o2.getBluetoothDevice().getAddress()) > 0) {
                                    return 1;
                                } else if (o1.getBluetoothDevice().getAddress().equals(
                                        o2.getBluetoothDevice().getAddress())) {
                                    return 0;
                                } else {
                                    return -1;
                                }
                            }
                        });

                        ((DeviceListAdapter) unpairedList.getAdapter()).setDeviceList(unpaired);
                        unpairedList.getAdapter().notifyDataSetChanged();
                    }
                    break;
                case PAIR_FINISH_OR_DISCOVERY_FINISH:
                    // Discovery ended, or a bond operation ended. The scan button is re-enabled
                    // only when no operation is busy, and its label goes back to the idle text in
                    // both cases.
                    if (!bluetoothAgent.isBusy()) {
                        buttonScan.setEnabled(true);
                    } else {
                        buttonScan.setEnabled(false);
                    }
                    buttonScan.setText(getString(R.string.bluetooth_scan));
                    buttonScan.invalidate();
                    break;
            }
        }

    }

    /**
     * Turns the discovery start, found and finish broadcasts into PairHandler messages, so all
     * list and button changes happen inside the handler.
     */
    private class DeviceFoundReceiver extends BroadcastReceiver {
        private PairHandler pairHandler;
        /**
         * Held for the whole translation of one broadcast, so that building and sending its
         * message is not interleaved with another call of this receiver.
         */
        private Lock lock = new ReentrantLock();

        public DeviceFoundReceiver(PairHandler pairHandler) {
            this.pairHandler = pairHandler;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each broadcast is handled on the receiving thread, so messages are sent in the order
            // the broadcasts arrive. The message is then processed by PairHandler on the
            // thread whose Looper it was created on.
            new Runnable () {
                public void run() {
                    try {
                        lock.lock();

                        String action = intent.getAction();
                        Message msg = pairHandler.obtainMessage();
                        switch (action) {
                            case BluetoothDevice.ACTION_FOUND:
                                msg.what = PairHandler.DEVCE_FOUND;
                                msg.obj = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                                break;

                            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                                msg.what = PairHandler.DISCOVERY_STARTED;
                                break;

                            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                                msg.what = PairHandler.PAIR_FINISH_OR_DISCOVERY_FINISH;
                                break;

                            // Any other action gets what = -1, which matches no case in
                            // PairHandler, so the message has no effect.
                            default:
                                msg.what = -1;
                                break;
                        }
                        msg.sendToTarget();
                    } finally {
                        lock.unlock();
                    }
                }
            }.run();
        }
    }

    /**
     * Follows bond state changes and pairing requests. It looks at the previous and new states
     * together to tell apart pairing started, finished or failed, and unbonding finished.
     */
    private class PairReceiver extends BroadcastReceiver {
        private PairHandler pairHandler;

        public PairReceiver(PairHandler pairHandler) {
            this.pairHandler = pairHandler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // A missing extra reads as Integer.MIN_VALUE, which matches no bond state, so that
                // broadcast falls through every branch.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Integer.MIN_VALUE);
                int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        Integer.MIN_VALUE);

                if (state == BluetoothDevice.BOND_BONDED
                        && previousState == BluetoothDevice.BOND_BONDING) {
                    // Pairing finished.
                    bluetoothAgent.setBusy(false);
                    Message msg = pairHandler.obtainMessage();
                    msg.what = PairHandler.PAIR_FINISH_OR_DISCOVERY_FINISH;
                    msg.sendToTarget();

                    if (bluetoothAgent.isDiscovering()) {
                        bluetoothAgent.cancelDiscovery();
                    }
                    // Starts a new scan. Its DISCOVERY_STARTED message reloads the bonded list and
                    // clears the unpaired list, which moves the new device from one list to the
                    // other.
                    buttonScan.performClick();
                } else if (state == BluetoothDevice.BOND_NONE
                        && previousState == BluetoothDevice.BOND_BONDED) {
                    // Remove bond finished.
                    bluetoothAgent.setBusy(false);
                    Message msg = pairHandler.obtainMessage();
                    msg.what = PairHandler.PAIR_FINISH_OR_DISCOVERY_FINISH;
                    msg.sendToTarget();
                    // After an unbond, the paired list is refreshed here at once and does not wait
                    // for a new scan. The unbonded device only shows up as unpaired once it is
                    // discovered again.
                    List<BluetoothDeviceExtraInfo> bondedList =
                            bluetoothAgent.getSortedBondedDevices();
                    ((DeviceListAdapter) pairedList.getAdapter()).setDeviceList(bondedList);
                    pairedList.getAdapter().notifyDataSetChanged();
                } else if (state == BluetoothDevice.BOND_BONDING
                        && previousState == BluetoothDevice.BOND_NONE) {
                    // Start pairing.
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The busy flag is not changed here. It is set by the pair button or by
                    // ACTION_PAIRING_REQUEST. The device is looked up by address in the list the
                    // unpaired adapter currently holds.
                    List<BluetoothDeviceExtraInfo> devices = ((DeviceListAdapter) unpairedList
                            .getAdapter()).getDevices();
                    int index = binarySearch(devices, device.getAddress());
                    if (index >= 0) {
                        BluetoothDeviceExtraInfo info = devices.get(index);
                        // Status 1 makes onBindViewHolder draw this row in yellow. The
                        // pairing-fail branch sets the status back to 0.
                        info.setDeviceStatus(1);
                        ((DeviceListAdapter) unpairedList.getAdapter()).setDeviceList(devices);
                        // Only the changed row is rebound. If the device is not in the list, index
                        // is -1 and nothing changes.
                        unpairedList.getAdapter().notifyItemChanged(index);
                    }
                } else if (state == BluetoothDevice.BOND_NONE
                        && previousState == BluetoothDevice.BOND_BONDING) {
                    // Pairing fail.
                    bluetoothAgent.setBusy(false);
                    // A failed pairing clears busy, re-enables scanning through the handler and
                    // removes the highlight from the device's row.
                    Toast.makeText(getActivity(), getString(R.string.bluetooth_pair_fail),
                            Toast.LENGTH_SHORT).show();
                    Message msg = pairHandler.obtainMessage();
                    msg.what = PairHandler.PAIR_FINISH_OR_DISCOVERY_FINISH;
                    msg.sendToTarget();
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    List<BluetoothDeviceExtraInfo> devices = ((DeviceListAdapter) unpairedList
                            .getAdapter()).getDevices();
                    int index = binarySearch(devices, device.getAddress());
                    if (index >= 0) {
                        BluetoothDeviceExtraInfo info = devices.get(index);
                        info.setDeviceStatus(0);
                        ((DeviceListAdapter) unpairedList.getAdapter()).setDeviceList(devices);
                        unpairedList.getAdapter().notifyItemChanged(index);
                    }
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                // Marking the agent busy here makes any DISCOVERY_STARTED that arrives cancel
                // discovery again, and stops the dialogs from starting a second bond operation.
                bluetoothAgent.setBusy(true);
                bluetoothAgent.cancelDiscovery();
            }
        }
    }

    /**
     * Created again in each onStart and unregistered in onStop, so each pair of receivers lives
     * only from start to stop.
     */
    private PairReceiver pairReceiver;
    private DeviceFoundReceiver deviceFoundReceiver;

    /**
     * Created in onCreateView and used by every listener, receiver and lifecycle method
     * afterwards.
     */
    private BluetoothAgent bluetoothAgent;
    private Button buttonScan;
    private RecyclerView pairedList;
    private RecyclerView unpairedList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Builds the breadcrumb title, wires the two lists with their item dialogs and the scan
        // toggle, and shows the local device name. Discovery itself starts later, in onStart.
        View view = inflater.inflate(R.layout.bluetooth_manager, container, false);

        TextView title = (TextView) view.findViewById(R.id.title_area);
        // The title reads the settings title, then " > ", the Bluetooth string, " > " and the
        // paired-title string.
        String mainTitleName = FloorPlanManager
                .getTitleName("ID_EQUIPMENT_DC", "ID_DC_CATEGORY_SETTINGS");
        // Fall back to the default title when mainTitleName is empty.
        title.setText(new StringBuilder()
                .append(mainTitleName.isEmpty() ? getString(R.string.settings) : mainTitleName)
                .append(" > ")
                .append(getString(R.string.bluetooth)).append(" > ")
                .append(getString(R.string.paired_title)).toString());

        bluetoothAgent = new BluetoothAgent();

        buttonScan = (Button) view.findViewById(R.id.button_scan);
        pairedList = (RecyclerView) view.findViewById(R.id.paired_list);
        unpairedList = (RecyclerView) view.findViewById(R.id.unpaired_list);
        // Each list gets its DeviceListAdapter here, before the click listeners and receivers cast
        // getAdapter() to DeviceListAdapter.
        decorRecyclerView(pairedList);
        decorRecyclerView(unpairedList);

        pairedList.addOnItemTouchListener(new RecyclerViewItemClickListener(pairedList,
                new RecyclerViewItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        // Rows past the end of the device list are blank padding rows, and
                        // getDevice returns null for them, so tapping one opens no dialog.
                        final BluetoothDevice device =
                                ((DeviceListAdapter) pairedList.getAdapter()).getDevice(position);
                        if (device != null) {
                            // Discovery is stopped before the dialog opens, so no new results
                            // arrive while the user decides.
                            if (bluetoothAgent.isDiscovering()) {
                                bluetoothAgent.cancelDiscovery();
                            }

                            final Dialog dialog = ((DecorActivity) getActivity())
                                    .onCreateDialog(null);
                            ((DecorActivity) getActivity()).decorDialog(dialog,
                                    R.layout.paired_dialog, 0);
                            ScreenKeeper keeper = new ScreenKeeper();
                            // The same ScreenKeeper setup is used for the pair dialog below.
                            dialog.getWindow().getDecorView().setOnTouchListener(keeper);

                            TextView deviceName = (TextView) dialog.findViewById(R.id.device_name);
                            deviceName.setText(device.getName());

                            Button button1 = (Button) dialog.findViewById(R.id.button1);
                            button1.setText(getString(R.string.bluetooth_unpair));
                            button1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // busy is set before the work starts and is cleared by
                                    // PairReceiver when BONDED to NONE arrives. If an operation is
                                    // already running, the button only closes the dialog.
                                    if (!bluetoothAgent.isBusy()) {
                                        bluetoothAgent.setBusy(true);
                                        // The unpair call runs on its own thread, so the UI thread
                                        // does not wait for it. The result arrives later as a bond
                                        // state broadcast.
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                bluetoothAgent.unpairDevice(device);
                                            }
                                        }).start();
                                    }
                                    dialog.dismiss();
                                }
                            });

                            View cancelButton = dialog.findViewById(R.id.cancel);
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }

                    @Override
                    public void onItemLongClick(View v, int position) {
                    }
                }));

        unpairedList.addOnItemTouchListener(new RecyclerViewItemClickListener(unpairedList,
                new RecyclerViewItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View v, int position) {
                        final BluetoothDevice device =
                                ((DeviceListAdapter) unpairedList.getAdapter()).getDevice(position);
                        if (device != null) {
                            if (bluetoothAgent.isDiscovering()) {
                                bluetoothAgent.cancelDiscovery();
                            }

                            final Dialog dialog = ((DecorActivity) getActivity())
                                    .onCreateDialog(null);
                            ((DecorActivity) getActivity()).decorDialog(dialog,
                                    R.layout.paired_dialog, 0);
                            ScreenKeeper keeper = new ScreenKeeper();
                            dialog.getWindow().getDecorView().setOnTouchListener(keeper);

                            TextView deviceName = (TextView) dialog.findViewById(R.id.device_name);
                            deviceName.setText(device.getName());

                            Button button1 = (Button) dialog.findViewById(R.id.button1);
                            button1.setText(getString(R.string.bluetooth_pair));
                            button1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!bluetoothAgent.isBusy()) {
                                        bluetoothAgent.setBusy(true);
                                        // Unlike unpairing, this is called on the UI thread. busy
                                        // stays set until PairReceiver sees the bond finish or
                                        // fail.
                                        bluetoothAgent.pairDevice(device);
                                    }
                                    dialog.dismiss();
                                }
                            });

                            Button cancelButton = (Button) dialog.findViewById(R.id.cancel);
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }

                    @Override
                    public void onItemLongClick(View v, int position) {
                    }
                }));


        // Toggles discovery. The button's label and enabled state change only through PairHandler
        // messages, once the discovery broadcasts arrive.
        buttonScan.setEnabled(true);
        buttonScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!bluetoothAgent.isDiscovering()) {
                    boolean result = bluetoothAgent.discoveryDevices();
                    // The toast appears only when the agent returns false from discoveryDevices.
                    if (result == false) {
                        Toast.makeText(getActivity(),
                                getString(R.string.bluetooth_scan_fail), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    bluetoothAgent.cancelDiscovery();
                }
            }
        });

        TextView deviceLabel = (TextView) view.findViewById(R.id.device_label);
        String deviceName =
                bluetoothAgent.getLocalDeviceName();
        SpannableString span = new SpannableString(
                String.format(getString(R.string.bluetooth_device_label), deviceName));
        // Everything after the name and one more character is shrunk to 80%. For a 5-character
        // name the smaller text starts at index 6, so this only lines up if the formatted label
        // begins with the name and one separator character.
        span.setSpan(new RelativeSizeSpan(0.8f), deviceName.length() + 1, span.length(),
                SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        deviceLabel.setText(span);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        enableDiscoverability();

        // One handler is shared by both receivers, so discovery and bonding messages are handled
        // in a single queue.
        PairHandler pairHandler = new PairHandler();

        deviceFoundReceiver =
                new DeviceFoundReceiver(pairHandler);
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        // Both receivers are registered before the scan starts below, so its DISCOVERY_STARTED
        // broadcast is caught and the lists are filled.
        getActivity().registerReceiver(deviceFoundReceiver, filter);

        pairReceiver =
                new PairReceiver(pairHandler);
        filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        getActivity().registerReceiver(pairReceiver, filter);

        // Starts discovery each time the screen becomes visible, through the same toggle the user
        // taps.
        buttonScan.performClick();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Discovery is cancelled before the receivers go away. After unregistering, the lists and
        // button no longer follow Bluetooth events until the next onStart.
        bluetoothAgent.cancelDiscovery();

        getActivity().unregisterReceiver(deviceFoundReceiver);
        getActivity().unregisterReceiver(pairReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Discoverability lasts from the first start until the fragment is destroyed, not just
        // while the screen is visible.
        disableDiscoverability();
    }

    /**
     * Called from each onStart.
     */
    private void enableDiscoverability() {
        // Set discoverable and connectable.
        bluetoothAgent.setBluetoothScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
    }

    /**
     * Goes back to connectable only, so other devices can still connect but can no longer find
     * this one by scanning.
     */
    private void disableDiscoverability() {
        bluetoothAgent.setBluetoothScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE);
    }

    /**
     * Returns the index of the entry whose trimmed address equals the trimmed target, or -1. It
     * returns -1 for a null list, and expects the list in ascending address order. Both
     * PairHandler and PairReceiver use it for duplicate checks and row lookups.
     */
    private int binarySearch(List<BluetoothDeviceExtraInfo> list, String address) {
        if (list != null) {
            int size = list.size();
            String targetAddress = address.trim();
            int low = 0;
            int high = size - 1;
            // With integer division the first probe is the middle index. For an empty list high is
            // -1 and mid is 0, so the loop test fails and no element is read.
            int mid = (int) Math.floor((high - low) / 2);
            while (low <= mid && mid <= high) {
                String midAddress = list.get(mid).getBluetoothDevice().getAddress().trim();
                if (targetAddress.equals(midAddress)) {
                    return mid;
                } else if (targetAddress.compareTo(midAddress) > 0) {
                    low = mid + 1;
                    // Example with addresses [A, B, C], looking for C: mid 1 holds B, which is
                    // smaller, so low becomes 2, mid becomes 2 and matches.
                    mid = low + (int) Math.floor((high - low) / 2);
                } else {
                    high = mid - 1;
                    // Looking for A in [A, B, C]: B is larger, so high becomes 0, mid becomes 0
                    // and matches. When a search range closes, mid falls outside low..high and the
                    // loop ends.
                    mid = high - (int) Math.floor((high - low) / 2);
                }
            }
        }
        return -1;
    }

    private void decorRecyclerView(RecyclerView list) {
        list.setHasFixedSize(true);
        // Each list gets its own vertical LinearLayoutManager and an adapter with no device list
        // yet, so it shows only blank padding rows until a list is set.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        list.setLayoutManager(mLayoutManager);

        DeviceListAdapter adapter = new DeviceListAdapter();
        list.setAdapter(adapter);
    }


    /**
     * Adapter for both device lists. It shows one row per device, with the name and address on two
     * lines, and blank padding rows up to a minimum count.
     */
    private class DeviceListAdapter
            extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {
        private List<BluetoothDeviceExtraInfo> devices;
        /**
         * Minimum row count. With 2 devices the list shows 6 rows, rows 2 to 5 blank. With 8
         * devices it shows 8.
         */
        private final int defaultItemNumber = 6;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.scan_result_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Padding positions, and every position while no list has been set, are bound with
            // empty text.
            if (devices != null && position < devices.size()) {
                BluetoothDeviceExtraInfo device = devices.get(position);
                // Recycled views may still carry the yellow pairing color, so white is set on
                // every bind before the status check.
                holder.getMessage().setTextColor(Color.WHITE);
                holder.setMessage(device.getBluetoothDevice().getName() + "\n"
                        + device.getBluetoothDevice().getAddress());
                // Highlight a device that is being paired.
                if (device.getDeviceStatus() == 1) {
                    holder.getMessage().setTextColor(ContextCompat
                            .getColor(getActivity(), R.color.colorYellow));
                }
            } else {
                holder.setMessage("");
            }
        }

        @Override
        public int getItemCount() {
            // Returns the device count, or defaultItemNumber when the list is null or no longer
            // than that.
            return devices != null && devices.size() > defaultItemNumber
                    ? devices.size() : defaultItemNumber;
        }

        public void setDeviceList(List<BluetoothDeviceExtraInfo> devices) {
            // Keeps a reference to the caller's list. Later changes to that list show up after the
            // next notify call, with no further setDeviceList.
            this.devices = devices;
        }

        public List<BluetoothDeviceExtraInfo> getDevices() {
            return this.devices;
        }

        /**
         * Returns null for padding rows and for positions that are negative or past the end. The
         * click listeners rely on this to ignore those rows.
         */
        public BluetoothDevice getDevice(int position) {
            if (devices != null && position < devices.size() && position >= 0) {
                return devices.get(position).getBluetoothDevice();
            }
            return null;
        }

        /**
         * Holds the row's message TextView, which the adapter sets and also recolors directly.
         */
        protected class ViewHolder extends RecyclerView.ViewHolder {
            private TextView message;

            protected ViewHolder(View v) {
                super(v);
                message = (TextView) v.findViewById(R.id.ap_message);
            }

            public void setMessage(String message) {
                this.message.setText(message);
            }

            public TextView getMessage() {
                return this.message;
            }
        }
    }
}
