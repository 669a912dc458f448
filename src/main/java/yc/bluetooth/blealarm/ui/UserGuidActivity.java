/*
 * Shows the user guide layout with the app's status bar style and implements the fragment
 * interaction callback as a no-op, so any interaction reported by a hosted fragment is ignored.
 */
package yc.bluetooth.blealarm.ui;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import yc.bluetooth.blealarm.R;
import yc.bluetooth.blealarm.utils.StatueBarUtils;

public class UserGuidActivity extends AppCompatActivity implements DeviceItemFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guid);
        StatueBarUtils.set6SystemStatueBarModel(this);
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
