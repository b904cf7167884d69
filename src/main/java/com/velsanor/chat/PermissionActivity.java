/*
 * Shows a layout and, when its permission(View) handler runs, asks the system for microphone
 * access, then reports each grant or denial as a short toast plus an error-level log line. The
 * handler delegates to requestAllPower, the system dialog answers through
 * onRequestPermissionsResult, and no state is kept between those calls.
 */
package com.velsanor.chat;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velsanor.R;

public class PermissionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
    }

    //判断是否 可以继续. 声音 等权限
    public void requestAllPower() {
        // This does nothing once RECORD_AUDIO is granted. Otherwise it asks for it with
        // request code 1, or only logs when the system says a rationale should be shown.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                Log.e("PermissionActivity", "不在提醒");
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.RECORD_AUDIO
                        },
                        1);
            }
        }
    }

    /**
     * Results arrive here for any request code, including the 1 used by requestAllPower, and are
     * not filtered by it. permissions and grantResults are parallel arrays, so index i pairs a
     * permission name with its outcome. An empty grantResults shows no toast at all.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        //grantResults 这个 就是回调结果. 通过 grantResults[i] == PackageManager.PERMISSION_GRANTED;来进行判断
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, permissions[i] + "已授权", Toast.LENGTH_SHORT).show();
                Log.e("PermissionActivity", "PERMISSION_GRANTED grantResults[i]:" + grantResults[i]);
            } else {
                Toast.makeText(this, permissions[i] + "拒绝授权", Toast.LENGTH_SHORT).show();
                Log.e("PermissionActivity", "PERMISSION_deined grantResults[i]:" + grantResults[i]);
            }
        }
    }


    /**
     * The public single-View signature is the form an XML onClick attribute can bind to; the view
     * argument itself is never read.
     */
    public void permission(View v){
        requestAllPower();
    }

}
