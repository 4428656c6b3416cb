/*
 * Copies a floor-plan JSON file from a USB disk into the app's files directory on a background
 * thread, pushes trigger and tank settings from it to agents, and reports the result in a dialog.
 * setUploadFile must be called before execute. doInBackground returns one of the status codes,
 * which onPostExecute turns into a message. The import first checks the text for required keys. It
 * then moves the current main and recovery copies to backup names, writes both new copies through
 * temporary files, and parses the result. On success the backups are deleted; on an exception they
 * are renamed back.
 */
package com.elsalia.ncspdc.task;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsalia.ncspdc.R;
import com.elsalia.ncspdc.agent.FuelAgent;
import com.elsalia.ncspdc.agent.TriggerAgent;
import com.elsalia.ncspdc.model.floorplan.Category;
import com.elsalia.ncspdc.model.floorplan.Entity;
import com.elsalia.ncspdc.model.floorplan.Equipment;
import com.elsalia.ncspdc.model.floorplan.FloorPlan;
import com.elsalia.ncspdc.model.floorplan.FloorPlanManager;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class LoadFloorPlanTask extends AsyncTask<Integer, Integer, Integer> {

    /**
     * Codes returned by doInBackground; onPostExecute compares against them and stores the code as
     * the dialog button's tag.
     */
    public final static int UPLOAD_FINISH = 0;
    public final static int UPLOAD_FAIL = -2;
    public final int FILE_NOT_FOUND = -1;
    public final int FORMAT_NOT_MATCH = -4;

    private final String TAG = "LoadFloorPlanTask";

    /**
     * Paths relative to getFilesDir(). The main copy and the recovery copy share one file name in
     * different folders, and the backup names hold the previous copies during an import.
     */
    public static final String FLOOR_PLAN_FILE = "floorplan/NCSP3FP.json";
    public static final String FLOOR_PLAN_RECOVERY_FILE = "floorplan/recovery/NCSP3FP.json";
    public static final String FLOOR_BACKUP_FILE = "floorplan/NCSP3FP_BACKUP.json";
    public static final String FLOOR_BACKUP_RECOVERY_FILE = "floorplan/recovery/NCSP3FP_BACKUP.json";

    private Context context;
    private Dialog dialog;
    private String uploadFile;
    private int circleColor;
    private String[] keyWords;

    public LoadFloorPlanTask(Context context, Dialog dialog) {
        this.context = context;
        this.dialog = dialog;
        // Each quoted key must appear somewhere in the file text. This is a plain substring
        // search, not a JSON parse, so order and nesting don't matter.
        keyWords = new String[] {"\"appversion\"", "\"guid\"", "\"hardwaremodel\"", "\"product\"", "\"model\"", "\"programname\"", "\"version\""};

        circleColor = ContextCompat.getColor(context, R.color.colorOrange1);
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        // A null name ends here. A name whose file is absent on disk makes the FileInputStream
        // constructor throw, so the catch returns UPLOAD_FAIL instead.
        if(uploadFile == null) return FILE_NOT_FOUND;
        String floorPlanName = uploadFile;

        String strSourceFilename = "/mnt/media_rw/udisk/" + floorPlanName;
        String interiorPath = context.getFilesDir().getAbsolutePath();
        String strDestFilename = interiorPath + "/" + FLOOR_PLAN_FILE;
        String strRecoveryFilename = interiorPath + "/" + FLOOR_PLAN_RECOVERY_FILE;
        String strTmpDestFilename = interiorPath + "/floorplan/" + "tmp.json";
        String strTmpRecoveryFilename = interiorPath + "/floorplan/recovery/" + "tmp_recovery.json";
        String strBackupDestFilename = interiorPath + "/" + FLOOR_BACKUP_FILE;
        String strBackupRecoveryFilename = interiorPath + "/" + FLOOR_BACKUP_RECOVERY_FILE;

        File updateSourceFile = new File(strSourceFilename);
        // The whole file is read into one buffer sized by this length, which is read only once.
        long fileSize = updateSourceFile.length();
        File updateDestFile = new File(strDestFilename);
        // Both folders must exist before the temporary files are opened, because those files live
        // in them.
        if(!updateDestFile.getParentFile().exists()) {
            updateDestFile.getParentFile().mkdirs();
        }

        File recoveryFile = new File(strRecoveryFilename);
        if(!recoveryFile.getParentFile().exists()) {
            recoveryFile.getParentFile().mkdirs();
        }

        File tmpUpdateDestFile = new File(strTmpDestFilename);
        File tmpRecoveryFile = new File(strTmpRecoveryFilename);
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        FileOutputStream fileRecoveryStream = null;

        try {
            fileInputStream = new FileInputStream(updateSourceFile);
            // Opening the streams creates or truncates the temporary files even if validation
            // fails later; the finally block deletes them.
            fileOutputStream = new FileOutputStream(tmpUpdateDestFile);
            fileRecoveryStream = new FileOutputStream(tmpRecoveryFile);

            byte[] buffer = new byte[(int) fileSize];
            int offset = 0;
            // read may return fewer bytes than asked for, so this loops until the buffer is full.
            // A negative count means the file ended before the length read earlier, which goes to
            // the catch.
            while (offset < buffer.length) {
                int count = fileInputStream.read(buffer, offset, buffer.length - offset);
                if (count < 0) throw new EOFException();
                offset += count;
            }

            boolean findWord = true;

            // Decoded only for the key search; the original bytes are what gets written.
            String temp = new String(buffer, "utf-8");

            for(int i=0;i<keyWords.length;i++){
                int indexText = temp.indexOf(keyWords[i]);
                if(indexText<0) {
                    findWord = false;
                    break;
                }
            }

            // Returning here still runs the finally block. The existing floor-plan files have not
            // been moved yet, so they stay untouched.
            if(!findWord) return FORMAT_NOT_MATCH;

            // The current files are moved aside only after validation passes. The renameTo results
            // are not checked.
            if(updateDestFile.exists()) {
                updateDestFile.renameTo(new File(strBackupDestFilename));
            }

            if(recoveryFile.exists()) {
                recoveryFile.renameTo(new File(strBackupRecoveryFilename));
            }

            fileOutputStream.write(buffer);
            fileRecoveryStream.write(buffer);

            // Closed before renaming so that the written bytes are in the files when they take the
            // final names.
            fileOutputStream.close();
            fileRecoveryStream.close();

            tmpUpdateDestFile.renameTo(new File(strDestFilename));
            tmpRecoveryFile.renameTo(new File(strRecoveryFilename));

            FloorPlanManager floorPlanManager = new FloorPlanManager();
            // Parsing reads the file just put in place. Any exception here or in the agents goes
            // to the catch, which puts the backups back.
            FloorPlan floorPlan = floorPlanManager.parseFloorPlan(strDestFilename);

            ConcurrentHashMap<String, Equipment> equipments = floorPlan.getEquipments();
            TriggerAgent triggerAgent = null;
            FuelAgent fuelAgent = null;

            // Only equipment whose key contains ID_EQUIPMENT_BCM is used. For each one, the
            // trigger entities go to a new TriggerAgent, then the thread waits 3 s before any tank
            // entities go to a new FuelAgent.
            for (String ekey: equipments.keySet()) {
                if (ekey.contains("ID_EQUIPMENT_BCM")) {
                    Equipment equipment = equipments.get(ekey);
                    HashMap<String, Category> categories = equipment.getCategories();
                    if (categories.get("ID_BCM_CATEGORY_TRIGGER") != null) {
                        HashMap<Integer, Entity> entities = categories
                                .get("ID_BCM_CATEGORY_TRIGGER").getEntities();
                        if (entities != null) {
                            triggerAgent = new TriggerAgent();
                            triggerAgent.sendTriggerConfigurationCommand(entities);
                            Thread.sleep(3000);
                        }
                    }

                    if (categories.get("ID_BCM_CATEGORY_TANK_SENSOR") != null) {
                        HashMap<Integer, Entity> entities = categories
                                .get("ID_BCM_CATEGORY_TANK_SENSOR").getEntities();
                        if (entities != null) {
                            fuelAgent = new FuelAgent();
                            fuelAgent.sendTankConfigurationCommand(entities);
                        }
                    }
                }
            }

            //if new file and parsing finished, remove backup file
            File backupFile = new File(strBackupDestFilename);
            if(backupFile.exists()) backupFile.delete();

            backupFile = new File(strBackupRecoveryFilename);
            if(backupFile.exists()) backupFile.delete();

            return UPLOAD_FINISH;
        } catch (Exception e) {
            e.printStackTrace();

            // If no backup existed, as on a first import, the newly written files stay in place
            // even though UPLOAD_FAIL is returned.
            File backupFile = new File(strBackupDestFilename);
            if(backupFile.exists()) {
                backupFile.renameTo(new File(strDestFilename));
            }

            backupFile = new File(strBackupRecoveryFilename);
            if(backupFile.exists()) backupFile.renameTo(new File(strRecoveryFilename));
            return UPLOAD_FAIL;
        } finally {
            try {
                if(fileInputStream != null) {
                    fileInputStream.close();
                }
                if(fileOutputStream != null) {
                    fileOutputStream.close();
                }
                if(fileRecoveryStream != null) {
                    fileRecoveryStream.close();
                }
            } catch (Exception e){}

            File tmpFile = new File(strTmpDestFilename);
            if(tmpFile.exists()) tmpFile.delete();

            tmpFile = new File(strTmpRecoveryFilename);
            if(tmpFile.exists()) tmpFile.delete();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Runs on the UI thread before the background work: tints the spinner with the colour
        // resolved in the constructor and shows it.
        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.scan_progress);
        Drawable mDrawable = progressBar.getIndeterminateDrawable();
        mDrawable.setColorFilter(circleColor, PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer result) {
        ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.scan_progress);
        progressBar.setVisibility(View.INVISIBLE);
        String message = context.getString(R.string.no_message);
        // The boxed result is unboxed for each comparison with the status codes.
        if(result == UPLOAD_FAIL) {
            message = context.getString(R.string.floor_plan_upload_fail);
        } else if(result == FILE_NOT_FOUND) {
            message = context.getString(R.string.floor_plan_not_found);
        } else if(result == UPLOAD_FINISH) {
            message = context.getString(R.string.floor_plan_finish);
        } else if(result == FORMAT_NOT_MATCH) {
            message = context.getString(R.string.floor_plan_format_mismatch);
        }

        TextView desription = (TextView) dialog.findViewById(R.id.description);
        desription.setText(message);

        dialog.findViewById(R.id.horizontal_space_2).setVisibility(View.VISIBLE);
        Button buttonCancel = (Button) dialog.findViewById(R.id.button1);
        buttonCancel.setVisibility(View.VISIBLE);
        // The tag carries the result code to whatever handles this button.
        buttonCancel.setTag(result);
    }

    @Override
    protected void onCancelled(Integer integer) {
        super.onCancelled(integer);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * A name relative to the USB disk root; it must be set before execute, or the task returns
     * FILE_NOT_FOUND.
     */
    public void setUploadFile(String fileName) {
        this.uploadFile = fileName;
    }

}
