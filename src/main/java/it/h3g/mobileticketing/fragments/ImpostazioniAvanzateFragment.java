/*
 * Advanced settings screen with one switch that mirrors the boolean "manage_sms" in the
 * SharedPreferences file named after app_name. Turning the switch on stores true only when
 * READ_SMS, RECEIVE_SMS and SEND_SMS are all granted. Otherwise it asks for those three
 * permissions with request code 1 and writes nothing. Turning it off always stores false.
 * setSwitch lets the host change the switch once the view exists.
 */
package it.h3g.mobileticketing.fragments;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.utils.PermissionUtils;

/**
 * Advanced settings: lets the user enable or disable SMS management
 */
public class ImpostazioniAvanzateFragment extends Fragment {

    /**
     * Null until onCreateView runs, which is why setSwitch checks it first.
     */
    private Switch mSwitchSmsPermission = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.avanzate_fragment_layout, container, false);
        mSwitchSmsPermission = (Switch) v.findViewById(R.id.swt_sms_permission);
        // If the key was never written, the switch starts off.
        mSwitchSmsPermission.setChecked(getActivity().getSharedPreferences(getString(R.string.app_name),Context.MODE_PRIVATE).getBoolean("manage_sms", false));
        // The listener is attached after the initial setChecked, so loading the stored state does
        // not write it back or request permissions.
        mSwitchSmsPermission.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if(isChecked) {
                    //check permissions to read, receive and send SMS
                    if (PermissionUtils.isPermissionGranted(getActivity(), Manifest.permission.READ_SMS) && PermissionUtils.isPermissionGranted(getActivity(), Manifest.permission.RECEIVE_SMS) && PermissionUtils.isPermissionGranted(getActivity(), Manifest.permission.SEND_SMS)) {
                        // commit writes the value synchronously before the listener returns.
                        getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean("manage_sms", isChecked).commit();
                    } else {
                        // The switch stays on while the stored value is unchanged. Request code 1
                        // identifies the result the activity receives.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS}, 1);
                    }
                }else{
                    getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putBoolean("manage_sms", isChecked).commit();
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        // Sets the action bar title and shows the back arrow each time the screen comes to the
        // front.
        super.onResume();
        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText("Impostazioni Avanzate");
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing before onCreateView. setChecked with a new value runs the listener above, so
     * passing true can trigger the permission request.
     */
    public void setSwitch(boolean isActive){
        if(mSwitchSmsPermission != null){
            mSwitchSmsPermission.setChecked(isActive);
        }
    }

}
