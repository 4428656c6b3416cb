/*
 * Polls the OTA agent's shared map and asks the agent to prepare an update notice when every
 * package it tracks is at status 3. Each timer does nothing while ticking. When it runs out,
 * onFinish checks the map and then starts a fresh one-hour timer, so once started the check
 * repeats hourly.
 */
package com.elsalia.ncspdc.reminder;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.elsalia.ncspdc.agent.OTAAgent;
import com.elsalia.ncspdc.model.ota.OTAInfo;

import java.util.concurrent.ConcurrentHashMap;

public class OTAUpdateReminder extends CountDownTimer {

    private Context context;

    public OTAUpdateReminder(Context context, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.context = context;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        OTAAgent otaService = OTAAgent.getInstance(context);
        ConcurrentHashMap<String, OTAInfo> otaMap = OTAAgent.getOtaHashMap();

        boolean bcmCheck = false;
        boolean appCheck = false;
        boolean osCheck = false;

        // Only the three package names below set a flag. Entries with other names add to the map
        // size but are otherwise ignored.
        for (String pName: otaMap.keySet()) {
            if (otaMap.get(pName).getStatus() == 3) {
                if ("BCM FW".equals(pName)) {
                    bcmCheck = true;
                } else if ("DC APP".equals(pName)) {
                    appCheck = true;
                } else if ("DC OS".equals(pName)) {
                    osCheck = true;
                }
            }
        }

        //make sure app and os has same release
        if (appCheck && otaMap.get("DC OS") != null) {
            appCheck = appCheck & osCheck;
        }
        if (osCheck && otaMap.get("DC APP") != null) {
            osCheck = appCheck & osCheck;
        }

        //items without an entry in otaMap count as checked, regardless of their check result
        if (!bcmCheck && !otaMap.containsKey("BCM FW")) {
            bcmCheck = true;
        }
        if (!appCheck && !otaMap.containsKey("DC APP")) {
            appCheck = true;
        }
        if (!osCheck && !otaMap.containsKey("DC OS")) {
            osCheck = true;
        }

        //if otaMap has no data at all, do not send the notice
        if (otaMap.size() > 0 && bcmCheck && appCheck && osCheck) {
            Log.i("OTA", "set update notice msg");
            otaService.prepareUpdateNotice();
        }

        //restart a new timer for 1h later
        final long INTERVAL_1M = 60000;
        final long INTERVAL_1H = 60 * INTERVAL_1M;
        // Each run starts its own successor: 60 × 60000 = 3,600,000 ms, ticking every 1000 ms.
        new OTAUpdateReminder(context, INTERVAL_1H, 1000).start();
    }
}
