/*
 * Lists every launcher activity by label, ticks each package whose AppDB row is enabled, and
 * writes each tick change straight to AppDB. On every resume it checks the start conditions in
 * order: it sends the user to the overlay permission page, then to the accessibility settings, and
 * only when both hold does it start AppService with ACTION_START. The user comes back from those
 * pages through onResume, so the missing permissions are asked for one at a time. The answer to
 * the notification permission request is kept in the settings.
 */
package com.privenex.automatic_scroll;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.privenex.automatic_scroll.db.AppDB;
import com.privenex.automatic_scroll.db.AppEntity;
import com.privenex.automatic_scroll.server.AppService;
import com.privenex.automatic_scroll.server.ServerManager;
import com.privenex.automatic_scroll.utils.PermissionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/* The launcher: the launchable apps to tick for scrolling, and the permissions that the start needs. */
public class MainActivity extends ListActivity {
    public static final String ACTION_CHECK_PERMISSIONS = "automaticscroll.action.checkPermissions";

    /**
     * In the same order as the list rows, so a row position indexes it directly.
     */
    List<ResolveInfo> mApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PackageManager pm = getPackageManager();
        mApps = pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        // Sorted before the labels are built, so labels and mApps share one order.
        Collections.sort(mApps, new ResolveInfo.DisplayNameComparator(pm));
        List<CharSequence> labels = new ArrayList<>();
        for (ResolveInfo app : mApps)
            labels.add(app.loadLabel(pm));
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < mApps.size(); i++) {
            AppEntity app = AppDB.getOneByPackage(mApps.get(i).activityInfo.packageName);
            // A package with no AppDB row shows unticked, like one stored as disabled. A package
            // with two launcher activities gets two rows that read and write the same AppDB row.
            getListView().setItemChecked(i, app != null && app.getEnabled());
        }
        // Asked only on API 33 and up, where posting notifications needs the runtime permission;
        // the answer arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
    }

    /* Back from a system page too: opens the page of the first permission missing, else starts AppService. */
    @Override
    protected void onResume() {
        super.onResume();
        if (!PermissionManager.hasOverlayPermission())
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        else if (!ServerManager.isAccessibilityServiceEnabled())
            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        else
            startForegroundService(new Intent(this, AppService.class).setAction(AppService.ACTION_START));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // In CHOICE_MODE_MULTIPLE the list has already toggled the row before this runs, so
        // isItemChecked gives the new value.
        AppDB.setEnabled(mApps.get(position).activityInfo.packageName, list.isItemChecked(position));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, as when the request is cancelled, counts as not granted. Only the first
        // entry is read, because only one permission is asked.
        App.settings().setNotificationGranted(grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
}
