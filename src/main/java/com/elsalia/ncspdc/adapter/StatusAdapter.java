/*
 * Shows each connected client as a list row with its channel number and name, and a disconnect
 * button per row. The adapter holds a reference to the caller's list through setInfo, and
 * updateConnectDevice clears and refills that same list object in place from BluetoothAgent.
 * Because the list is refilled in place, the caller's list changes too. A click on a row's button
 * disconnects that client, then runs the same refresh.
 */
package com.elsalia.ncspdc.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.elsalia.dc.ClientInfo;
import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.BluetoothAgent;

import java.util.ArrayList;

public class StatusAdapter extends BaseAdapter {
    private LayoutInflater mInflator;
    private Activity mAct;
    /**
     * Set only through setInfo; null until then. getCount reports 0 for null, but getItem and
     * getView read it directly.
     */
    private ArrayList<ClientInfo> clientInfos;
    private BluetoothAgent bluetoothAgent;

    public StatusAdapter(Activity act) {
        mInflator = act.getLayoutInflater();
        mAct = act;
        bluetoothAgent = new BluetoothAgent();
    }

    public void setInfo(ArrayList<ClientInfo> info) {
        clientInfos = info;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows before setInfo runs.
        return clientInfos == null ? 0 : clientInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return clientInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final ClientInfo node = clientInfos.get(position);

        ViewHolder viewHolder;

        // Recycled rows already carry their ViewHolder as the view tag, so the findViewById
        // lookups happen only when a row is first inflated.
        if (view != null) {
            viewHolder = (ViewHolder) view.getTag();
        } else {
            view = mInflator.inflate(R.layout.status_listitem, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.txtChannel = (TextView) view.findViewById(R.id.txtChannel);
            viewHolder.txtName = (TextView)view.findViewById(R.id.txtName);
            viewHolder.btnDisconnect = (Button)view.findViewById(R.id.btnDisconnect);
            view.setTag(viewHolder);
        }
        View convertView = view;

        // set data to views
        String strChannel = String.format(convertView.getContext().getString(R.string.status_channel),
                node.getID());
        viewHolder.txtChannel.setText(strChannel);
        viewHolder.txtName.setText(node.getName());

        // The client ID is stored on the button itself, and onClick reads it back from the clicked
        // view.
        viewHolder.btnDisconnect.setTag(node.getID());
        // A new listener is attached each time the row is bound, so a recycled row never keeps the
        // previous client's handler.
        viewHolder.btnDisconnect.setOnClickListener(new View.OnClickListener() {
            private BluetoothAgent bluetoothAgent = new BluetoothAgent();
            @Override
            public void onClick(View v) {
                Integer nClientId = (Integer)v.getTag();
                bluetoothAgent.diconnectClient(nClientId);
                try {
                    // Blocks the UI thread for 100 ms between the disconnect request and reading
                    // the client list back.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                updateConnectDevice();
            }
        });

        return convertView;


    }

    /**
     * Rebuilds the list from BluetoothAgent.getClientInfo(), keeping only entries whose name is
     * not the empty string. Nothing happens while no list has been set. Because the list is
     * cleared and refilled in place, anything else holding the reference sees the new contents.
     */
    public void updateConnectDevice() {
        ArrayList <ClientInfo> tempList = bluetoothAgent.getClientInfo();
        if (clientInfos != null) {
            clientInfos.clear();
            for(int i=0;i<tempList.size();i++) {
                if (!tempList.get(i).getName().equals("")) {
                    clientInfos.add(tempList.get(i));
                }
            }
            setInfo(clientInfos);
            notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        TextView txtChannel;
        TextView txtName;
        Button btnDisconnect;
    }
}
