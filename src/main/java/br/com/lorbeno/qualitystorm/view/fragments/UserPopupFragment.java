/*
 * Shows a bottom-sheet menu with four input sources: OCR, code scan, voice and GPS. Each button
 * launches its activity through IntentUtils with this fragment as the caller. onActivityResult
 * routes each result by request code, turns it into a plain value and hands it to the optional
 * UserInputPopupListener. It then logs the input source to Firebase Analytics and dismisses the
 * sheet. The listener is also told when the fragment attaches and detaches, so it must be set with
 * setUserInputPopupListener before the sheet is shown to receive the first visibility change.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.SystemConfigs;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.utils.IntentUtils;
import br.com.lorbeno.qualitystorm.view.ViewIds;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class UserPopupFragment extends BottomSheetDialogFragment {

    /**
     * Optional; every use is null-checked, so results still get logged and the sheet still closes
     * when no listener is set.
     */
    private UserInputPopupListener mListener;

    //UI Components
    private ImageView mBtnOcr;
    private ImageView mBtnQrcode;
    private ImageView mBtnVoice;
    private ImageView mBtnGps;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_popup_userinput, container, false);
        mBtnOcr = view.findViewById(R.id.popup_bt_ocr);
        mBtnQrcode = view.findViewById(R.id.popup_bt_qrcode);
        mBtnVoice = view.findViewById(R.id.popup_bt_voice);
        mBtnGps = view.findViewById(R.id.popup_bt_gps);

        initComponents();

        return view;
    }

    private void initComponents() {
        mBtnQrcode.setOnClickListener(view -> {
            IntentUtils.callBarcodeScannerFromFragment(UserPopupFragment.this);
        });

        mBtnOcr.setOnClickListener(view -> {
            IntentUtils.callOCRFromFragment(UserPopupFragment.this, false);
        });

        mBtnVoice.setOnClickListener(view -> {
            IntentUtils.callVoiceRecognitionFromFragment(UserPopupFragment.this);
        });

        mBtnGps.setOnClickListener(view -> {
            IntentUtils.callGpsLocationFromFragment(UserPopupFragment.this);
        });
        // The GPS button is hidden when SystemConfigs reports GPS disabled; the setting is read
        // only here, when the view is created.
        mBtnGps.setVisibility(SystemConfigs.isGpsEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Reports the sheet as visible; a listener set after attach misses this call.
        if (null != mListener) {
            mListener.onVisibilityChange(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (null != mListener) {
            mListener.onVisibilityChange(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch reads the extras its source returns; a result with any other request code is
        // ignored here but still closes the sheet.
        if (requestCode == ViewIds.ID_ANDROID_OCR) { //OCR callback
            if (resultCode == Activity.RESULT_OK) {
                String url = data.getStringExtra("ocr.result");
                Uri capturedMedia = data.getData();

                // The listener is called only when the OCR text extra is present, but the OCR
                // event is logged for every OK result.
                if (null != url) {

                    if (null != mListener) {
                        mListener.onFinishOcrScan(url, capturedMedia);
                    }
                }

                FirebaseHelper.Analytics.logEvent(FirebaseHelper.Analytics.EVENT_ADDONS_INPUT_SOURCE,"OCR");
            }
        } else if (requestCode == ViewIds.ID_ANDROID_GOOGLE_VOICE_RECOGNITION) { //Voice recognition callback
            if (resultCode == Activity.RESULT_OK && null != data) {
                StringBuilder stringBuilder = new StringBuilder();

                ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first candidate is kept; an empty list yields an empty string for the
                // listener.
                if (thingsYouSaid.size() > 0) {
                    stringBuilder.append(thingsYouSaid.get(0));
                }

                if (null != mListener) {
                    mListener.onFinishVoice(stringBuilder.toString());
                }

                FirebaseHelper.Analytics.logEvent(FirebaseHelper.Analytics.EVENT_ADDONS_INPUT_SOURCE,"VOICE");
            }
        } else if (requestCode == ViewIds.ID_ANDROID_GPSLOCATION) { //GPS location callback
            if (resultCode == Activity.RESULT_OK) {
                if (null != mListener) {
                    // Both coordinates must be present, so the 0 defaults below are never used.
                    // For example, latitude -23.5 and longitude -46.6 are sent as "-23.5,-46.6".
                    if (data.hasExtra("gps.location.latitude") && data.hasExtra("gps.location.longitude")) {
                        double latitude = data.getDoubleExtra("gps.location.latitude", 0);
                        double longitude = data.getDoubleExtra("gps.location.longitude", 0);
                        String deviceLocation = String.format("%s,%s", latitude, longitude);
                        mListener.onFinishGpsLocation(deviceLocation);
                    }
                }

                FirebaseHelper.Analytics.logEvent(FirebaseHelper.Analytics.EVENT_ADDONS_INPUT_SOURCE,"GPS");
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE) {
               /*
                Realiza a análise do resultado para localizar o conteúdo do código lido...
                */
            String qrcode = "";
            // Unlike the other branches, a cancelled scan still reaches the listener, with the
            // empty string, and is still logged.
            if (resultCode == Activity.RESULT_OK) {
                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                qrcode = result.getContents();
            }

            if (null != mListener) {
                mListener.onFinishQrcodeScan(qrcode);
            }

            FirebaseHelper.Analytics.logEvent(FirebaseHelper.Analytics.EVENT_ADDONS_INPUT_SOURCE,"QRCODE");
        }
        // Runs after every result, so each input closes the sheet whether or not it succeeded.
        dismiss();
    }

    public void setUserInputPopupListener(UserInputPopupListener listener) {
        this.mListener = listener;
    }

    /**
     * Results are typed as Object, but this fragment passes Strings: OCR text, voice text,
     * "lat,long" text and scanned contents, plus the captured image Uri for OCR.
     */
    public interface UserInputPopupListener {
        public void onVisibilityChange(boolean show);

        public void onFinishOcrScan(Object data, Uri imagePath);

        public void onFinishVoice(Object data);

        public void onFinishGpsLocation(Object data);

        public void onFinishQrcodeScan(Object data);
    }
}
