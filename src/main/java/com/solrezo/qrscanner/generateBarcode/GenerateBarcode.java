/*
 * Shows a menu of barcode types as cards, and each card starts its own generator activity through
 * openScreen with the transition animation turned off. onCreateView also starts ads and sets up a
 * marketing button. That button is shown, labelled and linked only when
 * PTL_MainBoxActivity.MARKETING is not empty, and hidden otherwise. No state is shared between the
 * cards; each click builds a fresh Intent.
 */
package com.solrezo.qrscanner.generateBarcode;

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

public class GenerateBarcode extends Fragment{
    CardView c128,c39,c93,ean8,upse,ean13,upsa,itf;
    Button buttonAd;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public GenerateBarcode() {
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
        View view=inflater.inflate(R.layout.fragment_generate_barcode, container, false);

        // Each id is looked up in the inflated view rather than the activity, because the view is
        // not yet attached while onCreateView runs.
        ean8=view.findViewById(R.id.ena8);
        ean13=view.findViewById(R.id.ena13);
        upsa=view.findViewById(R.id.upsa);
        upse=view.findViewById(R.id.upse);

        c39=view.findViewById(R.id.code39);
        c93=view.findViewById(R.id.code93);
        c128=view.findViewById(R.id.code128);
        itf=view.findViewById(R.id.itf);
        buttonAd = view.findViewById(R.id.bAd);




        new AdAdmob(getActivity(),AdAdmob.ALL_ADS);


        // The button shows MARKETING_TXT and opens MARKETING as a URI. If no installed app can
        // view that URI, the ActivityNotFoundException is caught and the tap does nothing.
        if(!Objects.equals(PTL_MainBoxActivity.MARKETING, "")) {
            buttonAd.setVisibility(View.VISIBLE);
            buttonAd.setText(PTL_MainBoxActivity.MARKETING_TXT);
            buttonAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri uri = Uri.parse(PTL_MainBoxActivity.MARKETING);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {

                    }
                }
            });
        }else{
            buttonAd.setVisibility(View.GONE);
        }


        //EAN-8
        ean8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScreen(new Intent(getActivity(), EAN_8Barcode.class));

                }
        });

        //EAN-13
        ean13.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScreen(new Intent(getActivity(), EAN_13Barcode.class));

            }
        });

        //code128
        c128.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScreen(new Intent(getActivity(), Code128Barcode.class));
            }
        });
        //code39
        c39.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScreen(new Intent(getActivity(), Code39Barcode.class));

            }
        });

        c93.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScreen(new Intent(getActivity(), Code93Barcode.class));

            }
        });

        itf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScreen(new Intent(getActivity(), ITFBarcode.class));
            }
        });

        upse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScreen(new Intent(getActivity(), UPCEBarcode.class));

            }
        });

        upsa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openScreen(new Intent(getActivity(), UPCABarcode.class));
            }
        });


    // Returned unattached, since inflate was called with attachToRoot false; the fragment manager
    // adds it to the container.
    return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    /**
     * Shared by every card listener. Passing 0 for both the enter and exit animations makes the
     * switch immediate. requireActivity throws IllegalStateException if the fragment has no
     * activity.
     */
    public void openScreen(Intent intent){
        startActivity(intent);
        requireActivity().overridePendingTransition(0,0);
    }


}
