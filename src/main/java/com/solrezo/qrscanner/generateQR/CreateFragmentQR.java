/*
 * Shows the grid of QR-generator choices and, when configured, a marketing button. onCreateView
 * inflates the layout and binds nine cards and the button. It then gives each card a listener that
 * builds an explicit Intent for one generator activity and passes it to openScreen. The marketing
 * button's visibility, label and target are read from static fields of PTL_MainBoxActivity each
 * time the view is created.
 */
package com.solrezo.qrscanner.generateQR;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.solrezo.qrscanner.R;
import com.solrezo.qrscanner.scannerAd.AdAdmob;
import com.solrezo.qrscanner.scannerAd.PTL_MainBoxActivity;

import java.util.Objects;

public class CreateFragmentQR extends Fragment {


    /**
     * One card per generator screen; these fields are assigned anew in each onCreateView call.
     */
    CardView url,text,phone,email,date,wifi,myqr,geo,sms;
    Button buttonAd;


    /**
     * Android re-creates fragments through this no-argument constructor, so it must stay public
     * and take no arguments.
     */
    public CreateFragmentQR() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment


        View v = inflater.inflate(R.layout.fragment_create, container, false);

        url=v.findViewById(R.id.url);
        text=v.findViewById(R.id.text);
        phone=v.findViewById(R.id.phone);
        email=v.findViewById(R.id.email);
        sms=v.findViewById(R.id.sms);
        geo=v.findViewById(R.id.geo);
        date=v.findViewById(R.id.date);
        wifi=v.findViewById(R.id.wifi);
        // The myqr field is bound to the view id mrqr, not myqr.
        myqr=v.findViewById(R.id.mrqr);

        // marketing button
        buttonAd = v.findViewById(R.id.bAd);
        // The AdAdmob instance is created with the host activity and is not kept in any field.
        new AdAdmob(getActivity(), AdAdmob.ALL_ADS);

        // Objects.equals tolerates a null MARKETING; any value other than the empty string makes
        // the button visible, labelled with MARKETING_TXT.
        if (!Objects.equals(PTL_MainBoxActivity.MARKETING, "")) {
            buttonAd.setVisibility(View.VISIBLE);
            buttonAd.setText(PTL_MainBoxActivity.MARKETING_TXT);
            buttonAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If no installed app can handle the parsed URI, startActivity throws
                    // ActivityNotFoundException, which is swallowed so the tap simply does
                    // nothing.
                    try {
                        Uri market = Uri.parse(PTL_MainBoxActivity.MARKETING);
                        Intent intent = new Intent(Intent.ACTION_VIEW, market);
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {

                    }
                }
            });

        }else {
            // GONE rather than INVISIBLE, so the button takes no space in the layout.
            buttonAd.setVisibility(View.GONE);
        }


        // Every card goes through openScreen, so all generator screens open the same way, without
        // animation.
        url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openScreen(new Intent(getActivity(),urlActivity.class));

            }
        });
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openScreen(new Intent(getActivity(),textActivity.class));

            }
        });
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openScreen(new Intent(getActivity(),PhoneActivty.class));

            }
        });
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openScreen(new Intent(getActivity(),EmailActivity.class));

            }
        });
        date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openScreen(new Intent(getActivity(),DateActivty.class));

            }
        });
        wifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openScreen(new Intent(getActivity(),WifiActivity.class));

            }
        });
        myqr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openScreen(new Intent(getActivity(),MyQRActivity.class));

            }
        });
        geo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openScreen(new Intent(getActivity(),GeoActivty.class));

            }
        });
        sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                openScreen(new Intent(getActivity(),SMSActivty.class));

            }
        });

        return v;

    }
    @Override
    public void onDestroy() {
        super.onDestroy();

    }
    /**
     * requireActivity throws if the fragment is detached; overridePendingTransition(0,0) must come
     * right after startActivity so that launch's transition is replaced with none.
     */
    public void openScreen(Intent intent){
        startActivity(intent);
        requireActivity().overridePendingTransition(0,0);
    }

}
