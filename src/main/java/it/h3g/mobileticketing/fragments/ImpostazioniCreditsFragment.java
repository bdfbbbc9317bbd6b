package it.h3g.mobileticketing.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.h3g.mobileticketing.R;
import it.h3g.mobileticketing.interfaces.IActivityCommunication;
import it.h3g.mobileticketing.utils.DBHelper;
import it.h3g.mobileticketing.utils.Utils;

import java.util.Calendar;

/**
 * Credits screen: shows the app version, the copyright and the privacy link
 */
public class ImpostazioniCreditsFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.credits_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setReferences(view);
    }

    public void setReferences(View v) {


        // The version label gets the package's versionName appended after a space. For example,
        // label "Version" and versionName "2.0" give "Version 2.0".
        String versionText = getString(R.string.tv_version_text);
        String versionName;
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            versionText += " " + versionName;
            ((TextView) v.findViewById(R.id.tv_version)).setText(versionText);

            String copyrightText = getResources().getString(R.string.tv_copyright_text);
            // The resource should hold exactly one "xxxx" marker. For example, "(c) xxxx Name"
            // splits into "(c) " and " Name", and the year is placed between them.
            String[] copyrightTextArray = copyrightText.split("xxxx");
            // If the marker is missing or sits at the very end (split drops trailing empty
            // strings), the length is not 2 and the view keeps its layout text.
            if (copyrightTextArray != null && copyrightTextArray.length == 2) {
                ((TextView) v.findViewById(R.id.tv_copyright)).setText(copyrightTextArray[0] + "" + Calendar.getInstance().get(Calendar.YEAR) + "" + copyrightTextArray[1]);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The host activity must implement IActivityCommunication. The privacy URL comes from the
        // info stored through DBHelper and is turned into an asset URL.
        v.findViewById(R.id.tv_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((IActivityCommunication) getActivity()).launchWebFragment(Utils.buildAssetUrl(getActivity(), DBHelper.getInstance(getActivity()).getInfo().getPrivacy().getUrl()), getString(R.string.privacy_title));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        ((TextView) ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tv_title)).setText("Credits");
        ((AppCompatActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
    }
}
